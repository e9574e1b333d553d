/*
 * Builds fixed option lists keyed by ProfileOption: job levels, hobbies, income ranges,
 * industries, funding categories and relationship status. Every function reads the resources of
 * the context returned by MainApplication.getMainContext() and turns string ids into text on each
 * call. It pairs each text with a drawable id and a ProfileOption in a SociosListItem and returns
 * the items in a new ArrayList. Some rows carry a children list, which makes a two-level tree, and
 * the two funding trees also pass a number as a fourth constructor argument to every row. Each
 * call builds new items, so callers may change what they get back without affecting another call's
 * result.
 */
package com.zalrebex.zangi.socios.utils

import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.socios.components.SociosListItem
import com.zalrebex.zangi.socios.model.ProfileOption

/**
 * Holds no instance state; all work lives in the companion object, so no instance is ever needed.
 */
class SocioCategories {

    companion object {

        /**
         * Returns two rows with no children and no flags set: professional at index 0 and business
         * owner at index 1. If the add calls are reordered, the option found at each index changes
         * with them.
         */
        fun getJobLevels(): ArrayList<SociosListItem> {
            // Resources are fetched on every call rather than cached, so the text follows the
            // configuration of that context at the time of the call. A string id missing from the
            // resources makes getString throw Resources.NotFoundException, and no list is
            // returned.
            val resources = MainApplication.getMainContext().resources
            val list = ArrayList<SociosListItem>()
            list.add(
                SociosListItem(
                    resources.getString(R.string.sc_professional),
                    R.drawable.ic_sc_single_neutral_actions_big_green,
                    ProfileOption.JOB_LEVEL_PROFESSION
                )
            )
            list.add(
                SociosListItem(
                    resources.getString(R.string.sc_business_owner),
                    R.drawable.ic_sc_multiple_users_3_big_green,
                    ProfileOption.JOB_LEVEL_BUSINESS_OWNER
                )
            )
            return list
        }

        /**
         * Builds seven rows: six plain hobby rows, then an Other row. Only the Other row gets
         * children.
         */
        fun getHobbies(): ArrayList<SociosListItem> {

            val resources = MainApplication.getMainContext().resources
            val list = ArrayList<SociosListItem>()
            list.add(
                SociosListItem(
                    resources.getString(R.string.sc_going_out_hobbies_text),
                    R.drawable.ic_sc_cocktail_glass_1_big_green,
                    ProfileOption.HOBBIES_GOING_OUT
                )
            )
            list.add(
                SociosListItem(
                    resources.getString(R.string.sc_shopping_hobbies_text),
                    R.drawable.ic_sc_shopping_cart_1_big_green,
                    ProfileOption.HOBBIES_SHOPPING
                )
            )
            list.add(
                SociosListItem(
                    resources.getString(R.string.sc_traveling_hobbies_text),
                    R.drawable.ic_sc_plane_1_big_green,
                    ProfileOption.HOBBIES_TRAVELING
                )
            )
            list.add(
                SociosListItem(
                    resources.getString(R.string.sc_relaxing_hobbies_text),
                    R.drawable.ic_sc_armchair_big_green,
                    ProfileOption.HOBBIES_RELAXING
                )
            )
            list.add(
                SociosListItem(
                    resources.getString(R.string.sc_sport_hobbies_text),
                    R.drawable.ic_sc_soccer_ball_big_green,
                    ProfileOption.HOBBIES_SPORTS
                )
            )
            list.add(
                SociosListItem(
                    resources.getString(R.string.sc_education_hobbies_text),
                    R.drawable.ic_sc_people_man_graduate_big_green,
                    ProfileOption.HOBBIES_EDUCATION
                )
            )
            // The label reuses sc_other_hobbies_text, the same string the industry and status
            // lists use for their Other rows, so editing that string changes all three lists.
            val other = SociosListItem(
                resources.getString(R.string.sc_other_hobbies_text),
                R.drawable.ic_sc_navigation_menu_horizontal_big_green,
                ProfileOption.OTHER
            )
            // The Other row is flagged isLoading here, and so is its one child below; nothing in
            // this function fills in real children or clears either flag.
            other.isLoading = true
            // The child comes from the no-argument constructor, so this code gives it no label,
            // icon or option of its own; it only gives Other one child in a loading state.
            val otherChild = SociosListItem()
            otherChild.isLoading = true
            other.children.add(otherChild)
            // Other is added after its child is attached and after every other row, so it is the
            // last element of the returned list, at index 6.
            list.add(other)
            return list
        }

        /**
         * Returns four rows in fixed order: three income bands, then a prefer-not-to-say row.
         */
        fun getIncomeLevels(): ArrayList<SociosListItem> {

            val resources = MainApplication.getMainContext().resources
            val list = ArrayList<SociosListItem>()
            // All three bands share the coin stack icon and differ only in label and ProfileOption
            // (INCOME0, INCOME100, INCOME500). Code that maps a row back to a band has to read the
            // option, since the icon is the same for all three.
            list.add(
                SociosListItem(
                    resources.getString(R.string.sc_busines_income_coins_count_0_100),
                    R.drawable.ic_sc_accounting_coins_stack_big_green,
                    ProfileOption.INCOME0
                )
            )
            list.add(
                SociosListItem(
                    resources.getString(R.string.sc_busines_income_coins_count_100_500),
                    R.drawable.ic_sc_accounting_coins_stack_big_green,
                    ProfileOption.INCOME100
                )
            )
            list.add(
                SociosListItem(
                    resources.getString(R.string.sc_busines_income_coins_count_500_plus),
                    R.drawable.ic_sc_accounting_coins_stack_big_green,
                    ProfileOption.INCOME500
                )
            )
            // This row alone uses the close icon. It uses PREFER_NOT_TO_SAY, which is a separate
            // option from STATUS_PREFER_NOT_SAY in getStatusOptions.
            list.add(
                SociosListItem(
                    resources.getString(R.string.sc_busines_income_prefer_not_to_say),
                    R.drawable.ic_sc_close_big_green,
                    ProfileOption.PREFER_NOT_TO_SAY
                )
            )
            return list
        }

        /**
         * Returns 17 top-level rows: eleven plain industries, then Services with 14 children, then
         * Transport, Trading, Sport and Fashion, with Other last. Unlike the funding lists, no row
         * here gets a number argument, and no row is marked expanded or selected.
         */
        fun getIndustries(): ArrayList<SociosListItem> {

            // As in every function here, a new list is built on each call, so two callers never
            // share SociosListItem objects, and flags set on one list leave the other untouched.
            val resources = MainApplication.getMainContext().resources
            val list = ArrayList<SociosListItem>()
            // Several options appear twice in this tree. IT, MEDIA, FINANCE, REAL_ESTATE and LEGAL
            // are top-level rows and also children of Services, and SPORT is both a Services child
            // and a later top-level row. A lookup by ProfileOption that walks the whole tree can
            // match two items; the icon, mostly _big_green at the top and _small_green for
            // children, is the other field that differs.
            list.add(
                SociosListItem(
                    resources.getString(R.string.sc_it),
                    R.drawable.ic_sc_laptop_big_green,
                    ProfileOption.IT
                )
            )
            list.add(
                SociosListItem(
                    resources.getString(R.string.sc_media),
                    R.drawable.ic_sc_newspaper_fold_big_green,
                    ProfileOption.MEDIA
                )
            )
            list.add(
                SociosListItem(
                    resources.getString(R.string.sc_real_estate),
                    R.drawable.ic_sc_real_estate_insurance_building_big_green,
                    ProfileOption.REAL_ESTATE
                )
            )
            list.add(
                SociosListItem(
                    resources.getString(R.string.sc_restaurants_clubs),
                    R.drawable.ic_sc_restaurant_fork_knife_big_green,
                    ProfileOption.RESTORANTS_CLUBS
                )
            )
            list.add(
                SociosListItem(
                    resources.getString(R.string.sc_music),
                    R.drawable.ic_sc_music_note_2_big_green,
                    ProfileOption.MUSIC
                )
            )
            list.add(
                SociosListItem(
                    resources.getString(R.string.sc_film),
                    R.drawable.ic_sc_video_player_big_green,
                    ProfileOption.FILM
                )
            )
            list.add(
                SociosListItem(
                    resources.getString(R.string.sc_finance),
                    R.drawable.ic_sc_accounting_coins_stack_big_green,
                    ProfileOption.FINANCE
                )
            )
            list.add(
                SociosListItem(
                    resources.getString(R.string.sc_legal),
                    R.drawable.ic_sc_legal_scale_unequal_1_big_green,
                    ProfileOption.LEGAL
                )
            )
            list.add(
                SociosListItem(
                    resources.getString(R.string.sc_heavy_industry),
                    R.drawable.ic_sc_heavy_equipment_lift_hook_box_big_green,
                    ProfileOption.HEAVY_INDUSTRY
                )
            )
            list.add(
                SociosListItem(
                    resources.getString(R.string.sc_government),
                    R.drawable.ic_sc_official_building_2_big_green,
                    ProfileOption.GOVERMENT
                )
            )
            list.add(
                SociosListItem(
                    resources.getString(R.string.sc_education),
                    R.drawable.ic_sc_people_man_graduate_big_green,
                    ProfileOption.EDUCATION
                )
            )
            // Services is created first and filled by the run blocks below. It enters the list
            // only after its last child is attached, which puts it at index 11, right after
            // Education.
            val servicesItem = SociosListItem(
                resources.getString(R.string.sc_services),
                R.drawable.ic_sc_human_resources_offer_man_big_green,
                ProfileOption.SERVICES
            )
            // Each run block confines influencerItem to that block, so the same local name can be
            // declared again for the next child without a clash. The name is the same for every
            // child whatever its option. Children keep the order of these blocks: Influencer is
            // first and SUB_PRIVATE is fourteenth.
            run {
                val influencerItem = SociosListItem(
                    resources.getString(R.string.sc_influencer),
                    R.drawable.ic_taking_pictures_human,
                    ProfileOption.INFLUENCER
                )
                servicesItem.children.add(influencerItem)
            }
            run {
                val influencerItem = SociosListItem(
                    resources.getString(R.string.sc_concierge),
                    R.drawable.ic_sc_reception_bell_call_small_green,
                    ProfileOption.CONCIERGE
                )
                servicesItem.children.add(influencerItem)
            }
            run {
                val influencerItem = SociosListItem(
                    resources.getString(R.string.sc_model),
                    R.drawable.ic_sc_composition_man_small_green,
                    ProfileOption.MODEL
                )
                servicesItem.children.add(influencerItem)
            }
            run {
                val influencerItem = SociosListItem(
                    resources.getString(R.string.sc_entertainment),
                    R.drawable.ic_sc_cocktail_glass_1_small_green,
                    ProfileOption.ENTERTAINMENT
                )
                servicesItem.children.add(influencerItem)
            }
            // This MEDIA child reuses the sc_media label and option of the top-level Media row;
            // only the icon differs.
            run {
                val influencerItem = SociosListItem(
                    resources.getString(R.string.sc_media),
                    R.drawable.ic_sc_video_player_small_green,
                    ProfileOption.MEDIA
                )
                servicesItem.children.add(influencerItem)
            }
            run {
                val influencerItem = SociosListItem(
                    resources.getString(R.string.sc_finance),
                    R.drawable.ic_sc_accounting_coins_stack_small_green,
                    ProfileOption.FINANCE
                )
                servicesItem.children.add(influencerItem)
            }
            run {
                val influencerItem = SociosListItem(
                    resources.getString(R.string.sc_health_care),
                    R.drawable.ic_sc_insurance_hands_small_green,
                    ProfileOption.HEALTH_CARE
                )
                servicesItem.children.add(influencerItem)
            }
            run {
                val influencerItem = SociosListItem(
                    resources.getString(R.string.sc_hospitality),
                    R.drawable.ic_sc_reception_hotel_bell_small_green,
                    ProfileOption.HOSPITALITY
                )
                servicesItem.children.add(influencerItem)
            }
            run {
                val influencerItem = SociosListItem(
                    resources.getString(R.string.sc_it),
                    R.drawable.ic_sc_laptop_settings_small_green,
                    ProfileOption.IT
                )
                servicesItem.children.add(influencerItem)
            }
            run {
                val influencerItem = SociosListItem(
                    resources.getString(R.string.sc_real_estate),
                    R.drawable.ic_sc_real_estate_insurance_building_small_green,
                    ProfileOption.REAL_ESTATE
                )
                servicesItem.children.add(influencerItem)
            }
            run {
                val influencerItem = SociosListItem(
                    resources.getString(R.string.sc_legal),
                    R.drawable.ic_sc_legal_scale_unequal_1_small_green,
                    ProfileOption.LEGAL
                )
                servicesItem.children.add(influencerItem)
            }
            // The SPORT child uses the small soccer ball icon; the top-level Sport row further
            // down uses the big one with the same label and option.
            run {
                val influencerItem = SociosListItem(
                    resources.getString(R.string.sc_sport),
                    R.drawable.ic_sc_soccer_ball_small_green,
                    ProfileOption.SPORT
                )
                servicesItem.children.add(influencerItem)
            }
            run {
                val influencerItem = SociosListItem(
                    resources.getString(R.string.sc_catering),
                    R.drawable.ic_sc_restaurant_fork_knife_small_green,
                    ProfileOption.CATERING
                )
                servicesItem.children.add(influencerItem)
            }
            // Like ic_taking_pictures_human on the first child, this icon name does not follow the
            // _small_green pattern of the other children.
            run {
                val influencerItem = SociosListItem(
                    resources.getString(R.string.sc_sub_private),
                    R.drawable.ic_sc_love_heart_keyhole_green,
                    ProfileOption.SUB_PRIVATE
                )
                servicesItem.children.add(influencerItem)
            }
            // From here on, rows are appended after Services. Transport, Trading, Sport and
            // Fashion take indexes 12 to 15.
            list.add(servicesItem)
            list.add(
                SociosListItem(
                    resources.getString(R.string.sc_transport),
                    R.drawable.ic_sc_delivery_truck_2_big_green,
                    ProfileOption.TRANSPORT
                )
            )
            list.add(
                SociosListItem(
                    resources.getString(R.string.sc_trading_import_export),
                    R.drawable.ic_sc_button_refresh_arrows_big_green,
                    ProfileOption.TRADING
                )
            )
            // SPORT appears again here as a top-level row, in addition to the Services child
            // above.
            list.add(
                SociosListItem(
                    resources.getString(R.string.sc_sport),
                    R.drawable.ic_sc_soccer_ball_big_green,
                    ProfileOption.SPORT
                )
            )
            list.add(
                SociosListItem(
                    resources.getString(R.string.sc_fashion),
                    R.drawable.ic_sc_shirt_plain_big_green,
                    ProfileOption.FASHION
                )
            )
            // The flags end up on the same two items as in getHobbies; here the parent's isLoading
            // is set after the child is attached, not before.
            val other = SociosListItem(
                resources.getString(R.string.sc_other_hobbies_text),
                R.drawable.ic_sc_navigation_menu_horizontal_big_green,
                ProfileOption.OTHER
            )
            val otherChild = SociosListItem()
            otherChild.isLoading = true
            other.children.add(otherChild)
            other.isLoading = true
            // Other is the last element, at index 16.
            list.add(
                other
            )
            return list
        }

        /**
         * Returns six top-level rows, each numbered in list order from 0 to 5 and each marked
         * expanded. Services (3) has 14 children numbered 100 to 113, and Products (4) has 7
         * numbered 200 to 206. Every number in the tree is distinct, even where a ProfileOption or
         * label repeats. Only top-level rows get expanded = true; this code sets no flag on
         * children.
         */
        fun getFundingCategories(): ArrayList<SociosListItem> {

            val resources = MainApplication.getMainContext().resources
            val list = ArrayList<SociosListItem>()
            // Funding uses the coin stack icon here. getFundingCategoriesWithFlags builds the same
            // row with the rising money icon, and that is the only icon that differs between the
            // two trees.
            val fiunding = SociosListItem(
                resources.getString(R.string.sc_funding),
                R.drawable.ic_sc_accounting_coins_stack_big_green,
                ProfileOption.INVESTMENT, 0
            )
            // Each top-level row is marked expanded before it is added. A row that skips this step
            // keeps whatever default the constructor gives expanded, unlike its siblings.
            fiunding.expanded = true
            list.add(fiunding)
            val loans = SociosListItem(
                resources.getString(R.string.sc_loans),
                R.drawable.ic_sc_accounting_coins_stack_big_green,
                ProfileOption.LOANS, 1
            )
            loans.expanded = true
            list.add(
               loans
            )
            val c = SociosListItem(
                resources.getString(R.string.sc_career_opportunities),
                R.drawable.ic_sc_performance_money_increase_big_green,
                ProfileOption.CARRER_OPPORTUNITY, 2
            )
            c.expanded = true
            list.add(c)

            // Services takes number 3, equal to its index in the list; the other five top-level
            // rows also carry their own index.
            val servicesItem = SociosListItem(
                resources.getString(R.string.sc_services),
                R.drawable.ic_sc_human_resources_offer_man_big_green,
                ProfileOption.SERVICES, 3
            )
            servicesItem.expanded = true
            // Services children keep the order used in getIndustries and take 100 plus their
            // position. Influencer is 100, Media is 104 and SUB_PRIVATE, at position 13, is 113.
            // Keeping the numbers distinct means a new child takes the next free value, 114, or
            // the later children are renumbered.
            run {
                val influencerItem = SociosListItem(
                    resources.getString(R.string.sc_influencer),
                    R.drawable.ic_taking_pictures_human,
                    ProfileOption.INFLUENCER, 100
                )
                servicesItem.children.add(influencerItem)
            }
            run {
                val influencerItem = SociosListItem(
                    resources.getString(R.string.sc_concierge),
                    R.drawable.ic_sc_reception_bell_call_small_green,
                    ProfileOption.CONCIERGE, 101
                )
                servicesItem.children.add(influencerItem)
            }
            run {
                val influencerItem = SociosListItem(
                    resources.getString(R.string.sc_model),
                    R.drawable.ic_sc_composition_man_small_green,
                    ProfileOption.MODEL, 102
                )
                servicesItem.children.add(influencerItem)
            }
            // ENTERTAINMENT sits under Services as 103 and under Products as 202. Label, icon and
            // option are the same, so the number is the only field that tells the two rows apart.
            run {
                val influencerItem = SociosListItem(
                    resources.getString(R.string.sc_entertainment),
                    R.drawable.ic_sc_cocktail_glass_1_small_green,
                    ProfileOption.ENTERTAINMENT, 103
                )
                servicesItem.children.add(influencerItem)
            }
            run {
                val influencerItem = SociosListItem(
                    resources.getString(R.string.sc_media),
                    R.drawable.ic_sc_video_player_small_green,
                    ProfileOption.MEDIA, 104
                )
                servicesItem.children.add(influencerItem)
            }
            run {
                val influencerItem = SociosListItem(
                    resources.getString(R.string.sc_finance),
                    R.drawable.ic_sc_accounting_coins_stack_small_green,
                    ProfileOption.FINANCE, 105
                )
                servicesItem.children.add(influencerItem)
            }
            run {
                val influencerItem = SociosListItem(
                    resources.getString(R.string.sc_health_care),
                    R.drawable.ic_sc_insurance_hands_small_green,
                    ProfileOption.HEALTH_CARE, 106
                )
                servicesItem.children.add(influencerItem)
            }
            run {
                val influencerItem = SociosListItem(
                    resources.getString(R.string.sc_hospitality),
                    R.drawable.ic_sc_reception_hotel_bell_small_green,
                    ProfileOption.HOSPITALITY, 107
                )
                servicesItem.children.add(influencerItem)
            }
            run {
                val influencerItem = SociosListItem(
                    resources.getString(R.string.sc_it),
                    R.drawable.ic_sc_laptop_settings_small_green,
                    ProfileOption.IT, 108
                )
                servicesItem.children.add(influencerItem)
            }
            run {
                val influencerItem = SociosListItem(
                    resources.getString(R.string.sc_real_estate),
                    R.drawable.ic_sc_real_estate_insurance_building_small_green,
                    ProfileOption.REAL_ESTATE, 109
                )
                servicesItem.children.add(influencerItem)
            }
            run {
                val influencerItem = SociosListItem(
                    resources.getString(R.string.sc_legal),
                    R.drawable.ic_sc_legal_scale_unequal_1_small_green,
                    ProfileOption.LEGAL, 110
                )
                servicesItem.children.add(influencerItem)
            }
            run {
                val influencerItem = SociosListItem(
                    resources.getString(R.string.sc_sport),
                    R.drawable.ic_sc_soccer_ball_small_green,
                    ProfileOption.SPORT, 111
                )
                servicesItem.children.add(influencerItem)
            }
            run {
                val influencerItem = SociosListItem(
                    resources.getString(R.string.sc_catering),
                    R.drawable.ic_sc_restaurant_fork_knife_small_green,
                    ProfileOption.CATERING, 112
                )
                servicesItem.children.add(influencerItem)
            }
            run {
                val influencerItem = SociosListItem(
                    resources.getString(R.string.sc_sub_private),
                    R.drawable.ic_sc_love_heart_keyhole_green,
                    ProfileOption.SUB_PRIVATE, 113
                )
                servicesItem.children.add(influencerItem)
            }
            // Services is added after all 14 children are attached, at index 3, matching its
            // number.
            list.add(servicesItem)

            // Products takes number 4. Its seven children run from Fashion at 200 to
            // INDUSTRIAL_GOODS at 206, each 200 plus its position.
            val productsItem = SociosListItem(
                resources.getString(R.string.sc_products),
                R.drawable.ic_sc_shopping_cart_1_big_green,
                ProfileOption.PRODUCTS, 4
            )
            productsItem.expanded = true
            run {
                val influencerItem = SociosListItem(
                    resources.getString(R.string.sc_fashion),
                    R.drawable.ic_sc_shirt_plain_small_green,
                    ProfileOption.FASHION, 200
                )
                productsItem.children.add(influencerItem)
            }
            run {
                val influencerItem = SociosListItem(
                    resources.getString(R.string.sc_jewelry),
                    R.drawable.ic_sc_diamond_small_green,
                    ProfileOption.JEWELRY, 201
                )
                productsItem.children.add(influencerItem)
            }
            run {
                val influencerItem = SociosListItem(
                    resources.getString(R.string.sc_entertainment),
                    R.drawable.ic_sc_cocktail_glass_1_small_green,
                    ProfileOption.ENTERTAINMENT, 202
                )
                productsItem.children.add(influencerItem)
            }
            // Products uses IT_AND_TECHNOLOGY with its own label, an option separate from the IT
            // child of Services.
            run {
                val influencerItem = SociosListItem(
                    resources.getString(R.string.sc_it_and_technology),
                    R.drawable.ic_sc_laptop_settings_small_green,
                    ProfileOption.IT_AND_TECHNOLOGY, 203
                )
                productsItem.children.add(influencerItem)
            }
            run {
                val influencerItem = SociosListItem(
                    resources.getString(R.string.sc_automotive),
                    R.drawable.ic_sc_car_retro_1_small_green,
                    ProfileOption.AUTOMOTIVE, 204
                )
                productsItem.children.add(influencerItem)
            }
            run {
                val influencerItem = SociosListItem(
                    resources.getString(R.string.sc_food_and_beverage),
                    R.drawable.ic_sc_restaurant_fork_knife_small_green,
                    ProfileOption.FOOD_AND_BEVERAGE, 205
                )
                productsItem.children.add(influencerItem)
            }
            run {
                val influencerItem = SociosListItem(
                    resources.getString(R.string.sc_industrial_goods),
                    R.drawable.ic_sc_water_dam_small_green,
                    ProfileOption.INDUSTRIAL_GOODS, 206
                )
                productsItem.children.add(influencerItem)
            }
            list.add(productsItem)

            // Personal contacts closes the list at index 5 with number 5, and no children are
            // added to it.
            val personalContactsItem = SociosListItem(
                resources.getString(R.string.sc_personal_contacts),
                R.drawable.ic_sc_multiple_users_1_big_green,
                ProfileOption.PERSONAL_CONTACTS, 5
            )
            personalContactsItem.expanded = true
            list.add(personalContactsItem)
            return list
        }

        /**
         * Builds the same six-row tree as getFundingCategories, with the same labels, numbers and
         * children. The differences are that each top-level row is marked selected instead of
         * expanded and that Funding gets the rising money icon. expanded is never set here, so
         * rows keep its constructor default. The two trees are written out separately, so a change
         * to one needs the same edit in the other.
         */
        fun getFundingCategoriesWithFlags(): ArrayList<SociosListItem> {

            val resources = MainApplication.getMainContext().resources
            val list = ArrayList<SociosListItem>()
            val fiunding = SociosListItem(
                resources.getString(R.string.sc_funding),
                R.drawable.ic_sc_performance_money_increase_big_green,
                ProfileOption.INVESTMENT, 0
            )
            // All six top-level rows get selected = true in turn; this code flags none of the
            // children.
            fiunding.selected = true
            list.add(fiunding)
            val loans = SociosListItem(
                resources.getString(R.string.sc_loans),
                R.drawable.ic_sc_accounting_coins_stack_big_green,
                ProfileOption.LOANS, 1
            )
            loans.selected = true
            list.add(
                loans
            )
            val c = SociosListItem(
                resources.getString(R.string.sc_career_opportunities),
                R.drawable.ic_sc_performance_money_increase_big_green,
                ProfileOption.CARRER_OPPORTUNITY, 2
            )
            c.selected = true
            list.add(c)

            // Services keeps number 3 and the same 14 children as the expanded tree, built again
            // as new objects.
            val servicesItem = SociosListItem(
                resources.getString(R.string.sc_services),
                R.drawable.ic_sc_human_resources_offer_man_big_green,
                ProfileOption.SERVICES, 3
            )
            servicesItem.selected = true
            // Child numbers match getFundingCategories one for one, Influencer 100 through
            // SUB_PRIVATE 113, so a number read from one tree names the same row in the other.
            run {
                val influencerItem = SociosListItem(
                    resources.getString(R.string.sc_influencer),
                    R.drawable.ic_taking_pictures_human,
                    ProfileOption.INFLUENCER, 100
                )
                servicesItem.children.add(influencerItem)
            }
            run {
                val influencerItem = SociosListItem(
                    resources.getString(R.string.sc_concierge),
                    R.drawable.ic_sc_reception_bell_call_small_green,
                    ProfileOption.CONCIERGE, 101
                )
                servicesItem.children.add(influencerItem)
            }
            run {
                val influencerItem = SociosListItem(
                    resources.getString(R.string.sc_model),
                    R.drawable.ic_sc_composition_man_small_green,
                    ProfileOption.MODEL, 102
                )
                servicesItem.children.add(influencerItem)
            }
            run {
                val influencerItem = SociosListItem(
                    resources.getString(R.string.sc_entertainment),
                    R.drawable.ic_sc_cocktail_glass_1_small_green,
                    ProfileOption.ENTERTAINMENT, 103
                )
                servicesItem.children.add(influencerItem)
            }
            run {
                val influencerItem = SociosListItem(
                    resources.getString(R.string.sc_media),
                    R.drawable.ic_sc_video_player_small_green,
                    ProfileOption.MEDIA, 104
                )
                servicesItem.children.add(influencerItem)
            }
            run {
                val influencerItem = SociosListItem(
                    resources.getString(R.string.sc_finance),
                    R.drawable.ic_sc_accounting_coins_stack_small_green,
                    ProfileOption.FINANCE, 105
                )
                servicesItem.children.add(influencerItem)
            }
            run {
                val influencerItem = SociosListItem(
                    resources.getString(R.string.sc_health_care),
                    R.drawable.ic_sc_insurance_hands_small_green,
                    ProfileOption.HEALTH_CARE, 106
                )
                servicesItem.children.add(influencerItem)
            }
            run {
                val influencerItem = SociosListItem(
                    resources.getString(R.string.sc_hospitality),
                    R.drawable.ic_sc_reception_hotel_bell_small_green,
                    ProfileOption.HOSPITALITY, 107
                )
                servicesItem.children.add(influencerItem)
            }
            run {
                val influencerItem = SociosListItem(
                    resources.getString(R.string.sc_it),
                    R.drawable.ic_sc_laptop_settings_small_green,
                    ProfileOption.IT, 108
                )
                servicesItem.children.add(influencerItem)
            }
            run {
                val influencerItem = SociosListItem(
                    resources.getString(R.string.sc_real_estate),
                    R.drawable.ic_sc_real_estate_insurance_building_small_green,
                    ProfileOption.REAL_ESTATE, 109
                )
                servicesItem.children.add(influencerItem)
            }
            run {
                val influencerItem = SociosListItem(
                    resources.getString(R.string.sc_legal),
                    R.drawable.ic_sc_legal_scale_unequal_1_small_green,
                    ProfileOption.LEGAL, 110
                )
                servicesItem.children.add(influencerItem)
            }
            run {
                val influencerItem = SociosListItem(
                    resources.getString(R.string.sc_sport),
                    R.drawable.ic_sc_soccer_ball_small_green,
                    ProfileOption.SPORT, 111
                )
                servicesItem.children.add(influencerItem)
            }
            run {
                val influencerItem = SociosListItem(
                    resources.getString(R.string.sc_catering),
                    R.drawable.ic_sc_restaurant_fork_knife_small_green,
                    ProfileOption.CATERING, 112
                )
                servicesItem.children.add(influencerItem)
            }
            run {
                val influencerItem = SociosListItem(
                    resources.getString(R.string.sc_sub_private),
                    R.drawable.ic_sc_love_heart_keyhole_green,
                    ProfileOption.SUB_PRIVATE, 113
                )
                servicesItem.children.add(influencerItem)
            }
            list.add(servicesItem)

            // Products again holds the seven children numbered 200 to 206 in the same order, with
            // itself at number 4.
            val productsItem = SociosListItem(
                resources.getString(R.string.sc_products),
                R.drawable.ic_sc_shopping_cart_1_big_green,
                ProfileOption.PRODUCTS, 4
            )
            // Products is marked selected, while its seven children are left without the flag.
            productsItem.selected = true
            run {
                val influencerItem = SociosListItem(
                    resources.getString(R.string.sc_fashion),
                    R.drawable.ic_sc_shirt_plain_small_green,
                    ProfileOption.FASHION, 200
                )
                productsItem.children.add(influencerItem)
            }
            run {
                val influencerItem = SociosListItem(
                    resources.getString(R.string.sc_jewelry),
                    R.drawable.ic_sc_diamond_small_green,
                    ProfileOption.JEWELRY, 201
                )
                productsItem.children.add(influencerItem)
            }
            run {
                val influencerItem = SociosListItem(
                    resources.getString(R.string.sc_entertainment),
                    R.drawable.ic_sc_cocktail_glass_1_small_green,
                    ProfileOption.ENTERTAINMENT, 202
                )
                productsItem.children.add(influencerItem)
            }
            run {
                val influencerItem = SociosListItem(
                    resources.getString(R.string.sc_it_and_technology),
                    R.drawable.ic_sc_laptop_settings_small_green,
                    ProfileOption.IT_AND_TECHNOLOGY, 203
                )
                productsItem.children.add(influencerItem)
            }
            run {
                val influencerItem = SociosListItem(
                    resources.getString(R.string.sc_automotive),
                    R.drawable.ic_sc_car_retro_1_small_green,
                    ProfileOption.AUTOMOTIVE, 204
                )
                productsItem.children.add(influencerItem)
            }
            run {
                val influencerItem = SociosListItem(
                    resources.getString(R.string.sc_food_and_beverage),
                    R.drawable.ic_sc_restaurant_fork_knife_small_green,
                    ProfileOption.FOOD_AND_BEVERAGE, 205
                )
                productsItem.children.add(influencerItem)
            }
            run {
                val influencerItem = SociosListItem(
                    resources.getString(R.string.sc_industrial_goods),
                    R.drawable.ic_sc_water_dam_small_green,
                    ProfileOption.INDUSTRIAL_GOODS, 206
                )
                productsItem.children.add(influencerItem)
            }
            list.add(productsItem)

            val personalContactsItem = SociosListItem(
                resources.getString(R.string.sc_personal_contacts),
                R.drawable.ic_sc_multiple_users_1_big_green,
                ProfileOption.PERSONAL_CONTACTS, 5
            )
            // Personal contacts, number 5, is the sixth and last row marked selected, so every
            // top-level row in the returned list carries the flag.
            personalContactsItem.selected = true
            list.add(personalContactsItem)
            return list
        }

        /**
         * Returns five rows: four relationship statuses in fixed order, then Other with a single
         * loading child, built the same way as in getHobbies.
         */
        fun getStatusOptions(): ArrayList<SociosListItem> {

            val resources = MainApplication.getMainContext().resources
            val list = ArrayList<SociosListItem>()
            list.add(
                SociosListItem(
                    resources.getString(R.string.sc_status_single),
                    R.drawable.ic_sc_single_neutral_actions_big_green,
                    ProfileOption.STATUS_SINGLE
                )
            )
            // The not-sure-yet row uses the question icon and STATUS_NO_SURE_YET, the option name
            // as written.
            list.add(
                SociosListItem(
                    resources.getString(R.string.sc_not_sure_yet_status),
                    R.drawable.ic_sc_question_circle_big_green,
                    ProfileOption.STATUS_NO_SURE_YET
                )
            )
            list.add(
                SociosListItem(
                    resources.getString(R.string.sc_serious_relation_status),
                    R.drawable.ic_sc_engagement_couple_big_green,
                    ProfileOption.STATUS_SERIOUS_RELATION
                )
            )
            list.add(
                SociosListItem(
                    resources.getString(R.string.sc_prefer_not_say_status),
                    R.drawable.ic_sc_close_big_green,
                    ProfileOption.STATUS_PREFER_NOT_SAY
                )
            )
            // The label comes from sc_other_hobbies_text, shared with the hobby and industry
            // lists.
            val other = SociosListItem(
                resources.getString(R.string.sc_other_hobbies_text),
                R.drawable.ic_sc_navigation_menu_horizontal_big_green,
                ProfileOption.OTHER
            )
            other.isLoading = true
            val otherChild = SociosListItem()
            otherChild.isLoading = true
            other.children.add(otherChild)
            // Other is added last, at index 4, after its child and both loading flags are in
            // place.
            list.add(other)
            return list
        }
    }
}
