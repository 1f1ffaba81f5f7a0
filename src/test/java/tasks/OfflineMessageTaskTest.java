/*
 * Checks how the app handles friend and group messages sent while Alice (400001) is logged out.
 * Peers log in with ImPeer and send through the server, while Alice's app is logged out via
 * ConnectionManager and logged in again with AppStart. The first test waits for an already open
 * friend chat to show the missed message after the new login. The second opens chats whose
 * histories already hold the missed messages and checks that the replay at the next login lists
 * each of them only once. holds and count scan a chat list's adapter for exact text matches.
 */
package tasks;

import android.os.Looper;
import android.widget.ListView;

import com.google.gson.Gson;
import com.renvovan.rainbowchat.im.dto.MsgBody4Group;

import com.renvovan.rbchat.AppStart;
import com.renvovan.rbchat.ImPeer;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.cache.AlarmsProvider;
import com.renvovan.rbchat.logic.chat_friend.FriendChattingActivity;
import com.renvovan.rbchat.logic.chat_group.GroupChattingActivity;
import com.renvovan.rbchat.logic.chat_root.model.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

import app.image.IntentFactory;
import connection.ConnectionManager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.annotation.experimental.LazyApplication.LazyLoad.ON;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(ON)
public class OfflineMessageTaskTest {

    @Test
    public void aMessageSentWhileIWasOfflineAppearsInTheOpenChatAfterILogInAgain() throws Exception {
        AppStart.logIn("alice@example.com", "alice123");
        // The chat below opens for Bob's uid 400002, so Bob must be in the cached roster first.
        AppStart.await(() -> MyApplication.getInstance().getImManager().getCacheProvider().findRosterElement("400002") != null);
        try (ImPeer bob = ImPeer.logIn("bob@example.com", "bob123")) {
            // Bob's message reached the app before the chat opens; its history then holds it
            AlarmsProvider alarms = MyApplication.getInstance().getImManager().getAlarmsProvider();
            bob.send(3, "400001", bob.body(0, "400001", "Are you there?"));
            // The type-4 alarm keyed by Bob's uid previews his message once it has reached the
            // app.
            AppStart.await(() -> alarms.findAlarm(4, "400002") != null && "Are you there?".equals(alarms.findAlarm(4, "400002").getContentPreview()));
            ListView list = Robolectric.buildActivity(FriendChattingActivity.class,
                    IntentFactory.newFriendChattingIntent(RuntimeEnvironment.getApplication(), "400002")).setup().get()
                    .findViewById(R.id.chatting_list_view_listView);
            // The chat opened after the message arrived, so its history must show it.
            AppStart.await(() -> holds(list, "Are you there?"));

            ConnectionManager.getInstance().logout();
            // After the logout, the test waits until Bob receives a type-2 packet naming Alice's
            // uid, so his next message is sent only after the logout has reached him.
            AppStart.await(() -> bob.received(p -> p.getTypeu() == 2 && "400001".equals(p.getDataContent())) != null);
            String fp = bob.send(3, "400001", bob.body(0, "400001", "Sent while you were away"));
            // Waiting for the server's ack means the server holds the message before Alice logs in
            // again.
            AppStart.await(() -> bob.acked(fp));

            AppStart.logIn("alice@example.com", "alice123");
            // The same list, built before the logout, must show the message after the new login.
            AppStart.await(() -> holds(list, "Sent while you were away"));
        }
    }

    @Test
    public void aMessageSentWhileIWasOfflineIsListedOnceInTheChatsWhoseHistoryHadItFirst() throws Exception {
        // nanoTime makes the text unique to this run, so the exact counts below cannot match
        // messages from earlier runs.
        String text = "Call me back " + System.nanoTime();
        AppStart.useServerStandIn();
        RuntimeEnvironment.getApplication();
        // Logging Alice in on a peer and closing it leaves her offline, whatever state the app was
        // in.
        ImPeer.logIn("alice@example.com", "alice123").close(); // Alice (if this app was logged in) is offline now
        try (ImPeer carol = ImPeer.logIn("carol@example.com", "carol123")) {
            String hello = carol.send(3, "400001", carol.body(0, "400001", "Hello " + text));
            AppStart.await(() -> carol.acked(hello));
            // Carol is online already, so only the logins fetch the offline messages; this one has replayed hers
            AppStart.logIn("alice@example.com", "alice123");
            AlarmsProvider alarms = MyApplication.getInstance().getImManager().getAlarmsProvider();
            // The type-4 alarm for Carol (400003) previews her first message once the login has
            // replayed it.
            AppStart.await(() -> alarms.findAlarm(4, "400003") != null && ("Hello " + text).equals(alarms.findAlarm(4, "400003").getContentPreview()));
            ConnectionManager.getInstance().logout();
            // As in the first test, Carol must see the type-2 packet naming Alice before the next
            // messages are sent.
            AppStart.await(() -> carol.received(p -> p.getTypeu() == 2 && "400001".equals(p.getDataContent())) != null);
            // One friend message and one message to group 0000000001, both acked so the server
            // holds them before the next login.
            String[] fps = {carol.send(3, "400001", carol.body(0, "400001", text)),
                    carol.send(44, "0", new Gson().toJson(MsgBody4Group.constructGroupChatMsgBody(0, "400003", "Carol", "0000000001", text, null, null)))};
            AppStart.await(() -> carol.acked(fps[0]) && carol.acked(fps[1]));
            // the chats opened now load their histories, which hold the messages; the offline ones come at the next login
            ActivityController<FriendChattingActivity> chat = Robolectric.buildActivity(FriendChattingActivity.class,
                    IntentFactory.newFriendChattingIntent(RuntimeEnvironment.getApplication(), "400003")).setup();
            ActivityController<GroupChattingActivity> group = Robolectric.buildActivity(GroupChattingActivity.class,
                    IntentFactory.newGroupChattingIntent(RuntimeEnvironment.getApplication(), "0000000001", "Team")).setup();
            ListView list = chat.get().findViewById(R.id.chatting_list_view_listView);
            ListView groupList = group.get().findViewById(R.id.multi_chatting_list_view_listView);
            // Both histories must already hold the text before the login replays it.
            AppStart.await(() -> holds(list, text) && holds(groupList, text));

            AppStart.logIn("alice@example.com", "alice123");
            // The group alarm's preview ends with the text once the replay has reached the app.
            AppStart.await(() -> alarms.findAlarm(9, "0000000001") != null && alarms.findAlarm(9, "0000000001").getContentPreview().endsWith(text));
            // The sleep and the looper idle let the rest of the replay reach the open chats before
            // counting.
            Thread.sleep(500);
            shadowOf(Looper.getMainLooper()).idle();
            // Exactly one row in each chat: the replay must not add a second copy of a message the
            // history already showed.
            assertEquals(1, count(list, text));
            assertEquals(1, count(groupList, text));
            chat.pause().stop().destroy(); // their windows would outlive this test's app
            group.pause().stop().destroy();
        }
    }

    /** Whether the chat list holds a message with the text. */
    private static boolean holds(ListView list, String text) {
        return count(list, text) > 0;
    }

    /** How many messages with the text the chat list holds. */
    private static int count(ListView list, String text) {
        int n = 0;
        // Every row is cast to Message; text comes first in equals, so a row with a null text is
        // not counted and does not throw.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (text.equals(((Message) list.getAdapter().getItem(i)).getText()))
                n++;
        return n;
    }
}
