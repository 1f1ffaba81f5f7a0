/*
 * Logs Alice in, waits for her roster and groups to load, and appends a message from Bob straight
 * into the local message store. It then types keywords into the search screen and reads what is
 * shown by walking the visible view tree. One keyword matches a friend, one matches a group in a
 * different case, and one matches the stored chat message. findsChatMessages wraps the same steps
 * for other tests.
 */
package com.renvovan.rbchat.logic.search;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.renvovan.rbchat.AppStart;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.logic.chat_root.model.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.ArrayList;
import java.util.List;

import com.eva.android.widget.SearchInputView;
import com.renvovan.rbchat.IMClientManager;

import static com.renvovan.rbchat.AppStart.await;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SearchMainActivityTest {

    @Test
    public void findsFriendsGroupsAndChatMessagesByKeyword() throws Exception {
        AppStart.logIn("alice@example.com", "alice123");
        IMClientManager im = MyApplication.getInstance().getImManager();
        // The friend and group checked below must already be known to the app before the search
        // screen opens.
        await(() -> im.getCacheProvider().findRosterElement("400003") != null && im.getGroupsProvider().findGroup("0000000001") != null);
        Message fromBob = new Message("400002", "Bob", System.currentTimeMillis(), "Lunch at noon?", 0);
        fromBob.setFingerPrintOfProtocal("fp-search-lunch");
        im.getMessagesProvider().appendMessage(MyApplication.getInstance(), "400002", fromBob);

        SearchMainActivity search = Robolectric.buildActivity(SearchMainActivity.class).setup().get();
        // Typing starts only once the screen's hint text is on screen.
        await(() -> texts(search).contains("支持搜索好友、群组、聊天记录"));
        EditText input = ((SearchInputView) search.findViewById(R.id.search_input_toolbar_search_input_view)).getEditView();

        // "bo" must list Bob and not Carol, so the list is filtered rather than showing every
        // friend.
        type(input, "bo");
        await(() -> texts(search).contains("Bob"));
        assertFalse(texts(search).contains("Carol"));

        // "TEAM" is expected to find the group shown as Team, a match that ignores case.
        type(input, "TEAM");
        await(() -> texts(search).contains("Team"));

        type(input, "lunch");
        await(() -> texts(search).contains("聊天记录") && texts(search).contains("Lunch at noon?"));
    }

    /** Searches the keyword on the search screen as a user would: whether it lists chat messages on the phone (else it says "没有找到相关结果"). */
    public static boolean findsChatMessages(String keyword) throws InterruptedException {
        SearchMainActivity search = Robolectric.buildActivity(SearchMainActivity.class).setup().get();
        await(() -> texts(search).contains("支持搜索好友、群组、聊天记录"));
        type(((SearchInputView) search.findViewById(R.id.search_input_toolbar_search_input_view)).getEditView(), keyword);
        // Waiting for either outcome lets the method return false when nothing matches instead of
        // timing out; the answer comes from a fresh walk of the views.
        await(() -> texts(search).contains("没有找到相关结果") || texts(search).contains("聊天记录"));
        return texts(search).contains("聊天记录");
    }

    private static void type(EditText input, String text) {
        // Only the text is set and no button is pressed; the awaits after each call expect results
        // from that alone.
        input.setText(text);
    }

    private static List<String> texts(SearchMainActivity activity) {
        List<String> found = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), found);
        return found;
    }

    private static void collect(View v, List<String> found) {
        // A view that is not visible is skipped together with everything under it, so laid-out but
        // hidden text does not count as shown.
        if (v.getVisibility() != View.VISIBLE) return;
        // EditText is a TextView, so the search box's own text is collected too; checks compare
        // whole texts, so typing "bo" does not count as "Bob".
        if (v instanceof TextView) found.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), found);
    }
}
