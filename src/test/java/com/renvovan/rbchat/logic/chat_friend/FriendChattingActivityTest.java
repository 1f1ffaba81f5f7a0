package com.renvovan.rbchat.logic.chat_friend;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.app.NotificationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.renvovan.rbchat.AppStart;
import com.renvovan.rbchat.ImPeer;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.cache.AlarmsProvider;
import com.renvovan.rbchat.logic.chat_root.model.Message;

import net.x52im.mobileimsdk.android.conf.ConfigEntity;
import net.x52im.mobileimsdk.server.protocal.Protocal;
import net.x52im.mobileimsdk.server.protocal.c.PLoginInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.image.IntentFactory;
import connection.ConnectionManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.Predicate;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.annotation.experimental.LazyApplication.LazyLoad.ON;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(ON)
public class FriendChattingActivityTest {

    @Test
    public void sendsATextToAFriendAndShowsTheFriendsReply() throws Exception {
        AppStart.logIn("alice@example.com", "alice123");
        AppStart.await(() -> MyApplication.getInstance().getImManager().getCacheProvider().findRosterElement("400002") != null);
        try (ImPeer bob = ImPeer.logIn("bob@example.com", "bob123")) {
            FriendChattingActivity chat = openChatAfterGreeting(bob);
            EditText input = chat.findViewById(R.id.chatting_list_view_msgEdit);
            input.setText("Hello Bob");
            chat.findViewById(R.id.chatting_list_view_sendBtn).performClick();

            Predicate<Protocal> hello = p -> p.getTypeu() == 3 && "Hello Bob".equals(ImPeer.bodyOf(p).get("m").getAsString());
            AppStart.await(() -> bob.received(hello) != null);
            Protocal toBob = bob.received(hello);
            assertEquals("400001", toBob.getFrom());
            assertEquals("400001", ImPeer.bodyOf(toBob).get("f").getAsString());
            AppStart.await(() -> holds(chat.findViewById(R.id.chatting_list_view_listView), "Hello Bob"));
            assertEquals("", input.getText().toString());

            bob.send(3, "400001", bob.body(0, "400001", "Hi Alice"));
            ListView list = chat.findViewById(R.id.chatting_list_view_listView);
            AppStart.await(() -> holds(list, "Hi Alice"));
            Message reply = (Message) list.getAdapter().getItem(list.getAdapter().getCount() - 1);
            assertFalse(reply.isOutgoing());
            assertTrue(shows(itemView(list, reply), "Hi Alice"));
        }
    }

    @Test
    public void opensAChatWithTheHistoryAndTheFriendsLiveStatus() throws Exception {
        AppStart.logIn("alice@example.com", "alice123");
        AppStart.await(() -> MyApplication.getInstance().getImManager().getCacheProvider().findRosterElement("400003") != null);
        try (ImPeer carol = ImPeer.logIn("carol@example.com", "carol123")) {
            String fp = carol.send(3, "400001", carol.body(0, "400001", "Lunch at noon?"));
            AppStart.await(() -> carol.acked(fp));
            NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
            AppStart.await(() -> shadowOf(notifications).getAllNotifications().stream()
                    .anyMatch(n -> "Lunch at noon?".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))));

            FriendChattingActivity chat = Robolectric.buildActivity(FriendChattingActivity.class,
                    IntentFactory.newFriendChattingIntent(RuntimeEnvironment.getApplication(), "400003")).setup().get();
            ListView list = chat.findViewById(R.id.chatting_list_view_listView);
            AppStart.await(() -> holds(list, "Lunch at noon?"));
            assertTrue(shows(itemView(list, messageShowing(list, "Lunch at noon?")), "Lunch at noon?"));
            assertEquals("Carol", ((TextView) chat.findViewById(R.id.chatting_list_view_nickNameView)).getText().toString());
            AppStart.await(() -> "在线".equals(((TextView) chat.findViewById(R.id.chatting_list_view_liveStatusView)).getText().toString()));
        }
    }

    @Test
    public void pullingTheListDownLoadsOlderMessages() throws Exception {
        AppStart.logIn("alice@example.com", "alice123");
        AppStart.await(() -> MyApplication.getInstance().getImManager().getCacheProvider().findRosterElement("400002") != null);
        try (ImPeer bob = ImPeer.logIn("bob@example.com", "bob123")) {
            String oldest = "Before the twenty " + System.nanoTime();
            bob.send(3, "400001", bob.body(0, "400001", oldest));
            for (int i = 1; i <= 20; i++)
                bob.send(3, "400001", bob.body(0, "400001", "Filler " + i));
            FriendChattingActivity chat = openChatAfterGreeting(bob);
            ListView list = chat.findViewById(R.id.chatting_list_view_listView);
            assertFalse(holds(list, oldest));

            View refresh = chat.findViewById(R.id.refresh_layout);
            long t = SystemClock.uptimeMillis();
            refresh.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
            refresh.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 100, 200, 0));
            refresh.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 100, 1100, 0));
            refresh.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 100, 1100, 0));
            AppStart.await(() -> holds(list, oldest));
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
            String sentFp = mine.getFingerPrintOfProtocal();
            AppStart.await(() -> mine.getSendStatus() == 1); // the server took it: only then it can be revoked

            longPress(list, mine);
            clickPopupItem("撤回消息");
            AppStart.await(() -> bob.received(p -> p.getTypeu() == 3 && ImPeer.bodyOf(p).get("ty").getAsInt() == 91) != null);
            JsonObject revoke = ImPeer.bodyOf(bob.received(p -> p.getTypeu() == 3 && ImPeer.bodyOf(p).get("ty").getAsInt() == 91));
            assertTrue(revoke.get("m").getAsString().contains(sentFp));
            AppStart.await(() -> mine.getMsgType() == 91 && !holds(list, "Oops, wrong chat"));
            assertTrue(showsContaining(itemView(list, mine), "你撤回了"));

            String bobsFp = bob.send(3, "400001", bob.body(0, "400001", "Bob's typo"));
            AppStart.await(() -> holds(list, "Bob's typo"));
            Message bobs = messageShowing(list, "Bob's typo");
            JsonObject meta = new JsonObject();
            meta.addProperty("fp", bobsFp);
            meta.addProperty("uid", "400002");
            meta.addProperty("nickName", "Bob");
            bob.send(3, "400001", bob.body(91, "400001", meta.toString()));
            AppStart.await(() -> bobs.getMsgType() == 91 && !holds(list, "Bob's typo"));
            assertTrue(showsContaining(itemView(list, bobs), "\"Bob\" 撤回了"));
        }
    }

    @Test
    public void copiesAMessageAndDeletesItFromTheChat() throws Exception {
        AppStart.logIn("alice@example.com", "alice123");
        AppStart.await(() -> MyApplication.getInstance().getImManager().getCacheProvider().findRosterElement("400002") != null);
        try (ImPeer bob = ImPeer.logIn("bob@example.com", "bob123")) {
            bob.send(3, "400001", bob.body(0, "400001", "Room 4.12, code 2741"));
            FriendChattingActivity chat = openChatAfterGreeting(bob);
            ListView list = chat.findViewById(R.id.chatting_list_view_listView);
            bob.send(3, "400001", bob.body(0, "400001", "See you there"));
            AppStart.await(() -> holds(list, "See you there"));

            longPress(list, messageShowing(list, "Room 4.12, code 2741"));
            clickPopupItem("复制内容");
            ClipboardManager clipboard = RuntimeEnvironment.getApplication().getSystemService(ClipboardManager.class);
            assertEquals("Room 4.12, code 2741", String.valueOf(clipboard.getPrimaryClip().getItemAt(0).getText()));

            longPress(list, messageShowing(list, "Room 4.12, code 2741"));
            clickPopupItem("删除消息");
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            AppStart.await(() -> !holds(list, "Room 4.12, code 2741"));
            assertTrue(holds(list, "See you there"));
        }
    }

    @Test
    public void shakesTheFriendsWindowAtMostOnceInTenSecondsAndShowsTheFriendsShake() throws Exception {
        AppStart.logIn("alice@example.com", "alice123");
        AppStart.await(() -> MyApplication.getInstance().getImManager().getCacheProvider().findRosterElement("400002") != null);
        try (ImPeer bob = ImPeer.logIn("bob@example.com", "bob123")) {
            FriendChattingActivity chat = openChatAfterGreeting(bob);
            ListView list = chat.findViewById(R.id.chatting_list_view_listView);
            View menu = chat.findViewById(R.id.chatting_list_view_bottomContentFL);

            chat.findViewById(R.id.chatting_list_view_plusBtn).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            find(menu, "抖一抖").performClick();
            AppStart.await(() -> bob.received(p -> p.getTypeu() == 3 && ImPeer.bodyOf(p).get("ty").getAsInt() == 10003) != null);
            assertEquals("Alice发送了一条抖动消息", ImPeer.bodyOf(bob.received(p -> p.getTypeu() == 3)).get("m").getAsString());
            AppStart.await(() -> holds(list, "Alice发送了一条抖动消息"));

            chat.findViewById(R.id.chatting_list_view_plusBtn).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            find(menu, "抖一抖").performClick();
            assertTrue(String.valueOf(ShadowToast.getTextOfLatestToast()).endsWith("您的操作太快了，请稍后再试"));
            Thread.sleep(300);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(1, bob.count(p -> p.getTypeu() == 3 && ImPeer.bodyOf(p).get("ty").getAsInt() == 10003));

            bob.send(3, "400001", bob.body(10003, "400001", "Bob发送了一条抖动消息"));
            AppStart.await(() -> holds(list, "Bob发送了一条抖动消息"));
        }
    }

    /** A message the IM server never acknowledged is marked failed; tapping the mark sends it again. */
    @Test
    public void resendsAMessageThatFailedToGoOut() throws Exception {
        AppStart.logIn("alice@example.com", "alice123");
        AppStart.await(() -> MyApplication.getInstance().getImManager().getCacheProvider().findRosterElement("400002") != null);
        int imPort = ConfigEntity.serverPort;
        int qosSeconds = ConfigEntity.qosCheckSeconds;
        try (ImPeer bob = ImPeer.logIn("bob@example.com", "bob123"); ServerSocket silent = new ServerSocket(0)) {
            FriendChattingActivity chat = openChatAfterGreeting(bob);
            ListView list = chat.findViewById(R.id.chatting_list_view_listView);

            // the connection goes to a server that takes the login and then answers nothing
            Thread server = new Thread(() -> answerLoginOnly(silent));
            server.setDaemon(true);
            server.start();
            ConfigEntity.serverPort = silent.getLocalPort();
            ConfigEntity.qosCheckSeconds = 1;
            ConnectionManager.getInstance().connect();
            ConnectionManager.getInstance().login(new PLoginInfo("400001", "any"));
            AppStart.await(() -> ConnectionManager.getInstance().isLoggedIn());

            ((EditText) chat.findViewById(R.id.chatting_list_view_msgEdit)).setText("Did this arrive?");
            chat.findViewById(R.id.chatting_list_view_sendBtn).performClick();
            AppStart.await(() -> messageShowing(list, "Did this arrive?") != null && messageShowing(list, "Did this arrive?").getSendStatus() == 2);
            View failed = itemView(list, messageShowing(list, "Did this arrive?")).findViewById(R.id.mv_chat_send_faild);
            assertTrue(failed.isShown());

            ConfigEntity.serverPort = imPort;
            ConfigEntity.qosCheckSeconds = qosSeconds;
            AppStart.logIn("alice@example.com", "alice123");
            failed.performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            AppStart.await(() -> bob.received(p -> p.getTypeu() == 3 && "Did this arrive?".equals(ImPeer.bodyOf(p).get("m").getAsString())) != null);
        } finally {
            ConfigEntity.serverPort = imPort;
            ConfigEntity.qosCheckSeconds = qosSeconds;
        }
    }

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
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i) == message)
                list.setSelection(i);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        for (int i = 0; i < list.getChildCount(); i++)
            if (list.getItemAtPosition(list.getFirstVisiblePosition() + i) == message)
                return list.getChildAt(i);
        throw new AssertionError("message not on screen");
    }

    @Test
    public void aVoiceCallEndsWhenTheFriendHangsUpAndTheFriendCanCallAgain() throws Exception {
        AppStart.logIn("alice@example.com", "alice123");
        try (ImPeer bob = ImPeer.logIn("bob@example.com", "bob123")) {
            AppStart.await(() -> {
                var bobHere = MyApplication.getInstance().getImManager().getCacheProvider().findRosterElement("400002");
                return bobHere != null && bobHere.isOnline();
            });
            FriendChattingActivity chat = openChatAfterGreeting(bob);
            View screen = chat.getWindow().getDecorView();
            bob.send(31, "400001", "400002");
            AppStart.await(() -> ringing() != null);
            ringing().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            AppStart.await(() -> bob.received(p -> p.getTypeu() == 34) != null);
            assertTrue(shows(screen, "语音通话中"));

            bob.send(35, "400001", "400002");
            AppStart.await(() -> !shows(screen, "语音通话中"));

            bob.send(31, "400001", "400002");
            AppStart.await(() -> ringing() != null);
        }
    }

    /** The incoming voice call's dialog, while it shows. */
    private static AlertDialog ringing() {
        return ShadowDialog.getShownDialogs().stream().filter(d -> d.isShowing() && d instanceof AlertDialog
                && "语音通话".equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))).map(d -> (AlertDialog) d).findFirst().orElse(null);
    }

    /**
     * Opens the chat with the peer (a friend of Alice) after a greeting of the peer reached the app: the chat's
     * history, loaded as it opens, then holds the greeting, and messages that follow come after it.
     */
    private static FriendChattingActivity openChatAfterGreeting(ImPeer peer) throws Exception {
        String greeting = "Hello from " + peer.uid + " at " + System.nanoTime();
        peer.send(3, "400001", peer.body(0, "400001", greeting));
        AlarmsProvider alarms = MyApplication.getInstance().getImManager().getAlarmsProvider();
        AppStart.await(() -> alarms.findAlarm(4, peer.uid) != null && greeting.equals(alarms.findAlarm(4, peer.uid).getContentPreview()));
        FriendChattingActivity chat = Robolectric.buildActivity(FriendChattingActivity.class,
                IntentFactory.newFriendChattingIntent(RuntimeEnvironment.getApplication(), peer.uid)).setup().get();
        AppStart.await(() -> holds(chat.findViewById(R.id.chatting_list_view_listView), greeting));
        return chat;
    }

    private static Message messageShowing(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (text.equals(((Message) list.getAdapter().getItem(i)).getText()))
                return (Message) list.getAdapter().getItem(i);
        return null;
    }

    private static void longPress(ListView list, Message message) {
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i) == message)
                list.getOnItemLongClickListener().onItemLongClick(list, null, i, i);
    }

    /** Clicks the item of the open popup menu (a window of its own) that shows the label. */
    private static void clickPopupItem(String label) {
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
        if (view instanceof TextView && String.valueOf(((TextView) view).getText()).contains(text))
            return view.isShown();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (showsContaining(((ViewGroup) view).getChildAt(i), text))
                    return true;
        return false;
    }
}
