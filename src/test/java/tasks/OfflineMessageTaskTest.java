package tasks;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renvovan.rbchat.AppStart;
import com.renvovan.rbchat.ImPeer;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.logic.chat_friend.FriendChattingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

import app.image.IntentFactory;
import connection.ConnectionManager;

import static org.robolectric.annotation.experimental.LazyApplication.LazyLoad.ON;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(ON)
public class OfflineMessageTaskTest {

    @Test
    public void aMessageSentWhileIWasOfflineAppearsInTheOpenChatAfterILogInAgain() throws Exception {
        AppStart.logIn("alice@example.com", "alice123");
        AppStart.await(() -> MyApplication.getInstance().getImManager().getCacheProvider().findRosterElement("400002") != null);
        try (ImPeer bob = ImPeer.logIn("bob@example.com", "bob123")) {
            View list = Robolectric.buildActivity(FriendChattingActivity.class,
                    IntentFactory.newFriendChattingIntent(RuntimeEnvironment.getApplication(), "400002")).setup().get()
                    .findViewById(R.id.chatting_list_view_listView);
            bob.send(3, "400001", bob.body(0, "400001", "Are you there?"));
            AppStart.await(() -> shows(list, "Are you there?"));

            ConnectionManager.getInstance().logout();
            AppStart.await(() -> bob.received(p -> p.getTypeu() == 2 && "400001".equals(p.getDataContent())) != null);
            String fp = bob.send(3, "400001", bob.body(0, "400001", "Sent while you were away"));
            AppStart.await(() -> bob.acked(fp));

            AppStart.logIn("alice@example.com", "alice123");
            AppStart.await(() -> shows(list, "Sent while you were away"));
        }
    }

    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.equals(String.valueOf(((TextView) view).getText())))
            return view.isShown();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (shows(((ViewGroup) view).getChildAt(i), text))
                    return true;
        return false;
    }
}
