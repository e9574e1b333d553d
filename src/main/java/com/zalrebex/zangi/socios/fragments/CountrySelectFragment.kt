/*
 * Shows a searchable list of flag entries inside one SCHobbiesScreen, lets the user mark one
 * entry, and writes the result into the registration profile before the activity moves to the
 * language step. onCreateView builds the entry list once per fragment instance, reattaches the
 * screen, resets the pending choice and re-marks the profile's saved country; after that, taps,
 * searches and button presses arrive through the RegistrationDelegate callbacks. The pending
 * choice is kept in countryNames as display names and is turned into ISO codes only on continue,
 * while the isHovered and isEditable flags on the shared SociosListItem objects carry the
 * selection state. Search shows a filtered list built from the same item objects, so flags set
 * while a filter is active stay on the full list. Continue and skip both end by handing the
 * profile to the activity and showing SHOW_SC_LANGUAGE.
 */
package com.zalrebex.zangi.socios.fragments

import android.app.Activity
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.giphy.Frame
import com.zalrebex.zangi.core.model.contact.Profile
import com.zalrebex.zangi.screens.BaseScreen
import com.zalrebex.zangi.screens.register.RegistrationActivity
import com.zalrebex.zangi.screens.register.RegistrationNavigator
import com.zalrebex.zangi.socios.components.ItemViewType
import com.zalrebex.zangi.socios.components.ZCollectionView
import com.zalrebex.zangi.socios.model.ProfileOption
import com.zalrebex.zangi.socios.components.SociosListItem
import com.zalrebex.zangi.socios.layouts.RegistrationDelegate
import com.zalrebex.zangi.socios.screens.SCHobbiesScreen
import com.zalrebex.zangi.utils.CountryCodes
import java.lang.ref.WeakReference

// Registration step for choosing a country from a searchable list.
class CountrySelectFragment : SCBaseFragment(), RegistrationDelegate {
    /**
     * Created once, in the first onCreateView, and kept when the view is recreated. Almost every
     * callback here reads its continueButton, keepView or isKeypadOpened, so none of them may run
     * before that first onCreateView.
     */
    lateinit var hobbiesScreen: SCHobbiesScreen
    /**
     * Starts as null until onCreateView takes it from the registration activity, so any read must
     * handle the null case.
     */
    private var profile: Profile? = null
    /**
     * Full entry list, filled by addCountries the first time onCreateView finds it uninitialized.
     * Search results and the list shown on screen hold these same objects, so the isHovered and
     * isEditable flags written in this class live on these items and survive both filtering and
     * view recreation.
     */
    lateinit var dataSource: ArrayList<SociosListItem>
    /**
     * Display names of the pending choice. onCreateView replaces it with a new list, after which
     * selectCountry adds at most one name; each tap clears it and adds at most one, so it holds
     * zero or one name whenever continue reads it. It is null until the first onCreateView.
     */
    private var countryNames: ArrayList<String>? = null
    /**
     * Result of the last continue or skip: the comma-joined ISO codes built in
     * onContinueButtonClicked, or an empty string when nothing was pending or the step was
     * skipped. The same value is copied into profile.country.
     */
    private var country: String = ""
    private var cache: java.util.HashMap<Any?, Any?>? = null

    /**
     * Handles a tap on the entry at position in the list currently shown. Single choice is kept by
     * hand: every other entry that is still editable loses its editable and hovered flags, and
     * then the tapped entry's own isHovered decides whether its name becomes the pending choice.
     * Afterwards the continue button and the keep-private checkbox follow whether any entry in the
     * full list is still checked.
     */
    override fun collectionViewItemClick(position: Int, collectionView: ZCollectionView<SociosListItem>?, model: SociosListItem?) {
        // Starts from an empty choice, so a tap that leaves the entry unhovered ends with no
        // pending country and continue would store an empty string.
        countryNames?.clear()
        // Walks the full list, not the displayed one, so an entry hidden by the current search
        // filter is cleared too. Inside the loop c and obj are the same object.
        dataSource.forEachIndexed { i, obj ->
            val c = dataSource[i]
            // With a null model nothing is cleared, because model != obj would then hold for every
            // entry and wipe the flags of the whole list.
            if (model != null) {
                if (model != obj) {
                    if (c.isEditable) {
                        // Only entries still flagged editable are reset; the tapped model is
                        // skipped, so its flags stay as they are when this method runs.
                        c.isEditable = false
                        c.isHovered = false
                        // The refresh runs once for each entry that gets reset, inside the loop;
                        // when no other entry was editable the list is not refreshed here at all.
                        collectionView?.notifyDataSetChanged()
                    }
                }
            }
        }

        // Reads from the collection view's own list because after a search that is the filtered
        // result list and position indexes it, not dataSource. For example, with a filter showing
        // two entries, position 1 is the second result whatever its index in the full list. The !!
        // means a null collectionView throws here.
        val listItem = collectionView!!.dataSource[position]
        val name = listItem.name

        // The hovered flag as it stands after the loop decides the pick; an unhovered tap leaves
        // countryNames empty, which continue turns into an empty country.
        if (listItem.isHovered) {
            countryNames?.add(name)
        }

        // Checked against the full list, not the filtered one, so a selection still counts while
        // the search filter hides it.
        val isEnabled = SCHobbiesScreen.containsCheckedItem(dataSource)
        hobbiesScreen.continueButton.isEnabled = isEnabled
        // The keep-private checkbox can only be toggled while some entry is checked, the same rule
        // as for the continue button.
        hobbiesScreen.keepView.checkBox.isClickable = isEnabled
        // Closes the soft keyboard after a pick, but only when the search field has focus or the
        // keypad is open; see hideKeyboard.
        hideKeyboard()
    }

    /**
     * Runs from onDestroyView, after the base class has torn down the view; it only empties cache
     * and touches no list or profile state.
     */
    fun startTakePhoto() {
        cache?.clear()
    }

    /**
     * Forwards to the RegistrationDelegate default; the super<RegistrationDelegate> qualifier
     * names the interface's body explicitly.
     */
    override fun getOpenedItemViewType(model: SociosListItem): ItemViewType {
        return super<RegistrationDelegate>.getOpenedItemViewType(model)
    }

    /**
     * Back on this step goes through the host activity's own back handling; while the fragment is
     * detached activity is null and the call is skipped.
     */
    override fun onBackBtnClick() {
        activity?.onBackPressed()
    }

    override fun onBackgroundClick() {
        // The interface default runs first, then the keyboard is closed, so tapping outside the
        // list also dismisses it.
        super<RegistrationDelegate>.onBackgroundClick()
        hideKeyboard()
    }

    /**
     * Turns the pending choice into the profile's country, stores the keep-private flag, hands the
     * profile to the activity and moves to the language step. Everything it reads (countryNames,
     * hobbiesScreen, profile) is set up by onCreateView, so it relies on that having run.
     */
    override fun onContinueButtonClicked() {
        // The interface default runs before the profile is touched, so anything it does sees the
        // profile as it was before this step.
        super<RegistrationDelegate>.onContinueButtonClicked()
        // Each pending name is mapped to its ISO code through CountryCodes and followed by a
        // comma. Example: one pending name whose lookup returns the text X gives the builder "X,",
        // which the trim below turns into "X".
        var temp = StringBuilder()
        // countryNames!! throws if onCreateView has not run yet, since that is where the list is
        // created. Because the list holds zero or one name, the join yields at most one code.
        countryNames!!.forEach { n ->
            temp.append(CountryCodes.getInstance().getIsoByCountryName(n));
            temp.append(","); }

        // Drops only the final comma. With no pending name the builder stays empty and country
        // becomes an empty string, the same value onSkipButtonClicked writes.
        country = if (temp.isNotEmpty() && temp.endsWith(",")) {
            temp.substring(0, temp.length - 1)
        } else {
            ""
        }

        // When profile is null nothing is written here, and the activity still receives that null
        // profile below.
        profile?.country = country

        // Closes the keyboard before the activity switches to the next step.
        hideKeyboard()

        // Reads the checkbox directly instead of relying on the value onKeepCheckBoxClick stored
        // earlier, so the saved flag matches what is shown at the moment of continue: 1 when
        // checked, 0 otherwise. The !! throws if keepView or its checkbox is null.
        if (hobbiesScreen.keepView?.checkBox?.isChecked!!) {
            profile?.privateCountry = 1
        } else {
            profile?.privateCountry = 0
        }
        (registrationActivity)?.setUSerProfile(profile)
        (registrationActivity)?.show(RegistrationActivity.StackEnum.SHOW_SC_LANGUAGE)
    }

    /**
     * Builds or rebuilds the view. The entry list and the screen are created only once per
     * fragment instance and reused when the view is recreated, while the setup from countryNames
     * onward runs on every pass.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // isInitialized on the lateinit property lets the list survive view recreation, so flags
        // set earlier are kept and addCountries never appends a second copy of the entries.
        if (!this::dataSource.isInitialized) {
            dataSource = ArrayList()
            addCountries()
        }

        // The profile is taken fresh from the activity on every view creation, so changes other
        // steps made through the activity are picked up here.
        profile = (registrationActivity)?.userProfile

        if (!this::hobbiesScreen.isInitialized) {
            // super.onCreateView is called only on this first pass, when the screen is created and
            // added to mainView; later passes skip both and return the same mainView.
            super.onCreateView(inflater, container, savedInstanceState)
            // The third argument is true exactly when the list has more than six entries, which
            // the list built by addCountries always has.
            hobbiesScreen = SCHobbiesScreen(MainApplication.getMainContext(), false, dataSource.size > 6, true)
            // Added inside the guard, so the screen is attached to mainView once; later passes
            // find it already there.
            mainView?.addView(hobbiesScreen)
        }

        // A fresh list on each view creation, made before selectCountry runs, so only the
        // profile's saved country is pending when the step opens.
        countryNames = ArrayList()
        // Resets any earlier search filter by showing the full list again.
        hobbiesScreen.dataSource = dataSource
        hobbiesScreen.isBorderEnabled = false
        hobbiesScreen.setTitleText(resources.getString(R.string.sc_country))
        hobbiesScreen.setTitleDescriptionText(resources.getString(R.string.sc_country_title_description))
        // The frame spans the full screen width and uses the navigation bar height from the
        // configuration service as its height.
        hobbiesScreen.frame =
            Frame(0f, 0f, BaseScreen.getConfigurationService().screenWidth, (BaseScreen.getConfigurationService().navigationBarHeight).toFloat())
        // The screen holds this fragment only through a WeakReference, so the screen on its own
        // does not keep the fragment reachable.
        hobbiesScreen.delegate = WeakReference(this)

        // Hides the activity's toolbar and back icon while this step's view is built; the call is
        // skipped while the fragment is detached.
        registrationActivity?.apply {
            setToolbarVisibility(false)
            setBackIconVisibility(false)
        }
        setHomeAsUp(true)
        setSearchEnabled(true)

        startRecordVideo()
        // Re-marks the profile's saved country. It runs after countryNames is reset, so the name
        // it finds becomes the only pending one.
        selectCountry(profile)

        // The same enabling rule as after a tap: both controls are enabled only if some entry in
        // the full list is checked, so the initial state matches what a tap would leave.
        var isEnabled = SCHobbiesScreen.containsCheckedItem(dataSource)
        hobbiesScreen.keepView.checkBox.isClickable = isEnabled
        hobbiesScreen.continueButton.isEnabled = isEnabled
        activity?.window?.setSoftInputMode(15)

        // Returns the same mainView on every pass; on the first pass it holds the screen added
        // above.
        return mainView
    }

    /**
     * Closes the soft keyboard only when the search text has focus or the screen reports an open
     * keypad; otherwise it does nothing. The two !! assertions expect an attached activity with a
     * focused view whenever the guard passes.
     */
    override fun hideKeyboard() {
        // searchText?.isFocused == true treats a missing search field as not focused, so the
        // keypad state alone can still trigger the close.
        if (searchText?.isFocused == true || hobbiesScreen.isKeypadOpened) {
            // Looks up the input method service through the activity on each call instead of
            // keeping a reference in the fragment.
            val inputManager = activity!!.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
            // Uses the window token of whichever view currently has focus, so the keyboard closes
            // whichever field opened it.
            inputManager.hideSoftInputFromWindow(activity!!.currentFocus!!.windowToken, 0)
        }
    }

    /**
     * The host activity as the registration navigator, or null while detached. The cast is to a
     * nullable type, so null passes through, while a host of any other class throws
     * ClassCastException.
     */
    val registrationActivity: RegistrationNavigator?
        get() = activity as RegistrationActivity?

    // Marks the profile's current country as selected in the list.
    fun selectCountry(profile: Profile?) {
        // Stops at the first item whose name or ISO code equals the profile's country.
        for (i in 0 until dataSource.size) {
            // A null or empty saved country matches nothing, so the loop then ends with no entry
            // marked and countryNames left empty.
            val saved = profile?.country
            // Matching on the ISO code as well as the display name lets a value written by
            // continue, which stores ISO codes, be found again. For example, a saved country equal
            // to the lookup result for an entry's name marks that entry even though the name
            // itself differs.
            if (!saved.isNullOrEmpty() && (dataSource[i].name == saved || CountryCodes.getInstance().getIsoByCountryName(dataSource[i].name) == saved)) {
                // Sets the same two flags that collectionViewItemClick clears on the other
                // entries, so this preselection is replaced by a later tap just as a tapped choice
                // would be.
                dataSource[i].isHovered = true
                dataSource[i].isEditable = true
                // countryNames can be null only if this runs before onCreateView has created it;
                // ?. then skips recording the name.
                countryNames?.add(dataSource[i].name)
                break
            }
        }
    }

    /**
     * Stores the flag on the profile at once: 1 when checked, 0 when not. Continue writes it again
     * from the checkbox, and skip overrides it with 1.
     */
    override fun onKeepCheckBoxClick(isChecked: Boolean) {
        if (isChecked) {
            profile?.privateCountry = 1
        } else {
            profile?.privateCountry = 0
        }
    }

    /**
     * A plain pass-through to the interface default; link taps get no extra handling on this step.
     */
    override fun onLinkTextClick(url: String) {
        super<RegistrationDelegate>.onLinkTextClick(url)
    }

    /**
     * Leaves the step without a country and goes to the same language step as continue. The list
     * flags and countryNames are left as they are, so the old pick is still marked if this
     * fragment's view is shown again.
     */
    override fun onSkipButtonClicked() {
        // The interface default runs first, as in onContinueButtonClicked.
        super<RegistrationDelegate>.onSkipButtonClicked()
        // The empty string is the same value continue stores when nothing is pending, so later
        // steps see no difference between skipping and continuing with no pick.
        profile?.country = ""
        country = ""
        // Skipping always marks the country private, whatever the checkbox shows, unlike continue,
        // which follows the checkbox.
        profile?.privateCountry = 1
        hideKeyboard()
        (registrationActivity)?.setUSerProfile(profile)
        (registrationActivity)?.show(RegistrationActivity.StackEnum.SHOW_SC_LANGUAGE)
    }

    /**
     * Forwards unchanged to the interface default.
     */
    override fun onStatusScreenGenderItemModel(model: SociosListItem, list: ArrayList<SociosListItem>, position: Int) {
        super<RegistrationDelegate>.onStatusScreenGenderItemModel(model, list, position)
    }

    override fun onTextChangetListner(s: CharSequence?) {
        super<RegistrationDelegate>.onTextChangetListner(s)
    }

    /**
     * Filters the list for the search box. An empty or null query restores the full list;
     * otherwise a new result list is built in two passes, so exact name matches, compared without
     * case, come first and partial matches follow in list order. See the example near
     * equatorial_guinea in addCountries for how the two passes reorder entries.
     */
    override fun onQueryChanged(query: String?) {
        // A new list on each query. It holds the same item objects as dataSource, so flags changed
        // on a result are changed on the full list too.
        val result = ArrayList<SociosListItem>()

        // TextUtils.isEmpty is true for both null and the empty string, so the else branch only
        // runs with a non-empty query.
        if (TextUtils.isEmpty(query)) {
            hobbiesScreen.dataSource = dataSource
        } else {
            // First pass: names equal to the query, ignoring case, in list order.
            for (i in dataSource.indices) {
                val name = dataSource[i].name
                if (name.equals(query, ignoreCase = true)) {
                    result.add(dataSource[i])
                }
            }
            // Second pass: everything else whose name contains the query, or whose viewType text
            // contains it, both ignoring case.
            for (i in dataSource.indices) {
                val item = dataSource[i]
                val name = item.name
                // Skips exact matches already added by the first pass, so no entry appears twice
                // in the result.
                if (name.equals(query, ignoreCase = true)) continue
                // query!! holds here because a null or empty query took the other branch.
                val nameMatch = name.contains(query!!, ignoreCase = true)
                // viewType is converted with toString and searched too, so an entry can match on
                // that text even when its name does not contain the query.
                val typeMatch = item.viewType != null && item.viewType.toString().contains(query, ignoreCase = true)
                if (nameMatch || typeMatch) {
                    result.add(item)
                }
            }
            // Only the list shown by the screen changes; dataSource itself is never reduced, so
            // clearing the query brings every entry back.
            hobbiesScreen.dataSource = result
        }
    }

    /**
     * Runs after the base class has torn down the view. dataSource, hobbiesScreen and their flags
     * are kept, so the next onCreateView reuses them.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        startTakePhoto()
    }

    /**
     * Fills dataSource with one SociosListItem per entry, each pairing a display string from
     * resources with a flag drawable. A fragment can read resources only while attached to a
     * context, which is why this runs from onCreateView. The order of the adds here is the order
     * of the full list and of partial search matches.
     */
    private fun addCountries() {
        // The first six entries come ahead of the alphabetical run that starts with afghanistan,
        // so they sit at the top of the list and are the first ones selectCountry compares against
        // the saved country.
        val united_states_of_america = resources.getString(R.string.united_states_of_america)
        val united_states_of_americaItem = SociosListItem(united_states_of_america, R.drawable.ic_sc_united_states_of_america)
        // These item objects are the only ones this class creates; filtering and selection later
        // build new lists of the same objects but never new items.
        this.dataSource.add(united_states_of_americaItem)
        val russia = resources.getString(R.string.russia)
        val russiaItem = SociosListItem(russia, R.drawable.ic_sc_russia)
        this.dataSource.add(russiaItem)
        val england = resources.getString(R.string.england)
        val englandItem = SociosListItem(england, R.drawable.ic_sc_united_kingdom_of_great_britain)
        this.dataSource.add(englandItem)
        val france = resources.getString(R.string.france)
        val franceItem = SociosListItem(france, R.drawable.ic_sc_france)
        this.dataSource.add(franceItem)
        val canada = resources.getString(R.string.canada)
        val canadaItem = SociosListItem(canada, R.drawable.ic_sc_canada)
        this.dataSource.add(canadaItem)
        val china = resources.getString(R.string.china)
        val chinaItem = SociosListItem(china, R.drawable.ic_sc_china)
        this.dataSource.add(chinaItem)
        val afghanistan = resources.getString(R.string.afghanistan)
        val afghanistanItem = SociosListItem(afghanistan, R.drawable.ic_sc_afghanistan)
        this.dataSource.add(afghanistanItem)
        val aland_islands = resources.getString(R.string.aland_islands)
        val aland_islandsItem = SociosListItem(aland_islands, R.drawable.ic_sc_aland_islands)
        this.dataSource.add(aland_islandsItem)
        val albania = resources.getString(R.string.albania)
        val albaniaItem = SociosListItem(albania, R.drawable.ic_sc_albania)
        this.dataSource.add(albaniaItem)
        val algeria = resources.getString(R.string.algeria)
        val algeriaItem = SociosListItem(algeria, R.drawable.ic_sc_algeria)
        this.dataSource.add(algeriaItem)
        val american_samoa = resources.getString(R.string.american_samoa)
        val american_samoaItem = SociosListItem(american_samoa, R.drawable.ic_sc_american_samoa)
        this.dataSource.add(american_samoaItem)
        val andorra = resources.getString(R.string.andorra)
        val andorraItem = SociosListItem(andorra, R.drawable.ic_sc_andorra)
        this.dataSource.add(andorraItem)
        val angola = resources.getString(R.string.angola)
        val angolaItem = SociosListItem(angola, R.drawable.ic_sc_angola)
        this.dataSource.add(angolaItem)
        val anguilla = resources.getString(R.string.anguilla)
        val anguillaItem = SociosListItem(anguilla, R.drawable.ic_sc_anguilla)
        this.dataSource.add(anguillaItem)
        val antigua_and_barbuda = resources.getString(R.string.antigua_and_barbuda)
        val antigua_and_barbudaItem = SociosListItem(antigua_and_barbuda, R.drawable.ic_sc_antigua_and_barbuda)
        this.dataSource.add(antigua_and_barbudaItem)
        val argentina = resources.getString(R.string.argentina)
        val argentinaItem = SociosListItem(argentina, R.drawable.ic_sc_argentina)
        this.dataSource.add(argentinaItem)
        val armenia = resources.getString(R.string.armenia)
        val armeniaItem = SociosListItem(armenia, R.drawable.ic_sc_armenia)
        this.dataSource.add(armeniaItem)
        val aruba = resources.getString(R.string.aruba)
        val arubaItem = SociosListItem(aruba, R.drawable.ic_sc_aruba)
        this.dataSource.add(arubaItem)
        val australia = resources.getString(R.string.australia)
        val australiaItem = SociosListItem(australia, R.drawable.ic_sc_australia)
        this.dataSource.add(australiaItem)
        val austria = resources.getString(R.string.austria)
        val austriaItem = SociosListItem(austria, R.drawable.ic_sc_austria)
        this.dataSource.add(austriaItem)
        val azerbaijan = resources.getString(R.string.azerbaijan)
        val azerbaijanItem = SociosListItem(azerbaijan, R.drawable.ic_sc_azerbaijan)
        this.dataSource.add(azerbaijanItem)
        val bahamas = resources.getString(R.string.bahamas)
        val bahamasItem = SociosListItem(bahamas, R.drawable.ic_sc_bahamas_the)
        this.dataSource.add(bahamasItem)
        val bahrain = resources.getString(R.string.bahrain)
        val bahrainItem = SociosListItem(bahrain, R.drawable.ic_sc_bahrain)
        this.dataSource.add(bahrainItem)
        val bangladesh = resources.getString(R.string.bangladesh)
        val bangladeshItem = SociosListItem(bangladesh, R.drawable.ic_sc_bangladesh)
        this.dataSource.add(bangladeshItem)
        val barbados = resources.getString(R.string.barbados)
        val barbadosItem = SociosListItem(barbados, R.drawable.ic_sc_barbados)
        this.dataSource.add(barbadosItem)
        val belarus = resources.getString(R.string.belarus)
        val belarusItem = SociosListItem(belarus, R.drawable.ic_sc_belarus)
        this.dataSource.add(belarusItem)
        val belgium = resources.getString(R.string.belgium)
        val belgiumItem = SociosListItem(belgium, R.drawable.ic_sc_belgium)
        this.dataSource.add(belgiumItem)
        val belize = resources.getString(R.string.belize)
        val belizeItem = SociosListItem(belize, R.drawable.ic_sc_belize)
        this.dataSource.add(belizeItem)
        val benin = resources.getString(R.string.benin)
        val beninItem = SociosListItem(benin, R.drawable.ic_sc_benin)
        this.dataSource.add(beninItem)
        val bermuda = resources.getString(R.string.bermuda)
        val bermudaItem = SociosListItem(bermuda, R.drawable.ic_sc_bermuda)
        this.dataSource.add(bermudaItem)
        val bhutan = resources.getString(R.string.bhutan)
        val bhutanItem = SociosListItem(bhutan, R.drawable.ic_sc_bhutan)
        this.dataSource.add(bhutanItem)
        val bolivia = resources.getString(R.string.bolivia)
        val boliviaItem = SociosListItem(bolivia, R.drawable.ic_sc_bolivia_plurinational_state_of)
        this.dataSource.add(boliviaItem)
        val bosnia_and_herzegovina = resources.getString(R.string.bosnia_and_herzegovina)
        val bosnia_and_herzegovinaItem = SociosListItem(bosnia_and_herzegovina, R.drawable.ic_sc_bosnia_and_herzegovina)
        this.dataSource.add(bosnia_and_herzegovinaItem)
        val botswana = resources.getString(R.string.botswana)
        val botswanaItem = SociosListItem(botswana, R.drawable.ic_sc_botswana)
        this.dataSource.add(botswanaItem)
        val bq_bo = resources.getString(R.string.bq_bo)
        val bq_boItem = SociosListItem(bq_bo, R.drawable.ic_sc_bq_bo)
        this.dataSource.add(bq_boItem)
        val bq_sa = resources.getString(R.string.bq_sa)
        val bq_saItem = SociosListItem(bq_sa, R.drawable.ic_sc_bq_sa)
        this.dataSource.add(bq_saItem)
        val bq_se = resources.getString(R.string.bq_se)
        val bq_seItem = SociosListItem(bq_se, R.drawable.ic_sc_bq_se)
        this.dataSource.add(bq_seItem)
        val brazil = resources.getString(R.string.brazil)
        val brazilItem = SociosListItem(brazil, R.drawable.ic_sc_brazil)
        this.dataSource.add(brazilItem)
        val british_indian_ocean_territory = resources.getString(R.string.british_indian_ocean_territory)
        val british_indian_ocean_territoryItem = SociosListItem(british_indian_ocean_territory, R.drawable.ic_sc_british_indian_ocean_territory)
        this.dataSource.add(british_indian_ocean_territoryItem)
        val brunei_darussalam = resources.getString(R.string.brunei_darussalam)
        val brunei_darussalamItem = SociosListItem(brunei_darussalam, R.drawable.ic_sc_brunei_darussalam)
        this.dataSource.add(brunei_darussalamItem)
        val bulgaria = resources.getString(R.string.bulgaria)
        val bulgariaItem = SociosListItem(bulgaria, R.drawable.ic_sc_bulgaria)
        this.dataSource.add(bulgariaItem)
        val burkina_faso = resources.getString(R.string.burkina_faso)
        val burkina_fasoItem = SociosListItem(burkina_faso, R.drawable.ic_sc_burkina_faso)
        this.dataSource.add(burkina_fasoItem)
        val burundi = resources.getString(R.string.burundi)
        val burundiItem = SociosListItem(burundi, R.drawable.ic_sc_burundi)
        this.dataSource.add(burundiItem)
        val ca_bc = resources.getString(R.string.ca_bc)
        val ca_bcItem = SociosListItem(ca_bc, R.drawable.ic_sc_ca_bc)
        this.dataSource.add(ca_bcItem)
        val cabo_verde = resources.getString(R.string.cabo_verde)
        val cabo_verdeItem = SociosListItem(cabo_verde, R.drawable.ic_sc_cabo_verde)
        this.dataSource.add(cabo_verdeItem)
        val cambodia = resources.getString(R.string.cambodia)
        val cambodiaItem = SociosListItem(cambodia, R.drawable.ic_sc_cambodia)
        this.dataSource.add(cambodiaItem)
        val cameroon = resources.getString(R.string.cameroon)
        val cameroonItem = SociosListItem(cameroon, R.drawable.ic_sc_cameroon)
        this.dataSource.add(cameroonItem)
        val cayman_islands = resources.getString(R.string.cayman_islands)
        val cayman_islandsItem = SociosListItem(cayman_islands, R.drawable.ic_sc_cayman_islands)
        this.dataSource.add(cayman_islandsItem)
        val central_african_republic = resources.getString(R.string.central_african_republic)
        val central_african_republicItem = SociosListItem(central_african_republic, R.drawable.ic_sc_central_african_republic)
        this.dataSource.add(central_african_republicItem)
        val chad = resources.getString(R.string.chad)
        val chadItem = SociosListItem(chad, R.drawable.ic_sc_chad)
        this.dataSource.add(chadItem)
        val chile = resources.getString(R.string.chile)
        val chileItem = SociosListItem(chile, R.drawable.ic_sc_chile)
        this.dataSource.add(chileItem)
        val christmas_island = resources.getString(R.string.christmas_island)
        val christmas_islandItem = SociosListItem(christmas_island, R.drawable.ic_sc_christmas_island)
        this.dataSource.add(christmas_islandItem)
        val cocos_islands = resources.getString(R.string.cocos_islands)
        val cocos_islandsItem = SociosListItem(cocos_islands, R.drawable.ic_sc_cocos_islands)
        this.dataSource.add(cocos_islandsItem)
        val colombia = resources.getString(R.string.colombia)
        val colombiaItem = SociosListItem(colombia, R.drawable.ic_sc_colombia)
        this.dataSource.add(colombiaItem)
        val comoros = resources.getString(R.string.comoros)
        val comorosItem = SociosListItem(comoros, R.drawable.ic_sc_comoros)
        this.dataSource.add(comorosItem)
        val congo = resources.getString(R.string.congo)
        val congoItem = SociosListItem(congo, R.drawable.ic_sc_congo)
        this.dataSource.add(congoItem)
        val cook_islands = resources.getString(R.string.cook_islands)
        val cook_islandsItem = SociosListItem(cook_islands, R.drawable.ic_sc_cook_islands)
        this.dataSource.add(cook_islandsItem)
        val costa_rica = resources.getString(R.string.costa_rica)
        val costa_ricaItem = SociosListItem(costa_rica, R.drawable.ic_sc_costa_rica)
        this.dataSource.add(costa_ricaItem)
        val cote_divoire = resources.getString(R.string.cote_divoire)
        val cote_divoireItem = SociosListItem(cote_divoire, R.drawable.ic_sc_cote_divoire)
        this.dataSource.add(cote_divoireItem)
        val croatia = resources.getString(R.string.croatia)
        val croatiaItem = SociosListItem(croatia, R.drawable.ic_sc_croatia)
        this.dataSource.add(croatiaItem)
        val cuba = resources.getString(R.string.cuba)
        val cubaItem = SociosListItem(cuba, R.drawable.ic_sc_cuba)
        this.dataSource.add(cubaItem)
        val cw = resources.getString(R.string.cw)
        val cwItem = SociosListItem(cw, R.drawable.ic_sc_ca_bc)
        this.dataSource.add(cwItem)
        val cyprus = resources.getString(R.string.cyprus)
        val cyprusItem = SociosListItem(cyprus, R.drawable.ic_sc_cyprus)
        this.dataSource.add(cyprusItem)
        val czechia = resources.getString(R.string.czechia)
        val czechiaItem = SociosListItem(czechia, R.drawable.ic_sc_czechia)
        this.dataSource.add(czechiaItem)
        val denmark = resources.getString(R.string.denmark)
        val denmarkItem = SociosListItem(denmark, R.drawable.ic_sc_denmark)
        this.dataSource.add(denmarkItem)
        val djibouti = resources.getString(R.string.djibouti)
        val djiboutiItem = SociosListItem(djibouti, R.drawable.ic_sc_djibouti)
        this.dataSource.add(djiboutiItem)
        // If the strings read Dominica and Dominican Republic, the query dominica shows Dominica
        // first through the exact pass and Dominican Republic second through the partial pass, the
        // same order as here.
        val dominica = resources.getString(R.string.dominica)
        val dominicaItem = SociosListItem(dominica, R.drawable.ic_sc_dominica)
        this.dataSource.add(dominicaItem)
        val dominican_republic = resources.getString(R.string.dominican_republic)
        val dominican_republicItem = SociosListItem(dominican_republic, R.drawable.ic_sc_dominican_republic)
        this.dataSource.add(dominican_republicItem)
        val ea = resources.getString(R.string.ea)
        val eaItem = SociosListItem(ea, R.drawable.ic_sc_ea)
        this.dataSource.add(eaItem)
        val easter_island = resources.getString(R.string.easter_island)
        val easter_islandItem = SociosListItem(easter_island, R.drawable.ic_sc_easter_island)
        this.dataSource.add(easter_islandItem)
        val ec_w = resources.getString(R.string.ec_w)
        val ec_wItem = SociosListItem(ec_w, R.drawable.ic_sc_ec_w)
        this.dataSource.add(ec_wItem)
        val ecuador = resources.getString(R.string.ecuador)
        val ecuadorItem = SociosListItem(ecuador, R.drawable.ic_sc_ecuador)
        this.dataSource.add(ecuadorItem)
        val egypt = resources.getString(R.string.egypt)
        val egyptItem = SociosListItem(egypt, R.drawable.ic_sc_egypt)
        this.dataSource.add(egyptItem)
        val el_salvador = resources.getString(R.string.el_salvador)
        val el_salvadorItem = SociosListItem(el_salvador, R.drawable.ic_sc_el_salvador)
        this.dataSource.add(el_salvadorItem)
        // Search example, if the strings read as the keys suggest: the query guinea shows Guinea
        // first through the exact pass, then Equatorial Guinea, Guinea-Bissau and Papua New Guinea
        // in this list order through the partial pass, even though Equatorial Guinea is added
        // before Guinea here.
        val equatorial_guinea = resources.getString(R.string.equatorial_guinea)
        val equatorial_guineaItem = SociosListItem(equatorial_guinea, R.drawable.ic_sc_equatorial_guinea)
        this.dataSource.add(equatorial_guineaItem)
        val eritrea = resources.getString(R.string.eritrea)
        val eritreaItem = SociosListItem(eritrea, R.drawable.ic_sc_eritrea)
        this.dataSource.add(eritreaItem)
        val es_cn = resources.getString(R.string.es_cn)
        val es_cnItem = SociosListItem(es_cn, R.drawable.ic_sc_es_cn)
        this.dataSource.add(es_cnItem)
        val es_ga = resources.getString(R.string.es_ga)
        val es_gaItem = SociosListItem(es_ga, R.drawable.ic_sc_es_ga)
        this.dataSource.add(es_gaItem)
        val es_ib = resources.getString(R.string.es_ib)
        val es_ibItem = SociosListItem(es_ib, R.drawable.ic_sc_es_ib)
        this.dataSource.add(es_ibItem)
        val es_ml = resources.getString(R.string.es_ml)
        val es_mlItem = SociosListItem(es_ml, R.drawable.ic_sc_es_ml)
        this.dataSource.add(es_mlItem)
        val es_pv = resources.getString(R.string.es_pv)
        val es_pvItem = SociosListItem(es_pv, R.drawable.ic_sc_es_pv)
        this.dataSource.add(es_pvItem)
        val esperanto = resources.getString(R.string.esperanto)
        val esperantoItem = SociosListItem(esperanto, R.drawable.ic_sc_esperanto)
        this.dataSource.add(esperantoItem)
        val estonia = resources.getString(R.string.estonia)
        val estoniaItem = SociosListItem(estonia, R.drawable.ic_sc_estonia)
        this.dataSource.add(estoniaItem)
        val eswatini = resources.getString(R.string.eswatini)
        val eswatiniItem = SociosListItem(eswatini, R.drawable.ic_sc_eswatini)
        this.dataSource.add(eswatiniItem)
        val ethiopia = resources.getString(R.string.ethiopia)
        val ethiopiaItem = SociosListItem(ethiopia, R.drawable.ic_sc_ethiopia)
        this.dataSource.add(ethiopiaItem)
        val falkland_islands = resources.getString(R.string.falkland_islands)
        val falkland_islandsItem = SociosListItem(falkland_islands, R.drawable.ic_sc_falkland_islands)
        this.dataSource.add(falkland_islandsItem)
        val faroe_islands = resources.getString(R.string.faroe_islands)
        val faroe_islandsItem = SociosListItem(faroe_islands, R.drawable.ic_sc_faroe_islands)
        this.dataSource.add(faroe_islandsItem)
        val fiji = resources.getString(R.string.fiji)
        val fijiItem = SociosListItem(fiji, R.drawable.ic_sc_fiji)
        this.dataSource.add(fijiItem)
        val fr_h = resources.getString(R.string.fr_h)
        val fr_hItem = SociosListItem(fr_h, R.drawable.ic_sc_fr_h)
        this.dataSource.add(fr_hItem)
        val french_polynesia = resources.getString(R.string.french_polynesia)
        val french_polynesiaItem = SociosListItem(french_polynesia, R.drawable.ic_sc_french_polynesia)
        this.dataSource.add(french_polynesiaItem)
        val gabon = resources.getString(R.string.gabon)
        val gabonItem = SociosListItem(gabon, R.drawable.ic_sc_gabon)
        this.dataSource.add(gabonItem)
        val gambia = resources.getString(R.string.gambia)
        val gambiaItem = SociosListItem(gambia, R.drawable.ic_sc_gambia_the)
        this.dataSource.add(gambiaItem)
        val gb_eng = resources.getString(R.string.gb_eng)
        val gb_engItem = SociosListItem(gb_eng, R.drawable.ic_sc_gb_eng)
        this.dataSource.add(gb_engItem)
        val gb_ork = resources.getString(R.string.gb_ork)
        val gb_orkItem = SociosListItem(gb_ork, R.drawable.ic_sc_gb_ork)
        this.dataSource.add(gb_orkItem)
        val gb_sct = resources.getString(R.string.gb_sct)
        val gb_sctItem = SociosListItem(gb_sct, R.drawable.ic_sc_gb_sct)
        this.dataSource.add(gb_sctItem)
        val gb_wls = resources.getString(R.string.gb_wls)
        val gb_wlsItem = SociosListItem(gb_wls, R.drawable.ic_sc_gb_wls)
        this.dataSource.add(gb_wlsItem)
        val ge_ab = resources.getString(R.string.ge_ab)
        val ge_abItem = SociosListItem(ge_ab, R.drawable.ic_sc_ge_ab)
        this.dataSource.add(ge_abItem)
        val georgia = resources.getString(R.string.georgia)
        val georgiaItem = SociosListItem(georgia, R.drawable.ic_sc_georgia)
        this.dataSource.add(georgiaItem)
        val germany = resources.getString(R.string.germany)
        val germanyItem = SociosListItem(germany, R.drawable.ic_sc_germany)
        this.dataSource.add(germanyItem)
        val ghana = resources.getString(R.string.ghana)
        val ghanaItem = SociosListItem(ghana, R.drawable.ic_sc_ghana)
        this.dataSource.add(ghanaItem)
        val gibraltar = resources.getString(R.string.gibraltar)
        val gibraltarItem = SociosListItem(gibraltar, R.drawable.ic_sc_gibraltar)
        this.dataSource.add(gibraltarItem)
        val greece = resources.getString(R.string.greece)
        val greeceItem = SociosListItem(greece, R.drawable.ic_sc_greece)
        this.dataSource.add(greeceItem)
        val greenland = resources.getString(R.string.greenland)
        val greenlandItem = SociosListItem(greenland, R.drawable.ic_sc_greenland)
        this.dataSource.add(greenlandItem)
        val grenada = resources.getString(R.string.grenada)
        val grenadaItem = SociosListItem(grenada, R.drawable.ic_sc_grenada)
        this.dataSource.add(grenadaItem)
        val guam = resources.getString(R.string.guam)
        val guamItem = SociosListItem(guam, R.drawable.ic_sc_guam)
        this.dataSource.add(guamItem)
        val guatemala = resources.getString(R.string.guatemala)
        val guatemalaItem = SociosListItem(guatemala, R.drawable.ic_sc_guatemala)
        this.dataSource.add(guatemalaItem)
        val guernsey = resources.getString(R.string.guernsey)
        val guernseyItem = SociosListItem(guernsey, R.drawable.ic_sc_guernsey)
        this.dataSource.add(guernseyItem)
        val guinea_bissau = resources.getString(R.string.guinea_bissau)
        val guinea_bissauItem = SociosListItem(guinea_bissau, R.drawable.ic_sc_guinea_bissau)
        this.dataSource.add(guinea_bissauItem)
        val guinea = resources.getString(R.string.guinea)
        val guineaItem = SociosListItem(guinea, R.drawable.ic_sc_guinea)
        this.dataSource.add(guineaItem)
        val guyana = resources.getString(R.string.guyana)
        val guyanaItem = SociosListItem(guyana, R.drawable.ic_sc_guyana)
        this.dataSource.add(guyanaItem)
        val haiti = resources.getString(R.string.haiti)
        val haitiItem = SociosListItem(haiti, R.drawable.ic_sc_haiti)
        this.dataSource.add(haitiItem)
        val hausa = resources.getString(R.string.hausa)
        val hausaItem = SociosListItem(hausa, R.drawable.ic_sc_hausa)
        this.dataSource.add(hausaItem)
        val hmong = resources.getString(R.string.hmong)
        val hmongItem = SociosListItem(hmong, R.drawable.ic_sc_hmong)
        this.dataSource.add(hmongItem)
        val holy_see = resources.getString(R.string.holy_see)
        val holy_seeItem = SociosListItem(holy_see, R.drawable.ic_sc_holy_see)
        this.dataSource.add(holy_seeItem)
        val honduras = resources.getString(R.string.honduras)
        val hondurasItem = SociosListItem(honduras, R.drawable.ic_sc_honduras)
        this.dataSource.add(hondurasItem)
        val hong_kong = resources.getString(R.string.hong_kong)
        val hong_kongItem = SociosListItem(hong_kong, R.drawable.ic_sc_hong_kong)
        this.dataSource.add(hong_kongItem)
        val hungary = resources.getString(R.string.hungary)
        val hungaryItem = SociosListItem(hungary, R.drawable.ic_sc_hungary)
        this.dataSource.add(hungaryItem)
        val iceland = resources.getString(R.string.iceland)
        val icelandItem = SociosListItem(iceland, R.drawable.ic_sc_iceland)
        this.dataSource.add(icelandItem)
        val india = resources.getString(R.string.india)
        val indiaItem = SociosListItem(india, R.drawable.ic_sc_india)
        this.dataSource.add(indiaItem)
        val indonesia = resources.getString(R.string.indonesia)
        val indonesiaItem = SociosListItem(indonesia, R.drawable.ic_sc_indonesia)
        this.dataSource.add(indonesiaItem)
        val iran = resources.getString(R.string.iran)
        val iranItem = SociosListItem(iran, R.drawable.ic_sc_iran)
        this.dataSource.add(iranItem)
        val iraq = resources.getString(R.string.iraq)
        val iraqItem = SociosListItem(iraq, R.drawable.ic_sc_iraq)
        this.dataSource.add(iraqItem)
        val ireland = resources.getString(R.string.ireland)
        val irelandItem = SociosListItem(ireland, R.drawable.ic_sc_ireland)
        this.dataSource.add(irelandItem)
        val isle_of_man = resources.getString(R.string.isle_of_man)
        val isle_of_manItem = SociosListItem(isle_of_man, R.drawable.ic_sc_isle_of_man)
        this.dataSource.add(isle_of_manItem)
        val israel = resources.getString(R.string.israel)
        val israelItem = SociosListItem(israel, R.drawable.ic_sc_israel)
        this.dataSource.add(israelItem)
        val it_82 = resources.getString(R.string.it_82)
        val it_82Item = SociosListItem(it_82, R.drawable.ic_sc_it_82)
        this.dataSource.add(it_82Item)
        val it_88 = resources.getString(R.string.it_88)
        val it_88Item = SociosListItem(it_88, R.drawable.ic_sc_it_88)
        this.dataSource.add(it_88Item)
        val italy = resources.getString(R.string.italy)
        val italyItem = SociosListItem(italy, R.drawable.ic_sc_italy)
        this.dataSource.add(italyItem)
        val jamaica = resources.getString(R.string.jamaica)
        val jamaicaItem = SociosListItem(jamaica, R.drawable.ic_sc_jamaica)
        this.dataSource.add(jamaicaItem)
        val japan = resources.getString(R.string.japan)
        val japanItem = SociosListItem(japan, R.drawable.ic_sc_japan)
        this.dataSource.add(japanItem)
        val jersey = resources.getString(R.string.jersey)
        val jerseyItem = SociosListItem(jersey, R.drawable.ic_sc_jersey)
        this.dataSource.add(jerseyItem)
        val jordan = resources.getString(R.string.jordan)
        val jordanItem = SociosListItem(jordan, R.drawable.ic_sc_jordan)
        this.dataSource.add(jordanItem)
        val kannada = resources.getString(R.string.kannada)
        val kannadaItem = SociosListItem(kannada, R.drawable.ic_sc_kannada)
        this.dataSource.add(kannadaItem)
        val kazakhstan = resources.getString(R.string.kazakhstan)
        val kazakhstanItem = SociosListItem(kazakhstan, R.drawable.ic_sc_kazakhstan)
        this.dataSource.add(kazakhstanItem)
        val kenya = resources.getString(R.string.kenya)
        val kenyaItem = SociosListItem(kenya, R.drawable.ic_sc_kenya)
        this.dataSource.add(kenyaItem)
        val kiribati = resources.getString(R.string.kiribati)
        val kiribatiItem = SociosListItem(kiribati, R.drawable.ic_sc_kiribati)
        this.dataSource.add(kiribatiItem)
        // korea_democratic is added before korea; if the second string reads exactly Korea, the
        // query korea shows it first through the exact pass and the other entry after it,
        // reversing their order here.
        val korea_democratic = resources.getString(R.string.korea_democratic)
        val korea_democraticItem = SociosListItem(korea_democratic, R.drawable.ic_sc_korea_democratic)
        this.dataSource.add(korea_democraticItem)
        val korea = resources.getString(R.string.korea)
        val koreaItem = SociosListItem(korea, R.drawable.ic_sc_korea)
        this.dataSource.add(koreaItem)
        val kurdistan = resources.getString(R.string.kurdistan)
        val kurdistanItem = SociosListItem(kurdistan, R.drawable.ic_sc_kurdistan)
        this.dataSource.add(kurdistanItem)
        val kuwait = resources.getString(R.string.kuwait)
        val kuwaitItem = SociosListItem(kuwait, R.drawable.ic_sc_kuwait)
        this.dataSource.add(kuwaitItem)
        val kyrgyzstan = resources.getString(R.string.kyrgyzstan)
        val kyrgyzstanItem = SociosListItem(kyrgyzstan, R.drawable.ic_sc_kyrgyzstan)
        this.dataSource.add(kyrgyzstanItem)
        val laos = resources.getString(R.string.laos)
        val laosItem = SociosListItem(laos, R.drawable.ic_sc_la)
        this.dataSource.add(laosItem)
        val latvia = resources.getString(R.string.latvia)
        val latviaItem = SociosListItem(latvia, R.drawable.ic_sc_latvia)
        this.dataSource.add(latviaItem)
        val lebanon = resources.getString(R.string.lebanon)
        val lebanonItem = SociosListItem(lebanon, R.drawable.ic_sc_lebanon)
        this.dataSource.add(lebanonItem)
        val lesotho = resources.getString(R.string.lesotho)
        val lesothoItem = SociosListItem(lesotho, R.drawable.ic_sc_lesotho)
        this.dataSource.add(lesothoItem)
        val liberia = resources.getString(R.string.liberia)
        val liberiaItem = SociosListItem(liberia, R.drawable.ic_sc_liberia)
        this.dataSource.add(liberiaItem)
        val libya = resources.getString(R.string.libya)
        val libyaItem = SociosListItem(libya, R.drawable.ic_sc_libya)
        this.dataSource.add(libyaItem)
        val liechtenstein = resources.getString(R.string.liechtenstein)
        val liechtensteinItem = SociosListItem(liechtenstein, R.drawable.ic_sc_liechtenstein)
        this.dataSource.add(liechtensteinItem)
        val lithuania = resources.getString(R.string.lithuania)
        val lithuaniaItem = SociosListItem(lithuania, R.drawable.ic_sc_lithuania)
        this.dataSource.add(lithuaniaItem)
        val luxembourg = resources.getString(R.string.luxembourg)
        val luxembourgItem = SociosListItem(luxembourg, R.drawable.ic_sc_luxembourg)
        this.dataSource.add(luxembourgItem)
        val macao = resources.getString(R.string.macao)
        val macaoItem = SociosListItem(macao, R.drawable.ic_sc_macao)
        this.dataSource.add(macaoItem)
        val madagascar = resources.getString(R.string.madagascar)
        val madagascarItem = SociosListItem(madagascar, R.drawable.ic_sc_madagascar)
        this.dataSource.add(madagascarItem)
        val malawi = resources.getString(R.string.malawi)
        val malawiItem = SociosListItem(malawi, R.drawable.ic_sc_malawi)
        this.dataSource.add(malawiItem)
        val malayali = resources.getString(R.string.malayali)
        val malayaliItem = SociosListItem(malayali, R.drawable.ic_sc_malayali)
        this.dataSource.add(malayaliItem)
        val malaysia = resources.getString(R.string.malaysia)
        val malaysiaItem = SociosListItem(malaysia, R.drawable.ic_sc_malaysia)
        this.dataSource.add(malaysiaItem)
        val maldives = resources.getString(R.string.maldives)
        val maldivesItem = SociosListItem(maldives, R.drawable.ic_sc_maldives)
        this.dataSource.add(maldivesItem)
        val mali = resources.getString(R.string.mali)
        val maliItem = SociosListItem(mali, R.drawable.ic_sc_mali)
        this.dataSource.add(maliItem)
        val malta = resources.getString(R.string.malta)
        val maltaItem = SociosListItem(malta, R.drawable.ic_sc_malta)
        this.dataSource.add(maltaItem)
        val maori = resources.getString(R.string.maori)
        val maoriItem = SociosListItem(maori, R.drawable.ic_sc_maori)
        this.dataSource.add(maoriItem)
        val marshall_islands = resources.getString(R.string.marshall_islands)
        val marshall_islandsItem = SociosListItem(marshall_islands, R.drawable.ic_sc_marshall_islands)
        this.dataSource.add(marshall_islandsItem)
        val martinique = resources.getString(R.string.martinique)
        val martiniqueItem = SociosListItem(martinique, R.drawable.ic_sc_martinique)
        this.dataSource.add(martiniqueItem)
        val mauritania = resources.getString(R.string.mauritania)
        val mauritaniaItem = SociosListItem(mauritania, R.drawable.ic_sc_mauritania)
        this.dataSource.add(mauritaniaItem)
        val mauritius = resources.getString(R.string.mauritius)
        val mauritiusItem = SociosListItem(mauritius, R.drawable.ic_sc_mauritius)
        this.dataSource.add(mauritiusItem)
        val mexico = resources.getString(R.string.mexico)
        val mexicoItem = SociosListItem(mexico, R.drawable.ic_sc_mexico)
        this.dataSource.add(mexicoItem)
        val micronesia = resources.getString(R.string.micronesia)
        val micronesiaItem = SociosListItem(micronesia, R.drawable.ic_sc_micronesia_federated_states_of)
        this.dataSource.add(micronesiaItem)
        val mm = resources.getString(R.string.mm)
        val mmItem = SociosListItem(mm, R.drawable.ic_sc_malayali)
        this.dataSource.add(mmItem)
        val moldova = resources.getString(R.string.moldova)
        val moldovaItem = SociosListItem(moldova, R.drawable.ic_sc_moldova)
        this.dataSource.add(moldovaItem)
        val monaco = resources.getString(R.string.monaco)
        val monacoItem = SociosListItem(monaco, R.drawable.ic_sc_monaco)
        this.dataSource.add(monacoItem)
        val mongolia = resources.getString(R.string.mongolia)
        val mongoliaItem = SociosListItem(mongolia, R.drawable.ic_sc_mongolia)
        this.dataSource.add(mongoliaItem)
        val montenegro = resources.getString(R.string.montenegro)
        val montenegroItem = SociosListItem(montenegro, R.drawable.ic_sc_montenegro)
        this.dataSource.add(montenegroItem)
        val montserrat = resources.getString(R.string.montserrat)
        val montserratItem = SociosListItem(montserrat, R.drawable.ic_sc_montserrat)
        this.dataSource.add(montserratItem)
        val morocco = resources.getString(R.string.morocco)
        val moroccoItem = SociosListItem(morocco, R.drawable.ic_sc_morocco)
        this.dataSource.add(moroccoItem)
        val mozambique = resources.getString(R.string.mozambique)
        val mozambiqueItem = SociosListItem(mozambique, R.drawable.ic_sc_mozambique)
        this.dataSource.add(mozambiqueItem)
        val namibia = resources.getString(R.string.namibia)
        val namibiaItem = SociosListItem(namibia, R.drawable.ic_sc_namibia)
        this.dataSource.add(namibiaItem)
        val nato = resources.getString(R.string.nato)
        val natoItem = SociosListItem(nato, R.drawable.ic_sc_nato)
        this.dataSource.add(natoItem)
        val nauru = resources.getString(R.string.nauru)
        val nauruItem = SociosListItem(nauru, R.drawable.ic_sc_nauru)
        this.dataSource.add(nauruItem)
        val nepal = resources.getString(R.string.nepal)
        val nepalItem = SociosListItem(nepal, R.drawable.ic_sc_nepal)
        this.dataSource.add(nepalItem)
        val netherlands = resources.getString(R.string.netherlands)
        // netherlands is the only entry built with a third argument, ProfileOption.HOLLAND; every
        // other entry here uses the two-argument form.
        val netherlandsOption = ProfileOption.HOLLAND
        val netherlandsItem = SociosListItem(netherlands, R.drawable.ic_sc_netherlands_the, netherlandsOption)
        this.dataSource.add(netherlandsItem)
        val new_zealand = resources.getString(R.string.new_zealand)
        val new_zealandItem = SociosListItem(new_zealand, R.drawable.ic_sc_new_zealand)
        this.dataSource.add(new_zealandItem)
        val nicaragua = resources.getString(R.string.nicaragua)
        val nicaraguaItem = SociosListItem(nicaragua, R.drawable.ic_sc_nicaragua)
        this.dataSource.add(nicaraguaItem)
        // Niger is added before Nigeria, and with strings reading that way the query niger keeps
        // that order: Niger through the exact pass, Nigeria through the partial pass.
        val niger = resources.getString(R.string.niger)
        val nigerItem = SociosListItem(niger, R.drawable.ic_sc_niger_the)
        this.dataSource.add(nigerItem)
        val nigeria = resources.getString(R.string.nigeria)
        val nigeriaItem = SociosListItem(nigeria, R.drawable.ic_sc_nigeria)
        this.dataSource.add(nigeriaItem)
        val niue = resources.getString(R.string.niue)
        val niueItem = SociosListItem(niue, R.drawable.ic_sc_niue)
        this.dataSource.add(niueItem)
        val norfolk_island = resources.getString(R.string.norfolk_island)
        val norfolk_islandItem = SociosListItem(norfolk_island, R.drawable.ic_sc_norfolk_island)
        this.dataSource.add(norfolk_islandItem)
        val north_macedonia = resources.getString(R.string.north_macedonia)
        val north_macedoniaItem = SociosListItem(north_macedonia, R.drawable.ic_sc_north_macedonia)
        this.dataSource.add(north_macedoniaItem)
        // Northern Cyprus comes after Cyprus here; with strings reading that way the query cyprus
        // shows Cyprus through the exact pass and Northern Cyprus after it.
        val northern_cyprus = resources.getString(R.string.northern_cyprus)
        val northern_cyprusItem = SociosListItem(northern_cyprus, R.drawable.ic_sc_northen_cyprus)
        this.dataSource.add(northern_cyprusItem)
        val northern_mariana_islands = resources.getString(R.string.northern_mariana_islands)
        val northern_mariana_islandsItem = SociosListItem(northern_mariana_islands, R.drawable.ic_sc_northern_mariana_islands)
        this.dataSource.add(northern_mariana_islandsItem)
        val norway = resources.getString(R.string.norway)
        val norwayItem = SociosListItem(norway, R.drawable.ic_sc_norway)
        this.dataSource.add(norwayItem)
        val oman = resources.getString(R.string.oman)
        val omanItem = SociosListItem(oman, R.drawable.ic_sc_oman)
        this.dataSource.add(omanItem)
        val pakistan = resources.getString(R.string.pakistan)
        val pakistanItem = SociosListItem(pakistan, R.drawable.ic_sc_pakistan)
        this.dataSource.add(pakistanItem)
        val palau = resources.getString(R.string.palau)
        val palauItem = SociosListItem(palau, R.drawable.ic_sc_palau)
        this.dataSource.add(palauItem)
        val palestine = resources.getString(R.string.palestine)
        val palestineItem = SociosListItem(palestine, R.drawable.ic_sc_palestine_state_of)
        this.dataSource.add(palestineItem)
        val panama = resources.getString(R.string.panama)
        val panamaItem = SociosListItem(panama, R.drawable.ic_sc_panama)
        this.dataSource.add(panamaItem)
        val papua_new_guinea = resources.getString(R.string.papua_new_guinea)
        val papua_new_guineaItem = SociosListItem(papua_new_guinea, R.drawable.ic_sc_papua_new_guinea)
        this.dataSource.add(papua_new_guineaItem)
        val paraguay = resources.getString(R.string.paraguay)
        val paraguayItem = SociosListItem(paraguay, R.drawable.ic_sc_paraguay)
        this.dataSource.add(paraguayItem)
        val peru = resources.getString(R.string.peru)
        val peruItem = SociosListItem(peru, R.drawable.ic_sc_peru)
        this.dataSource.add(peruItem)
        val philippines = resources.getString(R.string.philippines)
        val philippinesItem = SociosListItem(philippines, R.drawable.ic_sc_philippines)
        this.dataSource.add(philippinesItem)
        val pitcairn = resources.getString(R.string.pitcairn)
        val pitcairnItem = SociosListItem(pitcairn, R.drawable.ic_sc_pitcairn)
        this.dataSource.add(pitcairnItem)
        val poland = resources.getString(R.string.poland)
        val polandItem = SociosListItem(poland, R.drawable.ic_sc_poland)
        this.dataSource.add(polandItem)
        val portugal = resources.getString(R.string.portugal)
        val portugalItem = SociosListItem(portugal, R.drawable.ic_sc_portugal)
        this.dataSource.add(portugalItem)
        val pt_20 = resources.getString(R.string.pt_20)
        val pt_20Item = SociosListItem(pt_20, R.drawable.ic_sc_pt_20)
        this.dataSource.add(pt_20Item)
        val pt_30 = resources.getString(R.string.pt_30)
        val pt_30Item = SociosListItem(pt_30, R.drawable.ic_sc_pt_30)
        this.dataSource.add(pt_30Item)
        val puerto_rico = resources.getString(R.string.puerto_rico)
        val puerto_ricoItem = SociosListItem(puerto_rico, R.drawable.ic_sc_puerto_rico)
        this.dataSource.add(puerto_ricoItem)
        val qatar = resources.getString(R.string.qatar)
        val qatarItem = SociosListItem(qatar, R.drawable.ic_sc_qatar)
        this.dataSource.add(qatarItem)
        val romania = resources.getString(R.string.romania)
        val romaniaItem = SociosListItem(romania, R.drawable.ic_sc_romania)
        this.dataSource.add(romaniaItem)
        val rwanda = resources.getString(R.string.rwanda)
        val rwandaItem = SociosListItem(rwanda, R.drawable.ic_sc_rwanda)
        this.dataSource.add(rwandaItem)
        val saint_barthelemy = resources.getString(R.string.saint_barthelemy)
        val saint_barthelemyItem = SociosListItem(saint_barthelemy, R.drawable.ic_sc_saint_barthelemy)
        this.dataSource.add(saint_barthelemyItem)
        val saint_kitts_and_nevis = resources.getString(R.string.saint_kitts_and_nevis)
        val saint_kitts_and_nevisItem = SociosListItem(saint_kitts_and_nevis, R.drawable.ic_sc_saint_kitts_and_nevis)
        this.dataSource.add(saint_kitts_and_nevisItem)
        val saint_lucia = resources.getString(R.string.saint_lucia)
        val saint_luciaItem = SociosListItem(saint_lucia, R.drawable.ic_sc_saint_lucia)
        this.dataSource.add(saint_luciaItem)
        val saint_vincent_and_the_grenadines = resources.getString(R.string.saint_vincent_and_the_grenadines)
        val saint_vincent_and_the_grenadinesItem = SociosListItem(saint_vincent_and_the_grenadines, R.drawable.ic_sc_saint_vincent_and_the_grenadines)
        this.dataSource.add(saint_vincent_and_the_grenadinesItem)
        val samoa = resources.getString(R.string.samoa)
        val samoaItem = SociosListItem(samoa, R.drawable.ic_sc_samoa)
        this.dataSource.add(samoaItem)
        val san_marino = resources.getString(R.string.san_marino)
        val san_marinoItem = SociosListItem(san_marino, R.drawable.ic_sc_san_marino)
        this.dataSource.add(san_marinoItem)
        val sao_tome_and_principe = resources.getString(R.string.sao_tome_and_principe)
        val sao_tome_and_principeItem = SociosListItem(sao_tome_and_principe, R.drawable.ic_sc_sao_tome_and_principe)
        this.dataSource.add(sao_tome_and_principeItem)
        val saudi_arabia = resources.getString(R.string.saudi_arabia)
        val saudi_arabiaItem = SociosListItem(saudi_arabia, R.drawable.ic_sc_saudi_arabia)
        this.dataSource.add(saudi_arabiaItem)
        val senegal = resources.getString(R.string.senegal)
        val senegalItem = SociosListItem(senegal, R.drawable.ic_sc_senegal)
        this.dataSource.add(senegalItem)
        val serbia = resources.getString(R.string.serbia)
        val serbiaItem = SociosListItem(serbia, R.drawable.ic_sc_serbia)
        this.dataSource.add(serbiaItem)
        val seychelles = resources.getString(R.string.seychelles)
        val seychellesItem = SociosListItem(seychelles, R.drawable.ic_sc_seychelles)
        this.dataSource.add(seychellesItem)
        val sierra_leone = resources.getString(R.string.sierra_leone)
        val sierra_leoneItem = SociosListItem(sierra_leone, R.drawable.ic_sc_sierra_leone)
        this.dataSource.add(sierra_leoneItem)
        val sindh = resources.getString(R.string.sindh)
        val sindhItem = SociosListItem(sindh, R.drawable.ic_sc_sindh)
        this.dataSource.add(sindhItem)
        val singapore = resources.getString(R.string.singapore)
        val singaporeItem = SociosListItem(singapore, R.drawable.ic_sc_singapore)
        this.dataSource.add(singaporeItem)
        val sint_maarten = resources.getString(R.string.sint_maarten)
        val sint_maartenItem = SociosListItem(sint_maarten, R.drawable.ic_sc_sint_maarten)
        this.dataSource.add(sint_maartenItem)
        val slovakia = resources.getString(R.string.slovakia)
        val slovakiaItem = SociosListItem(slovakia, R.drawable.ic_sc_slovakia)
        this.dataSource.add(slovakiaItem)
        val slovenia = resources.getString(R.string.slovenia)
        val sloveniaItem = SociosListItem(slovenia, R.drawable.ic_sc_slovenia)
        this.dataSource.add(sloveniaItem)
        val solomon_islands = resources.getString(R.string.solomon_islands)
        val solomon_islandsItem = SociosListItem(solomon_islands, R.drawable.ic_sc_solomon_islands)
        this.dataSource.add(solomon_islandsItem)
        val somalia = resources.getString(R.string.somalia)
        val somaliaItem = SociosListItem(somalia, R.drawable.ic_sc_somalia)
        this.dataSource.add(somaliaItem)
        val somaliland = resources.getString(R.string.somaliland)
        val somalilandItem = SociosListItem(somaliland, R.drawable.ic_sc_somaliland)
        this.dataSource.add(somalilandItem)
        val south_africa = resources.getString(R.string.south_africa)
        val south_africaItem = SociosListItem(south_africa, R.drawable.ic_sc_south_africa)
        this.dataSource.add(south_africaItem)
        val south_ossetia = resources.getString(R.string.south_ossetia)
        val south_ossetiaItem = SociosListItem(south_ossetia, R.drawable.ic_sc_south_ossetia)
        this.dataSource.add(south_ossetiaItem)
        // south_sudan is added before sudan, yet if the strings read South Sudan and Sudan, the
        // query sudan shows Sudan first, since exact matches are collected in the earlier pass,
        // and South Sudan second.
        val south_sudan = resources.getString(R.string.south_sudan)
        val south_sudanItem = SociosListItem(south_sudan, R.drawable.ic_sc_south_sudan)
        this.dataSource.add(south_sudanItem)
        val spain = resources.getString(R.string.spain)
        val spainItem = SociosListItem(spain, R.drawable.ic_sc_spain)
        this.dataSource.add(spainItem)
        val sr = resources.getString(R.string.sr)
        val srItem = SociosListItem(sr, R.drawable.ic_sc_sri_lanka)
        this.dataSource.add(srItem)
        val sri_lanka = resources.getString(R.string.sri_lanka)
        val sri_lankaItem = SociosListItem(sri_lanka, R.drawable.ic_sc_sri_lanka)
        this.dataSource.add(sri_lankaItem)
        val sudan = resources.getString(R.string.sudan)
        val sudanItem = SociosListItem(sudan, R.drawable.ic_sc_sudan_the)
        this.dataSource.add(sudanItem)
        val sweden = resources.getString(R.string.sweden)
        val swedenItem = SociosListItem(sweden, R.drawable.ic_sc_sweden)
        this.dataSource.add(swedenItem)
        val switzerland = resources.getString(R.string.switzerland)
        val switzerlandItem = SociosListItem(switzerland, R.drawable.ic_sc_switzerland)
        this.dataSource.add(switzerlandItem)
        val syrian_arab_republic = resources.getString(R.string.syrian_arab_republic)
        val syrian_arab_republicItem = SociosListItem(syrian_arab_republic, R.drawable.ic_sc_syrian_arab_republic)
        this.dataSource.add(syrian_arab_republicItem)
        val taiwan = resources.getString(R.string.taiwan)
        val taiwanItem = SociosListItem(taiwan, R.drawable.ic_sc_taiwan)
        this.dataSource.add(taiwanItem)
        val tajikistan = resources.getString(R.string.tajikistan)
        val tajikistanItem = SociosListItem(tajikistan, R.drawable.ic_sc_tajikistan)
        this.dataSource.add(tajikistanItem)
        val tanzania = resources.getString(R.string.tanzania)
        val tanzaniaItem = SociosListItem(tanzania, R.drawable.ic_sc_tanzania_the_united_republic_of)
        this.dataSource.add(tanzaniaItem)
        val thailand = resources.getString(R.string.thailand)
        val thailandItem = SociosListItem(thailand, R.drawable.ic_sc_thailand)
        this.dataSource.add(thailandItem)
        val tibet = resources.getString(R.string.tibet)
        val tibetItem = SociosListItem(tibet, R.drawable.ic_sc_tibet)
        this.dataSource.add(tibetItem)
        val timor_leste = resources.getString(R.string.timor_leste)
        val timor_lesteItem = SociosListItem(timor_leste, R.drawable.ic_sc_timor_leste)
        this.dataSource.add(timor_lesteItem)
        val togo = resources.getString(R.string.togo)
        val togoItem = SociosListItem(togo, R.drawable.ic_sc_togo)
        this.dataSource.add(togoItem)
        val tokelau = resources.getString(R.string.tokelau)
        val tokelauItem = SociosListItem(tokelau, R.drawable.ic_sc_tokelau)
        this.dataSource.add(tokelauItem)
        val tonga = resources.getString(R.string.tonga)
        val tongaItem = SociosListItem(tonga, R.drawable.ic_sc_tonga)
        this.dataSource.add(tongaItem)
        val transnistria = resources.getString(R.string.transnistria)
        val transnistriaItem = SociosListItem(transnistria, R.drawable.ic_sc_transnistria)
        this.dataSource.add(transnistriaItem)
        val trinidad_and_tobago = resources.getString(R.string.trinidad_and_tobago)
        val trinidad_and_tobagoItem = SociosListItem(trinidad_and_tobago, R.drawable.ic_sc_trinidad_and_tobago)
        this.dataSource.add(trinidad_and_tobagoItem)
        val tunisia = resources.getString(R.string.tunisia)
        val tunisiaItem = SociosListItem(tunisia, R.drawable.ic_sc_tunisia)
        this.dataSource.add(tunisiaItem)
        val turkey = resources.getString(R.string.turkey)
        val turkeyItem = SociosListItem(turkey, R.drawable.ic_sc_turkey)
        this.dataSource.add(turkeyItem)
        val turkmenistan = resources.getString(R.string.turkmenistan)
        val turkmenistanItem = SociosListItem(turkmenistan, R.drawable.ic_sc_turkmenistan)
        this.dataSource.add(turkmenistanItem)
        val turks_and_caicos_islands = resources.getString(R.string.turks_and_caicos_islands)
        val turks_and_caicos_islandsItem = SociosListItem(turks_and_caicos_islands, R.drawable.ic_sc_turks_and_caicos_islands)
        this.dataSource.add(turks_and_caicos_islandsItem)
        val tuvalu = resources.getString(R.string.tuvalu)
        val tuvaluItem = SociosListItem(tuvalu, R.drawable.ic_sc_tuvalu)
        this.dataSource.add(tuvaluItem)
        val uganda = resources.getString(R.string.uganda)
        val ugandaItem = SociosListItem(uganda, R.drawable.ic_sc_uganda)
        this.dataSource.add(ugandaItem)
        val ukraine = resources.getString(R.string.ukraine)
        val ukraineItem = SociosListItem(ukraine, R.drawable.ic_sc_ukraine)
        this.dataSource.add(ukraineItem)
        val united_arab_emirates = resources.getString(R.string.united_arab_emirates)
        val united_arab_emiratesItem = SociosListItem(united_arab_emirates, R.drawable.ic_sc_united_arab_emirates_the)
        this.dataSource.add(united_arab_emiratesItem)
        val uruguay = resources.getString(R.string.uruguay)
        val uruguayItem = SociosListItem(uruguay, R.drawable.ic_sc_uruguay)
        this.dataSource.add(uruguayItem)
        val us_hi = resources.getString(R.string.us_hi)
        val us_hiItem = SociosListItem(us_hi, R.drawable.ic_sc_us_hi)
        this.dataSource.add(us_hiItem)
        val uzbekistan = resources.getString(R.string.uzbekistan)
        val uzbekistanItem = SociosListItem(uzbekistan, R.drawable.ic_sc_uzbekistan)
        this.dataSource.add(uzbekistanItem)
        val vanuatu = resources.getString(R.string.vanuatu)
        val vanuatuItem = SociosListItem(vanuatu, R.drawable.ic_sc_vanuatu)
        this.dataSource.add(vanuatuItem)
        val venezuela = resources.getString(R.string.venezuela)
        val venezuelaItem = SociosListItem(venezuela, R.drawable.ic_sc_venezuela)
        this.dataSource.add(venezuelaItem)
        val viet_nam = resources.getString(R.string.viet_nam)
        val viet_namItem = SociosListItem(viet_nam, R.drawable.ic_sc_viet_nam)
        this.dataSource.add(viet_namItem)
        val virgin_islands_u_s = resources.getString(R.string.virgin_islands_u_s)
        val virgin_islands_u_sItem = SociosListItem(virgin_islands_u_s, R.drawable.ic_sc_virgin_islands_u_s_)
        this.dataSource.add(virgin_islands_u_sItem)
        val virgin_islands = resources.getString(R.string.virgin_islands)
        val virgin_islandsItem = SociosListItem(virgin_islands, R.drawable.ic_sc_virgin_islands)
        this.dataSource.add(virgin_islandsItem)
        val western_sahara = resources.getString(R.string.western_sahara)
        val western_saharaItem = SociosListItem(western_sahara, R.drawable.ic_sc_western_sahara)
        this.dataSource.add(western_saharaItem)
        val xk = resources.getString(R.string.xk)
        val xkItem = SociosListItem(xk, R.drawable.ic_sc_xk)
        this.dataSource.add(xkItem)
        val yemen = resources.getString(R.string.yemen)
        val yemenItem = SociosListItem(yemen, R.drawable.ic_sc_yemen)
        this.dataSource.add(yemenItem)
        val yiddish = resources.getString(R.string.yiddish)
        val yiddishItem = SociosListItem(yiddish, R.drawable.ic_sc_yiddish)
        this.dataSource.add(yiddishItem)
        val zambia = resources.getString(R.string.zambia)
        val zambiaItem = SociosListItem(zambia, R.drawable.ic_sc_zambia)
        this.dataSource.add(zambiaItem)
        val zimbabwe = resources.getString(R.string.zimbabwe)
        val zimbabweItem = SociosListItem(zimbabwe, R.drawable.ic_sc_zimbabwe)
        this.dataSource.add(zimbabweItem)
        // Runs after every add, so every entry in the list, the six leading ones included, starts
        // with isDeleted set to true.
        for (item in this.dataSource) {
            // addCountries runs once per fragment instance, so this initial value is set once and
            // is not restored when the view is recreated.
            item.isDeleted = true
        }
    }

    companion object
}
