/*
 * Runs the app's main tabbed screen. It keeps a five-tab TabLayout and a ViewPager in step, and
 * makes the toolbar show a logo or a title for the current page. It also manages unread-message
 * and missed-call badges, a return-to-call bar and a banner shown while notifications are
 * disabled. Intents from notifications, contact-app shortcuts and launches are routed in onCreate
 * and onNewIntent to a tab change, a conversation, a call or a settings screen. The current page
 * is shared through a tab-position key in the launch bundle and saved across stops in the
 * configuration service, so many methods read or write it. Receivers and observers are registered
 * in onCreate/onResume and removed in onPause/onDestroy, while billing is set up in onStart,
 * queried after registration succeeds and disposed in onStop.
 */
package com.zalrebex.zangi.screens;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.zalrebex.sociosnetwork.R;
import com.zalrebex.zangi.AbstractZangiActivity;
import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.NotificationHelper;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.actions.NavigationTarget;
import com.zalrebex.zangi.actions.NotificationAction;
import com.zalrebex.zangi.adapter.MainTabsAdapter;
import com.zalrebex.zangi.billing.utils.CreditProduct;
import com.zalrebex.zangi.billing.utils.IabHelper;
import com.zalrebex.zangi.billing.utils.IabResult;
import com.zalrebex.zangi.billing.utils.Inventory;
import com.zalrebex.zangi.billing.utils.Purchase;
import com.zalrebex.zangi.calls.CallUtils;
import com.zalrebex.zangi.callbacks.ToolbarVisibilityListener;
import com.zalrebex.zangi.callbacks.VisibilityController;
import com.zalrebex.zangi.core.endtoend.services.CryptManager;
import com.zalrebex.zangi.core.events.RegistrationEventArgs;
import com.zalrebex.zangi.core.events.ZangiUIEventArgs;
import com.zalrebex.zangi.core.api2.BadgeManager;
import com.zalrebex.zangi.core.api2.ProfileManager;
import com.zalrebex.zangi.core.model.block.number.ZangiBlockNumber;
import com.zalrebex.zangi.core.model.contact.ContactNumber;
import com.zalrebex.zangi.core.model.contact.Profile;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.model.recent.RecentCall;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.services.impl.HttpRequestService;
import com.zalrebex.zangi.core.signal.AvSession;
import com.zalrebex.zangi.core.signal.AvSession2;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.NotificationCenter;
import com.zalrebex.zangi.core.utils.PermissionHelper;
import com.zalrebex.zangi.core.utils.PhoneUtils;
import com.zalrebex.zangi.core.utils.contactcache.ContactCache;
import com.zalrebex.zangi.extended.BadgeView;
import com.zalrebex.zangi.items.ContactProfile;
import com.zalrebex.zangi.items.ConversationListItem;
import com.zalrebex.zangi.managers.ContactsManager;
import com.zalrebex.zangi.managers.LayoutDirectionManager;
import com.zalrebex.zangi.managers.SessionManager;
import com.zalrebex.zangi.screens.contacts.ContactInfoFragmentView;
import com.zalrebex.zangi.screens.phone.ScreenDialerActivity;
import com.zalrebex.zangi.screens.phone.VideoCallScreen;
import com.zalrebex.zangi.screens.recent.ScreenTabRecent;
import com.zalrebex.zangi.screens.settings.more.settings.ChooseLanguageFragment;
import com.zalrebex.zangi.screens.settings.more.settings.JoinedServicesFragment;
import com.zalrebex.zangi.screens.settings.more.settings.VirtualNetworkFragment;
import com.zalrebex.zangi.screens.sms.AppModeNotifierActivity;
import com.zalrebex.zangi.screens.sms.ConversationFragment;
import com.zalrebex.zangi.screens.sms.ItemLongClickListener;
import com.zalrebex.zangi.screens.sms.ScreenTabSMS;
import com.zalrebex.zangi.socios.fragments.SociosMoreTabFragment;
import com.zalrebex.zangi.socios.screens.ContactTabFragment;
import com.zalrebex.zangi.utils.ActivityHelper;
import com.zalrebex.zangi.utils.AppFormats;
import com.zalrebex.zangi.utils.AppUtils;
import com.zalrebex.zangi.utils.DateTimeUtils;
import com.zalrebex.zangi.utils.DialogUtils;
import com.zalrebex.zangi.utils.FeatureFlags;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Observer;

import kotlin.Unit;

public class HomeActivity extends AppModeNotifierActivity implements ToolbarVisibilityListener, VisibilityController, ItemLongClickListener {
    private static final String TAG = HomeActivity.class.getCanonicalName();
    private Toolbar toolbar;
    /**
     * Backs the static getInstance. A weak reference keeps this static field from holding a
     * destroyed activity in memory. onCreate sets it near the end and onDestroy sets it to null,
     * so getInstance returns null before and after that window.
     */
    private static WeakReference<HomeActivity> thisWeak = new WeakReference<HomeActivity>(null);
    /**
     * Static so other classes can reach the tab strip. setupTabsWithBadge assigns it each time an
     * activity is created, so it points at the most recently created activity's tabs.
     */
    public static TabLayout tabLayout;
    private Handler handler = new Handler();
    private ViewPager viewPager;
    /**
     * Last title chosen by setBarTitleByTab. It is empty for the home page, where the logo shows
     * instead. connectionStatusChanged reuses it to restore the bar.
     */
    private String title;
    private ActionBar actionBar;

    private BroadcastReceiver mMissedCallReceiver;
    private MainTabsAdapter mTabsAdapter;
    private boolean showFloatingBtn = false;

    private BroadcastReceiver loginSuccess;
    /**
     * Extras of the last ACTION_VIEW intent handled by checkCalling. They are kept so that, once
     * the contacts permission request with code 145 is granted, onRequestPermissionsResult can
     * replay them through checkBundle.
     */
    private Bundle bundle;
    /**
     * Call session that avSessionObserver is attached to in onResume. onPause removes all of this
     * session's observers.
     */
    private AvSession avSession;

    private RelativeLayout extendBarContainer;
    /**
     * Bar leading back to an ongoing call. onResume shows it when a session is active, and it is
     * hidden on tap, when the session terminates, and by the UI-event observer on busy or end
     * states.
     */
    private View returnToCall;

    /**
     * Banner shown while notifications are disabled. hideEnabletNotification only shows it when
     * returnToCall is not visible, so the two never share the space.
     */
    private View enabletNotification;
    private AppBarLayout appbarLayout;

    private BroadcastReceiver mTimeAndTimeZoneChangedReceiver;

    private AppBarLayout.Behavior behavior;

    private FloatingActionButton mFABButtonGroupCall;
    /**
     * Badge views attached to the calls tab (index 2) and the chats tab (index 1). Each stays null
     * if its constructor throws, and setMissedBadge and setMessagesBadge return early in that
     * case.
     */
    private BadgeView recentBadge;
    private BadgeView smsBadge;

    /**
     * Last known connection state. The delayed check in connectionStatusChanged reads it 7000 ms
     * later to learn whether a connect arrived in the meantime.
     */
    private Boolean isNetwork = true;


    /**
     * Called with the session as the argument whenever the observed session changes. Only the
     * TERMINATED state acts, and it hides the bar through runOnUiThread because view changes must
     * run on the UI thread.
     */
    private Observer avSessionObserver = (observable, session) -> {
        if (((AvSession) session).getState() == AvSession.CallState.TERMINATED) {
            runOnUiThread(this::hideReturnToCall);
        }
    };

    /**
     * Places an audio or video call to a number that matches no known contact. For video,
     * CallUtils.setCallsEnabled(true) must report success or nothing happens; for audio it is
     * called with false. The lookup uses the number rewritten without a plus sign for the device
     * country code, while makeCall receives the number as given. When a contact matches, no call
     * is made.
     */
    private void audioVideoCall(String number,String email, boolean isVideo) {
        if (isVideo) {
            boolean connected = CallUtils.setCallsEnabled(true);
            if (!connected) {
                return;
            }
        } else {
            CallUtils.setCallsEnabled(false);
        }
        String ret = PhoneUtils.toNumberWithoutPlus(number, PhoneUtils.getCountryCode(), true);
        // Both branches call makeCall the same way. They differ only in the config string stored
        // afterwards: an empty string when an email is present, otherwise the dialed number.
        if (null == NotificationHelper.getInstance().getUserService().findContactByNumber(ret)) {
            if(!TextUtils.isEmpty(email)){
                CallUtils.makeCall(this, number,email);
                BaseCallScreenFragment.getConfigService().putString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", "", true);
            }else {
                CallUtils.makeCall(this, number,email);
                BaseCallScreenFragment.getConfigService().putString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", number, true);
            }
        }
    }

    private Runnable runnable = null;

    /**
     * Acts on the page shown when tapped. Page 1 opens a new one-to-one conversation, page 2 opens
     * the dialer and page 3 opens the add-contact screen. Pages 0 and 4 fall through the switch
     * and do nothing.
     */
    View.OnClickListener fabClickLisnener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // ignore repeated clicks within one second
            if (SystemClock.elapsedRealtime() - AppConstants.lastClickTime < 1000) {
                return;
            }
            // The click time is kept in a shared static in AppConstants, not per button, so the
            // guard above compares against the last click recorded there.
            AppConstants.lastClickTime = SystemClock.elapsedRealtime();

            int item = viewPager.getCurrentItem();

            switch (item){
                case 1:{
                    Conversation conversation = new Conversation();
                    conversation.setNew(true);
                    conversation.setGroup(false);
                    conversation.setGroupCall(false);
                    AppConstants.newConversationFromFab = true;
                    ChatScreenManager.INSTANCE.openConversation(conversation, HomeActivity.getInstance(), R.id.drawer_layout, null, false, false);
                    // If the chats fragment reports isActive, the extended bar is dismissed and
                    // the toolbar restored, so that bar is not left over the new conversation.
                    ScreenTabSMS frTabSms = (ScreenTabSMS) mTabsAdapter.getFragmentAt(1);
                    if(frTabSms != null && frTabSms.isActive()) {
                        setVisibilityToolbar();
                    }
                }
                    break;
                case  2:{
                    startActivity(new Intent(HomeActivity.this, ScreenDialerActivity.class));
                }
                    break;
                case  3:
                    AbstractZangiActivity.startAddContactActivity(HomeActivity.this, "", "", "", 2);
                    break;
            }
        }
    };


    /**
     * Opens a new conversation flagged as a group call. Unlike fabClickLisnener it has no
     * repeated-click guard and ignores the current page.
     */
    View.OnClickListener fabGroupCallClickLisnener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Conversation conversation = new Conversation();
            conversation.setNew(true);
            conversation.setGroup(false);
            conversation.setGroupCall(true);

            ChatScreenManager.INSTANCE.openConversation(conversation, HomeActivity.getInstance(), R.id.drawer_layout, null, false, false);
        }
    };

    @Override
    public void setVisibilityToolbar() {
        extendBarContainer.setVisibility(View.GONE);
        toolbar.setVisibility(View.VISIBLE);
        if (appbarLayout!=null) {
            appbarLayout.setBackgroundColor(Color.TRANSPARENT);

        }
        setStatusBarColor(R.color.status_bar_color);
    }

    @Override
    public void setVisibilityMenu(boolean check) {
        extendBarContainer.setVisibility(View.VISIBLE);
        if(check) {
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.alpha_swipe);
            extendBarContainer.startAnimation(animation);
        }
        setStatusBarColor(R.color.status_bar_gray_color);
    }

    @Override
    public void onItemLongClicked(ExtendedBar bar) {
        if (bar != null) {
            extendBarContainer.setVisibility(View.VISIBLE);
            extendBarContainer.addView(bar);
        }
    }

    /**
     * Synchronized with setInstance so readers on other threads see a consistent reference. It
     * returns null once the activity has been collected or cleared in onDestroy.
     */
    public static synchronized HomeActivity getInstance() {
        return thisWeak.get();
    }

    public static synchronized void setInstance(HomeActivity activity) {
        thisWeak = new WeakReference<HomeActivity>(activity);
    }

    /**
     * Builds new receiver objects on every onResume, right before registerBroadcastRecvs registers
     * them. onPause unregisters these same instances, so creation, registration and unregistration
     * must stay paired in that order.
     */
    private void initBroadcastRecvs() {
        mMissedCallReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                setMissedBadge();
            }
        };
        // On a login broadcast, when the session is not a continued one or the first-login flag is
        // set, the flag is cleared if the launch bundle marks this launch as coming from login.
        loginSuccess = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (!SessionManager.INSTANCE.isContinue() || getConfigurationService().getBoolean("IS_FROM_FIRST_LOGIN", false)) {
                    if (NotificationHelper.getInstance().getAudioHelper().getLaunchBundle().getBoolean("com.zalrebex.sociosnetwork.fromLogin", false)) {
                        getConfigurationService().putBoolean("IS_FROM_FIRST_LOGIN", false, true);
                    }
                }
            }
        };
    }

    /**
     * On connect, the saved title is restored at once: logo mode when the title is empty (home
     * page), text mode otherwise. On disconnect, isNetwork is cleared and a check runs 7000 ms
     * later. If no connect arrived by then, it writes the title in text mode and sets isNetwork
     * back to true if the signalling service now reports connected.
     */
    void connectionStatusChanged(Boolean connected) {
        if (connected) {
            isNetwork = true;
            if(actionBar!=null) {
                if (TextUtils.isEmpty(title)) {
                    setTittleOrIcon(title, true);
                } else {
                    setTittleOrIcon(title, false);
                }
            }
        }else {
            isNetwork = false;
            // The delay gives the connection time to come back before the bar is touched.
            // actionBar is checked again inside because the runnable runs later.
            MainApplication.Companion.getMainHandler().postDelayed(() -> {
                if (!isNetwork) {
                    if(actionBar!=null) {
                        if (ZangiEngine.getInstance().getSignallingService().isConnected()) {
                            isNetwork = true;
                            setTittleOrIcon(title, false);
                        } else {
                            setTittleOrIcon(title, false);
                        }
                    }
                }
            }, 7000);
        }
    }

    /**
     * setStatusBarColor exists from API 21, and the window must have
     * FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS for the color to take effect. Older versions keep their
     * default status bar.
     */
    private void setStatusBarColor(int statusBarColor) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(this, statusBarColor));
        }
    }

    /**
     * Builds the five tabs, creates the adapter sized from the tab count, links pager and tabs in
     * both directions, restores the starting page and attaches the badges. It must run after
     * setContentView and before any use of viewPager or mTabsAdapter, because both are first
     * assigned here.
     */
    private void setupTabsWithBadge() {
        tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        tabLayout.setBackgroundResource(R.drawable.tab_toolbar_back);
        tabLayout.setBackgroundColor(ContextCompat.getColor(MainApplication.Companion.getContext(),R.color.sc_clearcolor));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            tabLayout.setElevation(AppUtils.dpToPx(9.0F));
        }
        // A zero indicator height hides the underline. onTabSelected and onTabUnselected show the
        // selection through the label color instead.
        tabLayout.setSelectedTabIndicatorHeight(0);
        TabLayout.Tab tab1;

            // The addTab order fixes the positions: 0 home, 1 chats, 2 calls, 3 members, 4
            // account. Every page index used elsewhere in the class depends on this order.
            tab1 = tabLayout.newTab();
			tab1.setCustomView(R.layout.tab_indicatot_home);
			tab1.setText("home");
			tab1.setIcon(R.drawable.tab_home);
			tabLayout.addTab(tab1);

			TabLayout.Tab tab2 = tabLayout.newTab();
			tab2.setCustomView(R.layout.tab_indicator_messages);
			tab2.setText("chats");
			tab2.setIcon(R.drawable.tab_messages);
			tabLayout.addTab(tab2);

			TabLayout.Tab tab3 = tabLayout.newTab();
			tab3.setCustomView(R.layout.tab_indicator_recent);
			tab3.setText("calls");
			tab3.setIcon(R.drawable.tab_recent);

			tabLayout.addTab(tab3);
			TabLayout.Tab tab4 = tabLayout.newTab();
			tab4.setCustomView(R.layout.tab_indicator_contacts);
			tab4.setText("members");
			tab4.setIcon(R.drawable.tab_contacts_ind);
			tabLayout.addTab(tab4);
            TabLayout.Tab tab5 = tabLayout.newTab();
            tab5.setCustomView(R.layout.tab_indicator_proffile);
            tab5.setText("account");
            tab5.setIcon(R.drawable.tab_proffile);
            tabLayout.addTab(tab5);

		    tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

        viewPager = (ViewPager) findViewById(R.id.pager);
        // Runs on every scroll frame. When the pager rests exactly on a page (both offsets zero)
        // and the chats list is null or empty, the toolbar is restored. The chats fragment is also
        // marked as the current screen on every call.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float positionOffset, int positionOffsetPixels) {
                ScreenTabSMS frTabSms = (ScreenTabSMS) mTabsAdapter.getFragmentAt(1);
                if (positionOffset == 0 && positionOffsetPixels == 0 && frTabSms != null && (frTabSms.getItemList() == null || frTabSms.getItemList().size() < 1)) {
                    setVisibilityToolbar();
                }
                if (frTabSms != null) {
                    frTabSms.setCurrentScreen(BaseCallScreenFragment.ScreenId.TAB_SMS_T);
                }
            }

            @Override
            public void onPageSelected(int i) {
                // Selecting page 1 clears any conversation selection when the list has items. Page
                // 0 asks observers to refresh the home page.
                if (i == 1) {
                    checkOpenExtendBarInSmsScreenOrNo();
                } else if(i == 0) {
                    NotificationCenter.INSTANCE.postNotification(NotificationCenter.NotificationId.UPDATE_HOME_PAGE, null);
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });
        // The adapter gets the tab count, five, so pages match tabs one to one.
        mTabsAdapter = new MainTabsAdapter(getSupportFragmentManager(), tabLayout.getTabCount());
        viewPager.setAdapter(mTabsAdapter);
        // A limit of 5 is at least the page count, so the pager keeps every page's fragment
        // attached instead of recreating it when the user moves away.
        viewPager.setOffscreenPageLimit(5);

        // Makes swipes select the matching tab, which runs onTabSelected below; tab taps move the
        // pager from inside onTabSelected.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        // The launch bundle carries the page chosen by intents or by onPause. It defaults to 0
        // (home) when no page is stored.
        int currentPosition = NotificationHelper.getInstance().getAudioHelper().getLaunchBundle().getInt("com.zalrebex.sociosnetwork.CURRENT_TAB_POSITION", 0);
        viewPager.setCurrentItem(currentPosition);
        // On selection the label turns black, the title and button follow the tab, the pager
        // moves, and the position is stored in the launch bundle. Calls (2) zeroes the missed-call
        // count and refreshes its badge; members (3) reloads contacts.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                expandToolbar();
                int pos = tab.getPosition();
                try {
                    // Child 1 of the custom tab view is taken as the label. Any cast or null
                    // failure is swallowed, so a layout without it keeps its color.
                    TextView tv = (TextView) ((RelativeLayout) tab.getCustomView()).getChildAt(1);
                    tv.setTextColor(ContextCompat.getColor(MainApplication.Companion.getContext(),(R.color.color_black)));
                } catch (Exception e) {
                }
                setBarTitleByTab(pos);
                setFABButtonByTab(pos);
                viewPager.setCurrentItem(tab.getPosition());
                NotificationHelper.getInstance().getAudioHelper().getLaunchBundle().putInt("com.zalrebex.sociosnetwork.CURRENT_TAB_POSITION", pos);
                // The position is stored before this runs. When setMissedBadge sees a zero count
                // it moves the pager to the stored page, which is then 2, so the pager stays on
                // calls. Storing after this call would jump back to the previously stored page.
                if (pos == 2) {
                    BadgeManager.INSTANCE.setBadgeCount(0);
                    setMissedBadge();
                }
                // Reloading contacts each time the members page is picked keeps its list current.
                if (pos == 3) {
                    getContactService().reload();
                }
            }

            // Grays the label of the tab being left. Leaving chats restores the toolbar if the
            // chats fragment is active, and leaving calls zeroes a positive missed-call count.
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                int pos = tab.getPosition();

                try {
                    TextView tv = (TextView) ((RelativeLayout) tab.getCustomView()).getChildAt(1);
                    tv.setTextColor(ContextCompat.getColor(MainApplication.Companion.getContext(),(R.color.sc_inactive_tab_item_color)));
                } catch (Exception e) {
                }
                if (pos ==1) {
                    ScreenTabSMS frTabSms = (ScreenTabSMS) mTabsAdapter.getFragmentAt(1);
                    if(frTabSms != null && frTabSms.isActive()) {
                        setVisibilityToolbar();
                    }
                }
                if (pos == 2) {
                    if (BadgeManager.INSTANCE.getBadgeCount() > 0) {
                        BadgeManager.INSTANCE.setBadgeCount(0);
                        setMissedBadge();
                    }
                }
            }
        });

        // Each badge is built in its own try, so one failing leaves the other usable; a failed one
        // stays null.
        try {
            recentBadge = new BadgeView(this, tabLayout, 2);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            smsBadge = new BadgeView(this, tabLayout, 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Has no body, so the calls from onTabSelected and scrollToChatScreen have no effect;
     * collapseToolbar, setFABButtonByTab and the FAB show and hide methods are likewise empty.
     */
    public void expandToolbar() {
    }

    public Toolbar getToolbar() {
        return toolbar;
    }

    public void collapseToolbar() {
    }

    /**
     * Maps a page to a bar title. Page 0 shows the logo with an empty title, pages 1 to 4 use
     * string resources, and any other value uses a fallback name. It also refreshes the cached
     * actionBar, and returns without changes when there is none.
     */
    public void setBarTitleByTab(int itemPosition) {
	    actionBar = getSupportActionBar();
        if (actionBar == null)
            return;
        Boolean isLogo = true;
        switch (itemPosition) {
		case 0:
			title = "";
            isLogo = true;
			break;
		case 1:
			title = getResources().getString(R.string.indicator_messages);
            isLogo = false;
			break;
		case 2:
			title = getResources().getString(R.string.indicator_recent);
            isLogo = false;
			break;
		case 3:
			title = getResources().getString(R.string.title_members);
            isLogo = false;
			break;
		case 4:
			title = getResources().getString(R.string.sc_settings_settings);
            isLogo = false;
			break;
		default:
			title = getResources().getString(R.string.titel_zangi);
            isLogo = false;
			break;
		}
		// The contact-info fragment is found by its canonical class name tag. While it is visible
		// the bar is left alone, since that fragment shows its own content there.
		ContactInfoFragmentView fragment = (ContactInfoFragmentView)getSupportFragmentManager().findFragmentByTag(ContactInfoFragmentView.class.getCanonicalName());
		if (fragment == null || !fragment.isVisible()) {
            if (actionBar.getTitle() != getResources().getString(R.string.waiting_network)) {
                setTittleOrIcon(title, isLogo);
            }
		}
	}

    /**
     * Logo mode sets the logo icon, shows the home area and blanks the title. Text mode hides the
     * home area so only the title remains. actionBar must already be set, which setBarTitleByTab
     * does.
     */
    public void setTittleOrIcon(String title,Boolean isLogo){
        if(isLogo){
            actionBar.setIcon(R.drawable.ic_tab_socios_logo);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setTitle("");
        }else {
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setTitle(title);
        }
    }

    public void setFABButtonByTab(int item) {
    }

    @Override
    @SuppressLint("RestrictedApi")
    protected void onCreate(Bundle savedBundle) {
        Logger.info("devlog", "Version Name    " + "2.3.4" + " (" + 234 + ")");
        // Request code 1007 is the one onRequestPermissionsResult answers by resetting the
        // storage-permission state in CryptManager.
        PermissionHelper.requestPermissions(this, 1007, true, null);

        // A pending language change is used once: the flag is cleared, the language screen opened,
        // and the resources' configuration rewritten with the chosen locale and its layout
        // direction. The value "default" means the system locale's language. This happens before
        // super.onCreate so views inflated afterwards use the new locale.
        if (NotificationHelper.getInstance().getConfigurationService().getBoolean(AppConstants.isLanguageChangeKey, false)) {
            NotificationHelper.getInstance().getConfigurationService().putBoolean(AppConstants.isLanguageChangeKey, false, true);
            getScreenService().openScreen(ChooseLanguageFragment.class);
            String language = getConfigurationService().getString(AppConstants.languageCodeKey, "default");
            String languageCode = language.equals("default") ? Resources.getSystem()
                    .getConfiguration()
                    .locale.getLanguage() : language;
            Locale locale = new Locale(languageCode);

            Resources res = getResources();
            DisplayMetrics metrics = res.getDisplayMetrics();
            Configuration configuration = res.getConfiguration();
            configuration.locale = locale;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                configuration.setLayoutDirection(locale);
            }
            res.updateConfiguration(configuration, metrics);
            showFloatingBtn = false;
        }

        super.onCreate(savedBundle);
        // Two layouts exist, and both provide the app bar. On API 21 and up the status bar is
        // colored; Context.getColor needs API 23, so the Resources method is used below that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setContentView(R.layout.home_activity_lollipop);
            appbarLayout = (AppBarLayout) findViewById(R.id.layout_top);
            appbarLayout.bringToFront();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                getWindow().setStatusBarColor(getColor(R.color.status_bar_color));
            } else {
                getWindow().setStatusBarColor(getResources().getColor(R.color.status_bar_color));
            }
        } else {
            setContentView(R.layout.home_activity);
            appbarLayout = (AppBarLayout) findViewById(R.id.layout_top);
            appbarLayout.bringToFront();
        }
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        extendBarContainer = (RelativeLayout) findViewById(R.id.container_extend_bar);

        mFABButtonGroupCall = (FloatingActionButton) findViewById(R.id.group_call_button);
        mFABButtonGroupCall.setOnClickListener(fabGroupCallClickLisnener);
        returnToCall = findViewById(R.id.return_to_call_tv);
        enabletNotification = findViewById(R.id.enablet_notification);
        // The banner appears only while notifications are disabled. A tap rechecks the state and
        // hides the banner only if notifications are now enabled.
        if (ActivityHelper.Companion.getInstance().isNotificationDisabled()) {
            enabletNotification.setVisibility(View.VISIBLE);
            enabletNotification.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ActivityHelper.Companion.getInstance().checkNotificationState(HomeActivity.this);
                    FeatureFlags.refresh(HomeActivity.this);
                    if (!ActivityHelper.Companion.getInstance().isNotificationDisabled()) {
                        enabletNotification.setVisibility(View.GONE);
                    }
                }
            });
        }
        returnToCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getScreenService().openCallScreen();
                returnToCall.setVisibility(View.GONE);
            }
        });
        setSupportActionBar(toolbar);
        getSupportActionBar().setHideOnContentScrollEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // Page 0 gives the logo title. This only needs the support action bar, so it can run
        // before the tabs exist.
        setBarTitleByTab(0);
        // Both calls may write a tab position into the launch bundle (0, or 2 or 3), so they must
        // run before setupTabsWithBadge reads that position.
        checkScreenWithIntent(getIntent());
        checkCalling(getIntent());
        setupTabsWithBadge();

        if (null == CallingFragmentActivity.getInstance() && !VideoCallScreen.isVideoScreenVisible) {
            // The page saved in onStop is restored only when no call screen is up. Its default is
            // the current page, so a missing value changes nothing.
            int oldPosition = NotificationHelper.getInstance().getConfigurationService().getInt("SC_HOME_SCREEN_CURRENT_TAB_POSITION", viewPager.getCurrentItem());
            if (oldPosition != viewPager.getCurrentItem()) {
                // mirror the saved tab position for right-to-left layouts
                if (LayoutDirectionManager.INSTANCE.isRtl()) {
                    // Examples: a saved 0 becomes 4, 1 becomes 3, and 3 becomes 1. Page 2 has no
                    // case because it stays the middle page.
                    switch (oldPosition) {
                        case 0:
                            oldPosition = 4;
                            break;

                        case 1:
                            oldPosition = 3;
                            break;

                        case 3:
                            oldPosition = 1;
                            break;

                        case 4:
                            oldPosition = 0;
                            break;
                    }
                }
                viewPager.setCurrentItem(oldPosition);
            }
        }


        notifyUnreadMessages();
        // showFreeMinutes clears the first-login flag when the session is not continued. The check
        // just below therefore depends on the isContinue part, because the flag is already false
        // by then.
        showFreeMinutes();


        // After a first login coming from the login screen, the pager starts on members (3). Below
        // API 23 Google Play Services availability is checked too, and any non-zero status gets
        // the library's error dialog with request code 69.
        if ((!SessionManager.INSTANCE.isContinue() || getConfigurationService().getBoolean("IS_FROM_FIRST_LOGIN", false))) {
            boolean fromLogin = NotificationHelper.getInstance().getAudioHelper().getLaunchBundle().getBoolean("com.zalrebex.sociosnetwork.fromLogin", false);
            if (fromLogin) {
                viewPager.setCurrentItem(3);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    int statusCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);

                    if (statusCode != 0) {
                        GooglePlayServicesUtil.getErrorDialog(statusCode, this, 69).show();
                    }
                }
            }
        }
        // Both helpers touch viewPager or mTabsAdapter, so they must follow setupTabsWithBadge.
        if (getIntent() != null) {
            SwitchScreenIfNeeded(getIntent());
        }

        if (getIntent() != null) {
            missedCallChecker(getIntent());
        }

        // The static instance is published only after the views and pager exist, so callers of
        // getInstance get a ready activity.
        setInstance(this);
        ActivityHelper.Companion.getInstance().checkNotificationState(this);
        FeatureFlags.refresh(this);
        AppConstants.unreadCounter = BaseCallScreenFragment.getConfigService().getInt(AppConstants.keyboardHeightKey, 0);
        // These observers live from here until removeObserverFromAll in onDestroy, across pauses.
        // The UI-event observer hides the return-to-call bar on BUSY, TERMWAIT and TERMINATED and
        // ignores missing arguments.
        NotificationCenter.INSTANCE.addObserver(this, NotificationCenter.NotificationId.CONVERSATION_BADGES_CHANGED, o -> {
            setMessagesBadge();
            return Unit.INSTANCE;
        });
        NotificationCenter.INSTANCE.addObserver(this, NotificationCenter.NotificationId.ACTION_UI_EVENT, o -> {
            Intent intent = (Intent) o;
            ZangiUIEventArgs args = intent.getParcelableExtra(ZangiUIEventArgs.EXTRA_ARGS);
            if (args == null) {
                return Unit.INSTANCE;
            }
            switch (args.getEventType()) {
                case BUSY:
                case TERMWAIT:
                case TERMINATED:
                    hideReturnToCall();
                    break;
                default:
                    break;
            }
            return Unit.INSTANCE;
        });


        // Every handled action clears the DateTimeUtils cache and posts a matching update. It is
        // registered here and unregistered in onDestroy, so it lives as long as the activity
        // rather than only while it is resumed.
        mTimeAndTimeZoneChangedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action == null) {
                    return;
                }

                if (action.equals(Intent.ACTION_DATE_CHANGED)) {
                    DateTimeUtils.resetCache();
                    NotificationCenter.INSTANCE.postNotification(NotificationCenter.NotificationId.UPDATE_DATE_IN_CONVERSATION, null);
                }

                if (action.equals(Intent.ACTION_TIME_CHANGED)) {
                    DateTimeUtils.resetCache();
                    String language = getConfigurationService().getString(AppConstants.languageCodeKey, "default");
                    String languageCode = language.equals("default") ? Resources.getSystem()
                            .getConfiguration()
                            .locale.getLanguage() : language;

                    // Only Arabic and Persian keep the app language for AppFormats; any other
                    // language is formatted as English. For example, "fa" gives Locale("fa") and
                    // "de" gives Locale("en").
                    if (languageCode.equals("ar") || (languageCode.equals("fa"))) {
                        AppFormats.INSTANCE.setLocale(new Locale(languageCode));

                    } else {
                        AppFormats.INSTANCE.setLocale(new Locale("en"));
                    }

                    NotificationCenter.INSTANCE.postNotification(NotificationCenter.NotificationId.UPDATE_TIME_IN_CONVERSATION, null);
                }

                if (action.equals(Intent.ACTION_TIMEZONE_CHANGED)) {
                    DateTimeUtils.resetCache();
                    NotificationCenter.INSTANCE.postNotification(NotificationCenter.NotificationId.UPDATE_TME_ZONE, null);
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_TIME_CHANGED);
        intentFilter.addAction(Intent.ACTION_DATE_CHANGED);
        intentFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);

        registerReceiver(mTimeAndTimeZoneChangedReceiver, intentFilter);
        // Posted last, after every observer above is in place.
        NotificationCenter.INSTANCE.postNotification(NotificationCenter.NotificationId.CHECK_MY_PROFILE, null);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (AvSession.hasActiveSession()) {
                getScreenService().openCallScreen();
                return true;
            }

            if (backConversationView()) {
                return true;
            }

            // Page 4 looks up its fragment but does nothing with it, so back on that page always
            // reaches the default handler.
            int item = viewPager.getCurrentItem();

            switch (item) {
                case 1:{
                    ScreenTabSMS frTabSms = (ScreenTabSMS) mTabsAdapter.getFragmentAt(1);
                    if (frTabSms.isActive()) {
                        frTabSms.reloadAdapter();
                        frTabSms.resetSelectionUi();
						setVisibilityToolbar();
                        return true;
                    } else if(frTabSms != null && frTabSms.isSearchExpanded() && frTabSms.collapseSearchView()) {
                        return true;
                    }
                }
                    break;
                case 3:{
                    ContactTabFragment contactTabFragment = (ContactTabFragment) mTabsAdapter.getFragmentAt(3);
                    if(contactTabFragment != null && contactTabFragment.isSearchExpanded() && contactTabFragment.collapseSearch()) {
                        return true;
                    }
                }
                    break;
				case 2:{
						ScreenTabRecent screenTabRecent = (ScreenTabRecent) mTabsAdapter.getFragmentAt(2);
						if(screenTabRecent != null && screenTabRecent.isSearchItemExpanded() && screenTabRecent.collapseSearchView()) {
							return true;
						}
					}
					break;
				case 4:{
                    SociosMoreTabFragment socialsTabFragment = (SociosMoreTabFragment) mTabsAdapter.getFragmentAt(4);
                }
					break;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onStart() {
        initIab();
        super.onStart();
    }

    /**
     * iabStarted turns true only in the setup callback. queryIab and destroyIab check it so they
     * never act on a helper whose setup failed or has not finished.
     */
    private IabHelper iabHelper;

    private Boolean iabStarted = false;
    /**
     * skus holds the product ids to query. skudLst receives the product details the inventory
     * returns, and validatePurchase reads prices from it.
     */
    List skus = new ArrayList();
    List<CreditProduct> skudLst = new ArrayList<CreditProduct>();

    /**
     * Does nothing when billing is off. Both lists are cleared first so repeated starts do not
     * duplicate the four product ids.
     */
    private void initIab() {
        if (!AppConstants.billingEnabled) {
            return;
        }
        skus.clear();
        skudLst.clear();
        skus.add("zangi.inapp.consumable_0");
        skus.add("zangi.inapp.consumable_1");
        skus.add("zangi.inapp.consumable_2");
        skus.add("zangi.inapp.consumable_3");
        String base64EncodedPublicKey = AppConstants.keyPart3;
        iabHelper = new IabHelper(this, base64EncodedPublicKey);
        iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                if (!result.isSuccess()) {
                    Logger.error(TAG, "Problem setting up In-app Billing: " + result);
                    iabStarted = false;
                } else {
                    iabStarted = true;
                }
            }
        });
    }

    /**
     * Skips silently until setup has finished. It is called after REGISTRATION_OK and asks for
     * details of every listed id.
     */
    private void queryIab() throws IabHelper.IabAsyncInProgressException {
        if (iabHelper == null || !iabStarted) {
            return;
        }
        Logger.info(TAG, "Iab setup successful");
        iabHelper.queryInventoryAsync(true, this.skus, null, new IabHelper.OnQueryInventoryFinishedListener() {
            @Override
            public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                if (result.isFailure()) {
                    Logger.error(TAG, "Query inventory error: " + result);
                    return;
                }

                // Each found product is cached before its purchase is validated, so
                // validatePurchase can find the amount and currency in skudLst. An owned purchase
                // here is one not yet consumed, and it is sent with fromDialog false.
                for (int i = 0; i < skus.size(); i++) {
                    CreditProduct p = inv.getProduct((String) skus.get(i));
                    if (p != null) {
                        skudLst.add(p);
                    }

                    if (inv.hasPurchase((String) skus.get(i))) {
                        Purchase purch = inv.getPurchase((String) skus.get(i));
                        try {
                            validatePurchase(purch, false);
                        } catch (IabHelper.IabAsyncInProgressException e) {
                            e.printStackTrace();
                        }
                        Logger.info(TAG, "has not consumed prods");
                    }
                }
            }
        });
    }

    /**
     * Disposes the helper only if setup succeeded, but always drops the reference, so a later
     * queryIab returns early until initIab runs again.
     */
    private void destroyIab() throws IabHelper.IabAsyncInProgressException {
        if (!AppConstants.billingEnabled) {
            return;
        }
        if (iabHelper != null && iabStarted) {
            iabHelper.dispose();
            iabStarted = false;
        }

        iabHelper = null;
    }

    /**
     * Reports an owned purchase to the server with the cached product's amount and currency, or
     * null for both when the product is not cached. On an ok reply it shows a toast, asks for the
     * balance and consumes the purchase. A non-ok reply leaves it unconsumed, so the next
     * inventory query finds and reports it again.
     */
    private void validatePurchase(Purchase purchase, boolean fromDialog) throws IabHelper.IabAsyncInProgressException {
        if (purchase == null) {
            return;
        }
        String amount = null;
        String curency = null;
        CreditProduct prod = null;
        // A linear search; the first product whose SKU equals the purchase's is used.
        for (int i = 0; i < skudLst.size(); i++) {
            if (purchase.getSku().equals(skudLst.get(i).getSku())) {
                prod = skudLst.get(i);
                break;
            }
        }

        if (prod != null) {
            amount = String.valueOf(prod.getAmount());
            curency = prod.getCurrency();
        }
        // An exception from the request leaves res null, which is logged below as no connection.
        ServiceResult<Boolean> res = null;
        try {
            res = HttpRequestService.getInstance().purchaseAndroid(getPackageName(), purchase.getSku(), purchase.getToken(), amount, curency);
        } catch (Exception e) {
            Logger.error(TAG, "Error" + e.getMessage());
        }
        if (res != null) {
            if (res.isOk()) {
                BaseCallScreenFragment.showCustomToastRes(this, R.string.iab_purchase_earlier_purchase);
                sendBroadcast(new Intent("com.zalrebex.sociosnetwork.GET_BALANCE_REQUEST"));
                // The consume result is not checked; the purchase is already confirmed on the
                // server by this point.
                iabHelper.consumeAsync(purchase, new IabHelper.OnConsumeFinishedListener() {
                    @Override
                    public void onConsumeFinished(Purchase purchase, IabResult result) {
                    }
                });
                Logger.info(TAG, "purchase validated successfully");
            } else {
                Logger.info(TAG, "!!!! purchase NOT validated successfully");
            }

        } else {
            Logger.info(TAG, "no connection");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();
        initBroadcastRecvs();

        registerBroadcastRecvs();
        // With an active call the return-to-call bar is shown and the method returns early.
        // Badges and the connection state below are then skipped for this resume; the receivers
        // above are registered on every resume and unregistered in onPause.
        if (AvSession.hasActiveSession()) {
            if (returnToCall != null) {
                returnToCall.setVisibility(View.VISIBLE);
                avSession = AvSession.getActiveSession();
                if (null != avSession) {
                    avSession.addObserver(avSessionObserver);
                }
                hideEnabletNotification();
                return;
            }
        } else {
            if (returnToCall != null && returnToCall.getVisibility() == View.VISIBLE) {
                returnToCall.setVisibility(View.GONE);
            }
        }

        // Runs only when there is no active call, because the call branch above returns early.
        // Badges are redrawn from BadgeManager's counts, and the title follows the signalling
        // connection state.
        setMessagesBadge();
        setMissedBadge();

        Logger.info("TAG", "Screen Home Resume!!!!!");
        // The dialer opens on every resume for as long as this config flag stays true.
        if (getConfigurationService().getBoolean("FROM_CALL_ACTIVITY", false)) {
            startActivity(new Intent(this, ScreenDialerActivity.class));
        }

        connectionStatusChanged(getEngine().getSignallingService().isConnected());
    }

    @Override
    protected void onPause() {
        super.onPause();
        NotificationHelper.getInstance().getAudioHelper().getLaunchBundle().putInt("com.zalrebex.sociosnetwork.CURRENT_TAB_POSITION", viewPager.getCurrentItem());
        unRegisterBroadcastRecvs();
        if(avSession != null) {
            avSession.deleteObservers();
        }
        // Leaving the app while on the calls page counts the missed calls as seen.
        if (viewPager.getCurrentItem() == 2) {
            BadgeManager.INSTANCE.setBadgeCount(0);
            setMissedBadge();
        }
    }

    @Override
    protected void onStop() {
        try {
            destroyIab();
        } catch (IabHelper.IabAsyncInProgressException e) {
            e.printStackTrace();
        }

        if (null == CallingFragmentActivity.getInstance() && !VideoCallScreen.isVideoScreenVisible) {
            NotificationHelper.getInstance().getConfigurationService().putInt("SC_HOME_SCREEN_CURRENT_TAB_POSITION", viewPager.getCurrentItem());
        }

        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mTimeAndTimeZoneChangedReceiver);

        NotificationCenter.INSTANCE.removeObserverFromAll(this);
        setInstance(null);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent == null) {
            return;
        }
        missedCallChecker(intent);
        Logger.info(TAG, "!!!!!onNewIntent=" + intent);
        checkCalling(intent);
        SwitchScreenIfNeeded(intent);

        // The default -10 means the extra is absent. A value of 0 is stored as page 0 by
        // checkScreenWithIntent, and scrollToChatScreen then overwrites it with 1, so the activity
        // ends on chats.
        int tabPosition = intent.getIntExtra("com.zalrebex.sociosnetwork.TAB_POSITION_WITH_NOTIFICATION", -10);
        if (tabPosition == 0) {
            checkScreenWithIntent(intent);
            scrollToChatScreen();
        }
    }
    /**
     * Returns true when a visible conversation took the back event, letting onKeyDown stop there.
     * A cleared weak reference or a hidden fragment gives false.
     */
    public boolean backConversationView() {
        if (ChatScreenManager.INSTANCE.getConversationScreenRef() != null) {
            ConversationFragment fragment = ChatScreenManager.INSTANCE.getConversationScreenRef().get();
            if (fragment != null && fragment.isVisible()) {
                fragment.handleBack();
                return true;
            }
        }
        return false;
    }

    /**
     * Builds display details for a number and never returns null; with no match the result is an
     * empty ContactProfile. With a contact, each of its numbers is checked and the last exact
     * match wins, giving the email as the fourth argument when the number has one, otherwise the
     * number. Without a contact it tries a stored conversation, then a recent call, then the
     * profile or the bare number.
     */
    public ContactProfile getBlockedItem(ZangiContact cont, String number) {
        ContactProfile profile = new ContactProfile();
        if (null != cont) {
            // A number with an email and one without are tested in separate branches; both need an
            // exact full-number match.
            ArrayList<ContactNumber> namenumber = (ArrayList<ContactNumber>) cont.getNumbers();
            for (int i = 0; i < namenumber.size(); i++) {
                if (null != namenumber.get(i)) {
                    if (namenumber.get(i).isHaveEmail() && !TextUtils.isEmpty(namenumber.get(i).getFullNumber()) && namenumber.get(i).getFullNumber().equals(number)) {
                        profile = new ContactProfile(cont.getName(), namenumber.get(i).getFullNumber(), AppUtils.getLabelName(namenumber.get(i).getLabel(), this), namenumber.get(i).getEmail());
                    } else if (!TextUtils.isEmpty(namenumber.get(i).getFullNumber()) && namenumber.get(i).getFullNumber().equals(number) && !namenumber.get(i).isHaveEmail()) {
                        profile = new ContactProfile(cont.getName(), namenumber.get(i).getFullNumber(), AppUtils.getLabelName(namenumber.get(i).getLabel(), this), namenumber.get(i).getFullNumber());
                    }
                }
            }
        } else {
            // The profile is read up front because the recent-call and last-resort branches both
            // use its display name.
            Profile p = getEngine().getStorage().getProfile(number);
            Conversation cov = getEngine().getStorage().getConversation(number);
            if (cov != null) {
                String pr3 = cov.getName();
                if (null != cov.getDisplayEmail() && !cov.getDisplayEmail().isEmpty()) {
                    profile = new ContactProfile(pr3, cov.getDisplayNumber(), AppUtils.getLabelName("", this), cov.getDisplayEmail());
                } else {
                    profile = new ContactProfile(pr3, cov.getDisplayNumber(), AppUtils.getLabelName("", this), cov.getDisplayNumber());
                }
            } else {
                // With a recent call, the name stays empty when no stored profile exists. If a
                // profile exists, its display name is used, else the recent's display name, else
                // the number.
                RecentCall recentCall = getEngine().getStorage().getRecentByNumber(number);
                if (recentCall != null) {
                    String profileName = "";
                    if (p != null) {
                        if (p.getDisplayName() != null && !p.getDisplayName().isEmpty()) {
                            profileName = p.getDisplayName();
                        } else {
                            if (recentCall.getDisplayName() != null && !recentCall.getDisplayName().isEmpty()) {
                                profileName = recentCall.getDisplayName();
                            } else {
                                profileName = recentCall.getNumber();
                            }
                        }
                    }
                    if (recentCall.getDisplayName() != null && !recentCall.getDisplayName().isEmpty()) {
                        profile = new ContactProfile(profileName, recentCall.getNumber(), AppUtils.getLabelName("", this), recentCall.getDisplayName());
                    } else {
                        profile = new ContactProfile(profileName, recentCall.getNumber(), AppUtils.getLabelName("", this), recentCall.getNumber());
                    }

                } else {
                    // Last fallback: the profile's display name if it is non-empty, otherwise the
                    // number itself, which also fills the other fields.
                    String pr4 = "";
                    if (p != null) {
                        if (p.getDisplayName() != null && !p.getDisplayName().isEmpty()) {
                            pr4 = p.getDisplayName();
                        } else {
                            pr4 = number;
                        }
                    } else {
                        pr4 = number;
                    }
                    profile = new ContactProfile(pr4, number, AppUtils.getLabelName("", this), number);
                }
            }
        }
        return profile;
    }

    public int getItemPosition() {
        return viewPager.getCurrentItem();
    }

    /**
     * Fetches the blocked list on the app executor and refreshes the local block service. For each
     * returned number it finds the contact, builds its display details, clears the contact's flag
     * in storage, and adds a block record whose extra field holds the contact's ext id or an empty
     * string. An IOException is logged and the task returns null.
     */
    @SuppressLint("StaticFieldLeak")
    private void downloadBlockedContactsList() {
        AsyncTask<Void, Void, List<ContactProfile>>  task = new AsyncTask<Void, Void, List<ContactProfile>>() {
            @Override
            protected List<ContactProfile> doInBackground(Void... voids) {
                List<ContactProfile> res = null;

                try {
                    List<String> ls = new ArrayList<>();
                    ls.add("66666666");
                    ServiceResult<List<String>> result = HttpRequestService.getInstance().blockContactsList(ls, "get", true);
                    if (result != null) {
                        if (result.getBody() != null) {
                            getEngine().getBlockService().refresh();

                            res = new ArrayList<>();
                            for (int i = 0; i < result.getBody().size(); i++) {
                                ContactProfile myItem = new ContactProfile();
                                ZangiBlockNumber blokedItem = new ZangiBlockNumber();
                                // Each server entry is used as the lookup key, the last name, and
                                // in the else branch the record's blocked number.
                                ZangiContact cont = ContactsManager.INSTANCE.findContactByNumber(result.getBody().get(i));

                                myItem.setLastName(result.getBody().get(i));
                                ContactProfile itm = getBlockedItem(cont, result.getBody().get(i));

                                if (cont != null) {
                                    if (cont.getExtId() != null) {
                                        blokedItem.setBlockedExField(String.valueOf(cont.getExtId()));
                                    }else {
                                        blokedItem.setBlockedExField("");
                                    }
                                }else {
                                    blokedItem.setBlockedExField("");
                                }

                                if (itm == null) {
                                    myItem.setLastName(result.getBody().get(i));

                                    // isDestroyed needs API 17 and is checked because this runs
                                    // off the UI thread, where the activity may already be gone
                                    // when getString is reached.
                                    if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) && !isDestroyed()) {
                                        myItem.setNickName(getString(R.string.title_mobile));
                                    }
                                } else {
                                    myItem.setEmail(itm.getEmail());

                                    if (cont != null) {
                                        getEngine().getStorage().updateContactFlag(cont, false);
                                    }

                                    myItem.setFirstName(itm.getFirstName());
                                    blokedItem.setBlockedNumber(result.getBody().get(i));
                                    myItem.setNickName(itm.getNickName());
                                }
                                getEngine().getBlockService().addBlockedNumber(blokedItem);
                                res.add(myItem);
                            }
                        }
                    }
                } catch (IOException e_1) {
                    e_1.printStackTrace();
                }

                return res;
            }
        };
        // Runs on the application's shared executor instead of AsyncTask's default serial one.
        task.executeOnExecutor(MainApplication.Companion.getExecutor());
    }

    /**
     * Moves to the chats page and records 1 in the launch bundle. If the chats fragment is active,
     * it reloads the list and restores the toolbar.
     */
    public void scrollToChatScreen() {
        expandToolbar();
        setBarTitleByTab(1);
        setFABButtonByTab(1);
        viewPager.setCurrentItem(1);
        NotificationHelper.getInstance().getAudioHelper().getLaunchBundle().putInt("com.zalrebex.sociosnetwork.CURRENT_TAB_POSITION", 1);
        ScreenTabSMS frTabSms = (ScreenTabSMS) mTabsAdapter.getFragmentAt(1);
        if(frTabSms != null && frTabSms.isActive()) {
            frTabSms.reloadAdapter();
            setVisibilityToolbar();
        }
    }
    /**
     * A tab extra of 2 (missed call) opens the calls page and removes the extra from the
     * activity's own intent, so a later read does not repeat it. The notification waits 2000 ms
     * when started from the splash screen, otherwise it is posted right away, and the splash flag
     * is then cleared.
     */
    private void missedCallChecker(Intent intent) {
        int pos = intent.getIntExtra("com.zalrebex.sociosnetwork.CURRENT_TAB_POSITION", 0);
        if (pos == 2) {
			viewPager.setCurrentItem(2);
			mTabsAdapter.notifyDataSetChanged();
			getIntent().removeExtra("com.zalrebex.sociosnetwork.CURRENT_TAB_POSITION");
            long delay = 0;
            if (getConfigurationService().getBoolean("MISSED_NOTIF_OPENED_FROM_SPLASH_SCREEN", false)) {
                delay = 2000;
            }

            // The handler is created on the calling thread, the UI thread from onCreate or
            // onNewIntent, so the post runs there. The intent is passed on as the notification's
            // payload.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    NotificationCenter.INSTANCE.postNotification(NotificationCenter.NotificationId.MISSED_NOTIFICATION, intent);
                    getConfigurationService().putBoolean("MISSED_NOTIF_OPENED_FROM_SPLASH_SCREEN", false, true);
                }
            }, delay);
        }
    }

    /**
     * Asks BadgeManager to recompute counts. The badge observer is added later in onCreate, but
     * onResume calls setMessagesBadge, so the count is shown anyway.
     */
    private void notifyUnreadMessages() {
        BadgeManager.INSTANCE.refreshBadge();
    }

    /**
     * Shows the bar when at least one session exists, hiding the banner first. It then lets
     * hideEnabletNotification decide the banner again, which keeps the banner hidden while the bar
     * is visible.
     */
    public void returnToCallSetVisibility() {
        if (AvSession.getSessionCount() <= 0) {
            returnToCall.setVisibility(View.GONE);
        } else {
            if (enabletNotification.getVisibility() == View.VISIBLE) {
                enabletNotification.setVisibility(View.GONE);
            }
            returnToCall.setVisibility(View.VISIBLE);
        }
        hideEnabletNotification();
    }

    /**
     * Removes every occurrence of the marker and returns the rest, or null when the input is null
     * or does not contain the marker. For example, with marker M, "M123" gives "123" and "123"
     * gives null.
     */
    private String getNumber(String fullNumber, String replace) {
        if (fullNumber != null && fullNumber.contains(replace)) {
            fullNumber = fullNumber.replace(replace, "");
            return fullNumber;
        }
        return null;
    }

    public void hideShowFABButton(boolean show) {
    }

    /**
     * Acts only while the stored page is calls (2), and a missing value counts as 2. On any other
     * page the group-call button is left as it is.
     */
    public void hideShowGroupFABButton(boolean show){
        int currentPosition = NotificationHelper.getInstance().getAudioHelper().getLaunchBundle().getInt("com.zalrebex.sociosnetwork.CURRENT_TAB_POSITION", 2);
        if (mFABButtonGroupCall != null && currentPosition == 2) {
            mFABButtonGroupCall.setVisibility(show?View.VISIBLE:View.GONE);
        }
    }

    public void hideFABButton() {
    }

    public void showFABButton() {
    }

    /**
     * The banner shows only when notifications are disabled and the return-to-call bar is not
     * visible; otherwise it is hidden.
     */
    public void hideEnabletNotification() {
        if (ActivityHelper.Companion.getInstance().isNotificationDisabled() && returnToCall.getVisibility() != View.VISIBLE) {
            enabletNotification.setVisibility(View.VISIBLE);
        } else {
            enabletNotification.setVisibility(View.GONE);
        }
    }

    /**
     * Passing a null item tells the chats fragment that nothing is selected, which ends selection
     * mode. An empty or missing list skips the call.
     */
    private void checkOpenExtendBarInSmsScreenOrNo() {
        ScreenTabSMS frTabSms = (ScreenTabSMS) mTabsAdapter.getFragmentAt(1);
        if (frTabSms != null && frTabSms.getItemList() != null && frTabSms.getItemList().size() > 0) {
            frTabSms.onItemSelectionChanged((ConversationListItem) null);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean res;
        switch (requestCode) {
            case 145:
                res = hasAllPermissionsGranted(grantResults);
                if (bundle != null && res) {
                    NotificationCenter.INSTANCE.postNotification(NotificationCenter.NotificationId.CONTACT_LIST_CHANGED, new Intent());
                    sendBroadcast(new Intent("com.zalrebex.sociosnetwork.updateImageCache"));
                    checkBundle(bundle);
                }
                break;

            case 1006:
                NotificationCenter.INSTANCE.postNotification(NotificationCenter.NotificationId.CONTACT_LIST_CHANGED, new Intent());
                sendBroadcast(new Intent("com.zalrebex.sociosnetwork.updateImageCache"));
                break;
            case 1007:
                if (grantResults != null) {
                    CryptManager.INSTANCE.ressetIsStoragePermission();
                }
                break;
        }
    }

    /**
     * Returns false at the first denial. An empty array, as a cancelled request gives, returns
     * true. For example, {GRANTED, DENIED} gives false.
     */
    public boolean hasAllPermissionsGranted(int[] grantResults) {
        for (int grantResult : grantResults) {
            if (grantResult == PackageManager.PERMISSION_DENIED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Handles a contact-app shortcut. The uriData extra is queried for column DATA3, whose text is
     * a marker string followed by the target, and intentType picks a chat, audio, video or
     * outgoing call. An empty uriData does nothing.
     */
    private void checkBundle(Bundle bundle) {
        String widgetUri = bundle.getString("uriData", "");
        String number = null;
        if (!widgetUri.isEmpty()) {
            Uri data = Uri.parse(widgetUri);

            Cursor cursor = null;
            try {
                cursor = this.getContentResolver().query(data, null, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    number = cursor.getString(cursor.getColumnIndex("DATA3"));
                }
            } catch (Exception e) {
                Logger.info(TAG, e.getMessage());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            String type = "";

            // The type is read only after the number query, and an empty type ends the method.
            if ((type = bundle.getString("intentType", "")).isEmpty()) {
                return;
            }
            // For chat, audio and video, a target containing "@" is treated as an email and turned
            // into a number through ContactCache. Otherwise the target is used as the number. A
            // missing or empty number shows the no-contact-permission dialog instead.
            if (type.equals("vnd.android.cursor.item/vnd.com.zangi.chat")) {
                String contact = HomeActivity.this.getNumber(number, HomeActivity.this.getString(R.string.message_from_message));
                String item = null;
                if (contact != null && contact.contains("@")) {
                    if (null != ContactCache.INSTANCE.getContactNumbersMap().get(contact)) {
                        item = ContactCache.INSTANCE.getContactNumbersMap().get(contact).getFullNumber();
                    } else {
                        item = null;
                    }
                } else {
                    // For chat, a plain number goes as the item and contact is set to null, so
                    // openConversation gets no email.
                    item = contact;
                    contact = null;
                }
                if (null == item || item.isEmpty()) {
                    DialogUtils.showMessageDialog(this, R.string.info_message_in_popap_when_no_contact_permission, true);
                    return;
                }
                ChatScreenManager.INSTANCE.openConversation(item, contact, HomeActivity.this, false, "", "", null, false);
            } else if (type.equals("vnd.android.cursor.item/vnd.com.zangi.audio")) {
                String contact = HomeActivity.this.getNumber(number, HomeActivity.this.getString(R.string.free_call));
                String item = null;
                String email = "";
                if (contact != null && contact.contains("@")) {
                    email = contact;
                    if (null != ContactCache.INSTANCE.getContactNumbersMap().get(email)) {
                        item = ContactCache.INSTANCE.getContactNumbersMap().get(email).getFullNumber();
                    } else {
                        item = null;
                    }
                } else {
                    item = contact;
                }
                if (null == item || item.isEmpty()) {
                    DialogUtils.showMessageDialog(this, R.string.info_message_in_popap_when_no_contact_permission, true);
                    return;
                }
                String finalItem = item;
                String finalEmail = email;
                // The call is placed when checkPermissions returns true, and from the callback
                // when the result reports a grant. Audio uses request code 1001 and video 1009;
                // the values are copied to effectively final locals for the lambdas.
                boolean sucess = PermissionHelper.checkPermissions(this, 1001, (list, grantResultsPerm) -> {
                    if (grantResultsPerm) {
                        audioVideoCall(finalItem, finalEmail, false);
                    }
                });
                if (sucess) {
                    audioVideoCall(item, email, false);
                }
            } else if (type.equals("vnd.android.cursor.item/vnd.com.zangi.video")) {
                String contact = HomeActivity.this.getNumber(number, HomeActivity.this.getString(R.string.video_call));
                String item = null;
                String email = "";
                if (contact != null && contact.contains("@")) {
                    email = contact;
                    if (null != ContactCache.INSTANCE.getContactNumbersMap().get(email)) {
                        item = ContactCache.INSTANCE.getContactNumbersMap().get(email).getFullNumber();
                    } else {
                        item = null;
                    }
                } else {
                    item = contact;
                }
                if (null == item || item.isEmpty()) {
                    DialogUtils.showMessageDialog(this, R.string.info_message_in_popap_when_no_contact_permission, true);
                    return;
                }
                String finalItem1 = item;
                String finalEmail1 = email;
                boolean sucess1 = PermissionHelper.checkPermissions(this, 1009, (list, grantResultsPerm) -> {
                    if (grantResultsPerm) {
                        audioVideoCall(finalItem1, finalEmail1, true);
                    }
                });
                if (sucess1) {
                    audioVideoCall(item, email, true);
                }
            } else if (type.equals("vnd.android.cursor.item/vnd.com.zangi.out")) {
                // The outgoing type uses the stripped text directly as the number, with no
                // ContactCache lookup. It does nothing when the marker was absent or nothing
                // follows it.
                String contact = HomeActivity.this.getNumber(number, HomeActivity.this.getString(R.string.call_out));
                if (contact != null && !contact.isEmpty()) {
                    String finalContact = contact;
                    boolean sucess2 = PermissionHelper.checkPermissions(this, 1001, (list, grantResultsPerm) -> {
                        if (grantResultsPerm) {
                            CallUtils.callWithCallback(this, finalContact, "", new ConversationFragment.VisibilityListener2() {
								@Override
								public void onResult(boolean hasInternetConnection) {
								}
							});
                        }
                    });
                    if (sucess2) {
                        CallUtils.callWithCallback(this, contact, "", new ConversationFragment.VisibilityListener2() {
                            @Override
                            public void onResult(boolean hasInternetConnection) {
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * The target comes from the intent's navigation extra when present. Otherwise it comes from
     * launch bundle flags for the virtual network or services screen. Those flags and their id are
     * removed when read, so each opens its screen once.
     */
    private void SwitchScreenIfNeeded(Intent intent) {
        Bundle bundle = intent.getExtras();
        NavigationTarget target = null;
        String msgId = null;
        if (bundle != null && bundle.containsKey("com.zalrebex.sociosnetwork.NAVIGATION_TYPE")) {
            target = (NavigationTarget) bundle.get("com.zalrebex.sociosnetwork.NAVIGATION_TYPE");
        } else {
            if (NotificationHelper.getInstance().getAudioHelper().getLaunchBundle().getBoolean("IS_SHOW_VIRTUAL_NETWORK_VIEW", false)) {
                msgId = NotificationHelper.getInstance().getAudioHelper().getLaunchBundle().getString("id", null);
                target = NavigationTarget.VIRTUAL_NETWORK_SIGN_IN;
                NotificationHelper.getInstance().getAudioHelper().getLaunchBundle().remove("IS_SHOW_VIRTUAL_NETWORK_VIEW");
                NotificationHelper.getInstance().getAudioHelper().getLaunchBundle().remove("id");
            } else if (NotificationHelper.getInstance().getAudioHelper().getLaunchBundle().getBoolean("IS_SHOW_SERVICES_VIEW", false)) {
                msgId = NotificationHelper.getInstance().getAudioHelper().getLaunchBundle().getString("id", null);
                target = NavigationTarget.SHOW_SERVICES_FRAGMENT;
                NotificationHelper.getInstance().getAudioHelper().getLaunchBundle().remove("IS_SHOW_SERVICES_VIEW");
                NotificationHelper.getInstance().getAudioHelper().getLaunchBundle().remove("id");
            }
        }
        if (target == null) {
            return;
        }
        // Chat opens the conversation described by the intent's extras, contact opens contact
        // info, and the two settings screens receive the message id. Other targets are ignored.
        switch (target) {
            case SHOW_CHAT:
                ChatScreenManager.INSTANCE.openConversation(bundle, HomeActivity.this, R.id.drawer_layout);
                break;
            case SHOW_CONTACT:
                ContactsManager.INSTANCE.setShowContactInfo(false);
                AbstractZangiActivity.startContactInfoACtivity(this, false);
                break;
            case VIRTUAL_NETWORK_SIGN_IN:
                BaseCallScreenFragment.getScreenServiceInstance().openScreen(VirtualNetworkFragment.class, msgId);
                break;
            case SHOW_SERVICES_FRAGMENT:
                BaseCallScreenFragment.getScreenServiceInstance().openScreen(JoinedServicesFragment.class, msgId);
                break;
            default:
                break;
        }
    }

    /**
     * Clears the first-login flag whenever the session is not continued or the flag is set, so
     * afterwards the flag is always false.
     */
    public void showFreeMinutes() {
        boolean isLogged = SessionManager.INSTANCE.isContinue();
        if ((!isLogged || getConfigurationService().getBoolean("IS_FROM_FIRST_LOGIN", false))) {
            getConfigurationService().putBoolean("IS_FROM_FIRST_LOGIN", false, true);
        }
    }


    /**
     * Only an extra of 0 is stored. The default -10 and any other value leave the launch bundle
     * unchanged.
     */
    private void checkScreenWithIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        int tabPosition = intent.getIntExtra("com.zalrebex.sociosnetwork.TAB_POSITION_WITH_NOTIFICATION", -10);
        if (tabPosition == 0) {
            NotificationHelper.getInstance().getAudioHelper().getLaunchBundle().putInt("com.zalrebex.sociosnetwork.CURRENT_TAB_POSITION", tabPosition);
        }
    }


    /**
     * Routes a call-related intent. An intent without extras is ignored.
     */
    private void checkCalling(Intent intent) {
        if (intent == null) {
            return;
        }
        if (intent.getExtras() == null) {
            return;
        }

        int action = intent.getIntExtra(AppConstants.zangiActionName, -1);
        int activityIsTerminated = -1;
        // When a call activity exists and the action is not -1, 4, missed call or contact share,
        // this activity finishes and the call screen opens instead.
        if (CallingFragmentActivity.getInstance() != null && action != activityIsTerminated && action != 4 && action != NotificationAction.ACTION_SHOW_MISSED_CALL.ordinal() && action != NotificationAction.ACTION_SHOW_CONTSHARE_SCREEN.ordinal()) {
            this.finish();
            getScreenService().openCallScreen();
        } else {
            // A missed call stores the calls page (2), closes any open conversation and sends the
            // badge broadcast that mMissedCallReceiver handles while registered. Contact share
            // stores the members page (3).
            if (NotificationAction.ACTION_SHOW_MISSED_CALL.ordinal() == action) {
                Logger.info(TAG, "!!!!!Missed notification");
                NotificationHelper.getInstance().getAudioHelper().getLaunchBundle().putInt("com.zalrebex.sociosnetwork.CURRENT_TAB_POSITION", 2);
                backConversationView();
                MainApplication.Companion.getContext().sendBroadcast(new Intent("com.zalrebex.sociosnetwork.ScreenRecent.badge"));
            } else if (NotificationAction.ACTION_SHOW_CONTSHARE_SCREEN.ordinal() == action) {
                NotificationHelper.getInstance().getAudioHelper().getLaunchBundle().putInt("com.zalrebex.sociosnetwork.CURRENT_TAB_POSITION", 3);
            } else if (null != intent.getAction()) {
                // A view intent keeps its extras for replay. When the contacts permission flag is
                // true, it dials by MIME type using the callNumber and email extras, with the same
                // permission pattern as checkBundle.
                if (intent.getAction().equals(Intent.ACTION_VIEW)) {
                    bundle = intent.getExtras();
                    boolean contactsPermissinon = bundle.getBoolean("contactsPermissinon", false);
                    if (contactsPermissinon) {
                        String item = intent.getStringExtra("callNumber");
                        String email = intent.getStringExtra("email");
                        if (intent.getType() != null && intent.getType().equals("vnd.android.cursor.item/vnd.com.zangi.audio")) {
                            boolean sucess = PermissionHelper.checkPermissions(this, 1001, (list, grantResultsPerm) -> {
                                if (grantResultsPerm) {
                                    audioVideoCall(item, email, false);
                                }
                            });
                            if (sucess) {
                                audioVideoCall(item, email, false);
                            }
                        } else if (intent.getType() != null && intent.getType().equals("vnd.android.cursor.item/vnd.com.zangi.video")) {
                            boolean sucess = PermissionHelper.checkPermissions(this, 1009, (list, grantResultsPerm) -> {
                                if (grantResultsPerm) {
                                    audioVideoCall(item, email, true);
                                }
                            });
                            if (sucess) {
                                audioVideoCall(item, email, true);
                            }
                        } else if (intent.getType() != null && intent.getType().equals("vnd.android.cursor.item/vnd.com.zangi.out")) {
                            boolean sucess = PermissionHelper.checkPermissions(this, 1001, (list, grantResultsPerm) -> {
                                if (grantResultsPerm) {
                                    CallUtils.callWithCallback(this, item, "", new ConversationFragment.VisibilityListener2() {
                                        @Override
                                        public void onResult(boolean hasInternetConnection) {
                                        }
                                    });
                                }
                            });
                            if (sucess) {
                                CallUtils.callWithCallback(this, item, "", new ConversationFragment.VisibilityListener2() {
                                    @Override
                                    public void onResult(boolean hasInternetConnection) {
                                    }
                                });
                            }
                        }
                    } else {
                        // Without the flag, contacts and storage permissions are requested with
                        // code 145. The grant result then replays the saved extras through
                        // checkBundle.
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE}, 145);
                    }
                }
            }
        }
    }

    /**
     * Opens the system insert-contact screen; the finishActivityOnSaveCompleted extra asks the
     * contacts app to close after saving.
     */
    private void createNewContact() {
        Intent intent = new Intent(Intent.ACTION_INSERT);
        intent.setType("vnd.android.cursor.dir/contact");
        intent.putExtra("finishActivityOnSaveCompleted", true);
        startActivity(intent);
    }

    /**
     * Called from onResume. onPause removes only the connection observer and the two receivers,
     * while the crash and registration observers are cleared by removeObserverFromAll in
     * onDestroy.
     */
    private void registerBroadcastRecvs() {
        NotificationCenter.INSTANCE.addObserver(this, NotificationCenter.NotificationId.CONNECTION_STATUS_CHANGED, o -> {
            connectionStatusChanged((Boolean) o);
            return Unit.INSTANCE;
        });
        // On the crash notification the current static instance, not necessarily this object, is
        // finished.
        NotificationCenter.INSTANCE.addObserver(this, NotificationCenter.NotificationId.CRASH, o -> {
            if (getInstance() != null) {
                getInstance().finish();
            }
            return Unit.INSTANCE;
        });
        NotificationCenter.INSTANCE.addObserver(this, NotificationCenter.NotificationId.REGISTRATION_EVENT, o -> {
            RegistrationEventArgs args = (RegistrationEventArgs) o;
            // Registration work runs on the app executor because it syncs contacts, touches
            // profiles and queries billing. Its UI update goes through runOnUiThread.
            MainApplication.Companion.getExecutor().execute(() -> actionRegisterEvent(args));
            return Unit.INSTANCE;
        });
        // Both receivers are the fresh objects made by initBroadcastRecvs just before this call.
        registerReceiver(mMissedCallReceiver, new IntentFilter("com.zalrebex.sociosnetwork.ScreenRecent.badge"));
        registerReceiver(loginSuccess, new IntentFilter("com.zalrebex.sociosnetwork.LOGIN_SUCCESS"));
    }

    /**
     * Handles only REGISTRATION_OK. It marks the connection up, syncs contacts, updates the own
     * profile, queries billing, may fetch the blocked list, and clears the first-login flag when
     * arriving from login. Other events are ignored.
     */
    public void actionRegisterEvent(RegistrationEventArgs args) {

        switch (args.getEventType()) {
            case REGISTRATION_OK:
                runOnUiThread((Runnable) () -> connectionStatusChanged(true));
                getContactService().sync();
                String number = PhoneUtils.getIdentityDisplayName("");
                ProfileManager profileManager = NotificationHelper.getInstance().getProfileStore();
                Profile profile = profileManager.getProfile(number);
                // With no stored profile, setSecret is called for the own number. Otherwise the
                // profile is saved when its state is 1, or when setFlag returns false and the
                // state is 5 or 2; because of the ||, setFlag runs only when the state is not 1.
                if (profile == null) {
                    profileManager.setSecret(number);
                } else if ((profile.getState() == 1) || (!profileManager.setFlag(number, true) && (profile.getState() == 5 || profile.getState() == 2))) {
                    profileManager.saveProfile(profile, number, "avatar");
                }
                try {
                    queryIab();
                } catch (Exception e) {
                    Logger.error(TAG, e.getMessage());
                }
                // The blocked list is fetched once after a password login (which sets the contact
                // flag); the flag is cleared right after starting the fetch, not when it ends.
                if (ContactsManager.INSTANCE.getContactFlag()) {
                    downloadBlockedContactsList();
                    ContactsManager.INSTANCE.setContactFlag(false);
                }
                // Mirrors the loginSuccess receiver, so the flag is cleared whichever of the two
                // runs first.
                if ((!SessionManager.INSTANCE.isContinue() || getConfigurationService().getBoolean("IS_FROM_FIRST_LOGIN", false))) {
                    boolean fromLogin = NotificationHelper.getInstance().getAudioHelper().getLaunchBundle().getBoolean("com.zalrebex.sociosnetwork.fromLogin", false);
                    if (fromLogin) {
                        getConfigurationService().putBoolean("IS_FROM_FIRST_LOGIN", false, true);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Must run only after registerBroadcastRecvs; unregisterReceiver throws for a receiver that is
     * not registered.
     */
    private void unRegisterBroadcastRecvs() {
        NotificationCenter.INSTANCE.removeObserver(this, NotificationCenter.NotificationId.CONNECTION_STATUS_CHANGED);
        unregisterReceiver(mMissedCallReceiver);
        unregisterReceiver(loginSuccess);
    }

    @Override
    public void onBackPressed() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setSupportActionBar(toolbar);
        }
        if (viewPager.getCurrentItem() == 1 || viewPager.getCurrentItem() == 4 || viewPager.getCurrentItem() == 3) {
            checkOpenExtendBarInSmsScreenOrNo();
            ScreenTabSMS frTabSms = (ScreenTabSMS) mTabsAdapter.getFragmentAt(1);
            frTabSms.reloadConversations();

        }
        setSupportActionBar(toolbar);
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        String language = getConfigurationService().getString(AppConstants.languageCodeKey, "default");
        String languageCode = language.equals("default") ? Resources.getSystem().getConfiguration().locale.getLanguage()
                : language;
        // A matching language passes the new configuration through unchanged. Otherwise the
        // resources are rewritten with the chosen locale and its layout direction before super
        // runs. For example, with "fa" chosen and the system switching to English, the
        // configuration is put back to Persian.
        if (newConfig.locale.getLanguage().equals(languageCode)) {
            super.onConfigurationChanged(newConfig);
        } else {
            Locale locale = new Locale(languageCode);
            Resources res = getResources();
            DisplayMetrics metrics = res.getDisplayMetrics();
            Configuration conf = res.getConfiguration();
            conf.locale = locale;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                conf.setLayoutDirection(locale);
            }
            res.updateConfiguration(conf, metrics);
            super.onConfigurationChanged(conf);
        }
        // Only while chats is the shown page is its fragment told about a possible orientation
        // change.
        if (viewPager.getCurrentItem() == 1) {
            ScreenTabSMS frTabSms = (ScreenTabSMS) mTabsAdapter.getFragmentAt(1);
            frTabSms.refreshOrientationIfChanged();
        }
    }

    /**
     * Hides the bar if it is showing, then lets hideEnabletNotification decide whether the banner
     * may return.
     */
    public void hideReturnToCall() {
        if (returnToCall.getVisibility() == View.VISIBLE) {
            returnToCall.setVisibility(View.GONE);
        }
        hideEnabletNotification();
    }

    /**
     * Any positive count shows the badge with a pop. The first animation scales from 0 to 1.2 over
     * 300 ms and the second from 1.2 back to 1 over 150 ms, both around the center. A count of
     * zero or below hides the badge.
     */
    private void setMessagesBadge() {
        if (smsBadge == null) return;
        int num = BadgeManager.INSTANCE.getUnreadCount();

        if (num > 0) {
            smsBadge.setText(Integer.toString(num));
            // Pivot values 0.5 relative to self keep the badge growing from its center rather than
            // from a corner.
            ScaleAnimation anim1 = new ScaleAnimation(0, (float) 1.2, 0, (float) 1.2, Animation.RELATIVE_TO_SELF
                    , 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            ScaleAnimation anim2 = new ScaleAnimation((float) 1.2, 1, (float) 1.2, 1, Animation.RELATIVE_TO_SELF
                    , 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            anim1.setFillAfter(false);
            anim1.setDuration(300);
            anim2.setDuration(150);

            smsBadge.show(anim1, anim2);
        } else {
            smsBadge.hide();
        }
    }

    /**
     * Redraws the calls badge from BadgeManager's missed-call count. A positive count shows it
     * with the same pop as the messages badge. A zero count has extra effects, and a negative
     * count neither shows nor hides it. It returns early while the badge or the pager is null.
     */
    private void setMissedBadge() {
        if (recentBadge == null) return;
        int num = BadgeManager.INSTANCE.getBadgeCount();
        if (viewPager == null) {
            return;
        }
        if(num > 0) {
            recentBadge.setText(Integer.toString(num));
            ScaleAnimation anim1 = new ScaleAnimation(0, (float) 1.2, 0, (float) 1.2, Animation.RELATIVE_TO_SELF
                    , 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            ScaleAnimation anim2 = new ScaleAnimation((float) 1.2, 1, (float) 1.2, 1, Animation.RELATIVE_TO_SELF
                    , 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            anim1.setFillAfter(false);
            anim1.setDuration(300);
            anim2.setDuration(150);

            recentBadge.show(anim1, anim2);
        }
        // A zero count also moves the pager to the page stored in the launch bundle, retitles the
        // bar and cancels the missed-call notification. Callers therefore store the wanted page
        // before calling.
        if (num == 0) {
            recentBadge.hide();
            int tabPosition = NotificationHelper.getInstance().getAudioHelper().getLaunchBundle().getInt("com.zalrebex.sociosnetwork.CURRENT_TAB_POSITION", 0);
            viewPager.setCurrentItem(tabPosition);
            setBarTitleByTab(tabPosition);
            getEngine().cancelMissedCallNotification();
        }
    }

}
