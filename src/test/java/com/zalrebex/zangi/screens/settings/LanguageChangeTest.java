package com.zalrebex.zangi.screens.settings;

import static com.zalrebex.zangi.screens.settings.SignedInHome.find;
import static com.zalrebex.zangi.screens.settings.SignedInHome.idle;
import static com.zalrebex.zangi.screens.settings.SignedInHome.shownIn;
import static com.zalrebex.zangi.screens.settings.SignedInHome.startNext;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.zalrebex.sociosnetwork.R;
import com.zalrebex.zangi.screens.HomeActivity;
import com.zalrebex.zangi.screens.settings.more.settings.ChooseLanguageFragment;
import com.zalrebex.zangi.socios.model.SociosMenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * Choosing another language on the language screen restarts the home in that language and opens
 * the language screen again.
 */
@RunWith(RobolectricTestRunner.class)
public class LanguageChangeTest {

    @Test
    public void anotherLanguageRestartsTheScreensInIt() {
        SignedInHome.signUp("language.change@example.org");
        SignedInHome.openMoreTab().notifyValue(SociosMenuItem.LANGUAGE);
        // Kept so the test can check that the home is a new instance after the change.
        HomeActivity home = HomeActivity.getInstance();
        Activity screen = startNext();
        RecyclerView rows = find(shownIn(screen).getView(), RecyclerView.class);
        // 2000 px tall so the "ru" row is laid out; findViewHolderForAdapterPosition returns null
        // for rows that are not laid out.
        rows.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 320, 2000);
        // Row positions follow R.array.language_cod. If "ru" is missing, the index is -1 and the
        // next line throws.
        int russian = Arrays.asList(screen.getResources().getStringArray(R.array.language_cod)).indexOf("ru");
        rows.findViewHolderForAdapterPosition(russian).itemView.performClick();
        try {
            idle();
        } catch (NullPointerException e) {
            // Robolectric's recreate gives the new home window focus before the paused
            // choreographer has drawn its window (ActivityController.windowFocusChanged); the home
            // is created, resumed and shown by then
            if (!Arrays.toString(e.getStackTrace()).contains("ActivityController.windowFocusChanged")) {
                // Any other NullPointerException still fails the test.
                throw e;
            }
            // Runs the rest of what the exception cut short.
            idle();
        }

        assertTrue(screen.isFinishing());
        assertNotSame(home, HomeActivity.getInstance());
        assertEquals("ru", HomeActivity.getInstance().getResources().getConfiguration().getLocales().get(0).getLanguage());
        // After the restart the language screen is started again, in the new locale.
        Activity again = startNext();
        assertTrue(shownIn(again) instanceof ChooseLanguageFragment);
        assertEquals("ru", again.getResources().getConfiguration().getLocales().get(0).getLanguage());
    }
}
