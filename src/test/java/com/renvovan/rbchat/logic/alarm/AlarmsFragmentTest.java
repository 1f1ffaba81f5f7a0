/*
 * Robolectric tests drive the main screen's messages tab, the ListView of an AlarmsFragment,
 * against IM peers logged in through ImPeer. Each test first has peers send messages and waits for
 * their acknowledgement, then builds MainActivity logged in as Alice, so the tab's load already
 * sees those messages. It then polls with await until the expected rows show. The rows come from
 * the adapter as "title\npreview" strings via rows, which row, titles and shown narrow down.
 * chooseOnLongPress picks an entry of the long-press dialog.
 */
package com.renvovan.rbchat.logic.alarm;

import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.Gson;
import com.renvovan.rainbowchat.im.dto.MsgBody4Group;
import com.renvovan.rbchat.AppStart;
import com.renvovan.rbchat.ImPeer;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.cache.AlarmsProvider;
import com.renvovan.rbchat.logic.chat_friend.FriendChattingActivity;
import com.renvovan.rbchat.logic.chat_group.GroupChattingActivity;
import com.renvovan.rbchat.logic.chat_root.msgReview.MsgReviewSelectActivity;
import com.renvovan.rbchat.logic.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import alarm.AlarmItem;

import static com.renvovan.rbchat.AppStart.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * With lazy loading the application is built only when first asked for, which is why some tests
 * call AppStart before RuntimeEnvironment.getApplication().
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AlarmsFragmentTest {

    @Test
    public void theMessagesTabListsMyRecentChatsFromTheServer() throws Exception {
        // The nanoTime suffix makes the preview unique among tests sharing the same server, so row
        // matches only this run's session.
        String text = "Lunch at noon? " + System.nanoTime();
        ListView list = messagesTabAfterIWroteFromAnotherDevice(text);

        // The tab loads its sessions asynchronously, so the row is polled for rather than read
        // once.
        await(() -> row(list, text) != null);
        // Only the end is checked because another test may have pinned the chat, which puts "[置顶]
        // " in front of the title.
        assertTrue(row(list, text).endsWith("Bob\n" + text));
        List<String> rows = rows(list);
        // A set of the rows that is smaller than the list means some title and preview pair
        // appears twice, i.e. a session or entry is listed twice.
        assertEquals("each session and entry once: " + rows, rows.size(), new HashSet<>(rows).size());
        // The pinned "考勤打卡" entry has an empty preview, so its row is the title followed by a bare
        // newline.
        assertTrue(rows.contains("[置顶] 考勤打卡\n"));
    }

    @Test
    public void pinsAndUnpinsASession() throws Exception {
        String text = "Pin me " + System.nanoTime();
        ListView list = messagesTabAfterIWroteFromAnotherDevice(text);
        await(() -> row(list, text) != null);

        // (another test may have pinned the chat with Bob already)
        for (int i = 0; i < 2; i++) {
            // Each of the two passes flips the pin state from whatever it is now: an unpinned chat
            // is pinned and then unpinned, a pinned one the reverse, so the state at the end is
            // the state at the start.
            boolean pinned = row(list, text).startsWith("[置顶] ");
            chooseOnLongPress(list, row(list, text), pinned ? "取消置顶" : "置顶");
            // The wait ends once the pin prefix differs from the state read before the choice was
            // made.
            await(() -> row(list, text).startsWith("[置顶] ") != pinned);
            List<String> rows = rows(list);
            // The index is taken after the move, since pinning or unpinning reorders the list.
            int at = rows.indexOf(row(list, text));
            // Pinned rows sort first: after unpinning, no row from this one down may be pinned;
            // after pinning, every row above it must be.
            if (pinned)
                assertTrue(rows.toString(), rows.subList(at, rows.size()).stream().noneMatch(r -> r.startsWith("[置顶] ")));
            else
                assertTrue(rows.toString(), rows.subList(0, at).stream().allMatch(r -> r.startsWith("[置顶] ")));
        }
    }

    @Test
    public void deletesASession() throws Exception {
        String text = "Delete me " + System.nanoTime();
        ListView list = messagesTabAfterIWroteFromAnotherDevice(text);
        await(() -> row(list, text) != null);

        // "删除" is the menu entry that removes the session from the tab.
        chooseOnLongPress(list, row(list, text), "删除");
        await(() -> row(list, text) == null);
        // a new load from the server (as after a reconnect) does not bring it back
        MyApplication.getInstance().getImManager().getAlarmsProvider().loadAlarmsFromServer();
        // The sleep gives the reload time to deliver its result, so the await below cannot pass on
        // the list as it was before the reload.
        Thread.sleep(1000);
        // Requiring the pinned entry as well shows the list was rebuilt with content, not merely
        // emptied.
        await(() -> row(list, text) == null && rows(list).contains("[置顶] 考勤打卡\n"));
    }

    @Test
    public void afterALoginEachChatShowsItsOfflineMessagesAsUnreadOnceAndOpeningTheFriendChatClearsThem() throws Exception {
        String text = "While you were away " + System.nanoTime();
        AppStart.useServerStandIn();
        // Getting the application here builds it only after AppStart has been set up, which lazy
        // loading allows.
        RuntimeEnvironment.getApplication();
        ImPeer.logIn("alice@example.com", "alice123").close(); // Alice (if this app was logged in) is offline now
        try (ImPeer carol = ImPeer.logIn("carol@example.com", "carol123"); ImPeer erin = ImPeer.logIn("erin@example.com", "erin123");
             ImPeer bob = ImPeer.logIn("bob@example.com", "bob123")) {
            // Bob's group message to 0000000001 is sent and acknowledged before the others, so the
            // group has an earlier message besides the one carrying the text.
            String agenda = bob.send(44, "0", new Gson().toJson(MsgBody4Group.constructGroupChatMsgBody(0, "400002", "Bob", "0000000001", "Agenda?", null, null)));
            await(() -> bob.acked(agenda));
            // Four messages go out: two friend messages from Carol (only the second ends with the
            // text), one of type 42 from Erin, and Carol's group message. That makes Carol 2 and
            // Erin 1 unread, and Team 2 counting Bob's "Agenda?".
            String[] fps = {carol.send(3, "400001", carol.body(0, "400001", "Are you in?")),
                    carol.send(3, "400001", carol.body(0, "400001", text)), erin.send(42, "0", erin.body(0, "400001", text)),
                    carol.send(44, "0", new Gson().toJson(MsgBody4Group.constructGroupChatMsgBody(0, "400003", "Carol", "0000000001", text, null, null)))};
            // Every message must be acknowledged before the peers log out and Alice logs in, so
            // all of them wait on the server as offline messages.
            await(() -> carol.acked(fps[0]) && carol.acked(fps[1]) && erin.acked(fps[2]) && carol.acked(fps[3]));
        }
        ListView list = messagesTab();

        // Carol (friend chat, 2 messages), Erin (temporary chat, 1) and Team (2), each once, whichever of the
        // offline messages, the local sessions and the session list came first
        List<String> each = List.of("Carol (2)", "Erin (1)", "Team (2)");
        // containsAll lets the wait pass as soon as all three titles exist, even if duplicates are
        // still arriving.
        await(() -> titles(list, text).containsAll(each));
        // The sleep and idle let late session loads land; the exact equality that follows then
        // fails on any duplicate title. The titles are sorted, so the order matches the list
        // literal.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(rows(list).toString(), each, titles(list, text));
        List<String> rows = rows(list);

        // Adapter positions include the search header, so the header count is added to the row
        // index.
        list.performItemClick(null, rows.indexOf("Carol (2)\n" + text) + list.getHeaderViewsCount(), 0);
        // Robolectric records a started activity instead of running it, so the chat is built from
        // the recorded intent.
        ActivityController<FriendChattingActivity> chat = Robolectric.buildActivity(FriendChattingActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        // Once the chat is open, the row's title loses its "(2)" count.
        await(() -> rows(list).contains("Carol\n" + text));
        chat.pause().stop().destroy(); // its window would outlive this test's app
    }

    @Test
    public void theLocalSessionsLoadedAfterTheOfflineMessagesListEachSessionOnce() throws Exception {
        AppStart.logIn("alice@example.com", "alice123");
        // The provider is a fresh instance, separate from the one held by the IM manager, so only
        // its own local load is counted.
        AlarmsProvider alarms = new AlarmsProvider(RuntimeEnvironment.getApplication());
        alarms.addGroupAlarm(0, "0000000001", "Team", "Carol", "Are you in?", 0, 2, null); // saved as it is listed
        // The local sessions are loaded after the group session was added; the group must then
        // appear once with type 9 and its uid, not twice.
        alarms.loadDatasOnce();
        assertEquals(1, alarms.getAlarmList().getDataList().stream().filter(a -> ((AlarmItem) a).getType() == 9 && "0000000001".equals(((AlarmItem) a).getUid())).count());
    }

    @Test
    public void theGroupsRowShowsItsUnreadCountUntilTheGroupChatIsOpenedFromIt() throws Exception {
        String text = "Agenda " + System.nanoTime();
        ListView list = messagesTab();
        // The group must be known before Bob posts to it, or the message has no group to be listed
        // under.
        await(() -> MyApplication.getInstance().getImManager().getGroupsProvider().findGroup("0000000001") != null);
        try (ImPeer bob = ImPeer.logIn("bob@example.com", "bob123")) {
            bob.send(44, "0", new Gson().toJson(MsgBody4Group.constructGroupChatMsgBody(0, "400002", "Bob", "0000000001", text, null, null)));
            // In a group session the preview is the sender's name followed by "说: " and the
            // message.
            await(() -> row(list, "Bob说: " + text) != null);
        }
        int at = rows(list).indexOf(row(list, "Bob说: " + text)) + list.getHeaderViewsCount();
        // shown reads only laid-out children, so the row is scrolled into view first.
        list.setSelection(at); // scrolled to, as a user would
        // "(1)" is the group's unread count after Bob's one message.
        await(() -> shown(list).contains("Team (1)\nBob说: " + text));

        list.performItemClick(null, at, 0);
        ActivityController<GroupChattingActivity> chat = Robolectric.buildActivity(GroupChattingActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        chat.pause().stop().destroy();
        // After the group chat was opened from the row and closed, the title shows no count.
        await(() -> shown(list).contains("Team\nBob说: " + text));
    }

    @Test
    public void anAdministratorOpensTheMessageReviewFromItsEntry() throws Exception {
        // The admin login's intent starts MainActivity; setup brings it to resumed, so the
        // fragments have their views.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, AppStart.logIn("admin@example.com", "admin123")).setup().get();
        ListView list = messagesTab(main);
        // The message review entry is listed pinned, with an empty preview.
        await(() -> rows(list).contains("[置顶] 消息审查\n"));

        list.performItemClick(null, rows(list).indexOf("[置顶] 消息审查\n") + list.getHeaderViewsCount(), 0);
        // The started activity is recorded on the MainActivity's shadow, not run.
        assertEquals(MsgReviewSelectActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /** Alice writes to Bob from another device, then logs in here; returns the list of the main screen's messages tab. */
    private static ListView messagesTabAfterIWroteFromAnotherDevice(String text) throws Exception {
        AppStart.useServerStandIn();
        RuntimeEnvironment.getApplication();
        try (ImPeer aliceElsewhere = ImPeer.logIn("alice@example.com", "alice123")) {
            // Alice's message to 400002 comes from another device, so after logging in here the
            // tab shows the chat with Bob with this text as its preview.
            String fp = aliceElsewhere.send(3, "400002", aliceElsewhere.body(0, "400002", text));
            // The acknowledgement means the server holds the message before the peer disconnects
            // and the tab loads.
            await(() -> aliceElsewhere.acked(fp));
        }
        return messagesTab();
    }

    /** Alice logs in here; returns the list of the main screen's messages tab. */
    private static ListView messagesTab() throws Exception {
        // setup runs the activity to resumed so the messages tab fragment exists with its view.
        return messagesTab(Robolectric.buildActivity(MainActivity.class, AppStart.logIn("alice@example.com", "alice123")).setup().get());
    }

    private static ListView messagesTab(MainActivity main) {
        // findFirst().get() throws if MainActivity holds no AlarmsFragment.
        AlarmsFragment tab = (AlarmsFragment) main.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof AlarmsFragment).findFirst().get();
        // The fragment's root view is cast straight to the ListView.
        return (ListView) tab.getView();
    }

    private static void chooseOnLongPress(ListView list, String row, String choice) {
        int at = rows(list).indexOf(row);
        // The long-press listener is called directly with a null view, using the adapter position
        // that includes the header.
        list.getOnItemLongClickListener().onItemLongClick(list, null, at + list.getHeaderViewsCount(), 0);
        // The long-press menu is taken as the most recent dialog Robolectric saw.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++)
            if (choice.equals(String.valueOf(items.getAdapter().getItem(i)))) {
                items.performItemClick(null, i, i);
                return;
            }
        fail("no " + choice + " in the menu");
    }

    /** The rows the list shows on screen (title and preview) once it is laid out. */
    private static List<String> shown(ListView list) {
        // Idling the main looper for 100 ms lets pending layout run, so the children reflect the
        // current data.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(android.R.id.text1);
            // Children without a title view, such as the search header, are skipped.
            if (title != null)
                rows.add(title.getText() + "\n" + ((TextView) list.getChildAt(i).findViewById(android.R.id.text2)).getText());
        }
        return rows;
    }

    /** The titles of the rows whose preview ends with the text, sorted. */
    private static List<String> titles(ListView list, String text) {
        // The title is the text before the first newline; sorting makes the result independent of
        // the list order.
        return rows(list).stream().filter(r -> r.endsWith(text)).map(r -> r.split("\n")[0]).sorted().collect(Collectors.toList());
    }

    /** The row (title and preview) whose preview is the text, or null. */
    private static String row(ListView list, String text) {
        // Matching "\n" plus the text means the preview must be exactly the text, not just end
        // with it.
        return rows(list).stream().filter(r -> r.endsWith("\n" + text)).findFirst().orElse(null);
    }

    /** The rows the tab shows (title and preview), top first, without the search header. */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        ListAdapter a = list.getAdapter();
        // Starting at the header count skips the search header. getView with no view to reuse
        // inflates each row, so every row is read, not only those on screen.
        for (int i = list.getHeaderViewsCount(); i < a.getCount(); i++) {
            android.view.View v = a.getView(i, null, list);
            rows.add(((TextView) v.findViewById(android.R.id.text1)).getText() + "\n" + ((TextView) v.findViewById(android.R.id.text2)).getText());
        }
        return rows;
    }
}
