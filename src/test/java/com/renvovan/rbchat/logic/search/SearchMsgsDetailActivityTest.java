/*
 * Has Carol send Alice three messages through MessageSender, then opens the per-chat message
 * search detail directly. The summary is built by hand and names Alice's uid and a result count of
 * 2. With the keyword "inner", the screen must show the two messages that contain it and not the
 * third. Texts are gathered by the same visible-view walk as in the main search test.
 */
package com.renvovan.rbchat.logic.search;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renvovan.rbchat.AppStart;
import com.renvovan.rbchat.logic.main.MainActivity;
import com.renvovan.rbchat.logic.search.content.MsgSummaryContent;
import com.renvovan.rbchat.logic.search.model.MsgSummaryContentDTO;

import net.x52im.mobileimsdk.server.protocal.Protocal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.ArrayList;
import java.util.List;

import app.chat2.MessageSender;

import static com.renvovan.rbchat.AppStart.await;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SearchMsgsDetailActivityTest {

    @Test
    public void listsTheMatchingMessagesOfOneChatFromTheServer() throws Exception {
        Intent mainIntent = AppStart.logIn("carol@example.com", "carol123");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, mainIntent).setup().get();
        // Each send reports through its own callback, which sets one slot, so the test waits for
        // all three before searching.
        boolean[] sent = new boolean[3];
        MessageSender.sendTextMessage(main, "400001", "dinner at seven?", Protocal.genFingerPrint(), (o, arg) -> sent[0] = true);
        MessageSender.sendTextMessage(main, "400001", "see you", Protocal.genFingerPrint(), (o, arg) -> sent[1] = true);
        MessageSender.sendTextMessage(main, "400001", "Dinner moved to eight", Protocal.genFingerPrint(), (o, arg) -> sent[2] = true);
        await(() -> sent[0] && sent[1] && sent[2]);

        MsgSummaryContentDTO chatWithAlice = new MsgSummaryContentDTO();
        chatWithAlice.setChatType(0);
        chatWithAlice.setDataId("400001");
        // The count is set to the two of the three messages expected to match.
        chatWithAlice.setResultCount(2);
        // "inner" occurs in both "dinner at seven?" and "Dinner moved to eight" but not in "see
        // you", which is what the checks below rely on.
        SearchMsgsDetailActivity detail = Robolectric.buildActivity(SearchMsgsDetailActivity.class,
                MsgSummaryContent.createDetailIntent(main, "inner", chatWithAlice)).setup().get();
        await(() -> texts(detail).contains("dinner at seven?") && texts(detail).contains("Dinner moved to eight"));
        assertFalse(texts(detail).contains("see you"));
    }

    private static List<String> texts(SearchMsgsDetailActivity activity) {
        List<String> found = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), found);
        return found;
    }

    private static void collect(View v, List<String> found) {
        // A view that is not visible is skipped along with its children.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) found.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), found);
    }
}
