/*
 * Drives the group chat screen under Robolectric against a live server and IM peers: each test
 * logs the app in, usually creates a group over HTTP and puts it in the app's cache, opens
 * GroupChattingActivity for it, works its views and then waits with await until a peer's received
 * packets or the message list show the result. The private helpers keep no state: find,
 * clickInWindows and checkBoxOf walk view trees, texts reads the Message texts out of the list
 * adapter, and rows and members build the request bodies. newGroup is called only after
 * logInAsAlice has let the login's own group load settle.
 */
package com.renvovan.rbchat.logic.chat_group;

import android.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.gson.Gson;
import com.renvovan.rainbowchat.http.logic.dto.GroupEntity;
import com.renvovan.rainbowchat.http.logic.dto.GroupMemberEntity;
import com.renvovan.rainbowchat.im.dto.MsgBody4Group;
import com.renvovan.rbchat.AppStart;
import com.renvovan.rbchat.ImPeer;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.logic.chat_root.model.Message;
import com.renvovan.rbchat.logic.chat_root.model.MessageExt;
import com.renvovan.rbchat.logic.chat_root.targetchoose.TargetChooseActivity;
import com.renvovan.rbchat.logic.sns_group.GroupInfoActivity;
import com.renvovan.rbchat.network.http.HttpRestHelper;

import net.x52im.mobileimsdk.server.protocal.Protocal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.IntStream;

import app.image.IntentFactory;
import app.messaging.GroupMessageHelper;
import connection.ConnectionManager;

import static com.renvovan.rbchat.AppStart.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * With LazyApplication ON the application object is made only when first asked for, so the
 * explicit RuntimeEnvironment.getApplication() in one test fixes the point at which it is created.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class GroupChattingActivityTest {

    /**
     * A text typed and sent must reach bob as a typeu 45 packet naming the group as target and
     * 400001 as sender, then show in the list with the input cleared; a typeu 44 packet from bob
     * must show in the list too.
     */
    @Test
    public void sendsToTheGroupAndShowsWhatAMemberSends() throws Exception {
        logInAsAlice();
        GroupEntity group = newGroup("400001", "400002");

        try (ImPeer bob = ImPeer.logIn("bob@example.com", "bob123")) {
            GroupChattingActivity chat = Robolectric.buildActivity(GroupChattingActivity.class, IntentFactory.newGroupChattingIntent(
                    RuntimeEnvironment.getApplication(), group.getG_id(), group.getG_name())).setup().get();
            ListView list = chat.findViewById(R.id.multi_chatting_list_view_listView);

            ((EditText) chat.findViewById(R.id.multi_chatting_list_view_msgEdit)).setText("hello team");
            chat.findViewById(R.id.multi_chatting_list_view_sendBtn).performClick();
            // Matches only the packet carrying this exact text, so any other packet bob receives
            // is passed over.
            Predicate<Protocal> helloTeam = p -> p.getTypeu() == 45 && "hello team".equals(new Gson().fromJson(p.getDataContent(), MsgBody4Group.class).getM());
            await(() -> bob.received(helloTeam) != null);
            MsgBody4Group sent = new Gson().fromJson(bob.received(helloTeam).getDataContent(), MsgBody4Group.class);
            assertEquals(group.getG_id(), sent.getT());
            assertEquals("400001", sent.getF());
            await(() -> texts(list).contains("hello team"));
            // Checked only after the list holds the text, so the input is known to be cleared by
            // the time the send is shown.
            assertEquals("", ((EditText) chat.findViewById(R.id.multi_chatting_list_view_msgEdit)).getText().toString());

            // The receiver is "0" and the body holds sender 400002, nickname, group id and text,
            // with the two last arguments null.
            bob.send(44, "0", new Gson().toJson(MsgBody4Group.constructGroupChatMsgBody(0, "400002", "Bob", group.getG_id(), "hi Alice", null, null)));
            await(() -> texts(list).contains("hi Alice"));
        }
    }

    /** An @ typed inside the text opens the member list; the chosen member is put in there and is named in the sent message. */
    @Test
    public void anAtTypedInsideTheTextMentionsTheChosenMember() throws Exception {
        logInAsAlice();
        GroupEntity group = newGroup("400001", "400002");

        try (ImPeer bob = ImPeer.logIn("bob@example.com", "bob123")) {
            GroupChattingActivity chat = Robolectric.buildActivity(GroupChattingActivity.class, IntentFactory.newGroupChattingIntent(
                    RuntimeEnvironment.getApplication(), group.getG_id(), group.getG_name())).setup().get();
            EditText input = chat.findViewById(R.id.multi_chatting_list_view_msgEdit);
            // Worked example: "hi there" with the caret at 3 and "@" inserted there gives "hi
            // @there"; the insert itself starts the member picker.
            input.setText("hi there");
            input.setSelection(3);
            input.getText().insert(3, "@");
            // The insert must have started an activity for result with request code 7788, with no
            // other start queued before it.
            ShadowActivity.IntentForResult picker = shadowOf(chat).getNextStartedActivityForResult();
            assertEquals(7788, picker.requestCode);
            ArrayList<GroupMemberEntity> chosen = members("400002");
            chosen.get(0).setNickname("Bob");
            // The result carries the chosen members as a JSON list under selectedAtMembersJson, as
            // the picker would return them.
            shadowOf(chat).receiveResult(picker.intent, android.app.Activity.RESULT_OK,
                    new android.content.Intent().putExtra("selectedAtMembersJson", new Gson().toJson(chosen)));
            // The nickname goes in after the "@" followed by a space, turning "hi @there" into "hi
            // @Bob there".
            assertEquals("hi @Bob there", input.getText().toString());

            chat.findViewById(R.id.multi_chatting_list_view_sendBtn).performClick();
            Predicate<Protocal> mention = p -> p.getTypeu() == 45 && "hi @Bob there".equals(new Gson().fromJson(p.getDataContent(), MsgBody4Group.class).getM());
            await(() -> bob.received(mention) != null);
            // The m2 field of the sent body carries the mentioned uids as a JSON array.
            assertEquals("[\"400002\"]", new Gson().fromJson(bob.received(mention).getDataContent(), MsgBody4Group.class).getM2());
        }
    }

    /**
     * After a tap on an empty input, each text goes out once the one before it went; more than five sends in
     * ten seconds stop the sending (the speaking-rate limit). Each sent one ends received, also when its ack came
     * before its send's result.
     */
    @Test
    public void sendsOneMessageAfterAnotherUpToTheSpeakingLimit() throws Exception {
        logInAsAlice();
        GroupEntity group = newGroup("400001", "400002");
        try (ImPeer bob = ImPeer.logIn("bob@example.com", "bob123")) {
            GroupChattingActivity chat = Robolectric.buildActivity(GroupChattingActivity.class, IntentFactory.newGroupChattingIntent(
                    RuntimeEnvironment.getApplication(), group.getG_id(), group.getG_name())).setup().get();
            EditText input = chat.findViewById(R.id.multi_chatting_list_view_msgEdit);
            // A tap with the input still empty comes first, and the loop checks that every later
            // send still goes out after it.
            chat.findViewById(R.id.multi_chatting_list_view_sendBtn).performClick();
            // Six sends, each awaited until bob has it and the input is empty, so the next text is
            // set only after the one before went out.
            for (int i = 1; i <= 6; i++) {
                String text = "update " + i;
                input.setText(text);
                chat.findViewById(R.id.multi_chatting_list_view_sendBtn).performClick();
                await(() -> bob.received(p -> p.getTypeu() == 45 && text.equals(new Gson().fromJson(p.getDataContent(), MsgBody4Group.class).getM())) != null
                        && input.getText().length() == 0);
            }
            // After the sixth send the prohibit view holds "30".
            assertEquals("30", ((TextView) chat.findViewById(R.id.multi_chatting_list_view_prohibitText)).getText().toString());
            ListView list = chat.findViewById(R.id.multi_chatting_list_view_listView);
            // Every one of the six must reach send status 1 in the list; String.valueOf keeps a
            // Message with null text from failing the startsWith.
            await(() -> IntStream.range(0, list.getAdapter().getCount()).mapToObj(list.getAdapter()::getItem)
                    .filter(m -> m instanceof Message && String.valueOf(((Message) m).getText()).startsWith("update ") && ((Message) m).getSendStatus() == 1).count() == 6);

            input.setText("update 7");
            chat.findViewById(R.id.multi_chatting_list_view_sendBtn).performClick();
            // The seventh send is refused at once, with the toast saying all members are muted.
            assertEquals("全员禁言中，暂不能发言", String.valueOf(ShadowToast.getTextOfLatestToast()));
            // The pause and idle give a late seventh send time to arrive, so a count of six shows
            // it never went out.
            Thread.sleep(300);
            shadowOf(android.os.Looper.getMainLooper()).idle();
            assertEquals(6, bob.count(p -> p.getTypeu() == 45));
        }
    }

    /** A sent message whose ack the IM handed over before the send's result stored it shows as received. */
    @Test
    public void aMessageWhoseAckCameBeforeItsSendsResultEndsReceived() throws Exception {
        logInAsAlice();
        GroupEntity group = newGroup("400001", "400002");
        GroupChattingActivity chat = Robolectric.buildActivity(GroupChattingActivity.class, IntentFactory.newGroupChattingIntent(
                RuntimeEnvironment.getApplication(), group.getG_id(), group.getG_name())).setup().get();
        ListView list = chat.findViewById(R.id.multi_chatting_list_view_listView);
        // The ack is handed to ConnectionManager for a fresh fingerprint before any message with
        // that fingerprint is stored; the idle runs any work it posted.
        String fp = Protocal.genFingerPrint();
        ConnectionManager.getInstance().onAck(fp);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Storing the outgoing message afterwards with the same fingerprint must still leave it at
        // send status 1.
        Message sent = GroupMessageHelper.storeMessage(chat, group.getG_id(), MessageExt.createChatMsgEntity_OUTGO_newMsgType("ack check 1", fp, 0));
        await(() -> texts(list).contains("ack check 1"));
        assertEquals(1, sent.getSendStatus());
    }

    /** Several messages chosen with "多选消息" are forwarded one by one to a friend. */
    @Test
    public void forwardsSelectedMessagesOneByOne() throws Exception {
        logInAsAlice();
        GroupEntity group = newGroup("400001", "400002");
        try (ImPeer bob = ImPeer.logIn("bob@example.com", "bob123"); ImPeer carol = ImPeer.logIn("carol@example.com", "carol123")) {
            GroupChattingActivity chat = Robolectric.buildActivity(GroupChattingActivity.class, IntentFactory.newGroupChattingIntent(
                    RuntimeEnvironment.getApplication(), group.getG_id(), group.getG_name())).setup().get();
            ListView list = chat.findViewById(R.id.multi_chatting_list_view_listView);
            bob.send(44, "0", new Gson().toJson(MsgBody4Group.constructGroupChatMsgBody(0, "400002", "Bob", group.getG_id(), "Stand-up at 9", null, null)));
            bob.send(44, "0", new Gson().toJson(MsgBody4Group.constructGroupChatMsgBody(0, "400002", "Bob", group.getG_id(), "Room B", null, null)));
            await(() -> texts(list).contains("Stand-up at 9") && texts(list).contains("Room B"));

            // The long press opens the message's popup menu, which is a window of its own.
            list.getOnItemLongClickListener().onItemLongClick(list, null, texts(list).indexOf("Stand-up at 9"), 0);
            clickInWindows("多选消息");
            // Each tap goes to the check box of a row that checkBoxOf first scrolls into view.
            checkBoxOf(list, "Stand-up at 9").performClick();
            checkBoxOf(list, "Room B").performClick();
            chat.findViewById(R.id.tv_msg_forward).performClick();
            // Picks the one-by-one forward, which opens the target chooser for result.
            clickInWindows("逐条转发");
            ShadowActivity.IntentForResult choose = shadowOf(chat).getNextStartedActivityForResult();
            // The chooser is built from the very intent the chat started, so it carries the chat's
            // request.
            TargetChooseActivity chooser = Robolectric.buildActivity(TargetChooseActivity.class, choose.intent).setup().get();
            ((RadioButton) chooser.findViewById(R.id.target_choose_list_view_friendsRb)).setChecked(true);
            View chooserList = chooser.findViewById(R.id.target_choose_list_listView);
            // Each poll measures and lays out the list at 480 by 800 so that rows for friends
            // loaded since the last poll exist as shown child views that find can reach.
            await(() -> {
                chooserList.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
                chooserList.layout(0, 0, 480, 800);
                return find(chooserList, "Carol") != null;
            });
            View row = find(chooserList, "Carol");
            // Climbs from the name's TextView up to the row container, whose click selects the
            // friend.
            while (row.getId() != R.id.target_choose_list_item_contentLL)
                row = (View) row.getParent();
            row.performClick();
            chooser.getTitleBar().getRightGeneralButton().performClick();
            // The chooser's result code and intent are passed to the chat by hand, then the
            // confirm dialog's positive button starts the forward.
            chat.onActivityResult(choose.requestCode, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

            // Carol must get both texts, each as its own typeu 3 packet whose body field m holds
            // it.
            await(() -> carol.received(p -> p.getTypeu() == 3 && "Stand-up at 9".equals(ImPeer.bodyOf(p).get("m").getAsString())) != null
                    && carol.received(p -> p.getTypeu() == 3 && "Room B".equals(ImPeer.bodyOf(p).get("m").getAsString())) != null);
        }
    }

    /** In "多选消息" a tap on a text holding a web address selects the message and opens no browser. */
    @Test
    public void aTapOnALinkInSelectModeSelectsTheMessage() throws Exception {
        logInAsAlice();
        GroupEntity group = newGroup("400001", "400002");
        try (ImPeer bob = ImPeer.logIn("bob@example.com", "bob123")) {
            ActivityController<GroupChattingActivity> controller = Robolectric.buildActivity(GroupChattingActivity.class, IntentFactory.newGroupChattingIntent(
                    RuntimeEnvironment.getApplication(), group.getG_id(), group.getG_name())).setup();
            ListView list = controller.get().findViewById(R.id.multi_chatting_list_view_listView);
            String link = "see http://example.com/x";
            bob.send(44, "0", new Gson().toJson(MsgBody4Group.constructGroupChatMsgBody(0, "400002", "Bob", group.getG_id(), link, null, null)));
            await(() -> texts(list).contains(link));

            list.getOnItemLongClickListener().onItemLongClick(list, null, texts(list).indexOf(link), 0);
            clickInWindows("多选消息");
            // Called only to scroll the link's row into view; the check box is read later.
            checkBoxOf(list, link);
            TextView text = (TextView) find(list, link);
            float x = text.getTotalPaddingLeft() + text.getLayout().getPrimaryHorizontal(link.length() - 2);
            float y = text.getTotalPaddingTop() + text.getLayout().getLineBaseline(0) - 1;
            while (shadowOf(controller.get()).getNextStartedActivity() != null) ; // what was started before
            long now = android.os.SystemClock.uptimeMillis();
            // A down and an up 50 ms apart at the same point make one tap on the text view.
            text.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
            text.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
            shadowOf(android.os.Looper.getMainLooper()).idle();

            assertTrue(((CheckBox) checkBoxOf(list, link)).isChecked());
            assertNull(shadowOf(controller.get()).getNextStartedActivity());
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void theWorldChannelReachesEveryoneOnline() throws Exception {
        // The world channel has group id "-1" and no group is created for it, so no wait for the
        // login's group load is needed.
        AppStart.logIn("alice@example.com", "alice123");
        try (ImPeer bob = ImPeer.logIn("bob@example.com", "bob123")) {
            GroupChattingActivity chat = Robolectric.buildActivity(GroupChattingActivity.class, IntentFactory.newGroupChattingIntent(
                    RuntimeEnvironment.getApplication(), "-1", "世界频道")).setup().get();
            ListView list = chat.findViewById(R.id.multi_chatting_list_view_listView);

            ((EditText) chat.findViewById(R.id.multi_chatting_list_view_msgEdit)).setText("hello world");
            chat.findViewById(R.id.multi_chatting_list_view_sendBtn).performClick();
            // Both the text in m and the target "-1" in t are checked, so a packet for another
            // group does not match.
            await(() -> bob.received(p -> p.getTypeu() == 45 && "hello world".equals(ImPeer.bodyOf(p).get("m").getAsString())
                    && "-1".equals(ImPeer.bodyOf(p).get("t").getAsString())) != null);

            bob.send(44, "0", new Gson().toJson(MsgBody4Group.constructGroupChatMsgBody(0, "400002", "Bob", "-1", "hi everyone", null, null)));
            await(() -> texts(list).contains("hi everyone"));
        }
    }

    @Test
    public void theTitleOpensTheGroupInfoOrSaysTheGroupIsGone() throws Exception {
        logInAsAlice();
        GroupEntity group = newGroup("400001", "400003");
        GroupChattingActivity chat = Robolectric.buildActivity(GroupChattingActivity.class, IntentFactory.newGroupChattingIntent(
                RuntimeEnvironment.getApplication(), group.getG_id(), group.getG_name())).setup().get();

        while (shadowOf(chat).getNextStartedActivityForResult() != null) ; // what was started before
        // The title's group info button starts GroupInfoActivity for result, possibly after async
        // work, hence the await before reading it.
        chat.findViewById(R.id.widget_title_right_viewGroupInfoBtn).performClick();
        await(() -> shadowOf(chat).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult info = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(GroupInfoActivity.class.getName(), info.intent.getComponent().getClassName());
        assertEquals(1007, info.requestCode);
        // The first value of the intent's group extras is the GroupEntity of this group.
        assertEquals(group.getG_id(), ((GroupEntity) IntentFactory.readGroupInfoExtras(info.intent).get(0)).getG_id());

        // With the group dismissed on the server, the same tap must show an alert titled with
        // general_tip and start nothing.
        HttpRestHelper.dismissGroup("400001", "Alice", group.getG_id());
        chat.findViewById(R.id.widget_title_right_viewGroupInfoBtn).performClick();
        String tip = RuntimeEnvironment.getApplication().getString(com.lanbevex.yzn_pro.R.string.general_tip);
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && tip.equals(String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle())));
        assertNull(shadowOf(chat).getNextStartedActivityForResult());
    }

    @Test
    public void hearsOfTheGroupsEventsAndFindsTheirLinesInItsHistory() throws Exception {
        logInAsAlice();
        // The group is created by 400002 with 400003 as its member; the app's user 400001 is not
        // in it yet.
        String gid = HttpRestHelper.parseGroupEntity((String) HttpRestHelper.submitCreateGroup("400002", "Bob", members("400003")).getReturnValue()).getG_id();

        // Inviting 400001 reaches the app over the IM, and the await waits until the group is in
        // the cache.
        HttpRestHelper.submitInviteToGroup("0", "400002", "Bob", gid, rows(gid, "400001"));
        await(() -> MyApplication.getInstance().getImManager().getGroupsProvider().findGroup(gid) != null);
        // Operator and removed member are the same uid 400003, and the list shows it as that
        // member leaving the group.
        HttpRestHelper.submitRemoveMembers("400003", "Carol", gid, rows(gid, "400003"));
        GroupChattingActivity chat = Robolectric.buildActivity(GroupChattingActivity.class, IntentFactory.newGroupChattingIntent(
                RuntimeEnvironment.getApplication(), gid, "Bob、Carol")).setup().get();
        ListView list = chat.findViewById(R.id.multi_chatting_list_view_listView);
        await(() -> texts(list).containsAll(List.of("\"Bob\"邀请\"Alice\"加入了群聊", "\"Carol\"退出了群聊")));

        // Removing 400001 by 400002 must add the removal line and take the group out of the app's
        // cache.
        HttpRestHelper.submitRemoveMembers("400002", "Bob", gid, rows(gid, "400001"));
        await(() -> texts(list).contains("\"Bob\"将\"Alice\"移出了群聊")
                && MyApplication.getInstance().getImManager().getGroupsProvider().findGroup(gid) == null);
    }

    @Test
    public void anAdministratorRetractsAnotherMembersMessage() throws Exception {
        AppStart.useServerStandIn();
        // Makes the application object exist before the group is created and before the admin
        // account logs in.
        RuntimeEnvironment.getApplication();
        // The admin account is no member of the group, which holds 400002 and 400030 only.
        String gid = HttpRestHelper.parseGroupEntity((String) HttpRestHelper.submitCreateGroup("400002", "Bob", members("400030")).getReturnValue()).getG_id();
        AppStart.logIn("admin@example.com", "admin123");
        await(() -> MyApplication.getInstance().getImManager().getGroupsProvider().findGroup(gid) != null);
        try (ImPeer bob = ImPeer.logIn("bob@example.com", "bob123")) {
            GroupChattingActivity chat = Robolectric.buildActivity(GroupChattingActivity.class, IntentFactory.newGroupChattingIntent(
                    RuntimeEnvironment.getApplication(), gid, "Bob、Admin")).setup().get();
            ListView list = chat.findViewById(R.id.multi_chatting_list_view_listView);
            String fp = Protocal.genFingerPrint();
            // The fingerprint goes in the body and as the packet's own fingerprint, so the message
            // the admin retracts is the one bob sent.
            bob.send(44, "0", new Gson().toJson(MsgBody4Group.constructGroupChatMsgBody(0, "400002", "Bob", gid, "Off topic", fp, null)), fp);
            await(() -> texts(list).contains("Off topic"));

            // Walks adapter positions rather than texts indices, because the long-press listener
            // takes a position in the adapter.
            int at = 0;
            while (!(list.getAdapter().getItem(at) instanceof Message && "Off topic".equals(((Message) list.getAdapter().getItem(at)).getText())))
                at++;
            list.getOnItemLongClickListener().onItemLongClick(list, null, at, at);
            clickInWindows("管理撤回");
            await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).endsWith("管理员撤回已生效！"));
        }
    }

    /** The group's row tapped twice before its history came: two loads of it, each message listed once. */
    @Test
    public void aGroupOpenedTwiceBeforeItsHistoryCameListsEachMessageOnce() throws Exception {
        logInAsAlice();
        GroupEntity group = newGroup("400001", "400002");
        // The nanoTime suffix makes the text unique, so history left by earlier tests cannot match
        // it.
        String text = "Minutes " + System.nanoTime();
        try (ImPeer bob = ImPeer.logIn("bob@example.com", "bob123")) {
            bob.send(44, "0", new Gson().toJson(MsgBody4Group.constructGroupChatMsgBody(0, "400002", "Bob", group.getG_id(), text, null, null)));
            // Waits until the alarms provider has an entry for the group, after which bob logs out
            // before any screen opens.
            await(() -> MyApplication.getInstance().getImManager().getAlarmsProvider().findAlarm(9, group.getG_id()) != null); // its push came
        }
        android.content.Intent open = IntentFactory.newGroupChattingIntent(RuntimeEnvironment.getApplication(), group.getG_id(), group.getG_name());
        // Both screens are created from the same intent before either is shown, so two history
        // loads for the group run at once.
        ActivityController<GroupChattingActivity> first = Robolectric.buildActivity(GroupChattingActivity.class, open).create();
        ActivityController<GroupChattingActivity> second = Robolectric.buildActivity(GroupChattingActivity.class, open).create();
        // Only the second screen is brought on screen and its list is the one checked.
        ListView list = second.start().resume().visible().get().findViewById(R.id.multi_chatting_list_view_listView);

        await(() -> texts(list).contains(text));
        Thread.sleep(1000); // both loads are in
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Exactly one copy of the text may be in the list once both loads are in; the list is
        // printed on failure.
        assertEquals(texts(list).toString(), 1, texts(list).stream().filter(text::equals).count());
        // The first controller was only created, so it is destroyed directly.
        first.destroy();
        second.pause().stop().destroy();
    }

    /** The member rows of an invite or removal: [group, user, nickname]. */
    private static ArrayList<ArrayList<String>> rows(String gid, String uid) {
        // The nickname column is left empty.
        return new ArrayList<>(List.of(new ArrayList<>(List.of(gid, uid, ""))));
    }

    /** Logs in as Alice and lets the groups the login loads reach the cache (so they replace nothing added later). */
    private static void logInAsAlice() throws Exception {
        AppStart.logIn("alice@example.com", "alice123");
        // Waits until a group the login loads is in the cache, then sleeps and idles so the rest
        // of that load's posted work finishes before the test adds anything.
        await(() -> MyApplication.getInstance().getImManager().getGroupsProvider().findGroup("0000000001") != null);
        Thread.sleep(300);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** The check box of the message's row, scrolled to as a user would. */
    private static View checkBoxOf(ListView list, String text) {
        // Selects the row by its index among the Message texts and idles 100 ms so the list lays
        // out around it.
        list.setSelection(texts(list).indexOf(text));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        // Child index is the position minus the first visible position, since only laid-out rows
        // are children.
        return list.getChildAt(texts(list).indexOf(text) - list.getFirstVisiblePosition()).findViewById(R.id.mv_chat_checkbox);
    }

    /** Clicks the view showing the label in any window (the popup menus are windows of their own). */
    private static void clickInWindows(String label) {
        // Every window root is searched, the activity's own and each popup's.
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        for (String name : windows.getViewRootNames()) {
            View item = find(windows.getRootView(name), label);
            if (item != null) {
                // Clicks the first match only, in the order the root names come.
                item.performClick();
                return;
            }
        }
        // Fails the test when no window shows the label.
        fail("nothing shows " + label);
    }

    /**
     * Depth-first search returning the first shown TextView, in child order, whose text equals the
     * given one; null when none does.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.equals(String.valueOf(((TextView) view).getText())) && view.isShown())
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    /**
     * Only Message items are taken, in adapter order, so an index here matches an adapter position
     * only while no other kind of item comes before it.
     */
    private static List<String> texts(ListView list) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i) instanceof Message)
                texts.add(((Message) list.getAdapter().getItem(i)).getText());
        return texts;
    }

    /** A new group on the server owned by the first user, with the others, and in the app's group list. */
    private static GroupEntity newGroup(String owner, String... others) {
        // The group has no owner nickname and is put in the cache directly, so the chat screen
        // finds it without waiting for a sync.
        GroupEntity group = HttpRestHelper.parseGroupEntity((String) HttpRestHelper.submitCreateGroup(owner, null, members(others)).getReturnValue());
        MyApplication.getInstance().getImManager().getGroupsProvider().addGroup(group);
        return group;
    }

    /** The members a group is created with. */
    private static ArrayList<GroupMemberEntity> members(String... uids) {
        // Each member carries only its uid.
        ArrayList<GroupMemberEntity> members = new ArrayList<>();
        for (String uid : uids) {
            GroupMemberEntity m = new GroupMemberEntity();
            m.setUser_uid(uid);
            members.add(m);
        }
        return members;
    }
}
