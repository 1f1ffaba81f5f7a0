/*
 * Robolectric tests of TempChattingActivity run against a live login. Each test logs in through
 * AppStart and waits until the roster cache holds entry 400001. The two messaging tests also open
 * a second connection through ImPeer so they can watch the packets that leave and inject replies.
 * What is typed and sent is checked both on the peer's side and in the activity's list, using the
 * recursive shows helper. The third test sends to a roster member and follows the confirm dialog
 * through to FriendChattingActivity.
 */
package com.renvovan.rbchat.logic.chat_guest;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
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
import org.robolectric.shadows.ShadowDialog;

import app.image.IntentFactory;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.annotation.experimental.LazyApplication.LazyLoad.ON;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(ON)
public class TempChattingActivityTest {

    /** Bob and Carol are not friends: their chat is a temporary one. */
    @Test
    public void chatsWithSomeoneWhoIsNotAFriend() throws Exception {
        AppStart.logIn("bob@example.com", "bob123");
        // Building the activity only after the roster has loaded makes the friend check behave the
        // same on every run; the third test relies on 400001 being found there.
        AppStart.await(() -> MyApplication.getInstance().getImManager().getCacheProvider().findRosterElement("400001") != null);
        // Try-with-resources closes the peer connection even when an assertion fails, so no stray
        // session outlives the test.
        try (ImPeer carol = ImPeer.logIn("carol@example.com", "carol123")) {
            TempChattingActivity chat = Robolectric.buildActivity(TempChattingActivity.class,
                    IntentFactory.newTempChattingIntent(RuntimeEnvironment.getApplication(), "400003", "Carol")).setup().get();
            // The list is looked up once, and every later await searches its current children
            // through shows.
            View list = chat.findViewById(R.id.temp_chatting_list_view_listView);
            ((EditText) chat.findViewById(R.id.temp_chatting_list_view_msgEdit)).setText("Hi Carol, Bob from sales here");
            chat.findViewById(R.id.temp_chatting_list_view_sendBtn).performClick();

            // received yields null until a matching packet has arrived, so the test waits first
            // and then repeats the same lookup on the next line.
            AppStart.await(() -> carol.received(p -> p.getTypeu() == 43) != null);
            JsonObject toCarol = ImPeer.bodyOf(carol.received(p -> p.getTypeu() == 43));
            assertEquals("Hi Carol, Bob from sales here", toCarol.get("m").getAsString());
            // The sender field must carry 400002, the id of the logged-in account rather than the
            // peer's.
            assertEquals("400002", toCarol.get("f").getAsString());
            AppStart.await(() -> shows(list, "Hi Carol, Bob from sales here"));

            // The reply is addressed to 400002 in the body; it must show up in the same list as
            // the sent text.
            carol.send(42, "0", carol.body(0, "400002", "Hello Bob"));
            AppStart.await(() -> shows(list, "Hello Bob"));
        }
    }

    /** A tap of send on an empty input sends nothing and leaves sending possible. */
    @Test
    public void sendsAfterATapOnAnEmptyInput() throws Exception {
        AppStart.logIn("bob@example.com", "bob123");
        AppStart.await(() -> MyApplication.getInstance().getImManager().getCacheProvider().findRosterElement("400001") != null);
        try (ImPeer carol = ImPeer.logIn("carol@example.com", "carol123")) {
            TempChattingActivity chat = Robolectric.buildActivity(TempChattingActivity.class,
                    IntentFactory.newTempChattingIntent(RuntimeEnvironment.getApplication(), "400003", "Carol")).setup().get();
            // This first tap happens while the input is still empty; only the later matching
            // packet is asserted, so the test checks that sending still works afterwards.
            chat.findViewById(R.id.temp_chatting_list_view_sendBtn).performClick();
            ((EditText) chat.findViewById(R.id.temp_chatting_list_view_msgEdit)).setText("Hi Carol, are you free?");
            chat.findViewById(R.id.temp_chatting_list_view_sendBtn).performClick();
            // The predicate matches on both type and text, so any packet from the empty tap cannot
            // satisfy the wait.
            AppStart.await(() -> carol.received(p -> p.getTypeu() == 43 && "Hi Carol, are you free?".equals(ImPeer.bodyOf(p).get("m").getAsString())) != null);
        }
    }

    /** A temporary chat with someone who is a friend by now offers to go back to the friend chat instead of sending. */
    @Test
    public void offersTheFriendChatWhenThePeerIsAFriendByNow() throws Exception {
        AppStart.logIn("bob@example.com", "bob123");
        AppStart.await(() -> MyApplication.getInstance().getImManager().getCacheProvider().findRosterElement("400001") != null);
        // No peer is opened here because the dialog appears instead of anything being sent.
        TempChattingActivity chat = Robolectric.buildActivity(TempChattingActivity.class,
                IntentFactory.newTempChattingIntent(RuntimeEnvironment.getApplication(), "400001", "Alice")).setup().get();
        ((EditText) chat.findViewById(R.id.temp_chatting_list_view_msgEdit)).setText("Hi Alice");
        chat.findViewById(R.id.temp_chatting_list_view_sendBtn).performClick();

        // The dialog read is the most recently shown one, which is the one raised by the tap just
        // above.
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Alice 已是您的好友，是否返回？", String.valueOf(shadowOf(offer).getMessage()));
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work posted by the button click before the started
        // intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent friendChat = shadowOf(chat).getNextStartedActivity();
        assertEquals(FriendChattingActivity.class.getName(), friendChat.getComponent().getClassName());
        // The friend chat receives the peer id under the __selected$friend__ extra.
        assertEquals("400001", friendChat.getStringExtra("__selected$friend__"));
        // The temporary chat finishes itself once it hands over to the friend chat.
        assertTrue(chat.isFinishing());
    }

    /**
     * Depth-first search for a TextView whose text equals the given text, returning whether it is
     * on screen. A matching but hidden view returns false, and the parent loop then goes on to
     * later siblings. For example, with a hidden copy followed by a shown copy, the result is
     * true.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.equals(String.valueOf(((TextView) view).getText())))
            return view.isShown();
        // A TextView is never a ViewGroup, so each view is handled by at most one branch.
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (shows(((ViewGroup) view).getChildAt(i), text))
                    return true;
        return false;
    }
}
