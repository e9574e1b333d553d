package com.zalrebex.zangi.socios;

import static com.zalrebex.zangi.SignedInSession.waitFor;
import static com.zalrebex.zangi.screens.settings.SignedInHome.idle;
import static com.zalrebex.zangi.socios.ProfileMediaAddTest.choose;
import static com.zalrebex.zangi.socios.ProfileMediaAddTest.fillMediaStore;
import static com.zalrebex.zangi.socios.ProfileMediaAddTest.openMyProfile;
import static com.zalrebex.zangi.socios.ProfileMediaAddTest.pickAndSave;
import static com.zalrebex.zangi.socios.ProfileMediaAddTest.position;
import static com.zalrebex.zangi.socios.ProfileMediaAddTest.tapAddTile;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.data.registration.RegistrationInfo;
import com.zalrebex.zangi.core.model.http.SignInResponse;
import com.zalrebex.zangi.core.services.impl.HttpRequestService;
import com.zalrebex.zangi.core.utils.contactcache.ContactCache;
import com.zalrebex.zangi.managers.RegistrationManager;
import com.zalrebex.zangi.managers.SessionManager;
import com.zalrebex.zangi.screens.BaseFragmentActivity;
import com.zalrebex.zangi.screens.settings.SignedInHome;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

/**
 * A picture I add to my profile's media page is seen by another member who opens my profile from
 * the member search (in its own process, as ProfileMediaAddTest says).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h900dp")
public class ProfileMediaSeenByMembersTest {

    @After
    public void signOut() {
        SessionManager.INSTANCE.setContinue(false);
    }

    @Test
    public void anotherAccountOpeningMyProfileSeesMyPicture() throws Exception {
        // members find me in their search by my nickname
        String me = signUpByNickname("mira.media");
        File[] pictures = fillMediaStore();
        Activity profile = openMyProfile(SignedInHome.openMoreTab());
        tapAddTile(profile, false);
        pickAndSave(profile, choose(profile), false, pictures[0]);
        // The tile must be on my page before the second sign-up changes the signed-in account.
        assertTrue(waitFor(() -> position(profile, pictures[0].getPath()) >= 0));

        // another account, on its own device: none of my media is stored there
        SignedInHome.signUp("media.viewer@example.org");
        // after a sign-in the login screens load the contact list
        ContactCache.INSTANCE.reload();
        // What this device holds under my number is removed, so the check below cannot pass on
        // local data.
        ZangiEngine.getInstance().getTransportService().deleteSms(me);
        Activity mine = openMember("mira.media");
        // On another member's page a tile is keyed by number plus file name, not by the gallery
        // path used on my own page.
        assertTrue(waitFor(() -> position(mine, me + "/" + pictures[0].getName()) >= 0));
    }

    // ---- the accounts ----

    /** Signs an account up by nickname at the server and signs the device in with it; returns its number. */
    static String signUpByNickname(String nickname) {
        // The same arguments as SignedInStart.signUpMember, except that the answer's body is kept
        // for its number and token.
        SignInResponse account = HttpRequestService.getInstance().scSignInByNickname(nickname, "secret1", "secret1", "AM", "",
                "robolectric", "15", "1.0", "1", "en", "android", "", false, false).getBody();
        RegistrationInfo info = new RegistrationInfo();
        info.setUserId(account.getNumber());
        // The registration must be saved before the engine starts, or the engine would start
        // without this account.
        RegistrationManager.saveRegistrationInfo(info, null, nickname, "374", "Armenia", "AM", true, account.getAccessToken(), null);
        Engine.getInstance().startEngine();
        return account.getNumber();
    }

    /** Opens the member's profile from the member search of the home's contacts tab. */
    static Activity openMember(String nickname) {
        // Tab 3 is the contacts tab. openFound only yields the Intent, so the profile activity is
        // built here and idled until its content loads.
        Intent next = MemberProfileTest.openFound(SignedInHome.openTab(3), nickname);
        Activity profile = Robolectric.buildActivity(BaseFragmentActivity.class, next).setup().get();
        idle();
        return profile;
    }
}
