package com.renvovan.rbchat.logic.chat_friend;

import android.app.Notification;
import android.app.NotificationManager;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.renvovan.rbchat.AppStart;
import com.renvovan.rbchat.ImPeer;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.logic.chat_root.model.Message;

import net.x52im.mobileimsdk.server.protocal.Protocal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

import app.image.IntentFactory;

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
            FriendChattingActivity chat = Robolectric.buildActivity(FriendChattingActivity.class,
                    IntentFactory.newFriendChattingIntent(RuntimeEnvironment.getApplication(), "400002")).setup().get();
            EditText input = chat.findViewById(R.id.chatting_list_view_msgEdit);
            input.setText("Hello Bob");
            chat.findViewById(R.id.chatting_list_view_sendBtn).performClick();

            AppStart.await(() -> bob.received(p -> p.getTypeu() == 3 && "Hello Bob".equals(ImPeer.bodyOf(p).get("m").getAsString())) != null);
            Protocal toBob = bob.received(p -> p.getTypeu() == 3);
            assertEquals("400001", toBob.getFrom());
            assertEquals("400001", ImPeer.bodyOf(toBob).get("f").getAsString());
            AppStart.await(() -> shows(chat.findViewById(R.id.chatting_list_view_listView), "Hello Bob"));
            assertEquals("", input.getText().toString());

            bob.send(3, "400001", bob.body(0, "400001", "Hi Alice"));
            ListView list = chat.findViewById(R.id.chatting_list_view_listView);
            AppStart.await(() -> shows(list, "Hi Alice"));
            Message reply = (Message) list.getAdapter().getItem(list.getAdapter().getCount() - 1);
            assertFalse(reply.isOutgoing());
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
            AppStart.await(() -> shows(chat.findViewById(R.id.chatting_list_view_listView), "Lunch at noon?"));
            assertEquals("Carol", ((TextView) chat.findViewById(R.id.chatting_list_view_nickNameView)).getText().toString());
            AppStart.await(() -> "在线".equals(((TextView) chat.findViewById(R.id.chatting_list_view_liveStatusView)).getText().toString()));
        }
    }

    @Test
    public void revokesMyMessageAndShowsTheFriendsRevoke() throws Exception {
        AppStart.logIn("alice@example.com", "alice123");
        AppStart.await(() -> MyApplication.getInstance().getImManager().getCacheProvider().findRosterElement("400002") != null);
        try (ImPeer bob = ImPeer.logIn("bob@example.com", "bob123")) {
            FriendChattingActivity chat = Robolectric.buildActivity(FriendChattingActivity.class,
                    IntentFactory.newFriendChattingIntent(RuntimeEnvironment.getApplication(), "400002")).setup().get();
            ListView list = chat.findViewById(R.id.chatting_list_view_listView);
            ((EditText) chat.findViewById(R.id.chatting_list_view_msgEdit)).setText("Oops, wrong chat");
            chat.findViewById(R.id.chatting_list_view_sendBtn).performClick();
            AppStart.await(() -> shows(list, "Oops, wrong chat"));
            String sentFp = messageShowing(list, "Oops, wrong chat").getFingerPrintOfProtocal();

            longPress(list, messageShowing(list, "Oops, wrong chat"));
            clickPopupItem("撤回消息");
            AppStart.await(() -> bob.received(p -> p.getTypeu() == 3 && ImPeer.bodyOf(p).get("ty").getAsInt() == 91) != null);
            JsonObject revoke = ImPeer.bodyOf(bob.received(p -> p.getTypeu() == 3 && ImPeer.bodyOf(p).get("ty").getAsInt() == 91));
            assertTrue(revoke.get("m").getAsString().contains(sentFp));
            AppStart.await(() -> !shows(list, "Oops, wrong chat") && showsContaining(list, "你撤回了"));

            String bobsFp = bob.send(3, "400001", bob.body(0, "400001", "Bob's typo"));
            AppStart.await(() -> shows(list, "Bob's typo"));
            JsonObject meta = new JsonObject();
            meta.addProperty("fp", bobsFp);
            meta.addProperty("uid", "400002");
            meta.addProperty("nickName", "Bob");
            bob.send(3, "400001", bob.body(91, "400001", meta.toString()));
            AppStart.await(() -> !shows(list, "Bob's typo") && showsContaining(list, "\"Bob\" 撤回了"));
        }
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
