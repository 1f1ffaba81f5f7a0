package tasks;

import android.os.Looper;
import android.widget.ListView;

import com.renvovan.rbchat.AppStart;
import com.renvovan.rbchat.ImPeer;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.cache.AlarmsProvider;
import com.renvovan.rbchat.logic.chat_friend.FriendChattingActivity;
import com.renvovan.rbchat.logic.chat_root.model.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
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
        AppStart.await(() -> MyApplication.getInstance().getImManager().getCacheProvider().findRosterElement("400002") != null);
        try (ImPeer bob = ImPeer.logIn("bob@example.com", "bob123")) {
            // Bob's message reached the app before the chat opens; its history then holds it
            AlarmsProvider alarms = MyApplication.getInstance().getImManager().getAlarmsProvider();
            bob.send(3, "400001", bob.body(0, "400001", "Are you there?"));
            AppStart.await(() -> alarms.findAlarm(4, "400002") != null && "Are you there?".equals(alarms.findAlarm(4, "400002").getContentPreview()));
            ListView list = Robolectric.buildActivity(FriendChattingActivity.class,
                    IntentFactory.newFriendChattingIntent(RuntimeEnvironment.getApplication(), "400002")).setup().get()
                    .findViewById(R.id.chatting_list_view_listView);
            AppStart.await(() -> holds(list, "Are you there?"));

            ConnectionManager.getInstance().logout();
            AppStart.await(() -> bob.received(p -> p.getTypeu() == 2 && "400001".equals(p.getDataContent())) != null);
            String fp = bob.send(3, "400001", bob.body(0, "400001", "Sent while you were away"));
            AppStart.await(() -> bob.acked(fp));

            AppStart.logIn("alice@example.com", "alice123");
            AppStart.await(() -> holds(list, "Sent while you were away"));
        }
    }

    @Test
    public void aMessageSentWhileIWasOfflineIsListedOnceInTheChatOpenedRightAfterLogin() throws Exception {
        String text = "Call me back " + System.nanoTime();
        AppStart.useServerStandIn();
        RuntimeEnvironment.getApplication();
        ImPeer.logIn("alice@example.com", "alice123").close(); // Alice (if this app was logged in) is offline now
        try (ImPeer carol = ImPeer.logIn("carol@example.com", "carol123")) {
            String fp = carol.send(3, "400001", carol.body(0, "400001", text));
            AppStart.await(() -> carol.acked(fp));
        }
        AppStart.logIn("alice@example.com", "alice123");
        AppStart.await(() -> MyApplication.getInstance().getImManager().getCacheProvider().findRosterElement("400003") != null);
        ListView list = Robolectric.buildActivity(FriendChattingActivity.class,
                IntentFactory.newFriendChattingIntent(RuntimeEnvironment.getApplication(), "400003")).setup().get()
                .findViewById(R.id.chatting_list_view_listView);

        AppStart.await(() -> count(list, text) > 0);
        Thread.sleep(1000); // the offline messages and the chat's history are both in
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, count(list, text));
    }

    /** Whether the chat list holds a message with the text. */
    private static boolean holds(ListView list, String text) {
        return count(list, text) > 0;
    }

    /** How many messages with the text the chat list holds. */
    private static int count(ListView list, String text) {
        int n = 0;
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (text.equals(((Message) list.getAdapter().getItem(i)).getText()))
                n++;
        return n;
    }
}
