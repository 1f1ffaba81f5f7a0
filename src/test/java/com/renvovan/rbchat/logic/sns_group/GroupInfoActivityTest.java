/*
 * Exercises the group-info screen with Alice (400001) logged in. Each test creates a fresh group
 * on the server through newGroup, which also adds it to the local groups cache, and opens
 * GroupInfoActivity on it via open. It then clicks a button and confirms the resulting dialog.
 * Outcomes are awaited on the server (read back with serverGroup), in the screen's text views and
 * in the cache, with toasts and result codes checked where the screen finishes. logInAsAlice must
 * run before newGroup, and other group tests share all three helpers.
 */
package com.renvovan.rbchat.logic.sns_group;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import com.renvovan.rainbowchat.http.logic.dto.GroupEntity;
import com.renvovan.rainbowchat.http.logic.dto.GroupMemberEntity;
import com.renvovan.rbchat.AppStart;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.logic.qrcode.QRCodeGenerateActivity;
import com.renvovan.rbchat.network.http.HttpRestHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import app.image.IntentFactory;

import static com.renvovan.rbchat.AppStart.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class GroupInfoActivityTest {

    @Test
    public void theOwnerRenamesTheGroup() throws Exception {
        logInAsAlice();
        // Alice owns this group, so she is allowed to rename it.
        GroupEntity group = newGroup("400001", "400002");
        GroupInfoActivity info = open(group);

        info.findViewById(R.id.groupchat_groupinfo_groupNameBtn).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.groupchat_groupinfo_edit_gnameView)).setText("Night shift");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The server copy is awaited first, then the label; the cache is read without a wait once
        // the label shows the new name.
        await(() -> "Night shift".equals(serverGroup(group.getG_id(), "400001").getG_name()));
        await(() -> "Night shift".equals(((TextView) info.findViewById(R.id.groupchat_groupinfo_groupName_text)).getText().toString()));
        assertEquals("Night shift", MyApplication.getInstance().getImManager().getGroupsProvider().findGroup(group.getG_id()).getG_name());
    }

    @Test
    public void setsMyFirstNicknameInTheGroup() throws Exception {
        logInAsAlice();
        // The app creates a group with the owner's nickname in it, so the one returned here
        // carries Bob's view of the group.
        GroupEntity group = newGroup("400002", "400001"); // Alice joins with no nickname in it
        // Reading the group back for 400001 gives the screen Alice's own view, with no nickname
        // set.
        GroupInfoActivity info = open(serverGroup(group.getG_id(), "400001"));

        info.findViewById(R.id.groupchat_groupinfo_nickNameInGroupBtn).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.groupchat_groupinfo_edit_nickname_in_groupView)).setText("Ali");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The nickname is checked on the server as Alice's own and then on the screen's label.
        await(() -> "Ali".equals(serverGroup(group.getG_id(), "400001").getNickname_ingroup()));
        await(() -> "Ali".equals(((TextView) info.findViewById(R.id.groupchat_groupinfo_nickNameInGroup_text)).getText().toString()));
    }

    @Test
    public void theOwnerCannotLeaveButDismissesTheGroup() throws Exception {
        logInAsAlice();
        GroupEntity group = newGroup("400001", "400003");
        GroupInfoActivity info = open(group);

        info.findViewById(R.id.groupchat_groupinfo_invite_exitGroupBtn).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Running the queued main-thread work makes the toast exist before it is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Confirming the leave dialog does not remove the owner; only a warning toast appears.
        assertEquals("\u26a0 您是本群群主，请使用\"解散本群\"!", ShadowToast.getTextOfLatestToast());

        info.findViewById(R.id.groupchat_groupinfo_invite_dismissBtn).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Dismissing finishes the screen with result code 2001 and removes the group both from the
        // server (its info comes back null) and from Alice's cache.
        await(info::isFinishing);
        assertEquals("\u2714 此群已被您成功解散！", ShadowToast.getTextOfLatestToast());
        assertEquals(2001, shadowOf(info).getResultCode());
        assertNull(HttpRestHelper.submitGetGroupInfo(group.getG_id(), "400001").getReturnValue());
        assertNull(MyApplication.getInstance().getImManager().getGroupsProvider().findGroup(group.getG_id()));
    }

    @Test
    public void aMemberHearsOfTheNewNameCannotRenameAndLeavesTheGroup() throws Exception {
        logInAsAlice();
        GroupEntity group = newGroup("400002", "400001");
        // Bob renames the group over HTTP, outside Alice's app; the wait on her cache shows the
        // change reached her app before the screen opens.
        HttpRestHelper.updateGroupName("Bob's crew", group.getG_id(), "400002", "Bob");
        await(() -> "Bob's crew".equals(MyApplication.getInstance().getImManager().getGroupsProvider().findGroup(group.getG_id()).getG_name()));
        GroupInfoActivity info = open(serverGroup(group.getG_id(), "400001"));

        info.findViewById(R.id.groupchat_groupinfo_groupNameBtn).performClick();
        // A member's tap on rename shows a toast instead of a dialog, so the toast is read at
        // once.
        assertEquals("\u26a0 只有群主可以修改群名称!", ShadowToast.getTextOfLatestToast());

        info.findViewById(R.id.groupchat_groupinfo_invite_exitGroupBtn).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        await(info::isFinishing);
        assertEquals("\u2714 您已退出此群！", ShadowToast.getTextOfLatestToast());
        // Leaving finishes the screen with result code 2002, unlike the 2001 of a dismissal.
        assertEquals(2002, shadowOf(info).getResultCode());
        // Leaving is seen on the server as Alice's in-group flag "0"; the group itself still
        // exists for the owner.
        assertEquals("0", serverGroup(group.getG_id(), "400001").getImIsInGroup());
    }

    @Test
    public void theGroupsQrCodeSaysWhenItWasCreated() throws Exception {
        logInAsAlice();
        GroupEntity group = newGroup("400001", "400002");
        GroupInfoActivity info = open(group);

        info.findViewById(R.id.groupchat_groupinfo_qrcodeBtn).performClick();
        // The QR screen is built from the intent the button started, as the system would start it.
        QRCodeGenerateActivity qr = Robolectric.buildActivity(QRCodeGenerateActivity.class, shadowOf(info).getNextStartedActivity()).setup().get();
        // The description is the prefix followed by the group's create_time exactly as the create
        // call returned it.
        assertEquals("创建于 " + group.getCreate_time(), ((TextView) qr.findViewById(R.id.qrcode_generate_activity_descView)).getText().toString());
    }

    /** Logs in as Alice and lets the groups the login loads reach the cache (so they replace nothing added later). */
    static void logInAsAlice() throws Exception {
        AppStart.logIn("alice@example.com", "alice123");
        // Group 0000000001 is one of those the login loads; its arrival shows the load has begun
        // reaching the cache.
        await(() -> MyApplication.getInstance().getImManager().getGroupsProvider().findGroup("0000000001") != null);
        // The fixed sleep and the looper idle give the rest of that load time to finish before any
        // test adds its own group.
        Thread.sleep(300);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static GroupInfoActivity open(GroupEntity group) {
        return Robolectric.buildActivity(GroupInfoActivity.class,
                IntentFactory.newGroupInfoIntent(RuntimeEnvironment.getApplication(), group)).setup().get();
    }

    /** A new group on the server, owned by the first user (its nickname in the group its own, as the app creates it), with the others. */
    static GroupEntity newGroup(String owner, String... others) {
        ArrayList<GroupMemberEntity> members = new ArrayList<>();
        for (String uid : others) {
            GroupMemberEntity m = new GroupMemberEntity();
            m.setUser_uid(uid);
            members.add(m);
        }
        // The owner's nickname is fetched from the server's user info and passed to the create
        // call; the parsed create reply is the group returned.
        GroupEntity group = HttpRestHelper.parseGroupEntity((String) HttpRestHelper.submitCreateGroup(owner, HttpRestHelper.parseRosterElement((String) HttpRestHelper.submitGetUserInfo(false, null, owner).getReturnValue()).getNickname(), members).getReturnValue());
        // Adding the group to the cache lets screens that look it up locally find it.
        MyApplication.getInstance().getImManager().getGroupsProvider().addGroup(group);
        return group;
    }

    static GroupEntity serverGroup(String gid, String uid) {
        // The raw return value is also used directly: the dismiss test expects it to be null once
        // the group is gone.
        return HttpRestHelper.parseGroupEntity((String) HttpRestHelper.submitGetGroupInfo(gid, uid).getReturnValue());
    }
}
