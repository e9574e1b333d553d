package com.zalrebex.zangi.socios;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalrebex.zangi.MainActivity;
import com.zalrebex.zangi.SignedInSession;
import com.zalrebex.zangi.core.services.impl.HttpRequestService;
import com.zalrebex.zangi.core.utils.contactcache.ContactCache;
import com.zalrebex.zangi.screens.HomeActivity;
import com.zalrebex.zangi.screens.utils.ImageLoader;
import com.zalrebex.zangi.socios.components.ZLabel;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowChoreographer;

import java.util.function.BooleanSupplier;

/**
 * The start of a signed-in user, as in StartApp: a member named {@code other} signs up by nickname at
 * the server stand-in, then the user signs up by e-mail, the launcher runs and opens HomeActivity.
 */
final class SignedInStart {

    private SignedInStart() {
    }

    static HomeActivity openHome(String other, String email) throws Exception {
        // The member signs up before the user, as in the start order the class comment gives.
        signUpMember(other);
        SignedInSession.signUp(email);
        // after a sign-in the login screens load the contact list
        ContactCache.INSTANCE.reload();

        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the launcher's posted work so that it starts its next activity.
        shadowOf(Looper.getMainLooper()).idle();
        // The intent the launcher started, handed on to HomeActivity below.
        Intent next = shadowOf(main).getNextStartedActivity();
        // the launcher fills the image cache on a thread of its own
        waitFor(() -> ImageLoader.getCache() != null);
        // Frames are paused before HomeActivity is built.
        ShadowChoreographer.setPaused(true);
        return Robolectric.buildActivity(HomeActivity.class, next).setup().get();
    }

    /** A member signs up by nickname at the server stand-in. */
    static void signUpMember(String nickname) {
        HttpRequestService.getInstance().scSignInByNickname(nickname, "secret1", "secret1", "AM", "", "robolectric", "15",
                "1.0", "1", "en", "android", "", false, false);
    }

    /**
     * Runs the main looper at a display's pace until the condition holds (SignedInSession.waitFor:
     * it also lets the real time pass that the stand-in's replies take).
     */
    static boolean waitFor(BooleanSupplier condition) {
        return SignedInSession.waitFor(condition);
    }

    static boolean showsText(View view, String text) {
        return findText(view, text) != null;
    }

    /** The shown text view or label that holds this text, or null. */
    static View findText(View view, String text) {
        return findText(view, text, true);
    }

    /** The text view or label that holds this text, shown or (shownOnly false) not, or null. */
    static View findText(View view, String text, boolean shownOnly) {
        // A hidden view ends the search of its branch, so text under a hidden parent is not found
        // when shownOnly is true.
        if (shownOnly && view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // TextView text is compared with contentEquals because getText may give a styled
        // CharSequence rather than a String.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())
                || view instanceof ZLabel && text.equals(((ZLabel) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Depth-first in child order; the first match wins.
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findText(group.getChildAt(i), text, shownOnly);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
