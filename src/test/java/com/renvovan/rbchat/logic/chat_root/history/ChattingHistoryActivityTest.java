package com.renvovan.rbchat.logic.chat_root.history;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.renvovan.rbchat.AppStart;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.logic.chat_root.model.Message;
import com.renvovan.rbchat.logic.main.MainActivity;
import com.renvovan.rbchat.logic.search.SearchMsgsDetailActivity;
import com.renvovan.rbchat.logic.search.content.MsgSummaryContent;
import com.renvovan.rbchat.logic.search.model.MsgSummaryContentDTO;

import net.x52im.mobileimsdk.server.protocal.Protocal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.ArrayList;
import java.util.List;

import app.chat2.MessageSender;

import static com.renvovan.rbchat.AppStart.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ChattingHistoryActivityTest {

    @Test
    public void aSearchHitOpensTheChatHistoryAtThatMessage() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, AppStart.logIn("carol@example.com", "carol123")).setup().get();
        String tag = String.valueOf(System.nanoTime());
        String before = "parcel sent " + tag, hit = "parcel arrived " + tag, after = "thanks " + tag;
        for (String text : new String[]{before, hit, after}) {
            boolean[] sent = new boolean[1];
            MessageSender.sendTextMessage(main, "400001", text, Protocal.genFingerPrint(), (o, arg) -> sent[0] = true);
            await(() -> sent[0]);
        }

        MsgSummaryContentDTO chatWithAlice = new MsgSummaryContentDTO();
        chatWithAlice.setChatType(0);
        chatWithAlice.setDataId("400001");
        chatWithAlice.setDataName("Alice");
        chatWithAlice.setResultCount(1);
        SearchMsgsDetailActivity search = Robolectric.buildActivity(SearchMsgsDetailActivity.class,
                MsgSummaryContent.createDetailIntent(main, "arrived " + tag, chatWithAlice)).setup().get();
        View[] row = new View[1];
        await(() -> (row[0] = find(search.getWindow().getDecorView(), hit)) != null);
        View clickable = row[0];
        while (!clickable.hasOnClickListeners())
            clickable = (View) clickable.getParent();
        clickable.performClick();

        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ChattingHistoryActivity history = Robolectric.buildActivity(ChattingHistoryActivity.class, opened).setup().get();
        ListView list = history.findViewById(R.id.multi_chatting_list_view_listView);
        await(() -> texts(list).contains(after));
        assertEquals(List.of(hit, after), texts(list));
        assertTrue("the hit is highlighted", ((Message) list.getAdapter().getItem(0)).isHighlightOnce());
    }

    private static List<String> texts(ListView list) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            texts.add(((Message) list.getAdapter().getItem(i)).getText());
        return texts;
    }

    private static View find(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }
}
