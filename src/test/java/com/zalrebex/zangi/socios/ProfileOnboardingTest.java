/*
 * Walks RegistrationActivity's fragment container one step at a time, reading the current fragment
 * and finding its Continue button on each step. The helpers share the activity field. tap clicks
 * only enabled views and always runs the main looper for 500 ms. refused asserts that Continue is
 * disabled and that the same fragment instance stays. next asserts Continue is enabled and waits
 * until the container holds a fragment of another class. pick combines refused with a tap on a
 * matching row and next. After the last step the test polls the socios service for the profile
 * under the default phone number, then compares the fields it sent.
 */
package com.zalrebex.zangi.socios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zalrebex.sociosnetwork.R;
import com.zalrebex.zangi.core.interfaces.ResultCallback;
import com.zalrebex.zangi.core.model.contact.Profile;
import com.zalrebex.zangi.core.model.http.ProfileRecuestObject;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.utils.PhoneUtils;
import com.zalrebex.zangi.screens.BaseScreen;
import com.zalrebex.zangi.screens.register.RegistrationActivity;
import com.zalrebex.zangi.screens.register.RegistrationScreens;
import com.zalrebex.zangi.socios.components.ZButtonWithShadow;
import com.zalrebex.zangi.socios.components.ZCollectionItemView;
import com.zalrebex.zangi.socios.components.ZImageItemView;
import com.zalrebex.zangi.socios.components.ZLabel;
import com.zalrebex.zangi.socios.components.ZTextField;
import com.zalrebex.zangi.socios.fragments.*;
import com.zalrebex.zangi.socios.utils.ProfileSerializer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/**
 * The profile set-up after a sign-up, through the registration screens as a user taps them: a new
 * install signs up with a subscription recorded for the account (server stand-in), then each step
 * from "Finished" to "All done" is filled and left with Continue (the social media step skipped);
 * a step whose answer is empty keeps Continue off. "Go" sends the profile to the server stand-in and
 * lands on the home screen, and reading the profile back gives the answers again.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileOnboardingTest {

    /**
     * Set from signUp at the start of the test; current(), continueButton() and the helpers built
     * on them all read it.
     */
    private RegistrationActivity activity;

    @After
    public void tearDown() {
        // Runs after every test, so the registration screens are closed even when an assertion
        // fails mid-flow.
        RegistrationScreens.close();
    }

    @Test
    public void eachStepIsFilledAndTheProfileComesBackFromTheServer() {
        activity = RegistrationScreens.signUp("onboarder", "onboarder@example.org");
        // Read before the flow starts; it is the key for the profile request made after Go.
        String number = PhoneUtils.getDefaultDisplayName();
        // With the choreographer paused, Robolectric posts frame callbacks to the main looper, so
        // they run as idleFor advances its clock.
        ShadowChoreographer.setPaused(true);
        next(SCRegistrationFinishFragment.class);
        assertTrue(current() instanceof SocialMediaFragment);
        // The skip control on this step is a ZLabel, not a ZButtonWithShadow, so it is looked up
        // by text through button().
        tap(button(current(), activity.getString(R.string.sc_skip_text)));
        idle();
        next(SCMyAccountFragment.class);

        assertTrue(current() instanceof SCSelectGenderFragment);
        refused();
        // views returns visible items in tree order, so index 1 is the second visible image item;
        // getGender() is later expected to read 1.
        tap(views(current().getView(), ZImageItemView.class).get(1)); // woman
        next(SCSelectGenderFragment.class);

        assertTrue(current() instanceof NameEntryFragment);
        refused();
        List<ZTextField> fields = views(current().getView(), ZTextField.class);
        // The first two visible text fields, in tree order, are first and last name; both come
        // back from the server by these values.
        fields.get(0).setText("Ana");
        fields.get(1).setText("Petrosyan");
        next(NameEntryFragment.class);

        // This row is chosen by its text, and the country is later expected back as the ISO code
        // "AM".
        pick(CountrySelectFragment.class, "Armenia");
        pickFirst(LanguagesFragment.class);
        pickFirst(BusinessIndustryFragment.class);
        pickFirst(BusinessJobFragment.class);

        assertTrue(current() instanceof BusinessInfoFragment);
        refused();
        fields = views(current().getView(), ZTextField.class);
        fields.get(0).setText("Engineer");
        fields.get(1).setText("Acme");
        next(BusinessInfoFragment.class);

        pickFirst(BusinessIncomeFragment.class);
        pickFirst(SCHobbiesFragment.class);
        pickFirst(HobbiesFragment.class);
        pickFirst(HobbiesFragment2.class);
        pickFirst(SCHobbiesFragment2.class);

        assertTrue(current() instanceof SCDescriptionFragment);
        refused();
        views(current().getView(), ZTextField.class).get(0).setText("Builds bridges");
        next(SCDescriptionFragment.class);

        // No input is given here: Continue is expected to be enabled by default on this step.
        next(RegistrationVisibilityFragment.class);
        assertTrue(current() instanceof SCAllDoneFragment);
        tap(continueButton()); // Go: the profile goes to the server
        assertTrue(RegistrationScreens.landsOnHome(activity));

        AtomicReference<Profile> stored = new AtomicReference<>();
        AtomicBoolean asking = new AtomicBoolean();
        // The asking flag keeps one request in flight. It is set before sending and cleared in
        // handleResult, so a new request goes out only after the previous answer arrives. Polling
        // ends once the stored profile carries the first name typed earlier.
        assertTrue(waitFor(() -> {
            if (!asking.getAndSet(true)) {
                BaseScreen.getSociosService().requestGetSociosProfie(number, new ResultCallback() {
                    @Override
                    public Object getResult() {
                        return null;
                    }

                    @Override
                    public Object handleResult(ServiceResult<?> result) {
                        // A null or failed result leaves stored as it was, but asking is still
                        // cleared, so the next poll sends a fresh request.
                        if (result != null && result.isOk()) {
                            stored.set(ProfileSerializer.Companion.fromRequest((ProfileRecuestObject) result.getBody()));
                        }
                        asking.set(false);
                        return null;
                    }
                });
            }
            return stored.get() != null && "Ana".equals(stored.get().getFirstName());
        }));
        Profile back = stored.get();
        assertEquals("Petrosyan", back.getLastName());
        // Gender code 1 is what the second image item on the gender step is expected to store.
        assertEquals(Integer.valueOf(1), back.getGender());
        assertEquals("Builds bridges", back.getDescription());
        assertEquals("AM", back.getCountry());
        // The first language row, taken by pickFirst, is expected to come back as "en".
        assertEquals("en", back.getLanguages());
        assertFalse(back.getBusinessStatusIds().isEmpty());
        assertFalse(back.getBusinessHobbiesIds().isEmpty());
        // the goal and the offer picked are top-level rows: no service or product comes back
        assertEquals("", back.getBusinessWhatAreYouLookingServicesIds() + back.getBusinessWhatAreYouLookingProductsIds());
        // Concatenation makes both fields take part in one check: a null in either would turn into
        // the text "null" and fail.
        assertEquals("", back.getBusinessWhatDoYouHaveOfferServicesIds() + back.getBusinessWhatDoYouHaveOfferProductsIds());
    }

    /** On a list step: Continue is off until a row is picked, then moves on. */
    private void pickFirst(Class<? extends Fragment> step) {
        // A null row matches the first visible collection item that contains any visible TextView.
        pick(step, null);
    }

    /**
     * Rows are scanned in tree order, and within each row its visible TextViews are checked. The
     * first match is tapped and the step is left through next(). An item with no visible TextView
     * is never chosen, and when nothing matches an AssertionError names the missing row.
     */
    private void pick(Class<? extends Fragment> step, String row) {
        assertTrue(step.getSimpleName() + " is shown", step.isInstance(current()));
        refused();
        for (ZCollectionItemView item : views(current().getView(), ZCollectionItemView.class)) {
            for (TextView text : views(item, TextView.class)) {
                if (row == null || row.contentEquals(text.getText())) {
                    tap(item);
                    next(step);
                    return;
                }
            }
        }
        throw new AssertionError("no row " + row);
    }

    /** Continue on a step with nothing chosen leaves the step as it is. */
    private void refused() {
        Fragment step = current();
        // Continue must be disabled, so the tap below clicks nothing and only runs the looper.
        assertFalse(continueButton().isEnabled());
        tap(continueButton());
        // Compares by identity: a new fragment of the same class put in place would also fail this
        // check.
        assertTrue(step == current());
    }

    private void next(Class<? extends Fragment> step) {
        assertTrue(step.getSimpleName() + " is shown", step.isInstance(current()));
        // A disabled Continue fails here instead of letting tap() silently skip the click.
        assertTrue(continueButton().isEnabled());
        tap(continueButton());
        // Waits on the class, not the instance, so the check only passes once a fragment of
        // another class holds the container.
        assertTrue(step.getSimpleName() + " is left", waitFor(() -> !step.isInstance(current())));
    }

    private Fragment current() {
        // Null when the container holds no fragment; callers dereference it directly.
        return activity.getSupportFragmentManager().findFragmentById(R.id.registration_fragment_container);
    }

    private View continueButton() {
        // When no visible button carries the Continue text, the first visible ZButtonWithShadow is
        // used instead, and get(0) throws if there is none.
        List<ZButtonWithShadow> buttons = views(current().getView(), ZButtonWithShadow.class);
        for (ZButtonWithShadow button : buttons) {
            if (activity.getString(R.string.sc_continue_text).contentEquals(button.getText())) {
                return button;
            }
        }
        return buttons.get(0);
    }

    private static View button(Fragment fragment, String text) {
        // Only visible ZLabels are searched, in tree order, and the first whose text equals the
        // given text is returned.
        for (ZLabel label : views(fragment.getView(), ZLabel.class)) {
            if (text.contentEquals(label.getText())) {
                return label;
            }
        }
        throw new AssertionError("no button " + text);
    }

    /** A tap: a disabled button takes no touches (ZButton.onTouchEvent), an enabled one clicks. */
    private static void tap(View view) {
        // The looper runs even when nothing was clicked, so refused() sees the state after any
        // work already queued.
        if (view.isEnabled()) {
            view.performClick();
        }
        idle();
    }

    private static void idle() {
        // Advances Robolectric's main-looper clock by 500 ms, running every task posted for that
        // span, including delayed ones.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private static <T> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        collect(root, type, found);
        return found;
    }

    private static <T> void collect(View view, Class<T> type, List<T> found) {
        // A view that is not VISIBLE is skipped together with its whole subtree, so hidden fields
        // never shift indexes such as get(0) or get(1).
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // A matching ViewGroup is added and its children are still searched, so nested matches
        // follow their parent in the list.
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), type, found);
            }
        }
    }

    /** Runs the main looper until the condition holds, for ten seconds at most. */
    private static boolean waitFor(BooleanSupplier condition) {
        // The deadline is wall-clock time. Each round advances the looper 100 ms, then sleeps 20
        // ms so work on other threads can post results. A condition already true returns at once
        // without touching the looper.
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return true;
    }
}
