/*
 * Checks joining a group from its card. Bob (400002) creates a group whose only other member is
 * Carol, so Alice starts outside it. JoinGroupActivity is opened on that group, and the test finds
 * its button by walking the view tree, waits until it is enabled and clicks it. It then expects a
 * chat screen to start, a success toast, the group in Alice's cache and Alice among the group's
 * members on the server.
 */
package com.renvovan.rbchat.logic.sns_group;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.renvovan.rainbowchat.http.logic.dto.GroupMemberEntity;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.logic.chat_group.GroupChattingActivity;
import com.renvovan.rbchat.network.http.HttpRestHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import app.image.IntentFactory;

import static com.renvovan.rbchat.AppStart.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class JoinGroupActivityTest {

    @Test
    public void joinsAGroupFromItsCard() throws Exception {
        GroupInfoActivityTest.logInAsAlice();
        ArrayList<GroupMemberEntity> carol = new ArrayList<>(List.of(new GroupMemberEntity()));
        carol.get(0).setUser_uid("400003");
        // Bob creates the group with Carol only, so Alice is not a member until she joins.
        String gid = HttpRestHelper.parseGroupEntity((String) HttpRestHelper.submitCreateGroup("400002", "Bob", carol).getReturnValue()).getG_id();

        // as a tap on the group's card in a chat opens it (the card names the group, no sharer)
        JoinGroupActivity join = Robolectric.buildActivity(JoinGroupActivity.class,
                IntentFactory.newJoinGroupIntent(RuntimeEnvironment.getApplication(), gid, 1)).setup().get();
        Button button = button(join.getWindow().getDecorView());
        // The button is not enabled when the screen first shows, so the click waits until it is.
        await(button::isEnabled);
        button.performClick();

        // Joining goes through the server asynchronously, so the started chat is polled for before
        // it is read.
        await(() -> shadowOf(join).peekNextStartedActivity() != null);
        assertEquals(GroupChattingActivity.class.getName(), shadowOf(join).getNextStartedActivity().getComponent().getClassName());
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("已加入群聊！"));
        assertNotNull(MyApplication.getInstance().getImManager().getGroupsProvider().findGroup(gid));
        // Alice's uid 400001 must now be among the group's members on the server.
        assertTrue(GroupMemberActivityTest.memberUids(gid).contains("400001"));
    }

    /**
     * Depth-first search in child order: the first Button found wins, and null means no Button
     * lies below this view.
     */
    private static Button button(View view) {
        if (view instanceof Button)
            return (Button) view;
        // The instanceof check in the loop condition ends the search at once for a view that has
        // no children.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Button found = button(((ViewGroup) view).getChildAt(i));
            if (found != null)
                return found;
        }
        return null;
    }
}
