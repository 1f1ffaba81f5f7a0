/*
 * Opens Alice's group list after logInAsAlice and waits until group 0000000001 appears. Tapping
 * that group must start GroupChattingActivity with its id and the name "Team". Tapping the header
 * row at position 0 must start GroupMemberActivity in mode 0. indexOf counts the header, so its
 * positions match the list's own.
 */
package com.renvovan.rbchat.logic.sns_group;

import android.content.Intent;
import android.widget.ListView;

import com.renvovan.rainbowchat.http.logic.dto.GroupEntity;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.logic.chat_group.GroupChattingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

import app.image.IntentFactory;

import static com.renvovan.rbchat.AppStart.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class GroupsActivityTest {

    @Test
    public void listsMyGroupsAndOpensTheTappedOnesChat() throws Exception {
        GroupInfoActivityTest.logInAsAlice();
        GroupsActivity groups = Robolectric.buildActivity(GroupsActivity.class,
                IntentFactory.newGroupsIntent(RuntimeEnvironment.getApplication(), false)).setup().get();
        // The list is the root view of the fragment in the content layout, not a view looked up by
        // id.
        ListView list = (ListView) groups.getSupportFragmentManager().findFragmentById(R.id.contentLayout).getView();
        await(() -> indexOf(list, "0000000001") >= 0);

        int team = indexOf(list, "0000000001");
        // indexOf's position includes the header, so it is passed as both position and id, as a
        // real tap would pass them.
        list.performItemClick(list.getAdapter().getView(team, null, list), team, team);
        Intent chat = shadowOf(groups).getNextStartedActivity();
        assertEquals(GroupChattingActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("0000000001", chat.getStringExtra("__gid__"));
        assertEquals("Team", chat.getStringExtra("__gname__"));

        // The header row handles its own click, so its view is clicked directly rather than
        // through the list.
        list.getAdapter().getView(0, null, list).performClick(); // the list's head: "发起群聊"
        Intent create = shadowOf(groups).getNextStartedActivity();
        assertEquals(GroupMemberActivity.class.getName(), create.getComponent().getClassName());
        // The first value read from the extras is the mode, 0, as the picker test uses for
        // creating a group.
        assertEquals(0, IntentFactory.readGroupMemberExtras(create).get(0));
    }

    /** The list position (header included) of the group with this id, or -1. */
    private static int indexOf(ListView list, String gid) {
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i) instanceof GroupEntity && gid.equals(((GroupEntity) list.getAdapter().getItem(i)).getG_id()))
                return i;
        return -1;
    }
}
