package com.zalrebex.zangi.screens.settings;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.zalrebex.sociosnetwork.R;
import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.MainActivity;
import com.zalrebex.zangi.SignedInSession;
import com.zalrebex.zangi.core.model.http.EmailRegistrationResponse;
import com.zalrebex.zangi.screens.HomeActivity;
import com.zalrebex.zangi.screens.utils.ImageLoader;
import com.zalrebex.zangi.socios.fragments.SociosMoreTabFragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;

/**
 * Test helper: an account signed up at the server stand-in and its home open on the more tab, and the
 * screens the app starts from there.
 */
public final class SignedInHome {

    private SignedInHome() {
    }

    /** Signs an account up by e-mail as the registration screens do, starts the engine; returns the username. */
    public static String signUp(String email) {
        EmailRegistrationResponse account = SignedInSession.signUp(email);
        Engine.getInstance().startEngine();
        return account.getUsername();
    }

    /** Starts the app from its launcher, as the device does, and opens the home's more tab. */
    public static SociosMoreTabFragment openMoreTab() {
        // Position 4 is the pager item holding the more tab. Fails with AssertionError if no
        // SociosMoreTabFragment is among the home's fragments.
        return tab(openTab(4), SociosMoreTabFragment.class);
    }

    /** The home's tab of this type, once it is shown. */
    public static <T extends Fragment> T tab(HomeActivity home, Class<T> type) {
        // Only the activity's top-level fragments are searched, and the first instance of the type
        // wins.
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** Starts the app from its launcher, as the device does, and opens the home on this tab. */
    public static HomeActivity openTab(int position) {
        Robolectric.buildActivity(MainActivity.class).setup();
        // frames at a display's pace: the tab views lay themselves out again on every frame
        ShadowChoreographer.setPaused(true);
        idle();
        HomeActivity home;
        // The intent is peeked, not taken, so startNext below still finds it.
        if (shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null) {
            home = (HomeActivity) startNext();
        } else {
            // A home still running from an earlier test in this process: the launcher only closes
            // itself, and the home opens as when it is brought forward, with the image cache the
            // launcher sets up on a fresh start.
            home = Robolectric.buildActivity(HomeActivity.class).setup().get();
            ImageLoader.initCache(home.getSupportFragmentManager(), 0.05f);
        }
        ((ViewPager) home.findViewById(R.id.pager)).setCurrentItem(position);
        // Lets the pager settle on the new item before the caller looks for its fragment.
        idle();
        return home;
    }

    /** Starts the activity the app last asked for, as the system would. */
    @SuppressWarnings("unchecked")
    public static Activity startNext() {
        // The looper is idled first so an activity start posted to the main looper is queued
        // before it is taken. Each call takes one intent and fails if none was started.
        idle();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(next);
        try {
            Class<? extends Activity> target = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            // The activity is built with the started intent, so its extras reach it.
            Activity activity = Robolectric.buildActivity(target, next).setup().get();
            idle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Returns null when the host shows no fragment in main_layout_general. Throws
     * ClassCastException if the host is not a FragmentActivity.
     */
    public static Fragment shownIn(Activity host) {
        return ((FragmentActivity) host).getSupportFragmentManager().findFragmentById(R.id.main_layout_general);
    }

    /**
     * Searches depth-first, checking a parent before its children. Returns the first match, or
     * null.
     */
    public static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Advances the paused main looper by 500 ms of fake time and runs everything due by then. It
     * does not wait in real time.
     */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }
}
