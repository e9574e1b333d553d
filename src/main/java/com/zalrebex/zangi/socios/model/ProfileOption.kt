/*
 * One flat set of constants for profile choices: industries, job levels and income bands, what a
 * member looks for or offers, profile field keys, hobbies, relationship statuses, social link
 * items, a few view identifiers and search sort orders. Blank lines only separate these groups
 * visually. The enum has no grouping of its own, so values() and ordinal see a single sequence.
 */
package com.zalrebex.zangi.socios.model

enum class ProfileOption {
    IT,
    MEDIA,
    REAL_ESTATE,
    RESTORANTS_CLUBS,
    MUSIC,
    FILM,
    FINANCE,
    LEGAL,
    HEAVY_INDUSTRY,
    GOVERMENT,
    EDUCATION,
    SERVICES,
    TRANSPORT,
    TRADING,
    SPORT,
    FASHION,

    JOB_LEVEL_PROFESSION,
    JOB_LEVEL_BUSINESS_OWNER,
    JOB_LEVEL_BUSINESS,
    INCOME0,
    INCOME100,
    INCOME500,
    PREFER_NOT_TO_SAY,

    INVESTMENT,
    FRIENDSHIP,
    PERSONAL_CONTACTS,
    LOANS,
    CARRER_OPPORTUNITY,
    HEALTH_CARE,
    HOSPITALITY,
    ENTERTAINMENT,
    COMPANIONSHIP,
    MODEL,
    CONCIERGE,
    PRODUCTS,
    JEWELRY,
	IT_AND_TECHNOLOGY,
	AUTOMOTIVE,
	FOOD_AND_BEVERAGE,
    INDUSTRIAL_GOODS,
    FRIENDS,
    DATING,
    SUPPLIERS,
    EMPLOYESS,
    OTHER,

    USERNAME,
    FIRST_NAME,
    LAST_NAME,
    GENDER,
    /**
     * COUNTRY and EXPERTISE also exist in ProfileField, but the two enums are separate types, so
     * their constants never compare equal.
     */
    COUNTRY,
    LANGUAGES,
    HOBBIES,
    RELATIONSHIP,
    ATTRECTED_TO,
    INDUSTRY,
    EXPERTISE,
    COMPANY,
    INCOME,
    LOOKING_FOR,
    OFFERING,
    DESCRIPTION,

    HOLLAND,
    HOBBIES_GOING_OUT,
    HOBBIES_SHOPPING,
    HOBBIES_TRAVELING,
    HOBBIES_RELAXING,
    HOBBIES_SPORTS,
    HOBBIES_EDUCATION,

    STATUS_SINGLE,
    STATUS_NO_SURE_YET,
    STATUS_SERIOUS_RELATION,
    STATUS_PREFER_NOT_SAY,

    ITEM_FACEBOOK_LINKS,
    ITEM_INSTAGRAM_LINKS,
    ITEM_LINKEDIN_LINKS,
    ITEM_SNAPCHAT_LINKS,
    ITEM_TWITTER_LINKS,
    ITEM_TIK_TOK_LINKS,
	CATERING,
    INFLUENCER,
	SUB_PRIVATE,
	/**
	 * These two name views rather than profile choices.
	 */
	SC_PROFILE_INFORMATION_TABLE_VIEW_CELL,
	Z_SOCIAL_BUTTONS_ITEM_VIEW,

	REFERENCE_BY,
	INVESTMENT_OPPORTUNITY,

    /**
     * The three search orderings sit at the end, just before SC_PRIVATE_INFO.
     */
    SEARCH_MOST_RELEVANT,
    SEARCH_NEWEST,
    SEARCH_NEARBY,

    SC_PRIVATE_INFO
}
