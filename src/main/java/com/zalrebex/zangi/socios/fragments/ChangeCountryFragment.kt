/*
 * Shows a searchable list of countries and regions for editing the country field of a user
 * profile, and sends the choice back as ISO codes. onCreateView builds the item list once, loads
 * the profile and row position from the hosting activity, marks the profile's current country, and
 * connects an SCChangeCountryScreen that calls back through the RegistrationDelegate methods. A
 * tap clears the marks on other editable items, records the tapped item's name in countryNames and
 * enables continue only while a checked item exists. onQueryChanged swaps filtered lists of the
 * same item objects into the screen. Pressing home joins the selected ISO codes, writes them into
 * the profile and posts it through NotificationCenter, so onCreateView must have run first.
 */
package com.zalrebex.zangi.socios.fragments

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.giphy.Frame
import com.zalrebex.zangi.core.model.contact.Profile
import com.zalrebex.zangi.core.utils.NotificationCenter
import com.zalrebex.zangi.screens.BaseFragmentActivity
import com.zalrebex.zangi.screens.BaseScreen
import com.zalrebex.zangi.screens.callbacks.ContactInfoItem
import com.zalrebex.zangi.socios.components.ItemViewType
import com.zalrebex.zangi.socios.components.ZCollectionView
import com.zalrebex.zangi.socios.model.ProfileOption
import com.zalrebex.zangi.socios.components.SociosListItem
import com.zalrebex.zangi.socios.layouts.RegistrationDelegate
import com.zalrebex.zangi.socios.screens.SCChangeCountryScreen
import com.zalrebex.zangi.socios.screens.SCHobbiesScreen
import com.zalrebex.zangi.utils.CountryCodes
import java.lang.ref.WeakReference

/**
 * Serves both as the fragment that hosts the screen and as that screen's RegistrationDelegate.
 * Item clicks, query changes, back, skip and the home action have their own handling here, while
 * several other delegate callbacks run the interface's default bodies.
 */
class ChangeCountryFragment: SCBaseFragment(), RegistrationDelegate {

    companion object {}

    /**
     * Full list of country items in display order, created once per fragment instance in
     * onCreateView. Search results are new lists holding these same item objects, so flags changed
     * through either list show up in both.
     */
    lateinit var dataSource: ArrayList<SociosListItem>

    /**
     * Reloaded from the hosting activity on each onCreateView, which requires it to be non-null.
     * The home action overwrites its country with the chosen ISO codes before sending it on.
     */
    var profile: Profile? = null

    /**
     * Receives the ISO string built by the home action and is reset to empty by
     * onSkipButtonClicked; within this class it is only written, never read.
     */
    var searchText2 = ""

    /**
     * Created only on the first onCreateView and reused after that. Methods that touch it, such as
     * onQueryChanged and collectionViewItemClick, throw UninitializedPropertyAccessException if
     * they run before that first creation.
     */
    lateinit var changeCountryScreen: SCChangeCountryScreen

    /**
     * Names of the selected items. It stays null until onCreateView assigns a new list, so the
     * safe calls in selectCountry and collectionViewItemClick skip recording before then, while
     * the home action dereferences it with !! and would throw.
     */
    private var countryNames: ArrayList<String>? = null

    /**
     * Row position read from the activity in onCreateView, with 0 when none is available, and
     * passed back unchanged as an extra in the notification posted by the home action.
     */
    var itemPosition: Int = 0

    /**
     * Casts the host to BaseFragmentActivity and exposes it as ContactInfoItem. The value is null
     * while the fragment is detached, and the cast throws ClassCastException if the host is some
     * other activity type.
     */
    val baseActivity: ContactInfoItem?
        get() = activity as BaseFragmentActivity?

    private fun getChangeCountryModelList(): Array<Int> {
        return arrayOf(
                R.drawable.image_circle
        )
    }

    // Fills the list with every country's name and flag.
    private fun addCountries() {
        // Entries are appended in display order: six entries lead, then the rest follow from
        // Afghanistan in largely alphabetical order. Both the screen and the two search passes
        // keep this order. Each name is read from string resources when the list is built, and
        // since the list is built only once per fragment, later view recreations keep those names.
        dataSource.add(
            SociosListItem(
                resources.getString(R.string.united_states_of_america),
                R.drawable.ic_sc_united_states_of_america
            )
        )
        dataSource.add(SociosListItem(resources.getString(R.string.russia), R.drawable.ic_sc_russia))
        dataSource.add(
            SociosListItem(
                resources.getString(R.string.england),
                R.drawable.ic_sc_united_kingdom_of_great_britain
            )
        )
        dataSource.add(SociosListItem(resources.getString(R.string.france), R.drawable.ic_sc_france))
        dataSource.add(SociosListItem(resources.getString(R.string.canada), R.drawable.ic_sc_canada))
        dataSource.add(SociosListItem(resources.getString(R.string.china), R.drawable.ic_sc_china))
        dataSource.add(
            SociosListItem(
                resources.getString(R.string.afghanistan),
                R.drawable.ic_sc_afghanistan
            )
        )
        dataSource.add(
            SociosListItem(
                resources.getString(R.string.aland_islands),
                R.drawable.ic_sc_aland_islands
            )
        )
        dataSource.add(SociosListItem(resources.getString(R.string.albania), R.drawable.ic_sc_albania))
        dataSource.add(SociosListItem(resources.getString(R.string.algeria), R.drawable.ic_sc_algeria))
        dataSource.add(
            SociosListItem(
                resources.getString(R.string.american_samoa),
                R.drawable.ic_sc_american_samoa
            )
        )
        dataSource.add(SociosListItem(resources.getString(R.string.andorra), R.drawable.ic_sc_andorra))
        dataSource.add(SociosListItem(resources.getString(R.string.angola), R.drawable.ic_sc_angola))
        dataSource.add(SociosListItem(resources.getString(R.string.anguilla), R.drawable.ic_sc_anguilla))
        dataSource.add(
            SociosListItem(
                resources.getString(R.string.antigua_and_barbuda),
                R.drawable.ic_sc_antigua_and_barbuda
            )
        )
        dataSource.add(SociosListItem(resources.getString(R.string.argentina), R.drawable.ic_sc_argentina))
        dataSource.add(SociosListItem(resources.getString(R.string.armenia), R.drawable.ic_sc_armenia))
        dataSource.add(SociosListItem(resources.getString(R.string.aruba), R.drawable.ic_sc_aruba))
        dataSource.add(SociosListItem(resources.getString(R.string.australia), R.drawable.ic_sc_australia))
        dataSource.add(SociosListItem(resources.getString(R.string.austria), R.drawable.ic_sc_austria))
        dataSource.add(SociosListItem(resources.getString(R.string.azerbaijan), R.drawable.ic_sc_azerbaijan))
        dataSource.add(SociosListItem(resources.getString(R.string.bahamas), R.drawable.ic_sc_bahamas_the))
        dataSource.add(SociosListItem(resources.getString(R.string.bahrain), R.drawable.ic_sc_bahrain))
        dataSource.add(SociosListItem(resources.getString(R.string.bangladesh), R.drawable.ic_sc_bangladesh))
        dataSource.add(SociosListItem(resources.getString(R.string.barbados), R.drawable.ic_sc_barbados))
        dataSource.add(SociosListItem(resources.getString(R.string.belarus), R.drawable.ic_sc_belarus))
        dataSource.add(SociosListItem(resources.getString(R.string.belgium), R.drawable.ic_sc_belgium))
        dataSource.add(SociosListItem(resources.getString(R.string.belize), R.drawable.ic_sc_belize))
        dataSource.add(SociosListItem(resources.getString(R.string.benin), R.drawable.ic_sc_benin))
        dataSource.add(SociosListItem(resources.getString(R.string.bermuda), R.drawable.ic_sc_bermuda))
        dataSource.add(SociosListItem(resources.getString(R.string.bhutan), R.drawable.ic_sc_bhutan))
        dataSource.add(
            SociosListItem(
                resources.getString(R.string.bolivia),
                R.drawable.ic_sc_bolivia_plurinational_state_of
            )
        )
        dataSource.add(
            SociosListItem(
                resources.getString(R.string.bosnia_and_herzegovina),
                R.drawable.ic_sc_bosnia_and_herzegovina
            )
        )
        dataSource.add(SociosListItem(resources.getString(R.string.botswana), R.drawable.ic_sc_botswana))
        dataSource.add(SociosListItem(resources.getString(R.string.bq_bo), R.drawable.ic_sc_bq_bo))
        dataSource.add(SociosListItem(resources.getString(R.string.bq_sa), R.drawable.ic_sc_bq_sa))
        dataSource.add(SociosListItem(resources.getString(R.string.bq_se), R.drawable.ic_sc_bq_se))
        dataSource.add(SociosListItem(resources.getString(R.string.brazil), R.drawable.ic_sc_brazil))
        dataSource.add(
            SociosListItem(
                resources.getString(R.string.british_indian_ocean_territory),
                R.drawable.ic_sc_british_indian_ocean_territory
            )
        )
        dataSource.add(
            SociosListItem(
                resources.getString(R.string.brunei_darussalam),
                R.drawable.ic_sc_brunei_darussalam
            )
        )
        dataSource.add(SociosListItem(resources.getString(R.string.bulgaria), R.drawable.ic_sc_bulgaria))
        dataSource.add(
            SociosListItem(
                resources.getString(R.string.burkina_faso),
                R.drawable.ic_sc_burkina_faso
            )
        )
        dataSource.add(SociosListItem(resources.getString(R.string.burundi), R.drawable.ic_sc_burundi))
        dataSource.add(SociosListItem(resources.getString(R.string.ca_bc), R.drawable.ic_sc_ca_bc))
        dataSource.add(
            SociosListItem(
                resources.getString(R.string.cabo_verde),
                R.drawable.ic_sc_cabo_verde
            )
        )
        dataSource.add(SociosListItem(resources.getString(R.string.cambodia), R.drawable.ic_sc_cambodia))
        dataSource.add(SociosListItem(resources.getString(R.string.cameroon), R.drawable.ic_sc_cameroon))
        dataSource.add(
            SociosListItem(
                resources.getString(R.string.cayman_islands),
                R.drawable.ic_sc_cayman_islands
            )
        )
        dataSource.add(
            SociosListItem(
                resources.getString(R.string.central_african_republic),
                R.drawable.ic_sc_central_african_republic
            )
        )
        dataSource.add(SociosListItem(resources.getString(R.string.chad), R.drawable.ic_sc_chad))
        dataSource.add(SociosListItem(resources.getString(R.string.chile), R.drawable.ic_sc_chile))
        dataSource.add(
            SociosListItem(
                resources.getString(R.string.christmas_island),
                R.drawable.ic_sc_christmas_island
            )
        )
        dataSource.add(
            SociosListItem(
                resources.getString(R.string.cocos_islands),
                R.drawable.ic_sc_cocos_islands
            )
        )
        dataSource.add(SociosListItem(resources.getString(R.string.colombia), R.drawable.ic_sc_colombia))
        dataSource.add(SociosListItem(resources.getString(R.string.comoros), R.drawable.ic_sc_comoros))
        dataSource.add(SociosListItem(resources.getString(R.string.congo), R.drawable.ic_sc_congo))
        dataSource.add(
            SociosListItem(
                resources.getString(R.string.cook_islands),
                R.drawable.ic_sc_cook_islands
            )
        )
        dataSource.add(
            SociosListItem(
                resources.getString(R.string.costa_rica),
                R.drawable.ic_sc_costa_rica
            )
        )
        dataSource.add(
            SociosListItem(
                resources.getString(R.string.cote_divoire),
                R.drawable.ic_sc_cote_divoire
            )
        )
        dataSource.add(SociosListItem(resources.getString(R.string.croatia), R.drawable.ic_sc_croatia))
        dataSource.add(SociosListItem(resources.getString(R.string.cuba), R.drawable.ic_sc_cuba))
        dataSource.add(SociosListItem(resources.getString(R.string.cw), R.drawable.ic_sc_ca_bc))
        dataSource.add(SociosListItem(resources.getString(R.string.cyprus), R.drawable.ic_sc_cyprus))
        dataSource.add(SociosListItem(resources.getString(R.string.czechia), R.drawable.ic_sc_czechia))
        dataSource.add(SociosListItem(resources.getString(R.string.denmark), R.drawable.ic_sc_denmark))
        dataSource.add(SociosListItem(resources.getString(R.string.djibouti), R.drawable.ic_sc_djibouti))
        dataSource.add(SociosListItem(resources.getString(R.string.dominica), R.drawable.ic_sc_dominica))
        dataSource.add(
            SociosListItem(
                resources.getString(R.string.dominican_republic),
                R.drawable.ic_sc_dominican_republic
            )
        )
        dataSource.add(SociosListItem(resources.getString(R.string.ea), R.drawable.ic_sc_ea))
        dataSource.add(
            SociosListItem(
                resources.getString(R.string.easter_island),
                R.drawable.ic_sc_easter_island
            )
        )
        dataSource.add(SociosListItem(resources.getString(R.string.ec_w), R.drawable.ic_sc_ec_w))
        dataSource.add(SociosListItem(resources.getString(R.string.ecuador), R.drawable.ic_sc_ecuador))
        dataSource.add(SociosListItem(resources.getString(R.string.egypt), R.drawable.ic_sc_egypt))
        dataSource.add(
            SociosListItem(
                resources.getString(R.string.el_salvador),
                R.drawable.ic_sc_el_salvador
            )
        )
        dataSource.add(
            SociosListItem(
                resources.getString(R.string.equatorial_guinea),
                R.drawable.ic_sc_equatorial_guinea
            )
        )
        dataSource.add(SociosListItem(resources.getString(R.string.eritrea), R.drawable.ic_sc_eritrea))
        dataSource.add(SociosListItem(resources.getString(R.string.es_cn), R.drawable.ic_sc_es_cn))
        dataSource.add(SociosListItem(resources.getString(R.string.es_ga), R.drawable.ic_sc_es_ga))
        dataSource.add(SociosListItem(resources.getString(R.string.es_ib), R.drawable.ic_sc_es_ib))
        dataSource.add(SociosListItem(resources.getString(R.string.es_ml), R.drawable.ic_sc_es_ml))
        dataSource.add(SociosListItem(resources.getString(R.string.es_pv), R.drawable.ic_sc_es_pv))
        dataSource.add(
            SociosListItem(
                resources.getString(R.string.esperanto),
                R.drawable.ic_sc_esperanto
            )
        )
        dataSource.add(SociosListItem(resources.getString(R.string.estonia), R.drawable.ic_sc_estonia))
        dataSource.add(SociosListItem(resources.getString(R.string.eswatini), R.drawable.ic_sc_eswatini))
        dataSource.add(SociosListItem(resources.getString(R.string.ethiopia), R.drawable.ic_sc_ethiopia))
        dataSource.add(
            SociosListItem(
                resources.getString(R.string.falkland_islands),
                R.drawable.ic_sc_falkland_islands
            )
        )
        dataSource.add(
            SociosListItem(
                resources.getString(R.string.faroe_islands),
                R.drawable.ic_sc_faroe_islands
            )
        )
        dataSource.add(SociosListItem(resources.getString(R.string.fiji), R.drawable.ic_sc_fiji))
        dataSource.add(SociosListItem(resources.getString(R.string.fr_h), R.drawable.ic_sc_fr_h))
        dataSource.add(
            SociosListItem(
                resources.getString(R.string.french_polynesia),
                R.drawable.ic_sc_french_polynesia
            )
        )
        dataSource.add(SociosListItem(resources.getString(R.string.gabon), R.drawable.ic_sc_gabon))
        dataSource.add(SociosListItem(resources.getString(R.string.gambia), R.drawable.ic_sc_gambia_the))
        dataSource.add(SociosListItem(resources.getString(R.string.gb_eng), R.drawable.ic_sc_gb_eng))
        dataSource.add(SociosListItem(resources.getString(R.string.gb_ork), R.drawable.ic_sc_gb_ork))
        dataSource.add(SociosListItem(resources.getString(R.string.gb_sct), R.drawable.ic_sc_gb_sct))
        dataSource.add(SociosListItem(resources.getString(R.string.gb_wls), R.drawable.ic_sc_gb_wls))
        dataSource.add(SociosListItem(resources.getString(R.string.ge_ab), R.drawable.ic_sc_ge_ab))
        dataSource.add(SociosListItem(resources.getString(R.string.georgia), R.drawable.ic_sc_georgia))
        dataSource.add(SociosListItem(resources.getString(R.string.germany), R.drawable.ic_sc_germany))
        dataSource.add(SociosListItem(resources.getString(R.string.ghana), R.drawable.ic_sc_ghana))
        dataSource.add(
            SociosListItem(
                resources.getString(R.string.gibraltar),
                R.drawable.ic_sc_gibraltar
            )
        )
        dataSource.add(SociosListItem(resources.getString(R.string.greece), R.drawable.ic_sc_greece))
        dataSource.add(
            SociosListItem(
                resources.getString(R.string.greenland),
                R.drawable.ic_sc_greenland
            )
        )
        dataSource.add(SociosListItem(resources.getString(R.string.grenada), R.drawable.ic_sc_grenada))
        dataSource.add(SociosListItem(resources.getString(R.string.guam), R.drawable.ic_sc_guam))
        dataSource.add(
            SociosListItem(
                resources.getString(R.string.guatemala),
                R.drawable.ic_sc_guatemala
            )
        )
        dataSource.add(SociosListItem(resources.getString(R.string.guernsey), R.drawable.ic_sc_guernsey))
        dataSource.add(
            SociosListItem(
                resources.getString(R.string.guinea_bissau),
                R.drawable.ic_sc_guinea_bissau
            )
        )
        dataSource.add(SociosListItem(resources.getString(R.string.guinea), R.drawable.ic_sc_guinea))
        dataSource.add(SociosListItem(resources.getString(R.string.guyana), R.drawable.ic_sc_guyana))
        dataSource.add(SociosListItem(resources.getString(R.string.haiti), R.drawable.ic_sc_haiti))
        dataSource.add(SociosListItem(resources.getString(R.string.hausa), R.drawable.ic_sc_hausa))
        dataSource.add(SociosListItem(resources.getString(R.string.hmong), R.drawable.ic_sc_hmong))
        dataSource.add(
            SociosListItem(
                resources.getString(R.string.holy_see),
                R.drawable.ic_sc_holy_see
            )
        )
        dataSource.add(
            SociosListItem(
                resources.getString(R.string.honduras),
                R.drawable.ic_sc_honduras
            )
        )
        dataSource.add(
            SociosListItem(
                resources.getString(R.string.hong_kong),
                R.drawable.ic_sc_hong_kong
            )
        )
        dataSource.add(SociosListItem(resources.getString(R.string.hungary), R.drawable.ic_sc_hungary))
        dataSource.add(SociosListItem(resources.getString(R.string.iceland), R.drawable.ic_sc_iceland))
        dataSource.add(SociosListItem(resources.getString(R.string.india), R.drawable.ic_sc_india))
        dataSource.add(
            SociosListItem(
                resources.getString(R.string.indonesia),
                R.drawable.ic_sc_indonesia
            )
        )
        dataSource.add(SociosListItem(resources.getString(R.string.iran), R.drawable.ic_sc_iran))
        dataSource.add(SociosListItem(resources.getString(R.string.iraq), R.drawable.ic_sc_iraq))
        dataSource.add(SociosListItem(resources.getString(R.string.ireland), R.drawable.ic_sc_ireland))
        dataSource.add(
            SociosListItem(
                resources.getString(R.string.isle_of_man),
                R.drawable.ic_sc_isle_of_man
            )
        )
        dataSource.add(SociosListItem(resources.getString(R.string.israel), R.drawable.ic_sc_israel))
        dataSource.add(SociosListItem(resources.getString(R.string.it_82), R.drawable.ic_sc_it_82))
        dataSource.add(SociosListItem(resources.getString(R.string.it_88), R.drawable.ic_sc_it_88))
        dataSource.add(SociosListItem(resources.getString(R.string.italy), R.drawable.ic_sc_italy))
        dataSource.add(SociosListItem(resources.getString(R.string.jamaica), R.drawable.ic_sc_jamaica))
        dataSource.add(SociosListItem(resources.getString(R.string.japan), R.drawable.ic_sc_japan))
        dataSource.add(SociosListItem(resources.getString(R.string.jersey), R.drawable.ic_sc_jersey))
        dataSource.add(SociosListItem(resources.getString(R.string.jordan), R.drawable.ic_sc_jordan))
        dataSource.add(SociosListItem(resources.getString(R.string.kannada), R.drawable.ic_sc_kannada))
        dataSource.add(
            SociosListItem(
                resources.getString(R.string.kazakhstan),
                R.drawable.ic_sc_kazakhstan
            )
        )
        dataSource.add(SociosListItem(resources.getString(R.string.kenya), R.drawable.ic_sc_kenya))
        dataSource.add(SociosListItem(resources.getString(R.string.kiribati), R.drawable.ic_sc_kiribati))
        dataSource.add(
            SociosListItem(
                resources.getString(R.string.korea_democratic),
                R.drawable.ic_sc_korea_democratic
            )
        )
        dataSource.add(SociosListItem(resources.getString(R.string.korea), R.drawable.ic_sc_korea))
        dataSource.add(
            SociosListItem(
                resources.getString(R.string.kurdistan),
                R.drawable.ic_sc_kurdistan
            )
        )
        dataSource.add(SociosListItem(resources.getString(R.string.kuwait), R.drawable.ic_sc_kuwait))
        dataSource.add(
            SociosListItem(
                resources.getString(R.string.kyrgyzstan),
                R.drawable.ic_sc_kyrgyzstan
            )
        )
        dataSource.add(SociosListItem(resources.getString(R.string.laos), R.drawable.ic_sc_la))
        dataSource.add(SociosListItem(resources.getString(R.string.latvia), R.drawable.ic_sc_latvia))
        dataSource.add(SociosListItem(resources.getString(R.string.lebanon), R.drawable.ic_sc_lebanon))
        dataSource.add(SociosListItem(resources.getString(R.string.lesotho), R.drawable.ic_sc_lesotho))
        dataSource.add(SociosListItem(resources.getString(R.string.liberia), R.drawable.ic_sc_liberia))
        dataSource.add(SociosListItem(resources.getString(R.string.libya), R.drawable.ic_sc_libya))
        dataSource.add(
            SociosListItem(
                resources.getString(R.string.liechtenstein),
                R.drawable.ic_sc_liechtenstein
            )
        )
        dataSource.add(
            SociosListItem(
                resources.getString(R.string.lithuania),
                R.drawable.ic_sc_lithuania
            )
        )
        dataSource.add(
            SociosListItem(
                resources.getString(R.string.luxembourg),
                R.drawable.ic_sc_luxembourg
            )
        )
        dataSource.add(SociosListItem(resources.getString(R.string.macao), R.drawable.ic_sc_macao))
        dataSource.add(
            SociosListItem(
                resources.getString(R.string.madagascar),
                R.drawable.ic_sc_madagascar
            )
        )
        dataSource.add(SociosListItem(resources.getString(R.string.malawi), R.drawable.ic_sc_malawi))
        dataSource.add(SociosListItem(resources.getString(R.string.malayali), R.drawable.ic_sc_malayali))
        dataSource.add(SociosListItem(resources.getString(R.string.malaysia), R.drawable.ic_sc_malaysia))
        dataSource.add(
            SociosListItem(
                resources.getString(R.string.maldives),
                R.drawable.ic_sc_maldives
            )
        )
        dataSource.add(SociosListItem(resources.getString(R.string.mali), R.drawable.ic_sc_mali))
        dataSource.add(SociosListItem(resources.getString(R.string.malta), R.drawable.ic_sc_malta))
        dataSource.add(SociosListItem(resources.getString(R.string.maori), R.drawable.ic_sc_maori))
        dataSource.add(
            SociosListItem(
                resources.getString(R.string.marshall_islands),
                R.drawable.ic_sc_marshall_islands
            )
        )
        dataSource.add(
            SociosListItem(
                resources.getString(R.string.martinique),
                R.drawable.ic_sc_martinique
            )
        )
        dataSource.add(
            SociosListItem(
                resources.getString(R.string.mauritania),
                R.drawable.ic_sc_mauritania
            )
        )
        dataSource.add(
            SociosListItem(
                resources.getString(R.string.mauritius),
                R.drawable.ic_sc_mauritius
            )
        )
        dataSource.add(SociosListItem(resources.getString(R.string.mexico), R.drawable.ic_sc_mexico))
        dataSource.add(
            SociosListItem(
                resources.getString(R.string.micronesia),
                R.drawable.ic_sc_micronesia_federated_states_of
            )
        )
        dataSource.add(SociosListItem(resources.getString(R.string.mm), R.drawable.ic_sc_malayali))
        dataSource.add(SociosListItem(resources.getString(R.string.moldova), R.drawable.ic_sc_moldova))
        dataSource.add(SociosListItem(resources.getString(R.string.monaco), R.drawable.ic_sc_monaco))
        dataSource.add(SociosListItem(resources.getString(R.string.mongolia), R.drawable.ic_sc_mongolia))
        dataSource.add(
            SociosListItem(
                resources.getString(R.string.montenegro),
                R.drawable.ic_sc_montenegro
            )
        )
        dataSource.add(
            SociosListItem(
                resources.getString(R.string.montserrat),
                R.drawable.ic_sc_montserrat
            )
        )
        dataSource.add(SociosListItem(resources.getString(R.string.morocco), R.drawable.ic_sc_morocco))
        dataSource.add(
            SociosListItem(
                resources.getString(R.string.mozambique),
                R.drawable.ic_sc_mozambique
            )
        )
        dataSource.add(SociosListItem(resources.getString(R.string.namibia), R.drawable.ic_sc_namibia))
        dataSource.add(SociosListItem(resources.getString(R.string.nato), R.drawable.ic_sc_nato))
        dataSource.add(SociosListItem(resources.getString(R.string.nauru), R.drawable.ic_sc_nauru))
        dataSource.add(SociosListItem(resources.getString(R.string.nepal), R.drawable.ic_sc_nepal))
        // This is the only entry built with a third constructor argument, ProfileOption.HOLLAND.
        // Every other item uses the two-argument form.
        dataSource.add(
            SociosListItem(
                resources.getString(R.string.netherlands),
                R.drawable.ic_sc_netherlands_the, ProfileOption.HOLLAND
            )
        )
        dataSource.add(
            SociosListItem(
                resources.getString(R.string.new_zealand),
                R.drawable.ic_sc_new_zealand
            )
        )
        dataSource.add(
            SociosListItem(
                resources.getString(R.string.nicaragua),
                R.drawable.ic_sc_nicaragua
            )
        )
        dataSource.add(SociosListItem(resources.getString(R.string.niger), R.drawable.ic_sc_niger_the))
        dataSource.add(SociosListItem(resources.getString(R.string.nigeria), R.drawable.ic_sc_nigeria))
        dataSource.add(SociosListItem(resources.getString(R.string.niue), R.drawable.ic_sc_niue))
        dataSource.add(
            SociosListItem(
                resources.getString(R.string.norfolk_island),
                R.drawable.ic_sc_norfolk_island
            )
        )
        dataSource.add(
            SociosListItem(
                resources.getString(R.string.north_macedonia),
                R.drawable.ic_sc_north_macedonia
            )
        )
        dataSource.add(
            SociosListItem(
                resources.getString(R.string.northern_cyprus),
                R.drawable.ic_sc_northen_cyprus
            )
        )
        dataSource.add(
            SociosListItem(
                resources.getString(R.string.northern_mariana_islands),
                R.drawable.ic_sc_northern_mariana_islands
            )
        )
        dataSource.add(SociosListItem(resources.getString(R.string.norway), R.drawable.ic_sc_norway))
        dataSource.add(SociosListItem(resources.getString(R.string.oman), R.drawable.ic_sc_oman))
        dataSource.add(
            SociosListItem(
                resources.getString(R.string.pakistan),
                R.drawable.ic_sc_pakistan
            )
        )
        dataSource.add(SociosListItem(resources.getString(R.string.palau), R.drawable.ic_sc_palau))
        dataSource.add(
            SociosListItem(
                resources.getString(R.string.palestine),
                R.drawable.ic_sc_palestine_state_of
            )
        )
        dataSource.add(SociosListItem(resources.getString(R.string.panama), R.drawable.ic_sc_panama))
        dataSource.add(
            SociosListItem(
                resources.getString(R.string.papua_new_guinea),
                R.drawable.ic_sc_papua_new_guinea
            )
        )
        dataSource.add(
            SociosListItem(
                resources.getString(R.string.paraguay),
                R.drawable.ic_sc_paraguay
            )
        )
        dataSource.add(SociosListItem(resources.getString(R.string.peru), R.drawable.ic_sc_peru))
        dataSource.add(
            SociosListItem(
                resources.getString(R.string.philippines),
                R.drawable.ic_sc_philippines
            )
        )
        dataSource.add(
            SociosListItem(
                resources.getString(R.string.pitcairn),
                R.drawable.ic_sc_pitcairn
            )
        )
        dataSource.add(SociosListItem(resources.getString(R.string.poland), R.drawable.ic_sc_poland))
        dataSource.add(SociosListItem(resources.getString(R.string.portugal), R.drawable.ic_sc_portugal))
        dataSource.add(SociosListItem(resources.getString(R.string.pt_20), R.drawable.ic_sc_pt_20))
        dataSource.add(SociosListItem(resources.getString(R.string.pt_30), R.drawable.ic_sc_pt_30))
        dataSource.add(
            SociosListItem(
                resources.getString(R.string.puerto_rico),
                R.drawable.ic_sc_puerto_rico
            )
        )
        dataSource.add(SociosListItem(resources.getString(R.string.qatar), R.drawable.ic_sc_qatar))
        dataSource.add(SociosListItem(resources.getString(R.string.romania), R.drawable.ic_sc_romania))
        dataSource.add(SociosListItem(resources.getString(R.string.rwanda), R.drawable.ic_sc_rwanda))
        dataSource.add(
            SociosListItem(
                resources.getString(R.string.saint_barthelemy),
                R.drawable.ic_sc_saint_barthelemy
            )
        )
        dataSource.add(
            SociosListItem(
                resources.getString(R.string.saint_kitts_and_nevis),
                R.drawable.ic_sc_saint_kitts_and_nevis
            )
        )
        dataSource.add(
            SociosListItem(
                resources.getString(R.string.saint_lucia),
                R.drawable.ic_sc_saint_lucia
            )
        )
        dataSource.add(
            SociosListItem(
                resources.getString(R.string.saint_vincent_and_the_grenadines),
                R.drawable.ic_sc_saint_vincent_and_the_grenadines
            )
        )
        dataSource.add(SociosListItem(resources.getString(R.string.samoa), R.drawable.ic_sc_samoa))
        dataSource.add(
            SociosListItem(
                resources.getString(R.string.san_marino),
                R.drawable.ic_sc_san_marino
            )
        )
        dataSource.add(
            SociosListItem(
                resources.getString(R.string.sao_tome_and_principe),
                R.drawable.ic_sc_sao_tome_and_principe
            )
        )
        dataSource.add(
            SociosListItem(
                resources.getString(R.string.saudi_arabia),
                R.drawable.ic_sc_saudi_arabia
            )
        )
        dataSource.add(SociosListItem(resources.getString(R.string.senegal), R.drawable.ic_sc_senegal))
        dataSource.add(SociosListItem(resources.getString(R.string.serbia), R.drawable.ic_sc_serbia))
        dataSource.add(
            SociosListItem(
                resources.getString(R.string.seychelles),
                R.drawable.ic_sc_seychelles
            )
        )
        dataSource.add(
            SociosListItem(
                resources.getString(R.string.sierra_leone),
                R.drawable.ic_sc_sierra_leone
            )
        )
        dataSource.add(SociosListItem(resources.getString(R.string.sindh), R.drawable.ic_sc_sindh))
        dataSource.add(
            SociosListItem(
                resources.getString(R.string.singapore),
                R.drawable.ic_sc_singapore
            )
        )
        dataSource.add(
            SociosListItem(
                resources.getString(R.string.sint_maarten),
                R.drawable.ic_sc_sint_maarten
            )
        )
        dataSource.add(SociosListItem(resources.getString(R.string.slovakia), R.drawable.ic_sc_slovakia))
        dataSource.add(SociosListItem(resources.getString(R.string.slovenia), R.drawable.ic_sc_slovenia))
        dataSource.add(
            SociosListItem(
                resources.getString(R.string.solomon_islands),
                R.drawable.ic_sc_solomon_islands
            )
        )
        dataSource.add(SociosListItem(resources.getString(R.string.somalia), R.drawable.ic_sc_somalia))
        dataSource.add(
            SociosListItem(
                resources.getString(R.string.somaliland),
                R.drawable.ic_sc_somaliland
            )
        )
        dataSource.add(
            SociosListItem(
                resources.getString(R.string.south_africa),
                R.drawable.ic_sc_south_africa
            )
        )
        dataSource.add(
            SociosListItem(
                resources.getString(R.string.south_ossetia),
                R.drawable.ic_sc_south_ossetia
            )
        )
        dataSource.add(
            SociosListItem(
                resources.getString(R.string.south_sudan),
                R.drawable.ic_sc_south_sudan
            )
        )
        dataSource.add(SociosListItem(resources.getString(R.string.spain), R.drawable.ic_sc_spain))
        dataSource.add(SociosListItem(resources.getString(R.string.sr), R.drawable.ic_sc_sri_lanka))
        dataSource.add(
            SociosListItem(
                resources.getString(R.string.sri_lanka),
                R.drawable.ic_sc_sri_lanka
            )
        )
        dataSource.add(SociosListItem(resources.getString(R.string.sudan), R.drawable.ic_sc_sudan_the))
        dataSource.add(SociosListItem(resources.getString(R.string.sweden), R.drawable.ic_sc_sweden))
        dataSource.add(
            SociosListItem(
                resources.getString(R.string.switzerland),
                R.drawable.ic_sc_switzerland
            )
        )
        dataSource.add(
            SociosListItem(
                resources.getString(R.string.syrian_arab_republic),
                R.drawable.ic_sc_syrian_arab_republic
            )
        )
        dataSource.add(SociosListItem(resources.getString(R.string.taiwan), R.drawable.ic_sc_taiwan))
        dataSource.add(
            SociosListItem(
                resources.getString(R.string.tajikistan),
                R.drawable.ic_sc_tajikistan
            )
        )
        dataSource.add(
            SociosListItem(
                resources.getString(R.string.tanzania),
                R.drawable.ic_sc_tanzania_the_united_republic_of
            )
        )
        dataSource.add(SociosListItem(resources.getString(R.string.thailand), R.drawable.ic_sc_thailand))
        dataSource.add(SociosListItem(resources.getString(R.string.tibet), R.drawable.ic_sc_tibet))
        dataSource.add(SociosListItem(resources.getString(R.string.timor_leste), R.drawable.ic_sc_timor_leste))
        dataSource.add(SociosListItem(resources.getString(R.string.togo), R.drawable.ic_sc_togo))
        dataSource.add(SociosListItem(resources.getString(R.string.tokelau), R.drawable.ic_sc_tokelau))
        dataSource.add(SociosListItem(resources.getString(R.string.tonga), R.drawable.ic_sc_tonga))
        dataSource.add(
            SociosListItem(
                resources.getString(R.string.transnistria),
                R.drawable.ic_sc_transnistria
            )
        )
        dataSource.add(
            SociosListItem(
                resources.getString(R.string.trinidad_and_tobago),
                R.drawable.ic_sc_trinidad_and_tobago
            )
        )
        dataSource.add(SociosListItem(resources.getString(R.string.tunisia), R.drawable.ic_sc_tunisia))
        dataSource.add(SociosListItem(resources.getString(R.string.turkey), R.drawable.ic_sc_turkey))
        dataSource.add(
            SociosListItem(
                resources.getString(R.string.turkmenistan),
                R.drawable.ic_sc_turkmenistan
            )
        )
        dataSource.add(
            SociosListItem(
                resources.getString(R.string.turks_and_caicos_islands),
                R.drawable.ic_sc_turks_and_caicos_islands
            )
        )
        dataSource.add(SociosListItem(resources.getString(R.string.tuvalu), R.drawable.ic_sc_tuvalu))
        dataSource.add(SociosListItem(resources.getString(R.string.uganda), R.drawable.ic_sc_uganda))
        dataSource.add(SociosListItem(resources.getString(R.string.ukraine), R.drawable.ic_sc_ukraine))
        dataSource.add(
            SociosListItem(
                resources.getString(R.string.united_arab_emirates),
                R.drawable.ic_sc_united_arab_emirates_the
            )
        )
        dataSource.add(SociosListItem(resources.getString(R.string.uruguay), R.drawable.ic_sc_uruguay))
        dataSource.add(SociosListItem(resources.getString(R.string.us_hi), R.drawable.ic_sc_us_hi))
        dataSource.add(
            SociosListItem(
                resources.getString(R.string.uzbekistan),
                R.drawable.ic_sc_uzbekistan
            )
        )
        dataSource.add(SociosListItem(resources.getString(R.string.vanuatu), R.drawable.ic_sc_vanuatu))
        dataSource.add(SociosListItem(resources.getString(R.string.venezuela), R.drawable.ic_sc_venezuela))
        dataSource.add(SociosListItem(resources.getString(R.string.viet_nam), R.drawable.ic_sc_viet_nam))
        dataSource.add(
            SociosListItem(
                resources.getString(R.string.virgin_islands_u_s),
                R.drawable.ic_sc_virgin_islands_u_s_
            )
        )
        dataSource.add(
            SociosListItem(
                resources.getString(R.string.virgin_islands),
                R.drawable.ic_sc_virgin_islands
            )
        )
        dataSource.add(
            SociosListItem(
                resources.getString(R.string.western_sahara),
                R.drawable.ic_sc_western_sahara
            )
        )
        dataSource.add(SociosListItem(resources.getString(R.string.xk), R.drawable.ic_sc_xk))
        dataSource.add(SociosListItem(resources.getString(R.string.yemen), R.drawable.ic_sc_yemen))
        dataSource.add(SociosListItem(resources.getString(R.string.yiddish), R.drawable.ic_sc_yiddish))
        dataSource.add(SociosListItem(resources.getString(R.string.zambia), R.drawable.ic_sc_zambia))
        dataSource.add(SociosListItem(resources.getString(R.string.zimbabwe), R.drawable.ic_sc_zimbabwe))
        // Sets isDeleted on every item that was just built. Because addCountries runs only when
        // dataSource is first created, this happens once per fragment instance, and later view
        // recreations keep whatever flags the items carry by then.
        for (item in dataSource) {
            item.isDeleted = true
        }
    }

    /**
     * Marks the item that matches the profile's stored country. The profile holds an ISO code,
     * which CountryCodes maps to a display name that is then compared with each item name in list
     * order. Only the first match gets hovered and editable set and its name recorded. If nothing
     * matches, no item is marked and countryNames stays as it was.
     */
    fun selectCountry(profile: Profile) {
        var country = CountryCodes.getInstance().getCountryNameByIso(profile.country)

        for (i in 0 until dataSource.size) {
            var item = dataSource[i]
            // The comparison is exact String equality. A CountryCodes name that differs from the
            // resource text in case, spacing or wording finds no item.
            if (item.name == country) {
                dataSource[i].isHovered = true
                dataSource[i].isEditable = true
                // Before onCreateView has created countryNames, this safe call records nothing,
                // although the item is still marked.
                countryNames?.add(dataSource[i].name)
                // Stops at the first match, so a duplicate name further down the list stays
                // unmarked.
                break
            }
        }
    }

    /**
     * Handles a tap from the screen's collection view. First it clears hovered and editable on
     * each other item that is still editable, which removes the mark from the earlier selection.
     * Then it rebuilds countryNames from the tapped item and rechecks whether continue is allowed.
     * position indexes view.dataSource, which is the filtered list after a search. The clearing
     * loop walks the full dataSource instead, and both lists hold the same objects.
     */
    override fun collectionViewItemClick(position: Int, view: ZCollectionView<SociosListItem>?, clickedItem: SociosListItem?) {
        for (i in dataSource.indices) {
            var item = dataSource[i]

            // When clickedItem is null, nothing is cleared. The clicked item itself is skipped
            // through the equality check, so its own flags stay as they are.
            if (clickedItem != null && clickedItem != dataSource[i]) {
                if (item.isEditable) {
                    item.isEditable = false
                    item.isHovered = false
                    // The view is refreshed once for each item that gets cleared, and not at all
                    // when no other item was editable.
                    view?.notifyDataSetChanged()
                }
            }
        }

        // Emptied before the tapped item is examined, so after this handler it holds at most the
        // tapped item's name.
        countryNames?.clear()
        // view is dereferenced with !!, so a null view throws here. The item is looked up by
        // position in the list that the view is currently showing.
        var country = view!!.dataSource[position]
        var name = country.name
        // The choice depends on the tapped item's isHovered flag as it stands after the clearing
        // loop; this handler never changes the tapped item's own flags.
        if (country.isHovered) {
            countryNames?.add(name)

        } else {
            countryNames?.remove(name)
        }

        // Evaluated over the full dataSource and not the shown list, so an item hidden by the
        // current search still counts. The same result drives both the continue button and whether
        // the keep checkbox can be clicked.
        var isChecked = SCHobbiesScreen.Companion.containsCheckedItem(dataSource)
        changeCountryScreen.continueButton.isEnabled = isChecked
        changeCountryScreen.keepView.checkBox.setClickable(isChecked);
    }

    /**
     * The qualified super<RegistrationDelegate> call runs the interface's default body. The other
     * qualified forwarding overrides in this class work the same way.
     */
    override fun getOpenedItemViewType(model: SociosListItem): ItemViewType {
        return super<RegistrationDelegate>.getOpenedItemViewType(model)
    }

    /**
     * Leaves the screen through the activity's back handling. Nothing happens when the fragment is
     * detached, because activity is then null.
     */
    override fun onBackBtnClick() {
        activity?.onBackPressed()
    }

    override fun onBackgroundClick() {
        super<RegistrationDelegate>.onBackgroundClick()
    }

    /**
     * Continue is enabled only while containsCheckedItem is true, both in onCreateView and after
     * each tap. The press itself goes to the delegate default; this class stores the selection
     * only in the home action.
     */
    override fun onContinueButtonClicked() {
        super<RegistrationDelegate>.onContinueButtonClicked()
    }

    /**
     * Runs on every view creation. The country list and the screen are built only the first time
     * and reused afterwards, so earlier flags survive. Each call then reloads the profile and row
     * position, resets countryNames, marks the profile's country, and reapplies the screen's data,
     * button state, texts, frame and delegate. The profile must be available by the time
     * selectCountry is called.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Checking isInitialized on the lateinit property separates a first creation from a
        // recreation. Without this check, every recreation would rebuild the list and lose the
        // flags on its items.
        if (!::dataSource.isInitialized) {
            dataSource = ArrayList()
            addCountries()
        }
        profile = baseActivity?.getUserProfile()
        // Falls back to 0 when the activity is null or returns no position.
        itemPosition = baseActivity?.getInfoPageItemPostition()?:0


        // super.onCreateView runs only on the first creation. Later calls skip it and return
        // mainView with the screen already added, so the screen is never added twice.
        if (!::changeCountryScreen.isInitialized) {
            super.onCreateView(inflater, container, savedInstanceState)
            val context = MainApplication.getMainContext()
            val count = dataSource.size
            // The third argument tells whether the list has more than six items. With the full
            // list built above, this is true.
            changeCountryScreen = SCChangeCountryScreen(context, false,count > 6)
            mainView.addView(changeCountryScreen)
        }

        // A new list on every creation discards names recorded earlier, and selectCountry then
        // adds the profile's country again. profile!! throws NullPointerException if the activity
        // supplied no profile.
        countryNames = ArrayList()
        selectCountry(profile!!)

        // Puts the full list back on screen, even if a search filter was active before the view
        // was recreated.
        changeCountryScreen.dataSource = dataSource
        changeCountryScreen.isBorderEnabled = false
        // Uses the same containsCheckedItem check that collectionViewItemClick repeats after each
        // tap, so the button and checkbox state is correct before the first tap.
        var isChecked = SCHobbiesScreen.Companion.containsCheckedItem(dataSource)
        changeCountryScreen.continueButton.isEnabled = isChecked
        changeCountryScreen.keepView.checkBox.setClickable(isChecked);
        // Title and description are set again from string resources on every creation.
        changeCountryScreen.setTitleText(resources.getString(R.string.sc_country))
        changeCountryScreen.setTitleDescriptionText(resources.getString(R.string.sc_country_title_description))

        // The frame starts at the origin and uses the screen width, with the navigation bar height
        // as its last value, both taken from the configuration service.
        var bottom = BaseScreen.getConfigurationService().getNavigationBarHeight()
        var width = BaseScreen.getConfigurationService().getScreenWidth()
        changeCountryScreen.frame = Frame(0f,0f,width,bottom)
        // The screen holds this fragment only through a WeakReference, so that reference alone
        // does not keep the fragment reachable. Callbacks therefore depend on the fragment still
        // being referenced elsewhere.
        changeCountryScreen.delegate = WeakReference<RegistrationDelegate>(this)
        setHomeAsUp(true)
        setSearchEnabled(true)
        startRecordVideo()

        activity?.window?.setSoftInputMode(15)

        return mainView
    }

    override fun onLinkTextClick(url: String) {
        super<RegistrationDelegate>.onLinkTextClick(url)
    }

    /**
     * On the home item, this converts the selected names to ISO codes, joins them with commas and
     * writes the result into the profile's country. It then posts the profile and itemPosition
     * through NotificationCenter under CHANGE_PROFILE_INFO_SCREEN_ITEMS. Every item, home
     * included, then goes on to the base implementation. countryNames!! throws if onCreateView has
     * not run.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // item is non-null by its declared type, so this safe call always yields the id.
        val id = item?.itemId
        if (id == android.R.id.home) {
            var selectedCity: String = ""
            // Each code is followed by a comma. For names that map to "de" and "fr", the builder
            // holds "de,fr,"; for a single name mapping to "de", it holds "de,".
            val builder = StringBuilder()
            for (name in countryNames!!) {
                builder.append(CountryCodes.getInstance().getIsoByCountryName(name))
                builder.append(",")
            }

            // Drops the final comma, so "de,fr," becomes "de,fr". With no names the builder stays
            // empty and selectedCity keeps its initial empty string, so the profile's country is
            // set to "".
            if (builder.length > 0 && builder.endsWith(",")) {
                selectedCity =  builder.substring(0, builder.length - 1)
            }

            searchText2 = selectedCity
            // If profile is null nothing is written, but the notification is still posted with a
            // null profile extra.
            profile?.country = selectedCity
            val intent = Intent()
            // The receiver reads these extras back under these exact key strings, since Intent
            // extras are matched by key.
            intent.putExtra("CHANGE_PROFILE_INFO_PROFILE_ITEMS",profile)
            intent.putExtra("CHANGE_PROFILE_INFO_ITEM_POSITION",itemPosition)
            NotificationCenter.postNotification(NotificationCenter.NotificationId.CHANGE_PROFILE_INFO_SCREEN_ITEMS, intent)
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Clears searchText2 after the delegate's default skip handling has run. countryNames and the
     * profile are left unchanged.
     */
    override fun onSkipButtonClicked() {
        super<RegistrationDelegate>.onSkipButtonClicked()
        searchText2 = ""
    }

    override fun onStatusScreenGenderItemModel(model: SociosListItem, list: ArrayList<SociosListItem>, position: Int) {
        super<RegistrationDelegate>.onStatusScreenGenderItemModel(model, list, position)
    }

    override fun onTextChangetListner(s: CharSequence?) {
        super<RegistrationDelegate>.onTextChangetListner(s)
    }

    /**
     * Filters by the search query without copying items. An empty or null query puts the full
     * dataSource back. Otherwise a new list is built in two passes so that exact matches come
     * first, and both passes ignore case. For example, given items named Nigeria and Niger in that
     * order and the query "niger", Niger is added in the first pass and Nigeria in the second,
     * giving [Niger, Nigeria].
     */
    override fun onQueryChanged(query: String?) {
        // Created on every call but handed to the screen only in the non-empty branch.
        var newDataSource = ArrayList<SociosListItem>()
        if (TextUtils.isEmpty(query)) {
            changeCountryScreen.dataSource = dataSource
        } else {
            // TextUtils.isEmpty already returns true for null, so this line does not throw in
            // practice; its purpose is to smart-cast query to String for the contains calls below.
            if (query == null) throw NullPointerException()

            // exact name matches come first, partial matches follow
            for (i in 0 until dataSource.size) {
                if (dataSource[i].name.equals(query, true)) {
                    newDataSource.add(dataSource[i])
                }
            }

            // The second pass skips exact matches, so no item appears twice. A remaining item
            // matches when its name contains the query, or when it has a non-null viewType whose
            // toString contains the query.
            for (i in 0 until dataSource.size) {
                val country = dataSource[i]
                if (!country.name.equals(query, true)) {
                    if (country.name.contains(query, true) || (country.viewType != null
                                    && country.viewType.toString().contains(query, true))) {
                        newDataSource.add(dataSource[i])
                    }
                }
            }
            // The new list holds the same objects as dataSource, so flags changed while the list
            // is filtered are still there when the full list is restored.
            changeCountryScreen.dataSource = newDataSource
        }
    }

    /**
     * Taps on the keep checkbox are ignored here; this fragment only controls whether the checkbox
     * can be clicked.
     */
    override fun onKeepCheckBoxClick(checked: Boolean) {
    }

    /**
     * Only delegates to the base class. dataSource and changeCountryScreen stay set, which is what
     * lets the next onCreateView reuse them instead of rebuilding.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }
}
