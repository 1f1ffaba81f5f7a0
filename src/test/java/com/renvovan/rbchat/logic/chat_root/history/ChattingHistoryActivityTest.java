/*
 * One end-to-end Robolectric test that links three screens. Carol logs in and Alice's peer sends
 * three tagged messages. The test then walks from the global search summary to the per-chat search
 * hits and on to ChattingHistoryActivity. Each hop takes the intent the previous screen started
 * and builds the next activity from it. The helpers find locate a view by exact text, clickRow
 * climbs to a clickable ancestor, and texts reads message texts from the list adapter.
 */
package com.renvovan.rbchat.logic.chat_root.history;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.eva.android.widget.SearchInputView;
import com.renvovan.rbchat.AppStart;
import com.renvovan.rbchat.ImPeer;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.cache.AlarmsProvider;
import com.renvovan.rbchat.logic.chat_root.model.Message;
import com.renvovan.rbchat.logic.search.SearchMainActivity;
import com.renvovan.rbchat.logic.search.SearchMsgsDetailActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.ArrayList;
import java.util.List;

import static com.renvovan.rbchat.AppStart.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ChattingHistoryActivityTest {

    @Test
    public void aSearchHitOpensTheChatHistoryAtThatMessage() throws Exception {
        AppStart.logIn("carol@example.com", "carol123");
        // The nanoTime suffix makes the hit and after texts unique, so the exact-text lookups and
        // list comparison cannot match messages from other runs.
        String tag = String.valueOf(System.nanoTime());
        String before = "parcel sent " + tag, hit = "parcel arrived " + tag, after = "thanks " + tag;
        try (ImPeer alice = ImPeer.logIn("alice@example.com", "alice123")) {
            for (String text : new String[]{before, hit, after})
                alice.send(3, "400003", alice.body(0, "400003", text));
            AlarmsProvider alarms = MyApplication.getInstance().getImManager().getAlarmsProvider();
            // Waits until the alarm entry for 400001 shows the third text as its preview before
            // searching.
            await(() -> alarms.findAlarm(4, "400001") != null && after.equals(alarms.findAlarm(4, "400001").getContentPreview()));
        }

        // the global search finds both parcel messages in the chat with Alice; the summary opens the hits
        SearchMainActivity global = Robolectric.buildActivity(SearchMainActivity.class).setup().get();
        ((SearchInputView) global.findViewById(R.id.search_input_toolbar_search_input_view)).getEditView().setText("parcel");
        // One-element arrays let the await lambdas store the found view, since a lambda cannot
        // assign a local variable.
        View[] summary = new View[1];
        await(() -> (summary[0] = find(global.getWindow().getDecorView(), "2条相关的聊天记录")) != null);
        // Tapping the summary row starts the detail search, whose intent is then taken from the
        // application's started queue.
        clickRow(summary[0]);
        SearchMsgsDetailActivity search = Robolectric.buildActivity(SearchMsgsDetailActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
        View[] row = new View[1];
        await(() -> (row[0] = find(search.getWindow().getDecorView(), hit)) != null);
        clickRow(row[0]);

        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The history screen is built from the exact intent the search hit started, so its extras
        // decide where the list opens.
        ChattingHistoryActivity history = Robolectric.buildActivity(ChattingHistoryActivity.class, opened).setup().get();
        assertEquals("Alice", ((TextView) history.findViewById(R.id.multi_chatting_list_view_titileView)).getText().toString());
        ListView list = history.findViewById(R.id.multi_chatting_list_view_listView);
        await(() -> texts(list).contains(after));
        // The history must start at the hit: the earlier text is absent and only the hit and the
        // message after it are listed.
        assertEquals(List.of(hit, after), texts(list));
        // The first item, the hit, carries the one-time highlight flag.
        assertTrue("the hit is highlighted", ((Message) list.getAdapter().getItem(0)).isHighlightOnce());
    }

    /**
     * Climbs from the matched text view to the nearest ancestor with a click listener, which is
     * the row that handles taps. If none is found, the climb reaches a parent that is not a View
     * and the cast throws.
     */
    private static void clickRow(View inRow) {
        while (!inRow.hasOnClickListeners())
            inRow = (View) inRow.getParent();
        inRow.performClick();
    }

    private static List<String> texts(ListView list) {
        List<String> texts = new ArrayList<>();
        // Reads from the adapter rather than the child views, so rows scrolled out of view are
        // counted too.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            texts.add(((Message) list.getAdapter().getItem(i)).getText());
        return texts;
    }

    private static View find(View v, String text) {
        // contentEquals compares against any CharSequence, including styled text, and the first
        // match in depth-first order is returned whether or not it is visible.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }
}
