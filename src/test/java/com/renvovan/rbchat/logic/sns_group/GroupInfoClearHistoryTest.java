/*
 * Checks that the clear-history action of the group-info screen wipes a group's messages from the
 * phone. Bob posts to a fresh group on his own IM connection, and the test waits until the group's
 * alarm entry previews the text. Search must find the message before the clear, so its absence
 * after the clear means it was removed rather than never stored. The clear is confirmed through
 * the screen's dialog, and the test waits for the success toast.
 */
package com.renvovan.rbchat.logic.sns_group;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.google.gson.Gson;
import com.renvovan.rainbowchat.http.logic.dto.GroupEntity;
import com.renvovan.rainbowchat.im.dto.MsgBody4Group;
import com.renvovan.rbchat.ImPeer;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.cache.AlarmsProvider;
import com.renvovan.rbchat.logic.search.SearchMainActivityTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.image.IntentFactory;

import static com.renvovan.rbchat.AppStart.await;
import static org.junit.Assert.*;

/**
 * The group settings' "clear history" (GroupInfoActivity), in a JVM of its own (the pom's own-jvm list): the group
 * and friend message stores keep the app of the test that first used them in static fields, so after other tests
 * they may open the databases of different tests.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class GroupInfoClearHistoryTest {

    @Test
    public void clearsTheGroupsHistoryOnThePhone() throws Exception {
        GroupInfoActivityTest.logInAsAlice();
        GroupEntity group = GroupInfoActivityTest.newGroup("400001", "400002");
        try (ImPeer bob = ImPeer.logIn("bob@example.com", "bob123")) {
            // A group message from Bob's uid 400002 to the new group, sent on Bob's own
            // connection.
            bob.send(44, "0", new Gson().toJson(MsgBody4Group.constructGroupChatMsgBody(0, "400002", "Bob", group.getG_id(), "Minutes of the meeting", null, null)));
            AlarmsProvider alarms = MyApplication.getInstance().getImManager().getAlarmsProvider();
            // String.valueOf turns a null preview into the text "null", so the check does not
            // throw while the alarm is still being filled.
            await(() -> alarms.findAlarm(9, group.getG_id()) != null && String.valueOf(alarms.findAlarm(9, group.getG_id()).getContentPreview()).contains("Minutes of the meeting"));
        }
        // This search must succeed first; otherwise the false result after clearing would prove
        // nothing.
        assertTrue(SearchMainActivityTest.findsChatMessages("Minutes of the meeting"));
        GroupInfoActivity info = Robolectric.buildActivity(GroupInfoActivity.class,
                IntentFactory.newGroupInfoIntent(RuntimeEnvironment.getApplication(), group)).setup().get();

        info.findViewById(R.id.groupchat_groupinfo_clearhHistoryBtn).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Only the end of the success toast is matched, and String.valueOf keeps the poll from
        // throwing before any toast exists.
        await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).endsWith("聊天记录清空成功！"));
        assertFalse(SearchMainActivityTest.findsChatMessages("Minutes of the meeting"));
    }
}
