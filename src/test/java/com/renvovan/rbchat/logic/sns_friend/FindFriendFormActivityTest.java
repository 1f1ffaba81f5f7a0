/*
 * Registers a fresh user, Ivy, and finds her twice from FindFriendFormActivity. First by exact
 * mail, entered with different case and a trailing space, which leads straight to her profile.
 * Then by a random search for male users, whose result list must hold a row with her uid that
 * opens the same profile. profileOf checks that an intent targets FriendInfoActivity and reads the
 * RosterElementEntity from its extras.
 */
package com.renvovan.rbchat.logic.sns_friend;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;
import com.renvovan.rbchat.AppStart;
import com.renvovan.rbchat.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import app.image.IntentFactory;

import static com.renvovan.rbchat.AppStart.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class FindFriendFormActivityTest {

    @Test
    public void findsAUserByMailAndAmongRandomUsersAndOpensTheProfile() throws Exception {
        AppStart.logIn("alice@example.com", "alice123");
        // register returns the new user's uid, which every later check compares against.
        String ivy = FriendsReqListActivityTest.register("Ivy", "ivy.find@example.com");
        FindFriendFormActivity form = Robolectric.buildActivity(FindFriendFormActivity.class).setup().get();

        form.findViewById(R.id.sns_add_friend_form_strict_search_radio).performClick();
        ((EditText) form.findViewById(R.id.sns_add_friend_form_strict_uidEdit)).setText("Ivy.Find@example.com ");
        form.findViewById(R.id.sns_add_friend_form_search_btn).performClick();
        // The exact search starts the profile only after a server reply, hence the wait; the
        // random search below is taken without waiting, as it opens its result screen at once.
        await(() -> shadowOf(form).peekNextStartedActivity() != null);
        assertEquals(ivy, profileOf(shadowOf(form).getNextStartedActivity()).getUser_uid());

        form.findViewById(R.id.sns_add_friend_form_random_search_radio).performClick();
        form.findViewById(R.id.sns_add_friend_form_random_search_male_radio).performClick();
        form.findViewById(R.id.sns_add_friend_form_search_btn).performClick();
        Intent resultIntent = shadowOf(form).getNextStartedActivity();
        assertEquals(FindFriendResultActivity2.class.getName(), resultIntent.getComponent().getClassName());
        FindFriendResultActivity2 results = Robolectric.buildActivity(FindFriendResultActivity2.class, resultIntent).setup().get();
        RecyclerView list = results.findViewById(R.id.sns_friend_list_form_listView);
        await(() -> list.getAdapter().getItemCount() > 0);
        // Measuring and laying out the list by hand at 480 by 4000 pixels makes RecyclerView
        // create child rows to scan; only rows that exist as children can be found.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        View ivyRow = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            String uid = ((TextView) list.getChildAt(i).findViewById(R.id.sns_friend_list_form_item_uid)).getText().toString();
            // contains allows other text around the uid in the row's uid view.
            if (uid.contains(ivy))
                ivyRow = list.getChildAt(i);
        }
        assertNotNull(ivyRow);
        ivyRow.performClick();
        // Clicking Ivy's row must open the same profile as the exact search.
        assertEquals(ivy, profileOf(shadowOf(results).getNextStartedActivity()).getUser_uid());
    }

    private static RosterElementEntity profileOf(Intent intent) {
        assertEquals(FriendInfoActivity.class.getName(), intent.getComponent().getClassName());
        // The first extra read back is the roster entity whose uid identifies the user shown.
        return (RosterElementEntity) IntentFactory.readFriendInfoExtras(intent).get(0);
    }
}
