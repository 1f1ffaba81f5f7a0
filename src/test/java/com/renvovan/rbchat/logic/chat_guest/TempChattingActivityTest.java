package com.renvovan.rbchat.logic.chat_guest;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.renvovan.rbchat.AppStart;
import com.renvovan.rbchat.ImPeer;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

import app.image.IntentFactory;

import static org.junit.Assert.*;
import static org.robolectric.annotation.experimental.LazyApplication.LazyLoad.ON;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(ON)
public class TempChattingActivityTest {

    /** Bob and Carol are not friends: their chat is a temporary one. */
    @Test
    public void chatsWithSomeoneWhoIsNotAFriend() throws Exception {
        AppStart.logIn("bob@example.com", "bob123");
        AppStart.await(() -> MyApplication.getInstance().getImManager().getCacheProvider().findRosterElement("400001") != null);
        try (ImPeer carol = ImPeer.logIn("carol@example.com", "carol123")) {
            TempChattingActivity chat = Robolectric.buildActivity(TempChattingActivity.class,
                    IntentFactory.newTempChattingIntent(RuntimeEnvironment.getApplication(), "400003", "Carol")).setup().get();
            View list = chat.findViewById(R.id.temp_chatting_list_view_listView);
            ((EditText) chat.findViewById(R.id.temp_chatting_list_view_msgEdit)).setText("Hi Carol, Bob from sales here");
            chat.findViewById(R.id.temp_chatting_list_view_sendBtn).performClick();

            AppStart.await(() -> carol.received(p -> p.getTypeu() == 43) != null);
            JsonObject toCarol = ImPeer.bodyOf(carol.received(p -> p.getTypeu() == 43));
            assertEquals("Hi Carol, Bob from sales here", toCarol.get("m").getAsString());
            assertEquals("400002", toCarol.get("f").getAsString());
            AppStart.await(() -> shows(list, "Hi Carol, Bob from sales here"));

            carol.send(42, "0", carol.body(0, "400002", "Hello Bob"));
            AppStart.await(() -> shows(list, "Hello Bob"));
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
