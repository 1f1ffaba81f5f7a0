/*
 * Holds two tests of the target chooser reached from a friend chat. In the first, a peer sends a
 * text to the app account. The test long-presses that text, clicks the forward item in the popup,
 * and builds the chooser from the intent the chat started. It then switches to the friends tab,
 * picks the third account and confirms. The chooser's result is fed back to the chat, and the
 * positive button of the "转发给：" dialog is pressed. The third account must then receive the same
 * text from 400001. In the second, the contact-card entry of the plus panel leads through the same
 * chooser, and the partner must get JSON naming the chosen contact. Widgets are reached by their
 * visible labels through the helpers below.
 */
package com.renvovan.rbchat.logic.chat_root.targetchoose;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renvovan.rbchat.AppStart;
import com.renvovan.rbchat.ImPeer;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.logic.chat_friend.FriendChattingActivity;
import com.renvovan.rbchat.logic.chat_root.model.Message;

import net.x52im.mobileimsdk.server.protocal.Protocal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.function.Predicate;

import app.image.IntentFactory;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class TargetChooseActivityTest {

    @Test
    public void forwardsAFriendsMessageToAnotherFriend() throws Exception {
        AppStart.logIn("alice@example.com", "alice123");
        // The wait is on 400003, the account the message is forwarded to, while the chat itself is
        // opened with 400002.
        AppStart.await(() -> MyApplication.getInstance().getImManager().getCacheProvider().findRosterElement("400003") != null);
        try (ImPeer bob = ImPeer.logIn("bob@example.com", "bob123"); ImPeer carol = ImPeer.logIn("carol@example.com", "carol123")) {
            FriendChattingActivity chat = Robolectric.buildActivity(FriendChattingActivity.class,
                    IntentFactory.newFriendChattingIntent(RuntimeEnvironment.getApplication(), "400002")).setup().get();
            ListView list = chat.findViewById(R.id.chatting_list_view_listView);
            bob.send(3, "400001", bob.body(0, "400001", "Meeting moved to 3pm"));
            // The long-press can only target the message once the chat's adapter holds a Message
            // with exactly this text.
            AppStart.await(() -> java.util.stream.IntStream.range(0, list.getAdapter().getCount())
                    .anyMatch(i -> "Meeting moved to 3pm".equals(((Message) list.getAdapter().getItem(i)).getText())));

            longPress(list, m -> "Meeting moved to 3pm".equals(m.getText()));
            clickPopupItem("转发消息");
            // The started intent and its request code are kept together, so the same code can be
            // handed back with the chooser's result.
            ShadowActivity.IntentForResult choose = shadowOf(chat).getNextStartedActivityForResult();
            TargetChooseActivity chooser = Robolectric.buildActivity(TargetChooseActivity.class, choose.intent).setup().get();
            ((RadioButton) chooser.findViewById(R.id.target_choose_list_view_friendsRb)).setChecked(true);
            pickAndConfirm(chooser, "Carol");
            // Activities built separately by Robolectric are not linked, so the chooser's result
            // code and intent are delivered to the chat by hand.
            chat.onActivityResult(choose.requestCode, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());

            clickDialogButton("转发给：", AlertDialog.BUTTON_POSITIVE);
            Predicate<Protocal> forwarded = p -> p.getTypeu() == 3 && "Meeting moved to 3pm".equals(ImPeer.bodyOf(p).get("m").getAsString());
            AppStart.await(() -> carol.received(forwarded) != null);
            // The forwarded copy must come from 400001, the app account, not from the original
            // sender 400002. Its ty must equal the 0 the original was sent with.
            assertEquals("400001", carol.received(forwarded).getFrom());
            assertEquals(0, ImPeer.bodyOf(carol.received(forwarded)).get("ty").getAsInt());
        }
    }

    @Test
    public void sendsAFriendsContactCardToTheChatPartner() throws Exception {
        AppStart.logIn("alice@example.com", "alice123");
        AppStart.await(() -> MyApplication.getInstance().getImManager().getCacheProvider().findRosterElement("400003") != null);
        try (ImPeer bob = ImPeer.logIn("bob@example.com", "bob123")) {
            FriendChattingActivity chat = Robolectric.buildActivity(FriendChattingActivity.class,
                    IntentFactory.newFriendChattingIntent(RuntimeEnvironment.getApplication(), "400002")).setup().get();
            chat.findViewById(R.id.chatting_list_view_plusBtn).performClick();
            // 100 ms of looper time is let pass so the plus panel is shown before its entry is
            // searched for.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // The entry is located by its label "个人名片" anywhere in the activity's window.
            find(chat.getWindow().getDecorView(), "个人名片").performClick();
            ShadowActivity.IntentForResult choose = shadowOf(chat).getNextStartedActivityForResult();
            TargetChooseActivity chooser = Robolectric.buildActivity(TargetChooseActivity.class, choose.intent).setup().get();
            pickAndConfirm(chooser, "Carol");
            chat.onActivityResult(choose.requestCode, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());

            clickDialogButton("发送给：", AlertDialog.BUTTON_POSITIVE);
            Predicate<Protocal> card = p -> p.getTypeu() == 3 && ImPeer.bodyOf(p).get("ty").getAsInt() == 7;
            AppStart.await(() -> bob.received(card) != null);
            JsonObject contact = JsonParser.parseString(ImPeer.bodyOf(bob.received(card)).get("m").getAsString()).getAsJsonObject();
            // Both checks are substring tests on the whole JSON text, so they do not depend on the
            // card's field names. The JSON text is passed as the failure message.
            assertTrue(contact.toString(), contact.toString().contains("400003"));
            assertTrue(contact.toString(), contact.toString().contains("Carol"));
        }
    }

    /** Selects the row of the target's name in the chooser (once loaded) and confirms. */
    private static void pickAndConfirm(TargetChooseActivity chooser, String name) throws InterruptedException {
        // Picks the row by its label and confirms. The list is measured and laid out at 480×800 on
        // every poll, because a ListView creates its row views only during layout. Without this, a
        // loaded adapter would still show no rows to find.
        View list = chooser.findViewById(R.id.target_choose_list_listView);
        AppStart.await(() -> {
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 480, 800);
            return find(list, name) != null;
        });
        View row = find(list, name);
        // The match is the label's TextView. The loop walks up the parents until it reaches the
        // row container, which is the view that takes the click.
        while (row.getId() != R.id.target_choose_list_item_contentLL)
            row = (View) row.getParent();
        row.performClick();
        chooser.getTitleBar().getRightGeneralButton().performClick();
        // A finishing chooser means confirming set its result and closed it, which is what the
        // caller then reads back.
        assertTrue(chooser.isFinishing());
    }

    /**
     * Calls the list's long-click listener directly with a null view and the position as both
     * position and id. The first matching message is used, and the test fails if none matches.
     */
    private static void longPress(ListView list, Predicate<Message> match) {
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (match.test((Message) list.getAdapter().getItem(i))) {
                list.getOnItemLongClickListener().onItemLongClick(list, null, i, i);
                return;
            }
        fail("no such message");
    }

    /**
     * Clicks the given button of the first AlertDialog that is still showing and contains the
     * title text. Dismissed dialogs stay in the shown-dialogs list, so the isShowing check skips
     * them. The test fails if no dialog matches.
     */
    private static void clickDialogButton(String title, int button) {
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d.isShowing() && d instanceof AlertDialog && find(d.getWindow().getDecorView(), title) != null) {
                ((AlertDialog) d).getButton(button).performClick();
                return;
            }
        fail("no dialog " + title);
    }

    /** Clicks the item of the open popup menu (a window of its own) that shows the label. */
    private static void clickPopupItem(String label) {
        // A popup menu is a window of its own, so every root view known to the window manager is
        // searched, not just the activity's decor view.
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        for (String name : windows.getViewRootNames()) {
            View item = find(windows.getRootView(name), label);
            if (item != null) {
                item.performClick();
                return;
            }
        }
        fail("no popup item " + label);
    }

    /**
     * Returns the first visible TextView, in depth-first order, whose text equals the label
     * exactly. Groups that are not VISIBLE are skipped with all their children. It returns null
     * when nothing matches.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.equals(String.valueOf(((TextView) view).getText())) && view.getVisibility() == View.VISIBLE)
            return view;
        if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }
}
