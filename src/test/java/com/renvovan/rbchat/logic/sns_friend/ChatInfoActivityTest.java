/*
 * Covers the friend chat settings screen reached from a chat's title, while Bob sends messages as
 * a second client. Alice mutes the chat, pins it and clears its history. Each effect is checked in
 * the alarms list, the notifications, the reopened chat and the phone's message search. The chat
 * activity is paused and stopped while ChatInfoActivity is in front and restarted afterwards, so
 * the icon and list checks run after it returns to the front. A second test follows the report
 * button to a web page and checks that the loaded url answers 200.
 */
package com.renvovan.rbchat.logic.sns_friend;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.eva.android.widget.CommonWebActivity2;
import com.renvovan.rbchat.AppStart;
import com.renvovan.rbchat.ImPeer;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.cache.AlarmsProvider;
import com.renvovan.rbchat.logic.chat_friend.FriendChattingActivity;
import com.renvovan.rbchat.logic.search.SearchMainActivityTest;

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

import java.net.HttpURLConnection;
import java.net.URL;

import alarm.AlarmItem;
import app.image.IntentFactory;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.annotation.experimental.LazyApplication.LazyLoad.ON;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(ON)
public class ChatInfoActivityTest {

    @Test
    public void mutesPinsAndClearsTheChatWithAFriend() throws Exception {
        AppStart.logIn("alice@example.com", "alice123");
        // Bob must be in Alice's roster before the chat is opened by his uid.
        AppStart.await(() -> MyApplication.getInstance().getImManager().getCacheProvider().findRosterElement("400002") != null);
        try (ImPeer bob = ImPeer.logIn("bob@example.com", "bob123")) {
            // Bob's message reached the app before the chat opens; its history then holds it
            AlarmsProvider alarms = MyApplication.getInstance().getImManager().getAlarmsProvider();
            bob.send(3, "400001", bob.body(0, "400001", "Before the settings"));
            // Both conditions are needed, since the entry may already exist with an older preview
            // from an earlier message.
            AppStart.await(() -> alarms.findAlarm(4, "400002") != null && "Before the settings".equals(alarms.findAlarm(4, "400002").getContentPreview()));
            ActivityController<FriendChattingActivity> chatting = Robolectric.buildActivity(FriendChattingActivity.class,
                    IntentFactory.newFriendChattingIntent(RuntimeEnvironment.getApplication(), "400002")).setup();
            FriendChattingActivity chat = chatting.get();
            ListView list = chat.findViewById(R.id.chatting_list_view_listView);
            // A count above zero shows the chat loaded Bob's earlier message; the same count must
            // be zero after clearing.
            AppStart.await(() -> list.getAdapter().getCount() > 0);

            chat.findViewById(R.id.chatting_list_view_nickNameView).performClick();
            // The settings screen is opened for a result with request code 1016, and the test
            // replays the recorded intent into its own ChatInfoActivity.
            ShadowActivity.IntentForResult opened = shadowOf(chat).getNextStartedActivityForResult();
            assertEquals(1016, opened.requestCode);
            // Pausing and stopping the chat lets the later restart and resume run the same
            // lifecycle as a real return to it.
            chatting.pause().stop();
            ChatInfoActivity info = Robolectric.buildActivity(ChatInfoActivity.class, opened.intent).setup().get();
            assertEquals("Bob", ((TextView) info.findViewById(R.id.sns_chat_info_activity_nickNameView)).getText().toString());

            // mute: Bob's next message brings no notification, and the chat shows the silent icon
            info.findViewById(R.id.sns_chat_info_activity_msgNoPromtBtn).performClick();
            // The switch is read straight after the click on its row.
            assertTrue(((CheckBox) info.findViewById(R.id.sns_chat_info_activity_msgNoPromt_switch)).isChecked());
            bob.send(3, "400001", bob.body(0, "400001", "While muted"));
            // The wait is on the alarm preview, not on a notification, because a muted message
            // must still reach the alarms list; once it has arrived, the absence of a notification
            // means something.
            AppStart.await(() -> alarms.findAlarm(4, "400002") != null && "While muted".equals(alarms.findAlarm(4, "400002").getContentPreview()));
            NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
            // No posted notification may carry this text; String.valueOf turns a missing text into
            // "null" instead of an error.
            assertTrue(shadowOf(notifications).getAllNotifications().stream()
                    .noneMatch(n -> "While muted".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))));

            // pin: the session is kept on top (on the server too)
            info.findViewById(R.id.sns_chat_info_activity_topBtn).performClick();
            // The pin is polled, since the flag may only be set after a reply.
            AppStart.await(() -> alarms.isChatAlwaysTop("400002"));

            // clear the history
            info.findViewById(R.id.sns_chat_info_activity_clearMsgHistoryBtn).performClick();
            // Clearing asks for confirmation first; its positive button starts the clear.
            AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
            confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // endsWith allows other text ahead of the success message in the toast.
            AppStart.await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).endsWith("聊天记录清空成功！"));

            chatting.restart().resume();
            assertEquals(View.VISIBLE, chat.findViewById(R.id.chatting_list_view_silentIconView).getVisibility());
            assertEquals(0, list.getAdapter().getCount());
            // and on the phone: the search finds none of the messages
            assertFalse(SearchMainActivityTest.findsChatMessages("Before the settings"));
        }
    }

    @Test
    public void theComplaintButtonOpensTheComplaintPage() throws Exception {
        AppStart.logIn("alice@example.com", "alice123");
        ChatInfoActivity info = Robolectric.buildActivity(ChatInfoActivity.class,
                IntentFactory.newChatInfoIntent(RuntimeEnvironment.getApplication(), "400002", "Bob")).setup().get();
        info.findViewById(R.id.sns_chat_info_activity_reportBtn).performClick();

        CommonWebActivity2 page = Robolectric.buildActivity(CommonWebActivity2.class, shadowOf(info).getNextStartedActivity()).setup().get();
        // The shadow WebView records the last url loaded, which is then fetched over HTTP to check
        // that it answers 200.
        String url = shadowOf((WebView) page.findViewById(R.id.eva_web_view)).getLastLoadedUrl();
        assertEquals(200, ((HttpURLConnection) new URL(url).openConnection()).getResponseCode());
    }
}
