/*
 * Robolectric tests for the friend chat screen: each logs Alice in with AppStart and logs a peer
 * in through ImPeer. It then opens FriendChattingActivity with openChatAfterGreeting once the
 * peer's greeting has reached the app's session list. From there it drives the screen and checks
 * either what the peer receives (Protocal packets filtered by typeu and body fields) or what the
 * chat ListView's Message items show. Screens are opened through open so closeScreens destroys
 * them after each test. Helpers find messages in the adapter (messageShowing, holds), scroll them
 * on screen (itemView) and search view trees by text (find, shows, showsContaining). Popup menus
 * are searched through WindowManagerGlobal because they are separate windows.
 */
package com.renvovan.rbchat.logic.chat_friend;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.app.NotificationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.renvovan.rbchat.AppStart;
import com.renvovan.rbchat.ImPeer;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.cache.AlarmsProvider;
import com.renvovan.rbchat.logic.chat_root.model.Message;
import com.renvovan.rbchat.logic.chat_root.msgRecord.MsgRecordActivity;
import com.renvovan.rbchat.logic.chat_root.targetchoose.TargetChooseActivity;
import com.renvovan.rbchat.logic.search.SearchMainActivityTest;

import net.x52im.mobileimsdk.android.conf.ConfigEntity;
import net.x52im.mobileimsdk.server.protocal.Protocal;
import net.x52im.mobileimsdk.server.protocal.c.PLoginInfo;

import org.junit.After;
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

import app.image.IntentFactory;
import connection.ConnectionManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.annotation.experimental.LazyApplication.LazyLoad.ON;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(ON)
public class FriendChattingActivityTest {

    /** The screens a test opened: destroyed after it, as their windows and observers would outlive its app. */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @After
    public void closeScreens() {
        // Each screen is driven through pause, stop and destroy in lifecycle order.
        for (ActivityController<?> screen : opened)
            screen.pause().stop().destroy();
    }

    private <T extends Activity> T open(Class<T> screen, Intent intent) {
        // setup runs create, start and resume, so the activity is fully shown before the test
        // touches its views.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        opened.add(controller);
        return controller.get();
    }

    @Test
    public void sendsATextToAFriendAndShowsTheFriendsReply() throws Exception {
        AppStart.logIn("alice@example.com", "alice123");
        // Bob must be in Alice's roster before the chat opens, so the screen knows him as a
        // friend.
        AppStart.await(() -> MyApplication.getInstance().getImManager().getCacheProvider().findRosterElement("400002") != null);
        try (ImPeer bob = ImPeer.logIn("bob@example.com", "bob123")) {
            FriendChattingActivity chat = openChatAfterGreeting(bob);
            EditText input = chat.findViewById(R.id.chatting_list_view_msgEdit);
            input.setText("Hello Bob");
            chat.findViewById(R.id.chatting_list_view_sendBtn).performClick();

            // The predicate matches a packet of typeu 3 whose body's "m" is the text that was
            // typed.
            Predicate<Protocal> hello = p -> p.getTypeu() == 3 && "Hello Bob".equals(ImPeer.bodyOf(p).get("m").getAsString());
            AppStart.await(() -> bob.received(hello) != null);
            Protocal toBob = bob.received(hello);
            // Both the packet's sender and the body's "f" field must be Alice's uid.
            assertEquals("400001", toBob.getFrom());
            assertEquals("400001", ImPeer.bodyOf(toBob).get("f").getAsString());
            AppStart.await(() -> holds(chat.findViewById(R.id.chatting_list_view_listView), "Hello Bob"));
            // After sending, the input is emptied.
            assertEquals("", input.getText().toString());

            bob.send(3, "400001", bob.body(0, "400001", "Hi Alice"));
            ListView list = chat.findViewById(R.id.chatting_list_view_listView);
            AppStart.await(() -> holds(list, "Hi Alice"));
            // Bob's reply arrived last, so it is the last adapter item.
            Message reply = (Message) list.getAdapter().getItem(list.getAdapter().getCount() - 1);
            assertFalse(reply.isOutgoing());
            // itemView scrolls the reply on screen, so its laid-out view can be searched for the
            // text.
            assertTrue(shows(itemView(list, reply), "Hi Alice"));
        }
    }

    /** A tap of send on an empty input sends nothing and leaves sending possible. */
    @Test
    public void sendsAfterATapOnAnEmptyInput() throws Exception {
        AppStart.logIn("alice@example.com", "alice123");
        AppStart.await(() -> MyApplication.getInstance().getImManager().getCacheProvider().findRosterElement("400002") != null);
        try (ImPeer bob = ImPeer.logIn("bob@example.com", "bob123")) {
            FriendChattingActivity chat = openChatAfterGreeting(bob);
            // The tap on the empty input comes first; the test only passes if the following send
            // still reaches Bob.
            chat.findViewById(R.id.chatting_list_view_sendBtn).performClick();
            ((EditText) chat.findViewById(R.id.chatting_list_view_msgEdit)).setText("Are you there?");
            chat.findViewById(R.id.chatting_list_view_sendBtn).performClick();
            AppStart.await(() -> bob.received(p -> p.getTypeu() == 3 && "Are you there?".equals(ImPeer.bodyOf(p).get("m").getAsString())) != null);
        }
    }

    /** A reply quoting the friend's message reaches the friend with the quote. */
    @Test
    public void aQuoteReachesTheFriendWithTheQuotedMessage() throws Exception {
        AppStart.logIn("alice@example.com", "alice123");
        AppStart.await(() -> MyApplication.getInstance().getImManager().getCacheProvider().findRosterElement("400002") != null);
        try (ImPeer bob = ImPeer.logIn("bob@example.com", "bob123")) {
            FriendChattingActivity chat = openChatAfterGreeting(bob);
            ListView list = chat.findViewById(R.id.chatting_list_view_listView);
            // The returned fingerprint is what the quote must name as quote_fp.
            String questionFp = bob.send(3, "400001", bob.body(0, "400001", "Which room?"));
            AppStart.await(() -> holds(list, "Which room?"));

            // A long press on the question opens its popup menu, where "引用" starts a quote.
            longPress(list, messageShowing(list, "Which room?"));
            clickPopupItem("引用");
            ((EditText) chat.findViewById(R.id.chatting_list_view_msgEdit)).setText("Room 4.12");
            chat.findViewById(R.id.chatting_list_view_sendBtn).performClick();
            Predicate<Protocal> reply = p -> p.getTypeu() == 3 && "Room 4.12".equals(ImPeer.bodyOf(p).get("m").getAsString());
            AppStart.await(() -> bob.received(reply) != null);
            JsonObject body = ImPeer.bodyOf(bob.received(reply));
            // The reply body carries the quoted message's fingerprint, its text and its sender's
            // uid.
            assertEquals(questionFp, body.get("quote_fp").getAsString());
            assertEquals("Which room?", body.get("quote_content").getAsString());
            assertEquals("400002", body.get("quote_sender_uid").getAsString());
        }
    }

    /** Several messages chosen with "多选消息" go to another friend as one chat record, which opens in the record viewer. */
    @Test
    public void forwardsSelectedMessagesAsOneRecord() throws Exception {
        AppStart.logIn("alice@example.com", "alice123");
        AppStart.await(() -> MyApplication.getInstance().getImManager().getCacheProvider().findRosterElement("400003") != null);
        try (ImPeer bob = ImPeer.logIn("bob@example.com", "bob123"); ImPeer carol = ImPeer.logIn("carol@example.com", "carol123")) {
            FriendChattingActivity chat = openChatAfterGreeting(bob);
            ListView list = chat.findViewById(R.id.chatting_list_view_listView);
            bob.send(3, "400001", bob.body(0, "400001", "Budget is 12k"));
            bob.send(3, "400001", bob.body(0, "400001", "Deadline is Friday"));
            AppStart.await(() -> holds(list, "Deadline is Friday"));

            // "多选消息" switches the list to selection mode; the checkboxes of both messages are then
            // ticked.
            longPress(list, messageShowing(list, "Budget is 12k"));
            clickPopupItem("多选消息");
            itemView(list, messageShowing(list, "Budget is 12k")).findViewById(R.id.mv_chat_checkbox).performClick();
            itemView(list, messageShowing(list, "Deadline is Friday")).findViewById(R.id.mv_chat_checkbox).performClick();
            chat.findViewById(R.id.tv_msg_forward).performClick();
            // "合并转发" forwards the selected messages as one record and starts the target chooser
            // for a result.
            clickPopupItem("合并转发");
            // The chooser was only recorded as started, so it is built from its intent with open.
            ShadowActivity.IntentForResult choose = shadowOf(chat).getNextStartedActivityForResult();
            TargetChooseActivity chooser = open(TargetChooseActivity.class, choose.intent);
            ((RadioButton) chooser.findViewById(R.id.target_choose_list_view_friendsRb)).setChecked(true);
            pickAndConfirm(chooser, "Carol");
            // Robolectric does not return results between the manually built activities, so the
            // chooser's result is handed to the chat directly; a confirm dialog follows.
            chat.onActivityResult(choose.requestCode, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

            // The record arrives as typeu 3 with body type 10002.
            Predicate<Protocal> record = p -> p.getTypeu() == 3 && ImPeer.bodyOf(p).get("ty").getAsInt() == 10002;
            AppStart.await(() -> carol.received(record) != null);
            String content = ImPeer.bodyOf(carol.received(record)).get("m").getAsString();
            // The record's content must hold the text of both selected messages.
            assertTrue(content, content.contains("Budget is 12k") && content.contains("Deadline is Friday"));

            // Alice's chat with Carol (400003) is opened to find the record she sent there.
            FriendChattingActivity toCarol = open(FriendChattingActivity.class,
                    IntentFactory.newFriendChattingIntent(RuntimeEnvironment.getApplication(), "400003"));
            ListView carolList = toCarol.findViewById(R.id.chatting_list_view_listView);
            AppStart.await(() -> messageOfType(carolList, 10002) != null);
            // Tapping the record's bubble starts the record viewer, which is then built from that
            // intent.
            itemView(carolList, messageOfType(carolList, 10002)).findViewById(R.id.mv_chatcontent_main_layout).performClick();
            Intent viewer = shadowOf(toCarol).getNextStartedActivity();
            MsgRecordActivity records = open(MsgRecordActivity.class, viewer);
            ListView recordList = records.findViewById(R.id.multi_chatting_list_view_listView);
            AppStart.await(() -> holds(recordList, "Budget is 12k") && holds(recordList, "Deadline is Friday"));
        }
    }

    @Test
    public void aWorkflowNoticeOpensItsPageWithMyTokenOnlyOnTheAppsOwnServer() throws Exception {
        AppStart.logIn("alice@example.com", "alice123");
        AppStart.await(() -> MyApplication.getInstance().getImManager().getCacheProvider().findRosterElement("400002") != null);
        try (ImPeer bob = ImPeer.logIn("bob@example.com", "bob123")) {
            FriendChattingActivity chat = openChatAfterGreeting(bob);
            ListView list = chat.findViewById(R.id.chatting_list_view_listView);
            // The first notice links to a page under AppConfig.webBaseUrl; the second links
            // elsewhere.
            String own = com.renvovan.rbchat.AppConfig.webBaseUrl + "/pages/workFlow/record/record?id=7";
            // Both notices are type 10005 bodies whose content is JSON with a title and an
            // appLink.
            bob.send(3, "400001", bob.body(10005, "400001", "{\"title\":\"Leave\",\"appLink\":\"" + own + "\"}"));
            bob.send(3, "400001", bob.body(10005, "400001", "{\"title\":\"Leave\",\"appLink\":\"http://example.org/form?id=7\"}"));
            List<Message> notices = new ArrayList<>();
            // The list of notices is rebuilt on each poll, so the clear keeps earlier polls from
            // adding duplicates.
            AppStart.await(() -> {
                notices.clear();
                for (int i = 0; i < list.getAdapter().getCount(); i++)
                    if (((Message) list.getAdapter().getItem(i)).getMsgType() == 10005)
                        notices.add((Message) list.getAdapter().getItem(i));
                return notices.size() == 2;
            });

            // The token expected in the link is the IM manager's current access token.
            String token = MyApplication.getInstance().getImManager().accessToken;
            itemView(list, notices.get(0)).findViewById(R.id.mv_chatcontent_main_layout).performClick();
            // A link on the app's own server gets "&isPhone=1&token=" plus the token appended;
            // e.g. ".../record?id=7" becomes ".../record?id=7&isPhone=1&token=" followed by the
            // token.
            assertEquals(own + "&isPhone=1&token=" + token, shadowOf(chat).getNextStartedActivity().getStringExtra("__url__"));
            itemView(list, notices.get(1)).findViewById(R.id.mv_chatcontent_main_layout).performClick();
            // The outside link gets only "&isPhone=1", with no token.
            assertEquals("http://example.org/form?id=7&isPhone=1", shadowOf(chat).getNextStartedActivity().getStringExtra("__url__"));
        }
    }

    @Test
    public void opensAChatWithTheHistoryAndTheFriendsLiveStatus() throws Exception {
        AppStart.logIn("alice@example.com", "alice123");
        AppStart.await(() -> MyApplication.getInstance().getImManager().getCacheProvider().findRosterElement("400003") != null);
        try (ImPeer carol = ImPeer.logIn("carol@example.com", "carol123")) {
            // Carol writes while no chat is open, so the message is meant to raise a notification.
            String fp = carol.send(3, "400001", carol.body(0, "400001", "Lunch at noon?"));
            AppStart.await(() -> carol.acked(fp));
            NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
            // The wait ends once any posted notification's text is the message.
            AppStart.await(() -> shadowOf(notifications).getAllNotifications().stream()
                    .anyMatch(n -> "Lunch at noon?".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))));

            FriendChattingActivity chat = open(FriendChattingActivity.class,
                    IntentFactory.newFriendChattingIntent(RuntimeEnvironment.getApplication(), "400003"));
            ListView list = chat.findViewById(R.id.chatting_list_view_listView);
            AppStart.await(() -> holds(list, "Lunch at noon?"));
            // The history loaded as the chat opens includes Carol's earlier message.
            assertTrue(shows(itemView(list, messageShowing(list, "Lunch at noon?")), "Lunch at noon?"));
            assertEquals("Carol", ((TextView) chat.findViewById(R.id.chatting_list_view_nickNameView)).getText().toString());
            // The live status view must come to show "在线" for Carol, who is logged in.
            AppStart.await(() -> "在线".equals(((TextView) chat.findViewById(R.id.chatting_list_view_liveStatusView)).getText().toString()));

            // the background with its watermark is shown near its own size (the watermark's text size), not stretched
            ImageView background = chat.findViewById(R.id.iv_chatting_background);
            Bitmap picture = ((BitmapDrawable) background.getDrawable()).getBitmap();
            // The scale is the larger of the width and height ratios of view to bitmap; e.g. a
            // 900-wide view over a 1000-wide bitmap gives 0.9, which passes, while 1.2 fails.
            float scale = Math.max((float) background.getWidth() / picture.getWidth(), (float) background.getHeight() / picture.getHeight());
            assertTrue("background scaled by " + scale, scale > 0.75f && scale <= 1f);
        }
    }

    @Test
    public void pullingTheListDownLoadsOlderMessages() throws Exception {
        AppStart.logIn("alice@example.com", "alice123");
        AppStart.await(() -> MyApplication.getInstance().getImManager().getCacheProvider().findRosterElement("400002") != null);
        try (ImPeer bob = ImPeer.logIn("bob@example.com", "bob123")) {
            String oldest = "Before the twenty " + System.nanoTime();
            // The oldest message is sent first, followed by twenty fillers and then the greeting,
            // so the chat opens without it.
            bob.send(3, "400001", bob.body(0, "400001", oldest));
            for (int i = 1; i <= 20; i++)
                bob.send(3, "400001", bob.body(0, "400001", "Filler " + i));
            FriendChattingActivity chat = openChatAfterGreeting(bob);
            ListView list = chat.findViewById(R.id.chatting_list_view_listView);
            assertFalse(holds(list, oldest));

            itemView(list, (Message) list.getAdapter().getItem(0)); // a pull at the list's top loads older messages (the chat scrolls to its newest ones)
            View refresh = chat.findViewById(R.id.refresh_layout);
            long t = SystemClock.uptimeMillis();
            // The touch goes down at y 100 and moves to 200 and then 1100 before lifting: a
            // 1000-pixel pull down, which starts loading older messages.
            refresh.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
            refresh.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 100, 200, 0));
            refresh.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 100, 1100, 0));
            refresh.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 100, 1100, 0));
            AppStart.await(() -> holds(list, oldest));
            // The last 21 items are Filler 1 to Filler 20 and then the greeting; e.g. with 30
            // items, item 9 must be Filler 1, so the older page was added in front.
            assertEquals("Filler 1", ((Message) list.getAdapter().getItem(list.getAdapter().getCount() - 21)).getText());
        }
    }

    @Test
    public void revokesMyMessageAndShowsTheFriendsRevoke() throws Exception {
        AppStart.logIn("alice@example.com", "alice123");
        AppStart.await(() -> MyApplication.getInstance().getImManager().getCacheProvider().findRosterElement("400002") != null);
        try (ImPeer bob = ImPeer.logIn("bob@example.com", "bob123")) {
            FriendChattingActivity chat = openChatAfterGreeting(bob);
            ListView list = chat.findViewById(R.id.chatting_list_view_listView);
            ((EditText) chat.findViewById(R.id.chatting_list_view_msgEdit)).setText("Oops, wrong chat");
            chat.findViewById(R.id.chatting_list_view_sendBtn).performClick();
            AppStart.await(() -> holds(list, "Oops, wrong chat"));
            Message mine = messageShowing(list, "Oops, wrong chat");
            // The sent message's fingerprint must appear in the revoke Bob receives.
            String sentFp = mine.getFingerPrintOfProtocal();
            AppStart.await(() -> mine.getSendStatus() == 1); // the server took it: only then it can be revoked

            longPress(list, mine);
            clickPopupItem("撤回消息");
            // The revoke reaches Bob as typeu 3 with body type 91.
            AppStart.await(() -> bob.received(p -> p.getTypeu() == 3 && ImPeer.bodyOf(p).get("ty").getAsInt() == 91) != null);
            JsonObject revoke = ImPeer.bodyOf(bob.received(p -> p.getTypeu() == 3 && ImPeer.bodyOf(p).get("ty").getAsInt() == 91));
            assertTrue(revoke.get("m").getAsString().contains(sentFp));
            // The same Message object turns into type 91 and no longer holds the original text.
            AppStart.await(() -> mine.getMsgType() == 91 && !holds(list, "Oops, wrong chat"));
            // Alice's own revoke is shown with "你撤回了".
            assertTrue(showsContaining(itemView(list, mine), "你撤回了"));

            String bobsFp = bob.send(3, "400001", bob.body(0, "400001", "Bob's typo"));
            AppStart.await(() -> holds(list, "Bob's typo"));
            Message bobs = messageShowing(list, "Bob's typo");
            // Bob's revoke body names the revoked fingerprint, his uid and his nick name, and is
            // sent as type 91.
            JsonObject meta = new JsonObject();
            meta.addProperty("fp", bobsFp);
            meta.addProperty("uid", "400002");
            meta.addProperty("nickName", "Bob");
            bob.send(3, "400001", bob.body(91, "400001", meta.toString()));
            AppStart.await(() -> bobs.getMsgType() == 91 && !holds(list, "Bob's typo"));
            // A revoke by the friend shows the nick name in quotes followed by "撤回了".
            assertTrue(showsContaining(itemView(list, bobs), "\"Bob\" 撤回了"));
        }
    }

    @Test
    public void copiesAMessageAndDeletesItFromTheChat() throws Exception {
        AppStart.logIn("alice@example.com", "alice123");
        AppStart.await(() -> MyApplication.getInstance().getImManager().getCacheProvider().findRosterElement("400002") != null);
        try (ImPeer bob = ImPeer.logIn("bob@example.com", "bob123")) {
            // This message is sent before the chat opens, so it is part of the loaded history.
            bob.send(3, "400001", bob.body(0, "400001", "Room 4.12, code 2741"));
            FriendChattingActivity chat = openChatAfterGreeting(bob);
            ListView list = chat.findViewById(R.id.chatting_list_view_listView);
            bob.send(3, "400001", bob.body(0, "400001", "See you there"));
            AppStart.await(() -> holds(list, "See you there"));

            // "复制内容" puts the message text on the system clipboard.
            longPress(list, messageShowing(list, "Room 4.12, code 2741"));
            clickPopupItem("复制内容");
            ClipboardManager clipboard = RuntimeEnvironment.getApplication().getSystemService(ClipboardManager.class);
            assertEquals("Room 4.12, code 2741", String.valueOf(clipboard.getPrimaryClip().getItemAt(0).getText()));

            longPress(list, messageShowing(list, "Room 4.12, code 2741"));
            // "删除消息" asks for confirmation; the positive button confirms it.
            clickPopupItem("删除消息");
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            AppStart.await(() -> !holds(list, "Room 4.12, code 2741"));
            // Only the chosen message is removed; the later one stays.
            assertTrue(holds(list, "See you there"));
            // Search no longer finds the text, so the message is gone from storage as well as from
            // the list.
            assertFalse(SearchMainActivityTest.findsChatMessages("Room 4.12"));
        }
    }

    @Test
    public void shakesTheFriendsWindowAtMostOnceInTenSecondsAndShowsTheFriendsShake() throws Exception {
        AppStart.logIn("alice@example.com", "alice123");
        AppStart.await(() -> MyApplication.getInstance().getImManager().getCacheProvider().findRosterElement("400002") != null);
        try (ImPeer bob = ImPeer.logIn("bob@example.com", "bob123")) {
            FriendChattingActivity chat = openChatAfterGreeting(bob);
            ListView list = chat.findViewById(R.id.chatting_list_view_listView);
            // The bottom frame holds the panel that the plus button opens.
            View menu = chat.findViewById(R.id.chatting_list_view_bottomContentFL);

            chat.findViewById(R.id.chatting_list_view_plusBtn).performClick();
            // Idling 50 ms lets the panel show, since find only matches shown views.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // "抖一抖" sends a shake, which reaches Bob as body type 10003.
            find(menu, "抖一抖").performClick();
            AppStart.await(() -> bob.received(p -> p.getTypeu() == 3 && ImPeer.bodyOf(p).get("ty").getAsInt() == 10003) != null);
            // The shake's text names the sender, Alice.
            assertEquals("Alice发送了一条抖动消息", ImPeer.bodyOf(bob.received(p -> p.getTypeu() == 3)).get("m").getAsString());
            AppStart.await(() -> holds(list, "Alice发送了一条抖动消息"));

            chat.findViewById(R.id.chatting_list_view_plusBtn).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // A second shake within ten seconds shows the "too fast" toast instead of sending.
            find(menu, "抖一抖").performClick();
            assertTrue(String.valueOf(ShadowToast.getTextOfLatestToast()).endsWith("您的操作太快了，请稍后再试"));
            // The sleep and idle give a wrongly sent second shake time to arrive, so the count of
            // exactly one is meaningful.
            Thread.sleep(300);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(1, bob.count(p -> p.getTypeu() == 3 && ImPeer.bodyOf(p).get("ty").getAsInt() == 10003));

            // Bob's own shake, type 10003, shows its text in Alice's list.
            bob.send(3, "400001", bob.body(10003, "400001", "Bob发送了一条抖动消息"));
            AppStart.await(() -> holds(list, "Bob发送了一条抖动消息"));
        }
    }

    @Test
    public void tappingALinkInAMessageOpensItInTheAppsBrowser() throws Exception {
        AppStart.logIn("alice@example.com", "alice123");
        AppStart.await(() -> MyApplication.getInstance().getImManager().getCacheProvider().findRosterElement("400002") != null);
        try (ImPeer bob = ImPeer.logIn("bob@example.com", "bob123")) {
            FriendChattingActivity chat = openChatAfterGreeting(bob);
            ListView list = chat.findViewById(R.id.chatting_list_view_listView);
            bob.send(3, "400001", bob.body(0, "400001", "https://example.com/plan"));
            AppStart.await(() -> holds(list, "https://example.com/plan"));

            // A down and up at (5, 5) on the message text taps the start of the link.
            View text = itemView(list, messageShowing(list, "https://example.com/plan")).findViewById(R.id.mv_chatcontent);
            long t = SystemClock.uptimeMillis();
            text.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
            text.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
            Intent browser = shadowOf(chat).getNextStartedActivity();
            assertNotNull(browser);
            // The in-app browser gets the link's URL in its "__url__" extra.
            assertEquals("https://example.com/plan", browser.getStringExtra("__url__"));
        }
    }

    @Test
    public void showsAGiftFromTheFriendAndSaysItArrived() throws Exception {
        AppStart.logIn("alice@example.com", "alice123");
        AppStart.await(() -> MyApplication.getInstance().getImManager().getCacheProvider().findRosterElement("400002") != null);
        try (ImPeer bob = ImPeer.logIn("bob@example.com", "bob123")) {
            FriendChattingActivity chat = openChatAfterGreeting(bob);
            ListView list = chat.findViewById(R.id.chatting_list_view_listView);
            // Bob sends a type 3 body with content "flower".
            bob.send(3, "400001", bob.body(3, "400001", "flower"));
            AppStart.await(() -> holds(list, "flower"));
            // The gift's bubble shows its value, 10, and a toast reports the gift.
            assertTrue(shows(itemView(list, messageShowing(list, "flower")), "10"));
            assertTrue(String.valueOf(ShadowToast.getTextOfLatestToast()).endsWith("收到礼物：鲜花（价值10）"));
        }
    }

    @Test
    public void aRecordedShortVideoShowsItsLength() throws Exception {
        AppStart.logIn("alice@example.com", "alice123");
        AppStart.await(() -> MyApplication.getInstance().getImManager().getCacheProvider().findRosterElement("400002") != null);
        // The camera and microphone permissions are granted, so choosing the short video starts
        // the recorder instead of asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        try (ImPeer bob = ImPeer.logIn("bob@example.com", "bob123")) {
            FriendChattingActivity chat = openChatAfterGreeting(bob);
            ListView list = chat.findViewById(R.id.chatting_list_view_listView);
            chat.findViewById(R.id.chatting_list_view_plusBtn).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // "短视频" in the plus panel starts the recorder for a result.
            find(chat.findViewById(R.id.chatting_list_view_bottomContentFL), "短视频").performClick();
            shadowOf(Looper.getMainLooper()).idle();
            ShadowActivity.IntentForResult recorder = shadowOf(chat).getNextStartedActivityForResult();

            // A 4096-byte file is written to the cache to serve as the recorded video.
            File video = new File(chat.getCacheDir(), "VID_" + System.nanoTime() + ".mp4");
            Files.write(video.toPath(), new byte[4096]);
            // A duration of 12300 ms is shown as "00:12", the 0.3 s being dropped.
            Intent recorded = new Intent().putExtra("path", video.getPath()).putExtra("duration", 12300L);
            // The recorder's result is handed back to the chat, which then adds a video message.
            shadowOf(chat).receiveResult(recorder.intent, Activity.RESULT_OK, recorded);
            AppStart.await(() -> videoIn(list) != null);
            assertTrue(shows(itemView(list, videoIn(list)), "00:12"));
        }
    }

    /**
     * Returns the first message of type 6 in the list, the type the video test waits for, or null.
     */
    private static Message videoIn(ListView list) {
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (((Message) list.getAdapter().getItem(i)).getMsgType() == 6)
                return (Message) list.getAdapter().getItem(i);
        return null;
    }

    /** A message the IM server never acknowledged is marked failed; tapping the mark sends it again. */
    @Test
    public void resendsAMessageThatFailedToGoOut() throws Exception {
        AppStart.logIn("alice@example.com", "alice123");
        AppStart.await(() -> MyApplication.getInstance().getImManager().getCacheProvider().findRosterElement("400002") != null);
        // The port and the acknowledgement check interval are static settings, saved here and
        // restored in finally so later tests use the real server.
        int imPort = ConfigEntity.serverPort;
        int qosSeconds = ConfigEntity.qosCheckSeconds;
        // Port 0 lets the system pick a free port for the silent server.
        try (ImPeer bob = ImPeer.logIn("bob@example.com", "bob123"); ServerSocket silent = new ServerSocket(0)) {
            FriendChattingActivity chat = openChatAfterGreeting(bob);
            ListView list = chat.findViewById(R.id.chatting_list_view_listView);

            // the connection goes to a server that takes the login and then answers nothing
            Thread server = new Thread(() -> answerLoginOnly(silent));
            // As a daemon thread, the silent server cannot keep the JVM running after the test.
            server.setDaemon(true);
            server.start();
            ConfigEntity.serverPort = silent.getLocalPort();
            // A one-second check marks an unacknowledged message as failed quickly.
            ConfigEntity.qosCheckSeconds = 1;
            // The app reconnects to the silent server and logs in; the test waits until the
            // connection reports a completed login.
            ConnectionManager.getInstance().connect();
            ConnectionManager.getInstance().login(new PLoginInfo("400001", "any"));
            AppStart.await(() -> ConnectionManager.getInstance().isLoggedIn());

            ((EditText) chat.findViewById(R.id.chatting_list_view_msgEdit)).setText("Did this arrive?");
            chat.findViewById(R.id.chatting_list_view_sendBtn).performClick();
            // The wait ends when the message has send status 2, and its failed mark then shows.
            AppStart.await(() -> messageShowing(list, "Did this arrive?") != null && messageShowing(list, "Did this arrive?").getSendStatus() == 2);
            View failed = itemView(list, messageShowing(list, "Did this arrive?")).findViewById(R.id.mv_chat_send_faild);
            assertTrue(failed.isShown());

            // The real server is restored and Alice logs in again, so the resend can go through.
            ConfigEntity.serverPort = imPort;
            ConfigEntity.qosCheckSeconds = qosSeconds;
            AppStart.logIn("alice@example.com", "alice123");
            // Tapping the failed mark asks whether to resend; the positive button confirms it.
            failed.performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            AppStart.await(() -> bob.received(p -> p.getTypeu() == 3 && "Did this arrive?".equals(ImPeer.bodyOf(p).get("m").getAsString())) != null);
        } finally {
            ConfigEntity.serverPort = imPort;
            ConfigEntity.qosCheckSeconds = qosSeconds;
        }
    }

    /**
     * The silent server reads one JSON packet per line and answers only login packets, with a
     * login result. Every other packet gets no reply, so sent messages are never acknowledged. The
     * thread ends when the socket closes and reading fails or reaches its end.
     */
    private static void answerLoginOnly(ServerSocket server) {
        try (Socket s = server.accept(); BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8))) {
            Writer out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
            for (String line; (line = in.readLine()) != null; ) {
                if (new Gson().fromJson(line, Protocal.class).getType() == Protocal.TYPE_LOGIN) {
                    out.write(new Gson().toJson(new Protocal(Protocal.TYPE_LOGIN_RESULT, "0", "0", "400001", false, null, 0)) + "\n");
                    out.flush();
                }
            }
        } catch (IOException ignored) {
        }
    }

    /** The view of the message in the list, scrolled to as a user would. */
    private static View itemView(ListView list, Message message) {
        // Items are compared by identity, so only this exact Message object is scrolled to.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i) == message)
                list.setSelection(i);
        // Idling 100 ms lets the list lay out around the selection.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        for (int i = 0; i < list.getChildCount(); i++)
            if (list.getItemAtPosition(list.getFirstVisiblePosition() + i) == message)
                return list.getChildAt(i);
        // A message that is not laid out fails the test here.
        throw new AssertionError("message not on screen");
    }

    @Test
    public void aVoiceCallEndsWhenTheFriendHangsUpAndTheFriendCanCallAgain() throws Exception {
        AppStart.logIn("alice@example.com", "alice123");
        // the roster first: it may have been read before Bob logged in, and Bob's coming online is told once
        AppStart.await(() -> MyApplication.getInstance().getImManager().getCacheProvider().findRosterElement("400002") != null);
        try (ImPeer bob = ImPeer.logIn("bob@example.com", "bob123")) {
            // Bob must also show as online before he calls, so the call dialog can appear.
            AppStart.await(() -> {
                var bobHere = MyApplication.getInstance().getImManager().getCacheProvider().findRosterElement("400002");
                return bobHere != null && bobHere.isOnline();
            });
            FriendChattingActivity chat = openChatAfterGreeting(bob);
            View screen = chat.getWindow().getDecorView();
            // A packet of type 31 from Bob, with his uid as content, makes the ringing dialog
            // show.
            bob.send(31, "400001", "400002");
            AppStart.await(() -> ringing() != null);
            // Accepting the call makes a type 34 packet reach Bob, and the screen shows "语音通话中".
            ringing().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            AppStart.await(() -> bob.received(p -> p.getTypeu() == 34) != null);
            assertTrue(shows(screen, "语音通话中"));

            // Bob's type 35 packet ends the call on screen.
            bob.send(35, "400001", "400002");
            AppStart.await(() -> !shows(screen, "语音通话中"));

            // A new call from Bob must ring again after the hang-up.
            bob.send(31, "400001", "400002");
            AppStart.await(() -> ringing() != null);
        }
    }

    /** The incoming voice call's dialog, while it shows. */
    private static AlertDialog ringing() {
        // Only dialogs that are still showing count: an AlertDialog titled "语音通话".
        return ShadowDialog.getShownDialogs().stream().filter(d -> d.isShowing() && d instanceof AlertDialog
                && "语音通话".equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))).map(d -> (AlertDialog) d).findFirst().orElse(null);
    }

    /**
     * Opens the chat with the peer (a friend of Alice) after a greeting of the peer reached the app: the chat's
     * history, loaded as it opens, then holds the greeting, and messages that follow come after it.
     */
    private FriendChattingActivity openChatAfterGreeting(ImPeer peer) throws Exception {
        // The uid and nanoTime make the greeting unique among all tests.
        String greeting = "Hello from " + peer.uid + " at " + System.nanoTime();
        peer.send(3, "400001", peer.body(0, "400001", greeting));
        AlarmsProvider alarms = MyApplication.getInstance().getImManager().getAlarmsProvider();
        // Waiting until the peer's session (type 4) has the greeting as its preview means the
        // message is stored before the chat loads its history.
        AppStart.await(() -> alarms.findAlarm(4, peer.uid) != null && greeting.equals(alarms.findAlarm(4, peer.uid).getContentPreview()));
        FriendChattingActivity chat = open(FriendChattingActivity.class,
                IntentFactory.newFriendChattingIntent(RuntimeEnvironment.getApplication(), peer.uid));
        AppStart.await(() -> holds(chat.findViewById(R.id.chatting_list_view_listView), greeting));
        return chat;
    }

    private static Message messageShowing(ListView list, String text) {
        // Returns the first message whose text equals the given text, or null; a message with no
        // text never matches.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (text.equals(((Message) list.getAdapter().getItem(i)).getText()))
                return (Message) list.getAdapter().getItem(i);
        return null;
    }

    private static Message messageOfType(ListView list, int msgType) {
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (((Message) list.getAdapter().getItem(i)).getMsgType() == msgType)
                return (Message) list.getAdapter().getItem(i);
        return null;
    }

    /** Selects the row of the target's name in the chooser (once loaded) and confirms. */
    private static void pickAndConfirm(TargetChooseActivity chooser, String name) throws InterruptedException {
        View list = chooser.findViewById(R.id.target_choose_list_listView);
        AppStart.await(() -> {
            // The list is measured and laid out at 480 by 800 on each poll, so its rows exist as
            // children that find can reach.
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 480, 800);
            return find(list, name) != null;
        });
        View row = find(list, name);
        // The matched text view sits inside the row; walking up to the row container finds the
        // view whose click selects the target.
        while (row.getId() != R.id.target_choose_list_item_contentLL)
            row = (View) row.getParent();
        row.performClick();
        // The title bar's right button confirms the choice, setting the chooser's result.
        chooser.getTitleBar().getRightGeneralButton().performClick();
    }

    /**
     * The long-press listener is called for each position holding this exact message.
     */
    private static void longPress(ListView list, Message message) {
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i) == message)
                list.getOnItemLongClickListener().onItemLongClick(list, null, i, i);
    }

    /** Clicks the item of the open popup menu (a window of its own) that shows the label. */
    private static void clickPopupItem(String label) {
        // Every root window is searched, because the popup menu is its own window and not part of
        // the activity.
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        for (String name : windows.getViewRootNames()) {
            View item = find(windows.getRootView(name), label);
            if (item != null) {
                item.performClick();
                return;
            }
        }
        fail("no popup item " + label);
    }

    private static View find(View view, String text) {
        // Only views that are shown match, so hidden menu entries with the same label are passed
        // over.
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

    private static boolean shows(View view, String text) {
        return find(view, text) != null;
    }

    /** Whether the chat list holds a message with the text. */
    private static boolean holds(ListView list, String text) {
        return messageShowing(list, text) != null;
    }

    private static boolean showsContaining(View view, String text) {
        // The first text view containing the text settles its branch by whether it is shown;
        // sibling branches are still searched if it is not.
        if (view instanceof TextView && String.valueOf(((TextView) view).getText()).contains(text))
            return view.isShown();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (showsContaining(((ViewGroup) view).getChildAt(i), text))
                    return true;
        return false;
    }
}
