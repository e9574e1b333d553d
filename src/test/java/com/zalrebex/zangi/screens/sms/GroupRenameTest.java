package com.zalrebex.zangi.screens.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;

import com.zalrebex.sociosnetwork.R;
import com.zalrebex.zangi.SignedInSession;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.managers.SessionManager;
import com.zalrebex.zangi.screens.sms.groupchat.GroupAddMemberActivity;
import com.zalrebex.zangi.screens.sms.groupchat.GroupInfoFragmentView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The editor of a group made in the app, opened from group info's edit item: a blank name leaves
 * confirm disabled, and a new name confirmed renames the group.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupRenameTest {

    @After
    public void signOut() {
        // Resets the shared session flag so it does not reach the next test.
        SessionManager.INSTANCE.setContinue(false);
    }

    @Test
    public void aBlankNameIsRefusedAndANewNameRenamesTheGroup() {
        SignedInChat app = new SignedInChat("group.rename@example.org");
        // Made through the contact flow, since the editor is for a group made in the app.
        Conversation group = GroupCreateFromContactTest.create(app, "Hikers");
        GroupInfoFragmentView info = app.openGroupInfo(group);

        // the edit item (id 91) opens the editor
        assertTrue(shadowOf(info.requireActivity()).clickMenuItem(91));
        Intent edit = shadowOf(info.requireActivity()).getNextStartedActivity();
        // The editor is a GroupAddMemberActivity built from the recorded intent, since Robolectric
        // only records started activities.
        GroupAddMemberActivity editor = Robolectric.buildActivity(GroupAddMemberActivity.class, edit).setup().get();
        SignedInChat.idle();
        EditText name = SignedInChat.find(editor.getWindow().getDecorView(), EditText.class);
        // The field opens holding the group's current name.
        assertEquals("Hikers", name.getText().toString());
        Menu bar = ((Toolbar) editor.findViewById(R.id.toolbar)).getMenu();

        // a blank name disables confirm: a tap does nothing
        name.setText("   ");
        // A name of only spaces counts as blank.
        assertFalse(bar.getItem(0).isEnabled());
        bar.performIdentifierAction(bar.getItem(0).getItemId(), 0);
        // The editor stays open because the disabled item did nothing.
        assertFalse(editor.isFinishing());

        name.setText("Climbers");
        bar.performIdentifierAction(bar.getItem(0).getItemId(), 0);
        SignedInChat.idle();
        assertTrue(editor.isFinishing());
        // The conversation's group takes the new name at once. The record fetched by group id is
        // polled, since it may be updated later.
        assertEquals("Climbers", app.engine.getTransportService().getConversationByName(group.getConversationJid())
                .getZangiGroup().getFiledName());
        assertTrue(SignedInSession.waitFor(() -> "Climbers".equals(
                app.engine.getTransportService().getGroupById(group.getGroupId()).getFiledName())));
    }
}
