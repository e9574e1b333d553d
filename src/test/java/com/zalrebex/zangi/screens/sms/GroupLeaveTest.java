package com.zalrebex.zangi.screens.sms;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.zalrebex.sociosnetwork.R;
import com.zalrebex.zangi.SignedInSession;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.model.sms.ZangiGroup;
import com.zalrebex.zangi.managers.SessionManager;
import com.zalrebex.zangi.screens.contacts.CallTypeBottomSheet;
import com.zalrebex.zangi.screens.sms.groupchat.GroupInfoFragmentView;
import com.zalrebex.zangi.screens.sms.groupchat.SelectOwnerAdapterItem;
import com.zalrebex.zangi.screens.sms.groupchat.SelectOwnerFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

/**
 * The owner leaves the group from group info, keeping its history: the leave sheet, the owner's
 * confirmation and the pick of a new owner; once the server confirms, the user is no longer a
 * member, the group stands as left and the screen closes.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupLeaveTest {

    @After
    public void signOut() {
        // Resets the shared session flag so it does not reach the next test.
        SessionManager.INSTANCE.setContinue(false);
    }

    @Test
    public void theOwnerLeavesAfterNamingANewOwner() {
        SignedInChat app = new SignedInChat("group.leave@example.org");
        // Two other members, so one is left to become owner when the user leaves.
        Conversation group = app.createGroup("Hikers", "37400000011", "37400000012");
        GroupInfoFragmentView info = app.openGroupInfo(group);
        FragmentActivity screen = info.requireActivity();

        // the leave item (id 93) opens the sheet: leave and keep the history
        assertTrue(shadowOf(screen).clickMenuItem(93));
        SignedInChat.idle();
        CallTypeBottomSheet sheet = first(info.getChildFragmentManager().getFragments(), CallTypeBottomSheet.class);
        // Row 0 of the sheet's list is the leave-and-keep-history choice.
        shadowOf((ListView) sheet.getView().findViewById(R.id.call_type_list)).performItemClick(0);
        SignedInChat.idle();

        // the owner confirms and picks the member who becomes owner
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SignedInChat.idle();
        // The owner picker lives in the activity's fragment manager, not in the info fragment's
        // child manager where the sheet was.
        SelectOwnerFragment picker = first(screen.getSupportFragmentManager().getFragments(), SelectOwnerFragment.class);
        assertTrue(SignedInSession.waitFor(() -> SignedInChat.find(picker.getView(), SelectOwnerAdapterItem.class) != null));
        // The first member row found is tapped; either member can take over.
        SignedInChat.find(picker.getView(), SelectOwnerAdapterItem.class).performClick();

        assertTrue(SignedInSession.waitFor(screen::isFinishing));
        Conversation left = app.engine.getTransportService().getConversationByName(group.getConversationJid());
        // A null getMe means the user is no longer among the members. The pending-creation state
        // is gone too.
        assertNull(left.getZangiGroup().getMe());
        assertTrue(left.isKicked());
        assertFalse(left.getZangiGroup().isStateExist(ZangiGroup.GroupState.GROUP_CREATED));
    }

    /**
     * Returns the first fragment of the type. It throws an AssertionError naming the type, so a
     * missing screen fails here rather than as a NullPointerException later.
     */
    private static <T> T first(List<Fragment> fragments, Class<T> type) {
        for (Fragment fragment : fragments) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }
}
