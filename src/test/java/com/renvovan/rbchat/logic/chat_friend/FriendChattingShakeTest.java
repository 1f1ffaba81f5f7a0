package com.renvovan.rbchat.logic.chat_friend;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renvovan.rbchat.AppStart;
import com.renvovan.rbchat.ImPeer;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.R;

import net.x52im.mobileimsdk.server.protocal.Protocal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.Predicate;

import app.image.IntentFactory;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class FriendChattingShakeTest {

    @Test
    public void shakesTheFriendAtMostOnceInTenSecondsAndShowsTheFriendsShake() throws Exception {
        AppStart.logIn("alice@example.com", "alice123");
        AppStart.await(() -> MyApplication.getInstance().getImManager().getCacheProvider().findRosterElement("400002") != null);
        try (ImPeer bob = ImPeer.logIn("bob@example.com", "bob123")) {
            FriendChattingActivity chat = Robolectric.buildActivity(FriendChattingActivity.class,
                    IntentFactory.newFriendChattingIntent(RuntimeEnvironment.getApplication(), "400002")).setup().get();
            View list = chat.findViewById(R.id.chatting_list_view_listView);
            clickMenuItem(chat, "抖一抖");
            Predicate<Protocal> shake = p -> p.getTypeu() == 3 && ImPeer.bodyOf(p).get("ty").getAsInt() == 10003;
            AppStart.await(() -> bob.received(shake) != null);
            assertEquals("Alice发送了一条抖动消息", ImPeer.bodyOf(bob.received(shake)).get("m").getAsString());
            String firstFp = bob.received(shake).getFp();

            clickMenuItem(chat, "抖一抖");
            assertTrue(ShadowToast.getTextOfLatestToast().endsWith("您的操作太快了，请稍后再试"));
            Thread.sleep(500);
            assertNull(bob.received(p -> shake.test(p) && !firstFp.equals(p.getFp())));

            bob.send(3, "400001", bob.body(10003, "400001", "Bob发送了一条抖动消息"));
            AppStart.await(() -> showsContaining(list, "Bob发送了一条抖动消息"));
        }
    }

    private static void clickMenuItem(FriendChattingActivity chat, String label) {
        View menuItem = find(chat.getWindow().getDecorView(), label);
        if (menuItem == null) {
            chat.findViewById(R.id.chatting_list_view_plusBtn).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            menuItem = find(chat.getWindow().getDecorView(), label);
        }
        menuItem.performClick();
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.equals(String.valueOf(((TextView) view).getText())) && view.isShown())
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    private static boolean showsContaining(View view, String text) {
        if (view instanceof TextView && String.valueOf(((TextView) view).getText()).contains(text))
            return view.isShown();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (showsContaining(((ViewGroup) view).getChildAt(i), text))
                    return true;
        return false;
    }
}
