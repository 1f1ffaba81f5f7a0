/*
 * Tests the member picker, GroupMemberActivity, as opened for three jobs: creating a group from
 * ticked friends, removing members from the group-info page, and handing ownership to another
 * member. tick selects rows by clicking a row's content view as a user would, and the title bar's
 * right button confirms. Outcomes are read back from the server through memberUids and the group
 * info. In the two group-info cases the picker's result is fed to GroupInfoActivity by hand so its
 * refreshed views can be checked.
 */
package com.renvovan.rbchat.logic.sns_group;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.renvovan.rainbowchat.http.logic.dto.GroupEntity;
import com.renvovan.rainbowchat.http.logic.dto.GroupMemberEntity;
import com.renvovan.rbchat.AppStart;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.logic.chat_group.GroupChattingActivity;
import com.renvovan.rbchat.network.http.HttpRestHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.Set;
import java.util.stream.Collectors;

import app.image.IntentFactory;

import static com.renvovan.rbchat.AppStart.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class GroupMemberActivityTest {

    @Test
    public void createsAGroupFromTheTickedFriendsAndOpensItsChat() throws Exception {
        AppStart.logIn("alice@example.com", "alice123");
        // The picker lists Alice's roster, so at least two friends must be cached before it opens.
        await(() -> MyApplication.getInstance().getImManager().getCacheProvider().getRosterCount() >= 2);

        GroupMemberActivity picker = Robolectric.buildActivity(GroupMemberActivity.class,
                IntentFactory.newGroupMemberIntent(RuntimeEnvironment.getApplication(), 0, null, false, null)).setup().get();
        ListView list = picker.findViewById(R.id.groupchat_groupmember_list_listView);
        await(() -> list.getAdapter().getCount() >= 2);
        tick(list, "400002");
        tick(list, "400003");
        View confirm = picker.getTitleBar().getRightGeneralButton();
        // With two friends ticked, the confirm button is enabled.
        assertTrue(confirm.isEnabled());
        confirm.performClick();

        // The group is created on the server asynchronously, so the started activity is peeked
        // until present and only then consumed.
        await(() -> shadowOf(picker).peekNextStartedActivity() != null);
        Intent chat = shadowOf(picker).getNextStartedActivity();
        assertEquals(GroupChattingActivity.class.getName(), chat.getComponent().getClassName());
        // The new group's id comes from the chat intent's extra, the only place the test learns
        // it.
        String gid = chat.getStringExtra("__gid__");
        assertNotNull(MyApplication.getInstance().getImManager().getGroupsProvider().findGroup(gid));
        // Alice, as creator, is a member together with the two ticked friends.
        assertEquals(Set.of("400001", "400002", "400003"), memberUids(gid));
        assertTrue(picker.isFinishing());
    }

    @Test
    public void theOwnerRemovesAMemberFromTheGroupInfoPage() throws Exception {
        GroupInfoActivityTest.logInAsAlice();
        GroupEntity group = GroupInfoActivityTest.newGroup("400001", "400002", "400003");
        GroupInfoActivity info = Robolectric.buildActivity(GroupInfoActivity.class,
                IntentFactory.newGroupInfoIntent(RuntimeEnvironment.getApplication(), group)).setup().get();
        info.findViewById(R.id.groupchat_groupinfo_membersBtn).performClick();
        Intent started = shadowOf(info).getNextStartedActivity();
        GroupMemberActivity members = Robolectric.buildActivity(GroupMemberActivity.class, started).setup().get();
        ListView list = members.findViewById(R.id.groupchat_groupmember_list_listView);
        await(() -> list.getAdapter().getCount() == 3);

        // The owner's row is ticked too; the label below shows that only one row counts.
        tick(list, "400001"); // the owner cannot tick itself
        tick(list, "400003");
        Button confirm = members.getTitleBar().getRightGeneralButton();
        // The confirm label shows how many rows are ticked: here 1, for 400003.
        assertEquals("删除(1)", confirm.getText().toString());
        confirm.performClick();

        await(members::isFinishing);
        assertEquals(Set.of("400001", "400002"), memberUids(group.getG_id()));
        // The info screen updates its member count only after it receives the picker's result.
        shadowOf(info).receiveResult(started, shadowOf(members).getResultCode(), shadowOf(members).getResultIntent());
        assertEquals("2人", ((TextView) info.findViewById(R.id.groupchat_groupinfo_members_count)).getText().toString());
    }

    @Test
    public void theOwnerHandsTheGroupToAnotherMember() throws Exception {
        GroupInfoActivityTest.logInAsAlice();
        GroupEntity group = GroupInfoActivityTest.newGroup("400001", "400002", "400003");
        GroupInfoActivity info = Robolectric.buildActivity(GroupInfoActivity.class,
                IntentFactory.newGroupInfoIntent(RuntimeEnvironment.getApplication(), group)).setup().get();
        info.findViewById(R.id.groupchat_groupinfo_invite_transferBtn).performClick();
        Intent started = shadowOf(info).getNextStartedActivity();
        GroupMemberActivity members = Robolectric.buildActivity(GroupMemberActivity.class, started).setup().get();
        ListView list = members.findViewById(R.id.groupchat_groupmember_list_listView);
        // All three are members, but only two rows show because the owner is not offered.
        await(() -> list.getAdapter().getCount() == 2); // the owner is not offered

        tick(list, "400003");
        // Ticking a second member replaces the first choice, so the server's new owner must be
        // 400002.
        tick(list, "400002"); // one choice only: the last
        members.getTitleBar().getRightGeneralButton().performClick();

        await(members::isFinishing);
        assertEquals("400002", GroupInfoActivityTest.serverGroup(group.getG_id(), "400001").getG_owner_user_uid());
        shadowOf(info).receiveResult(started, shadowOf(members).getResultCode(), shadowOf(members).getResultIntent());
        // After the handover Alice is a plain member, so the member buttons show and the owner
        // buttons hide.
        assertEquals(View.VISIBLE, info.findViewById(R.id.groupchat_groupinfo_memberBtns_ll).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.groupchat_groupinfo_ownerBtns_ll).getVisibility());
    }

    /** Taps the row of the friend with this uid, as a user ticks it. */
    static void tick(ListView list, String uid) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (uid.equals(((GroupMemberEntity) list.getAdapter().getItem(i)).getUser_uid())) {
                // The click goes to the content layout of a fresh row view rather than through the
                // list's item click.
                list.getAdapter().getView(i, null, list).findViewById(R.id.groupchat_groupmember_list_item_contentLL).performClick();
                return;
            }
        }
        // A missing uid fails the test instead of leaving the row silently unticked.
        fail("no row for " + uid);
    }

    static Set<String> memberUids(String gid) {
        // The group's members as the server lists them, as a set so that order does not matter.
        return HttpRestHelper.parseGroupMembers((String) HttpRestHelper.queryGroupMembers(gid).getReturnValue())
                .stream().map(GroupMemberEntity::getUser_uid).collect(Collectors.toSet());
    }
}
