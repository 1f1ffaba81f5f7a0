package com.renvovan.rbchat.logic.sns_group;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.renvovan.rainbowchat.http.logic.dto.GroupMemberEntity;
import com.renvovan.rbchat.AppStart;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.logic.chat_group.GroupChattingActivity;
import com.renvovan.rbchat.network.http.HttpRestHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.Set;
import java.util.stream.Collectors;

import app.image.IntentFactory;

import static com.renvovan.rbchat.AppStart.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class GroupMemberActivityTest {

    @Test
    public void createsAGroupFromTheTickedFriendsAndOpensItsChat() throws Exception {
        AppStart.logIn("alice@example.com", "alice123");
        await(() -> MyApplication.getInstance().getImManager().getCacheProvider().getRosterCount() >= 2);

        GroupMemberActivity picker = Robolectric.buildActivity(GroupMemberActivity.class,
                IntentFactory.newGroupMemberIntent(RuntimeEnvironment.getApplication(), 0, null, false, null)).setup().get();
        ListView list = picker.findViewById(R.id.groupchat_groupmember_list_listView);
        await(() -> list.getAdapter().getCount() >= 2);
        tick(list, "400002");
        tick(list, "400003");
        View confirm = picker.getTitleBar().getRightGeneralButton();
        assertTrue(confirm.isEnabled());
        confirm.performClick();

        await(() -> shadowOf(picker).peekNextStartedActivity() != null);
        Intent chat = shadowOf(picker).getNextStartedActivity();
        assertEquals(GroupChattingActivity.class.getName(), chat.getComponent().getClassName());
        String gid = chat.getStringExtra("__gid__");
        assertNotNull(MyApplication.getInstance().getImManager().getGroupsProvider().findGroup(gid));
        assertEquals(Set.of("400001", "400002", "400003"), memberUids(gid));
        assertTrue(picker.isFinishing());
    }

    /** Taps the row of the friend with this uid, as a user ticks it. */
    static void tick(ListView list, String uid) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (uid.equals(((GroupMemberEntity) list.getAdapter().getItem(i)).getUser_uid())) {
                list.getAdapter().getView(i, null, list).findViewById(R.id.groupchat_groupmember_list_item_contentLL).performClick();
                return;
            }
        }
        fail("no row for " + uid);
    }

    static Set<String> memberUids(String gid) {
        return HttpRestHelper.parseGroupMembers((String) HttpRestHelper.queryGroupMembers(gid).getReturnValue())
                .stream().map(GroupMemberEntity::getUser_uid).collect(Collectors.toSet());
    }
}
