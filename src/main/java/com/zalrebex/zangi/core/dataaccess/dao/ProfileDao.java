/*
 * Maps rows of the user_profile table in the core SQLite database to Profile objects and back.
 * Reads query with the columns array and hand each cursor row to cursorToProfile, which finds
 * every column by name, so columns and cursorToProfile must name the same set; cursorToList and
 * cursorToMap walk multi-row results. Writes build their values with toContentValues, which leaves
 * id out, so insertProfile adds it and updateProfile matches on it. Each method that opens the
 * database gets it from DatabaseManager with the stored Context on every call, catches its
 * exceptions and logs them through Logger instead of throwing.
 */
package com.zalrebex.zangi.core.dataaccess.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalrebex.zangi.core.model.contact.Profile;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.PhoneUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Holds no state besides the Context and the log tag, so results never depend on the order in
 * which its methods are called.
 */
public class ProfileDao {
    private final String sortOrder = "id ASC";
    /**
     * Log tag passed to every Logger.error call in this class.
     */
    private final String tag = ProfileDao.class.getSimpleName();

    /**
     * Context handed to DatabaseManager on each call to get the readable or writable core
     * database; it is set only by the constructor.
     */
    private Context context;

    /**
     * Stores the Context only; no database is opened until a method needs one.
     */
    public ProfileDao(Context context) {
        this.context = context;
    }

    /**
     * Builds one Profile from the row the cursor currently points at and never moves the cursor,
     * so callers must position it first: getProfileById uses moveToFirst, and the list and map
     * helpers step with moveToNext. Columns are found by name through getColumnIndex, which gives
     * -1 for a name missing from the result, so the cursor has to come from a query that selected
     * every name used here, as a query with the columns array does. The order of the projection
     * does not matter, because nothing is read by position.
     */
    public Profile cursorToProfile(Cursor cursor) {
        // All index lookups are done once, before any value is read, and each read below takes its
        // own index variable; pairing the wrong index with a setter would silently load a
        // neighbouring column of the same type.
        int idIndex = cursor.getColumnIndex("id");
        int firstNameIndex = cursor.getColumnIndex("first_name");
        int lastNameIndex = cursor.getColumnIndex("last_name");
        int imgIndex = cursor.getColumnIndex("photo_hash");
        int stateIndex = cursor.getColumnIndex("profile_state");
        int contExtIdIndex = cursor.getColumnIndex("cont_extid");
        int pathIndex = cursor.getColumnIndex("TABLE_USER_PROFILE_PATH");

        // The detail columns share the tb_user_profile_ prefix and must be spelt exactly as in
        // columns and toContentValues, odd spellings included, because a mismatch only shows up as
        // a -1 index here.
        int countryIndex = cursor.getColumnIndex("tb_user_profile_country");
        int avatarTransferStateIndex = cursor.getColumnIndex("tb_user_profile_avatarTransferState");
        int datingIndex = cursor.getColumnIndex("tb_user_profile_dating");
        int employeesIndex = cursor.getColumnIndex("tb_user_profile_employees");
        int friendsIndex = cursor.getColumnIndex("tb_user_profile_friends");
        int genderIndex = cursor.getColumnIndex("tb_user_profile_gender");
        int imageTransferStateIndex = cursor.getColumnIndex("tb_user_profile_imageTransferState");
        int investmentIndex = cursor.getColumnIndex("tb_user_profile_investment");
        int investmantOpporationIndex = cursor.getColumnIndex("tb_user_profile_investmantOpporation");
        int otherIndex = cursor.getColumnIndex("tb_user_profile_other");
        int suppliersIndex = cursor.getColumnIndex("tb_user_profile_suppliers");
        int genderPrivateIndex = cursor.getColumnIndex("tb_user_profile_gender_private");
        int countryPrivateIndex = cursor.getColumnIndex("tb_user_profile_country_private");
        int whatAreYouLookingPrivateIndex = cursor.getColumnIndex("tb_user_profile_what_are_you_loocking_private");
        int firstAndLastNamePrivateIndex = cursor.getColumnIndex("tb_user_profile_first_and_last_name_private");
        int languagesIndex = cursor.getColumnIndex("tb_user_profile_languages");
        int privateLanguagesIndex = cursor.getColumnIndex("tb_user_profile_privatelanguages");
        int hobbiesIndex = cursor.getColumnIndex("tb_user_profile_hobbies");
        int genderStatusIndex = cursor.getColumnIndex("tb_user_profile_genderstatus");
        int incomeIndex = cursor.getColumnIndex("tb_user_profile_income");
        int offerDatingIndex = cursor.getColumnIndex("tb_user_profile_offerdating");
        int offerFriendshipIndex = cursor.getColumnIndex("tb_user_profile_offerfriendship");
        int offerInvestmentIndex = cursor.getColumnIndex("tb_user_profile_offerinvestment");
        int offerLoansIndex = cursor.getColumnIndex("tb_user_profile_offerloans");
        int offerProductsIndex = cursor.getColumnIndex("tb_user_profile_offerproducts");
        int offerServicesIndex = cursor.getColumnIndex("tb_user_profile_offerservices");
        int descriptionIndex = cursor.getColumnIndex("tb_user_profile_description");
        int privateDescriptionIndex = cursor.getColumnIndex("tb_user_profile_privatedescription");
        int privateBussinessIndex = cursor.getColumnIndex("tb_user_profile_privatebussiness");
        int privateBussinessJobIndex = cursor.getColumnIndex("tb_user_profile_privatebussinessjob");
        int privateHobbiesIndex = cursor.getColumnIndex("tb_user_profile_privatehobbies");
        int privateIncomeIndex = cursor.getColumnIndex("tb_user_profile_privateincome");
        int privateNicknameIndex = cursor.getColumnIndex("tb_user_profile_privatenickname");
        int privateStatusIndex = cursor.getColumnIndex("tb_user_profile_privatestatus");
        int privateWhatDoYouOfferIndex = cursor.getColumnIndex("tb_user_profile_privatewhatdoyouoffer");
        int privateWhatIsBusinesIndex = cursor.getColumnIndex("tb_user_profile_privatewhatisbusines");
        int productsIndex = cursor.getColumnIndex("tb_user_profile_products");
        int relationShipStatusIndex = cursor.getColumnIndex("tb_user_profile_relationshipstatus");
        int nickNameIndex = cursor.getColumnIndex("tb_user_profile_nick_name");
        int subServiceOfferIdIndex = cursor.getColumnIndex("tb_user_profile_sub_services_offer_id");
        int subProductOfferIdIndex = cursor.getColumnIndex("tb_user_profile_sub_product_offer_id");
        int subBusinessIdIndex = cursor.getColumnIndex("tb_user_profile_sub_business_id");
        int subServiceIdIndex = cursor.getColumnIndex("tb_user_profile_sub_service_id");
        int subProductIdIndex = cursor.getColumnIndex("tb_user_profile_sub_product_id");
        int firstNamePrivateIndex = cursor.getColumnIndex("tb_user_profile_private_first_name");
        int lastNamePrivateIndex = cursor.getColumnIndex("tb_user_profile_private_last_name");
        int businessIndustryIdsIndex = cursor.getColumnIndex("tb_user_profile_business_industry_ids");
        int businessIndustryServicesIdsIndex = cursor.getColumnIndex("tb_user_profile_business_industry_services_ids");
        int businessJobIdsIndex = cursor.getColumnIndex("tb_user_profile_business_job_ids");
        int businessIncomeIdsIndex = cursor.getColumnIndex("tb_user_profile_business_income_ids");
        int businessHobbiesIdsIndex = cursor.getColumnIndex("tb_user_profile_business_hobbies_ids");
        int businessStatusIdsIndex = cursor.getColumnIndex("tb_user_profile_business_status_ids");
        int businessWhatDoYouHaveOfferParentsIdsIndex = cursor.getColumnIndex("tb_user_profile_business_offer_parents_ids");
        int businessWhatDoYouHaveOfferServicesIdsIndex = cursor.getColumnIndex("tb_user_profile_business_offer_services_ids");
        int businessWhatDoYouHaveOfferProductsIdsIndex = cursor.getColumnIndex("tb_user_profile_business_offer_products_ids");
        int businessWhatAreYouLookingParentsIdsIndex = cursor.getColumnIndex("tb_user_profile_business_looking_parents_ids");
        int businessWhatAreYouLookingServicesIdsIndex = cursor.getColumnIndex("tb_user_profile_business_looking_services_ids");
        int businessWhatAreYouLookingProductsIdsIndex = cursor.getColumnIndex("tb_user_profile_business_looking_products_ids");
        int expertiseIndex = cursor.getColumnIndex("tb_user_profile_expertise");
        int companyNameIndex = cursor.getColumnIndex("tb_user_profile_company_name");
        int privateExpertiseIndex = cursor.getColumnIndex("tb_user_profile_private_expertise");
        int privateCompanyNameIndex = cursor.getColumnIndex("tb_user_profile_private_company_names");

        int profileFaceBookLinkIndex = cursor.getColumnIndex("tb_user_profile_facebook_links");
        int profileInstagramLinkIndex = cursor.getColumnIndex("tb_user_profile_instagram_links");
        int profileLinkedinLinkIndex = cursor.getColumnIndex("tb_user_profile_linkedin_links");
        int profileSnapChatLinkIndex = cursor.getColumnIndex("tb_user_profile_snapchat_links");
        int profileTwitterLinkIndex = cursor.getColumnIndex("tb_user_profile_twitter_links");
        int profileTikTokLinkIndex = cursor.getColumnIndex("tb_user_profile_tik_tok_links");
        int privateProfileFaceBookLinkIndex = cursor.getColumnIndex("tb_user_profile_private_facebook_links");
        int privateProfileInstagramLinkIndex = cursor.getColumnIndex("tb_user_profile_private_instagram_links");
        int privateProfileLinkedinLinkIndex = cursor.getColumnIndex("tb_user_profile_private_linkedin_links");
        int privateProfileSnapChatLinkIndex = cursor.getColumnIndex("tb_user_profile_private_snapchat_links");
        int privateProfileTwitterLinkIndex = cursor.getColumnIndex("tb_user_profile_private_twitter_links");
        int privateProfileTikTokLinkIndex = cursor.getColumnIndex("tb_user_profile_private_tik_tok_links");
        // The profile_other column feeds setOtherLanguages, and toContentValues writes it back
        // from getOtherLanguages, so the value survives a write and a later read.
        int profileIdsOtherIndex = cursor.getColumnIndex("tb_user_profile_profile_other");
        int profileMediaCountIndex = cursor.getColumnIndex("tb_user_profile_media_count");

        // The Profile is keyed by id read as text, while insertProfile stores id as a Long;
        // getString hands back the number as its decimal text, so a row inserted with id "42"
        // comes back as "42".
        Profile profile = new Profile(cursor.getString(idIndex));

        profile.setFirstName(cursor.getString(firstNameIndex));
        profile.setLastName(cursor.getString(lastNameIndex));
        profile.setImg(cursor.getString(imgIndex));
        // contExtId is read as a long here and later becomes the map key in cursorToMap.
        profile.setState(cursor.getInt(stateIndex));
        profile.setContExtId(cursor.getLong(contExtIdIndex));
        profile.setPath(cursor.getString(pathIndex));

        profile.setCountry(cursor.getString(countryIndex));
        profile.setAvatarTransferState(cursor.getInt(avatarTransferStateIndex));
        profile.setDating(cursor.getInt(datingIndex));
        profile.setEmployees(cursor.getInt(employeesIndex));
        profile.setFriends(cursor.getInt(friendsIndex));
        profile.setGender(cursor.getInt(genderIndex));
        profile.setImageTransferState(cursor.getInt(imageTransferStateIndex));
        profile.setInvestment(cursor.getInt(investmentIndex));
        profile.setInvestmantOpporation(cursor.getInt(investmantOpporationIndex));
        profile.setOther(cursor.getInt(otherIndex));
        profile.setSuppliers(cursor.getInt(suppliersIndex));
        profile.setPrivateGender(cursor.getInt(genderPrivateIndex));
        profile.setPrivateCountry(cursor.getInt(countryPrivateIndex));
        profile.setPrivateFirstNameAndLastName(cursor.getInt(firstAndLastNamePrivateIndex));
        profile.setPrivateWhatAreYouLooking(cursor.getInt(whatAreYouLookingPrivateIndex));
        profile.setLanguages(cursor.getString(languagesIndex));
        profile.setPrivateLanguages(cursor.getInt(privateLanguagesIndex));
        profile.setHobbies(cursor.getString(hobbiesIndex));
        profile.setGenderStatus(cursor.getInt(genderStatusIndex));
        profile.setIncome(cursor.getInt(incomeIndex));
        profile.setOfferDating(cursor.getInt(offerDatingIndex));
        profile.setOfferFriendShip(cursor.getInt(offerFriendshipIndex));
        profile.setOfferInvestment(cursor.getInt(offerInvestmentIndex));
        profile.setOfferLoans(cursor.getInt(offerLoansIndex));
        profile.setOfferProducts(cursor.getInt(offerProductsIndex));
        profile.setOfferServices(cursor.getInt(offerServicesIndex));
        profile.setDescription(cursor.getString(descriptionIndex));
        profile.setPrivateDescription(cursor.getInt(privateDescriptionIndex));
        profile.setPrivateBussinesIndustry(cursor.getInt(privateBussinessIndex));
        profile.setPrivateBussinessJob(cursor.getInt(privateBussinessJobIndex));
        profile.setPrivateHobbies(cursor.getInt(privateHobbiesIndex));
        profile.setPrivateIncome(cursor.getInt(privateIncomeIndex));
        profile.setPrivateNickName(cursor.getInt(privateNicknameIndex));
        profile.setPrivateStatus(cursor.getInt(privateStatusIndex));
        profile.setPrivateWhatDoYouOffer(cursor.getInt(privateWhatDoYouOfferIndex));
        profile.setPrivateWhatIsBusines(cursor.getInt(privateWhatIsBusinesIndex));
        profile.setProducts(cursor.getInt(productsIndex));
        profile.setRelationShipStatus(cursor.getInt(relationShipStatusIndex));
        profile.setNickName(cursor.getString(nickNameIndex));

        // Each of these reads takes the index of its own matching column. Change the getter,
        // the index and the column name together.
        profile.setProfileSubProductOfferId(cursor.getLong(subProductOfferIdIndex));
        profile.setProfileSubServiceOfferId(cursor.getLong(subServiceOfferIdIndex));
        profile.setProfileSubBusinessId(cursor.getLong(subBusinessIdIndex));
        profile.setProfileSubServiceId(cursor.getLong(subServiceIdIndex));
        profile.setProfileSubProductId(cursor.getLong(subProductIdIndex));
        // These private first and last name values are ints, unlike the textual first_name and
        // last_name columns read at the top.
        profile.setPrivateFirstName(cursor.getInt(firstNamePrivateIndex));
        profile.setPrivateLastName(cursor.getInt(lastNamePrivateIndex));

        // The business *_ids columns are copied as the stored strings, with no splitting or
        // parsing in this method.
        profile.setBusinessIndustryIds(cursor.getString(businessIndustryIdsIndex));
        profile.setBusinessIndustryServicesIds(cursor.getString(businessIndustryServicesIdsIndex));
        profile.setBusinessJobIds(cursor.getString(businessJobIdsIndex));
        profile.setBusinessIncomeIds(cursor.getString(businessIncomeIdsIndex));
        profile.setBusinessHobbiesIds(cursor.getString(businessHobbiesIdsIndex));
        profile.setBusinessStatusIds(cursor.getString(businessStatusIdsIndex));
        profile.setBusinessWhatDoYouHaveOfferParentsIds(cursor.getString(businessWhatDoYouHaveOfferParentsIdsIndex));
        profile.setBusinessWhatDoYouHaveOfferServicesIds(cursor.getString(businessWhatDoYouHaveOfferServicesIdsIndex));
        profile.setBusinessWhatDoYouHaveOfferProductsIds(cursor.getString(businessWhatDoYouHaveOfferProductsIdsIndex));
        profile.setBusinessWhatAreYouLookingParentsIds(cursor.getString(businessWhatAreYouLookingParentsIdsIndex));
        profile.setBusinessWhatAreYouLookingServicesIds(cursor.getString(businessWhatAreYouLookingServicesIdsIndex));
        profile.setBusinessWhatAreYouLookingProductsIds(cursor.getString(businessWhatAreYouLookingProductsIdsIndex));

        profile.setCompanyName(cursor.getString(companyNameIndex));
        profile.setExpertise(cursor.getString(expertiseIndex));
        profile.setPrivateExpertise(cursor.getInt(privateExpertiseIndex));
        profile.setPrivateCompanyName(cursor.getInt(privateCompanyNameIndex));

        // Each social link is text, and each has a matching private_* int column read in the group
        // right after; toContentValues writes both groups back under the same names.
        profile.setProfileFaceBookLink(cursor.getString(profileFaceBookLinkIndex));
        profile.setProfileInstagramLink(cursor.getString(profileInstagramLinkIndex));
        profile.setProfileLinkedinLink(cursor.getString(profileLinkedinLinkIndex));
        profile.setProfileSnapChatLink(cursor.getString(profileSnapChatLinkIndex));
        profile.setProfileTwitterLink(cursor.getString(profileTwitterLinkIndex));
        profile.setProfileTikTokLink(cursor.getString(profileTikTokLinkIndex));
        profile.setPrivateProfileFaceBookLink(cursor.getInt(privateProfileFaceBookLinkIndex));
        profile.setPrivateProfileInstagramLink(cursor.getInt(privateProfileInstagramLinkIndex));
        profile.setPrivateProfileLinkedinLink(cursor.getInt(privateProfileLinkedinLinkIndex));
        profile.setPrivateProfileSnapChatLink(cursor.getInt(privateProfileSnapChatLinkIndex));
        profile.setPrivateProfileTwitterLink(cursor.getInt(privateProfileTwitterLinkIndex));
        profile.setPrivateProfileTikTokLink(cursor.getInt(privateProfileTikTokLinkIndex));
        profile.setOtherLanguages(cursor.getString(profileIdsOtherIndex));
        profile.setProfileMediaCount(cursor.getInt(profileMediaCountIndex));

        return profile;
    }

    /**
     * Overwrites every mapped column of the row whose id equals the given id with the profile's
     * current values. The id argument, not anything inside the profile, decides the row, and id
     * itself is never rewritten because toContentValues leaves it out. When no row matches nothing
     * is inserted, the affected-row count from update is discarded, and any exception is only
     * logged.
     */
    public void updateProfile(Profile profile, String id) {
        try {
            SQLiteDatabase db = DatabaseManager.getWritableCoreDb(context);
            ContentValues values = toContentValues(profile);
            // String.valueOf turns a null id into the text "null", which is then bound as the
            // match value.
            db.update("user_profile", values, "id=?", new String[]{String.valueOf(id)});
        } catch (Exception e) {
            Logger.error(tag, "PROF_ILE " + e.getMessage());
        }
    }

    /**
     * Projection used by every query here; it must list each column cursorToProfile looks up,
     * since a name left out makes that lookup return -1. The order of entries is free because
     * reads go by name, not position.
     */
    public final String[] columns = {
            "id",
            "first_name",
            "last_name",
            "photo_hash",
            "profile_state",
            "cont_extid",
            "TABLE_USER_PROFILE_PATH",
            "tb_user_profile_country",
            "tb_user_profile_avatarTransferState",
            "tb_user_profile_dating",
            "tb_user_profile_employees",
            "tb_user_profile_friends",
            "tb_user_profile_gender",
            "tb_user_profile_imageTransferState",
            "tb_user_profile_investment",
            "tb_user_profile_investmantOpporation",
            "tb_user_profile_other",
            "tb_user_profile_suppliers",
            "tb_user_profile_gender_private",
            "tb_user_profile_country_private",
            "tb_user_profile_first_and_last_name_private",
            "tb_user_profile_what_are_you_loocking_private",
            "tb_user_profile_languages",
            "tb_user_profile_privatelanguages",
            "tb_user_profile_hobbies",
            "tb_user_profile_genderstatus",
            "tb_user_profile_income",
            "tb_user_profile_offerdating",
            "tb_user_profile_offerfriendship",
            "tb_user_profile_offerinvestment",
            "tb_user_profile_offerloans",
            "tb_user_profile_offerproducts",
            "tb_user_profile_offerservices",
            "tb_user_profile_description",
            "tb_user_profile_privatedescription",
            "tb_user_profile_privatebussiness",
            "tb_user_profile_privatebussinessjob",
            "tb_user_profile_privatehobbies",
            "tb_user_profile_privateincome",
            "tb_user_profile_privatenickname",
            "tb_user_profile_privatestatus",
            "tb_user_profile_privatewhatdoyouoffer",
            "tb_user_profile_privatewhatisbusines",
            "tb_user_profile_products",
            "tb_user_profile_relationshipstatus",
            "tb_user_profile_nick_name",
            "tb_user_profile_sub_product_offer_id",
            "tb_user_profile_sub_services_offer_id",
            "tb_user_profile_sub_business_id",
            "tb_user_profile_sub_service_id",
            "tb_user_profile_sub_product_id",
            "tb_user_profile_private_first_name",
            "tb_user_profile_private_last_name",
            "tb_user_profile_business_industry_ids",
            "tb_user_profile_business_industry_services_ids",
            "tb_user_profile_business_job_ids",
            "tb_user_profile_business_income_ids",
            "tb_user_profile_business_hobbies_ids",
            "tb_user_profile_business_status_ids",
            "tb_user_profile_business_offer_parents_ids",
            "tb_user_profile_business_offer_services_ids",
            "tb_user_profile_business_offer_products_ids",
            "tb_user_profile_business_looking_parents_ids",
            "tb_user_profile_business_looking_services_ids",
            "tb_user_profile_business_looking_products_ids",
            "tb_user_profile_expertise",
            "tb_user_profile_company_name",
            "tb_user_profile_private_expertise",
            "tb_user_profile_private_company_names",

            "tb_user_profile_facebook_links",
            "tb_user_profile_instagram_links",
            "tb_user_profile_linkedin_links",
            "tb_user_profile_snapchat_links",
            "tb_user_profile_twitter_links",
            "tb_user_profile_tik_tok_links",

            "tb_user_profile_private_facebook_links",
            "tb_user_profile_private_instagram_links",
            "tb_user_profile_private_linkedin_links",
            "tb_user_profile_private_snapchat_links",
            "tb_user_profile_private_twitter_links",
            "tb_user_profile_private_tik_tok_links",
            "tb_user_profile_profile_other",
            "tb_user_profile_media_count",
    };

    /**
     * Returns every row whose id equals the given id, in the order SQLite yields them since no
     * ordering is requested. The list is empty when the database is unavailable, nothing matches,
     * or the query throws. Unlike getProfileById, the id is bound exactly as given, with no
     * stripping. The cursor is closed in finally once cursorToList has read it.
     */
    public List<Profile> getProfilesById(String id) {
        Cursor cursor = null;

        List<Profile> profiles = new ArrayList<Profile>();
        try {
            SQLiteDatabase db = DatabaseManager.getReadableCoreDb(context);
            if (db == null) {
                return profiles;
            }
            String selection = "(id = ? )";
            cursor = db.query("user_profile", columns, selection, new String[]{String.valueOf(id)}, null, null, null);
            profiles = cursorToList(cursor);
        } catch (Exception exception) {
            Logger.error(tag, "searchProfileByNumber " + "_number = " + id + " Exception = " + exception.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return profiles;
    }

    /**
     * Looks up one profile by id after passing the number through PhoneUtils.stripLeadingSymbols,
     * so the match uses that stripped form rather than the raw input. Only the first matching row
     * becomes a Profile. Null comes back when there is no database, no cursor, no matching row, or
     * an exception.
     */
    public Profile getProfileById(String number) {
        String selection = "(id = ?)";
        String[] selectionArgs = {String.valueOf(PhoneUtils.stripLeadingSymbols(number))};

        Cursor cursor = null;
        Profile profile = null;
        try {
            SQLiteDatabase db = DatabaseManager.getReadableCoreDb(context);
            if (db == null) {
                return null;
            }

            cursor = db.query("user_profile", columns, selection, selectionArgs, null, null, null);

            // A null cursor yields null here rather than an exception inside the following
            // moveToFirst call.
            if (cursor == null) {
                return null;
            }

            // moveToFirst returns false for an empty result, which leaves profile null.
            if (cursor.moveToFirst()) {
                profile = cursorToProfile(cursor);
            }

        } catch (Exception exception) {
            Logger.error(tag, exception.getMessage());
        } finally {
            // finally also runs on the early returns inside the try block, so any cursor that was
            // opened is closed on every path.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return profile;
    }

    /**
     * Walks the whole cursor from its first row and stores each profile in a TreeMap keyed by
     * contExtId, so iteration follows ascending contExtId. Returns null, not an empty map, when
     * the cursor is null or has no rows. Rows sharing a contExtId collapse: with two rows both at
     * contExtId 7, the second put replaces the first, leaving only the later row's profile. The
     * cursor stays open for the caller to close.
     */
    private Map<Long, Profile> cursorToMap(Cursor cursor) {
        Map<Long, Profile> profilesMap = null;
        if (cursor != null && cursor.moveToFirst()) {
            profilesMap = new TreeMap<Long, Profile>();
            // isAfterLast becomes true once moveToNext steps past the final row, which ends the
            // loop.
            while (cursor.isAfterLast() == false) {
                Profile profile = cursorToProfile(cursor);
                profilesMap.put(profile.getContExtId(), profile);
                cursor.moveToNext();
            }
        }

        return profilesMap;
    }

    /**
     * Uses the same walk as cursorToMap but keeps every row in cursor order, duplicates included,
     * and returns an empty list instead of null for a null or empty cursor; closing the cursor is
     * left to the caller.
     */
    private List<Profile> cursorToList(Cursor cursor) {
        List<Profile> profilesList = new ArrayList<Profile>();
        if (cursor != null && cursor.moveToFirst()) {
            while (cursor.isAfterLast() == false) {
                Profile profile = cursorToProfile(cursor);
                profilesList.add(profile);
                cursor.moveToNext();
            }
        }

        return profilesList;
    }

    /**
     * Adds a new row from toContentValues plus the id, parsed with Long.valueOf so it is stored as
     * a number. An id that is not a decimal long, such as "12a", or a null id throws
     * NumberFormatException before the insert, and that is only logged. db.insert returns the new
     * row id or -1 on failure, and that result is discarded, so the caller cannot tell whether a
     * row was added.
     */
    public void insertProfile(Profile profile, String id) {
        try {
            SQLiteDatabase db = DatabaseManager.getWritableCoreDb(context);
            ContentValues values = toContentValues(profile);
            values.put("id", Long.valueOf(id));
            db.insert("user_profile", null, values);
        } catch (Exception e) {
            Logger.error(tag, "PROF_ILE " + e.getMessage());
        }
    }

    /**
     * Builds the column values shared by insert and update, leaving id out so each caller decides
     * how the row is identified. A null string field is put as null and stored as SQL NULL. Every
     * column name must match the spelling in columns so that a written value can be read back.
     */
    private ContentValues toContentValues(Profile profile) {
        ContentValues values = new ContentValues();
        values.put("first_name", profile.getFirstName());
        values.put("last_name", profile.getLastName());
        values.put("photo_hash", profile.getImg());
        values.put("profile_state", profile.getState());
        values.put("cont_extid", profile.getContExtId());
        values.put("TABLE_USER_PROFILE_PATH", profile.getPath());

        values.put("tb_user_profile_country",profile.getCountry());
        values.put("tb_user_profile_avatarTransferState",profile.getAvatarTransferState());
        values.put("tb_user_profile_dating",profile.getDating());
        values.put("tb_user_profile_employees",profile.getEmployees());
        values.put("tb_user_profile_friends",profile.getFriends());
        values.put("tb_user_profile_gender",profile.getGender());
        values.put("tb_user_profile_imageTransferState",profile.getImageTransferState());
        values.put("tb_user_profile_investment",profile.getInvestment());
        values.put("tb_user_profile_investmantOpporation",profile.getInvestmantOpporation());
        values.put("tb_user_profile_other",profile.getOther());
        values.put("tb_user_profile_suppliers",profile.getSuppliers());
        values.put("tb_user_profile_gender_private",profile.getPrivateGender());
        values.put("tb_user_profile_country_private",profile.getPrivateCountry());
        values.put("tb_user_profile_first_and_last_name_private",profile.getPrivateFirstNameAndLastName());
        values.put("tb_user_profile_what_are_you_loocking_private",profile.getPrivateWhatAreYouLooking());
        values.put("tb_user_profile_languages",profile.getLanguages());
        values.put("tb_user_profile_privatelanguages",profile.getPrivateLanguages());
        values.put("tb_user_profile_hobbies", profile.getHobbies());
        values.put("tb_user_profile_genderstatus",profile.getGenderStatus());
        values.put("tb_user_profile_income",profile.getIncome());
        values.put("tb_user_profile_offerdating",profile.getOfferDating());
        values.put("tb_user_profile_offerfriendship",profile.getOfferFriendShip());
        values.put("tb_user_profile_offerinvestment",profile.getOfferInvestment());
        values.put("tb_user_profile_offerloans",profile.getOfferLoans());
        values.put("tb_user_profile_offerproducts",profile.getOfferProducts());
        values.put("tb_user_profile_offerservices",profile.getOfferServices());
        values.put("tb_user_profile_description",profile.getDescription());
        values.put("tb_user_profile_privatedescription",profile.getPrivateDescription());
        values.put("tb_user_profile_privatebussiness",profile.getPrivateBussinesIndustry());
        values.put("tb_user_profile_privatebussinessjob",profile.getPrivateBussinessJob());
        values.put("tb_user_profile_privatehobbies",profile.getPrivateHobbies());
        values.put("tb_user_profile_privateincome",profile.getPrivateIncome());
        values.put("tb_user_profile_privatenickname",profile.getPrivateNickName());
        values.put("tb_user_profile_privatestatus",profile.getPrivateStatus());
        values.put("tb_user_profile_privatewhatdoyouoffer",profile.getPrivateWhatDoYouOffer());
        values.put("tb_user_profile_privatewhatisbusines",profile.getPrivateWhatIsBusines());
        values.put("tb_user_profile_products",profile.getProducts());
        values.put("tb_user_profile_relationshipstatus",profile.getRelationShipStatus());
        values.put("tb_user_profile_nick_name",profile.getNickName());

        // Each of the five sub-id columns takes the id of the related object when one is present
        // and 0 when it is absent, so 0 marks no link; cursorToProfile reads these columns back
        // through the setProfileSub…Id setters rather than into these objects.
        if (profile.getProduct() == null) {
            values.put("tb_user_profile_sub_product_id",0);
        } else {
            values.put("tb_user_profile_sub_product_id", profile.getProduct().getId());
        }

        if (profile.getService() == null) {
            values.put("tb_user_profile_sub_service_id",0);
        } else {
            values.put("tb_user_profile_sub_service_id", profile.getService().getId());
        }

        if (profile.getSubServiceOffer() == null) {
            values.put("tb_user_profile_sub_services_offer_id",0);
        } else {
            values.put("tb_user_profile_sub_services_offer_id", profile.getSubServiceOffer().getId());
        }

        if (profile.getSubProductOffer() == null) {
            values.put("tb_user_profile_sub_product_offer_id",0);
        } else {
            values.put("tb_user_profile_sub_product_offer_id", profile.getSubProductOffer().getId());
        }

        if (profile.getSubBusiness() == null) {
            values.put("tb_user_profile_sub_business_id",0);
        } else {
            values.put("tb_user_profile_sub_business_id", profile.getSubBusiness().getId());
        }
        values.put("tb_user_profile_private_first_name", profile.getPrivateFirstName());
        values.put("tb_user_profile_private_last_name", profile.getPrivateLastName());

        values.put("tb_user_profile_business_industry_ids", profile.getBusinessIndustryIds());
        values.put("tb_user_profile_business_industry_services_ids", profile.getBusinessIndustryServicesIds());
        values.put("tb_user_profile_business_job_ids", profile.getBusinessJobIds());
        values.put("tb_user_profile_business_income_ids", profile.getBusinessIncomeIds());
        values.put("tb_user_profile_business_hobbies_ids", profile.getBusinessHobbiesIds());
        values.put("tb_user_profile_business_status_ids", profile.getBusinessStatusIds());
        values.put("tb_user_profile_business_offer_parents_ids", profile.getBusinessWhatDoYouHaveOfferParentsIds());
        values.put("tb_user_profile_business_offer_services_ids", profile.getBusinessWhatDoYouHaveOfferServicesIds());
        values.put("tb_user_profile_business_offer_products_ids", profile.getBusinessWhatDoYouHaveOfferProductsIds());
        values.put("tb_user_profile_business_looking_parents_ids", profile.getBusinessWhatAreYouLookingParentsIds());
        values.put("tb_user_profile_business_looking_services_ids", profile.getBusinessWhatAreYouLookingServicesIds());
        values.put("tb_user_profile_business_looking_products_ids", profile.getBusinessWhatAreYouLookingProductsIds());
        values.put("tb_user_profile_expertise", profile.getExpertise());
        values.put("tb_user_profile_company_name", profile.getCompanyName());

        values.put("tb_user_profile_private_expertise", profile.getPrivateExpertise());
        values.put("tb_user_profile_private_company_names", profile.getPrivateCompanyName());
        values.put("tb_user_profile_facebook_links", profile.getProfileFaceBookLink());
        values.put("tb_user_profile_instagram_links", profile.getProfileInstagramLink());
        values.put("tb_user_profile_linkedin_links", profile.getProfileLinkedinLink());
        values.put("tb_user_profile_snapchat_links", profile.getProfileSnapChatLink());
        values.put("tb_user_profile_twitter_links", profile.getProfileTwitterLink());
        values.put("tb_user_profile_tik_tok_links", profile.getProfileTikTokLink());
        values.put("tb_user_profile_private_facebook_links", profile.getPrivateProfileFaceBookLink());
        values.put("tb_user_profile_private_instagram_links", profile.getPrivateProfileInstagramLink());
        values.put("tb_user_profile_private_linkedin_links", profile.getPrivateProfileLinkedinLink());
        values.put("tb_user_profile_private_snapchat_links", profile.getPrivateProfileSnapChatLink());
        values.put("tb_user_profile_private_twitter_links", profile.getPrivateProfileTwitterLink());
        values.put("tb_user_profile_private_tik_tok_links", profile.getPrivateProfileTikTokLink());
        values.put("tb_user_profile_profile_other", profile.getOtherLanguages());
        values.put("tb_user_profile_media_count", profile.getProfileMediaCount());

        return values;
    }

    /**
     * Changes only first_name and last_name of the matching row and leaves every other column
     * untouched; a null name is written as NULL.
     */
    public void updateName(String id, String firstName, String lastName) {
        ContentValues values = new ContentValues();
        values.put("first_name", firstName);
        values.put("last_name", lastName);
        updateColumns(id, values);
    }

    /**
     * Writes only photo_hash, the same column cursorToProfile reads into setImg.
     */
    public void updatePhotoHash(String id, String photoHash) {
        ContentValues values = new ContentValues();
        values.put("photo_hash", photoHash);
        updateColumns(id, values);
    }

    /**
     * Shared partial update for the single-field writers. A null id returns at once, before any
     * database access, and an unavailable database skips the write; only the columns in values
     * change. Exceptions are logged with their message alone, and the affected-row count is
     * discarded.
     */
    private void updateColumns(String id, ContentValues values) {
        if (id == null) return;
        try {
            SQLiteDatabase db = DatabaseManager.getWritableCoreDb(context);
            if (db != null) {
                db.update("user_profile", values, "id = ?", new String[]{id});
            }
        } catch (Exception e) {
            Logger.error(tag, e.getMessage());
        }
    }

    /**
     * Removes rows whose id equals the argument and returns how many were deleted. A result of 0
     * means either no row matched, the database was unavailable, or the delete threw, and only the
     * last case is logged. A null id is bound as the text "null".
     */
    public int deleteProfile(String id) {
        int result = 0;
        try {
            SQLiteDatabase database = DatabaseManager.getWritableCoreDb(context);
            if (database != null) {
                result = database.delete("user_profile",
                        "(id = ?)",
                        new String[]{String.valueOf(id)});
            }
            return result;
        } catch (Exception e) {
            Logger.error(tag, "PROF_ILE " + e.getMessage());
        }
        return result;
    }

    /**
     * Reads every profile that passes the profile_state filter below, with no ordering, into a
     * list. An empty list comes back when the database is unavailable or the query fails.
     */
    public List<Profile> getAllProfiles() {
        Cursor cursor = null;
        List<Profile> profiles = new ArrayList<>();
        try {
            SQLiteDatabase db = DatabaseManager.getReadableCoreDb(context);
            if (db == null) {
                return profiles;
            }
            // The filter keeps rows whose profile_state differs from 2 (the unary plus leaves 2
            // unchanged); a row with a NULL profile_state makes the comparison NULL and is not
            // returned.
            String selection = "(profile_state <>  + 2 OR profile_state <>  + 2)";
            cursor = db.query("user_profile", columns, selection, null, null, null, null);
            profiles = cursorToList(cursor);
        } catch (Exception exception) {
            Logger.error(tag, "filed to get all profiles" + exception.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return profiles;
    }
    /**
     * Prefix search on names that returns a contExtId-keyed map through cursorToMap, so the result
     * is null rather than empty when nothing matches, when the database is unavailable, or when
     * the query throws. When updateId is true, id is matched as well as the names.
     */
    public Map<Long, Profile> searchProfiles(String qStr, boolean updateId) {
        Cursor cursor = null;
        Map<Long, Profile> profiles = null;
        try {
            SQLiteDatabase db = DatabaseManager.getReadableCoreDb(context);
            if (db == null) {
                return profiles;
            }
            // The query text becomes a LIKE prefix: "Jo" gives "Jo%", which matches first name
            // "John", last name "Jones" or full name "John Smith". SQLite's LIKE ignores ASCII
            // case by default, so "jo" matches the same rows. Any % or _ in qStr acts as a
            // wildcard, and a null qStr produces the pattern "null%".
            String pattern = qStr + "%";
            String search = "";
            String[] searchArgs;
            if (updateId) {
                // first_name || ' ' || last_name is NULL when either part is NULL, so the separate
                // first_name and last_name tests still catch such rows. A query that spans the
                // space, such as "John S", can only match through the combined form. Each ? takes
                // its own copy of the pattern, so the argument count must equal the placeholders:
                // four here and three in the other branch.
                search = "(first_name|| ' ' ||last_name like ?  or id like ?  or first_name like ?  or last_name like ? )";
                searchArgs = new String[]{pattern, pattern, pattern, pattern};
            } else {
                search = "(first_name|| ' ' ||last_name like ?  or first_name like ?  or last_name like ? )";
                searchArgs = new String[]{pattern, pattern, pattern};
            }
            cursor = db.query("user_profile", columns, search, searchArgs, null, null, null);
            profiles = cursorToMap(cursor);
        } catch (Exception exception) {
            Logger.error(tag, "filed to get all profiles by extId" + exception.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return profiles;
    }
}
