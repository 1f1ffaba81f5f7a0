/*
 * Robolectric test that builds MainActivity from the intent AppStart.logIn returns, switches the
 * bottom navigation to the friends tab, and waits until contact names loaded from the server are
 * on screen. The texts helper walks the whole view tree, so the check does not depend on which
 * list or fragment holds the names.
 */
package com.renvovan.rbchat.logic.main;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.renvovan.rbchat.AppStart;
import com.renvovan.rbchat.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.ArrayList;
import java.util.List;

import static com.renvovan.rbchat.AppStart.await;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class MainActivityTest {

    @Test
    public void theContactsTabListsMyFriendsFromTheServer() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, AppStart.logIn("alice@example.com", "alice123")).setup().get();
        // Before the switch the title only has to start with the news string; after it, the title
        // must equal the partner string exactly.
        assertTrue(String.valueOf(main.getTitle()).startsWith(main.getString(R.string.portal_activity_news)));

        ((BottomNavigationView) main.findViewById(R.id.bottomNavigationView)).setSelectedItemId(R.id.main_bottom_nav_friends);

        // The friends list fills asynchronously, hence the polling. containsAll ignores order and
        // any other visible texts.
        await(() -> texts(main.getWindow().getDecorView()).containsAll(List.of("Bob", "Carol")));
        assertEquals(main.getString(R.string.portal_activity_partner), String.valueOf(main.getTitle()));
    }

    /**
     * Collects text depth-first, children in index order. isShown skips TextViews in hidden tabs,
     * so names in a fragment that is not visible don't count; leaves that are not TextViews add
     * nothing.
     */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView && view.isShown()) texts.add(String.valueOf(((TextView) view).getText()));
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return texts;
    }
}
