/*
 * Bob, logged in as a second client, sends a file message, an image message and a text message to
 * a group of Alice's, each carrying a name unique to this run. Alice opens the group's info screen
 * and goes on to its files screen. She searches the file tab by name and refreshes the image tab
 * by dragging it. listed reads the adapter's data, rows its item count, and texts the visible
 * texts inside the list.
 */
package com.renvovan.rbchat.logic.search.group_files;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.eva.android.widget.ARecyclerViewAdapter;
import com.eva.android.widget.SearchInputView;
import com.google.gson.JsonObject;
import com.renvovan.rbchat.AppStart;
import com.renvovan.rbchat.ImPeer;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.logic.chat_root.model.MsgDto;
import com.renvovan.rbchat.logic.sns_group.GroupInfoActivity;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.ArrayList;
import java.util.List;

import app.image.IntentFactory;

import static com.renvovan.rbchat.AppStart.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class GroupFilesActivityTest {

    @Test
    public void findsTheFilesAndImagesSentToTheGroup() throws Exception {
        AppStart.logIn("alice@example.com", "alice123");
        await(() -> MyApplication.getInstance().getImManager().getGroupsProvider().findGroup("0000000001") != null);
        // nanoTime makes the names unique per run, so messages left by earlier runs cannot match
        // the search.
        String tag = String.valueOf(System.nanoTime());
        String file = "minutes-" + tag + ".pdf", image = "whiteboard-" + tag + ".jpg";
        // try-with-resources closes Bob's session once all three sends are acknowledged.
        try (ImPeer bob = ImPeer.logIn("bob@example.com", "bob123")) {
            JsonObject meta = new JsonObject();
            meta.addProperty("fileName", file);
            meta.addProperty("fileMd5", "0123456789abcdef");
            meta.addProperty("fileLength", 2048);
            // The three fingerprints are kept so that each send's acknowledgement can be awaited;
            // the image was sent with body type 1 and the file with type 5.
            String[] fps = {bob.send(44, "0000000001", bob.body(5, "0000000001", meta.toString())),
                    bob.send(44, "0000000001", bob.body(1, "0000000001", image)),
                    bob.send(44, "0000000001", bob.body(0, "0000000001", "minutes-" + tag + " are late"))};
            await(() -> bob.acked(fps[0]) && bob.acked(fps[1]) && bob.acked(fps[2]));
        }

        GroupInfoActivity info = Robolectric.buildActivity(GroupInfoActivity.class, IntentFactory.newGroupInfoIntent(RuntimeEnvironment.getApplication(),
                MyApplication.getInstance().getImManager().getGroupsProvider().findGroup("0000000001"))).setup().get();
        info.findViewById(R.id.groupchat_groupinfo_searhFilesBtn).performClick();
        GroupFilesActivity files = Robolectric.buildActivity(GroupFilesActivity.class, shadowOf(info).getNextStartedActivity()).setup().get();

        // the file tab, searched by a word of the name: the file only (not the text message)
        ((SearchInputView) files.findViewById(R.id.group_files_search_input_view)).getEditView().setText("minutes-" + tag);
        files.findViewById(R.id.group_files_search_confirm).performClick();
        await(() -> texts(files).contains(file));
        // Exactly one row is expected, because the text message "minutes-<tag> are late" contains
        // the search word too and must not appear on this tab.
        assertEquals(1, rows(files));

        // the image tab, pulled down to refresh: the image is among the group's images
        files.findViewById(R.id.tv_query_image).performClick();
        SmartRefreshLayout refresh = files.findViewById(R.id.srl_files);
        // A down at y 0, a move to y 2000 and an up, fed straight to SmartRefreshLayout with event
        // times 0, 10 and 20, act as a pull-down that starts a refresh.
        refresh.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 0, 0));
        refresh.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 10, 2000, 0));
        refresh.onTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 10, 2000, 0));
        await(() -> listed(files).stream().anyMatch(m -> image.equals(m.getMsgContent())));
        // Every listed message must have type 1, the type the image was sent with, so the file and
        // text sent alongside are not in this tab.
        assertTrue(listed(files).stream().allMatch(m -> Integer.valueOf(1).equals(m.getMsgType())));
    }

    @SuppressWarnings("unchecked")
    private static List<MsgDto> listed(GroupFilesActivity files) {
        RecyclerView list = files.findViewById(R.id.group_files_recyclerView);
        List<MsgDto> data = ((ARecyclerViewAdapter) list.getAdapter()).getListData();
        // A copy is returned so that later adapter updates don't change a list being streamed; a
        // null list counts as empty while the tab has loaded nothing.
        return data == null ? List.of() : new ArrayList<>(data);
    }

    private static int rows(GroupFilesActivity files) {
        return ((RecyclerView) files.findViewById(R.id.group_files_recyclerView)).getAdapter().getItemCount();
    }

    private static List<String> texts(GroupFilesActivity files) {
        List<String> found = new ArrayList<>();
        // Only texts inside the list are gathered, so the search box's own text cannot satisfy a
        // check.
        collect(files.findViewById(R.id.group_files_recyclerView), found);
        return found;
    }

    private static void collect(View v, List<String> found) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) found.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), found);
    }
}
