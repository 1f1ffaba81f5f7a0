/*
 * Tests the friend profile screen on a friend made fresh for each test. befriend registers a user
 * and has Alice send a friend request from the app. The new user, logged in as a second client,
 * accepts it, and befriend returns the entry Alice's cache gains. One test edits the remark and
 * phone number, checks both on the server's roster, and then, after the edit screen's result is
 * replayed, checks the profile's name field. The other deletes the friend from the title bar's
 * more menu and checks the cache, the server and the return to MainActivity.
 */
package com.renvovan.rbchat.logic.sns_friend;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import com.google.gson.Gson;
import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;
import com.renvovan.rainbowchat.im.dto.CMDBody4ProcessFriendRequest;
import com.renvovan.rbchat.AppStart;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.ImPeer;
import com.renvovan.rbchat.logic.main.MainActivity;
import com.renvovan.rbchat.network.http.HttpRestHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;

import app.chat2.MessageSender;
import app.image.IntentFactory;

import static com.renvovan.rbchat.AppStart.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class FriendInfoActivityTest {

    @Test
    public void showsAFriendAndSavesTheRemarkEditedFromThere() throws Exception {
        AppStart.logIn("alice@example.com", "alice123");
        RosterElementEntity gina = befriend("Gina", "gina.info@example.com");
        FriendInfoActivity profile = open(gina);
        // Before any remark is set, the name field shows the nickname.
        assertEquals("Gina", ((TextView) profile.findViewById(R.id.sns_friend_info_form_nickNameView)).getText().toString());

        profile.findViewById(R.id.sns_friend_list_form_item_setRemarkBtn).performClick();
        Intent started = shadowOf(profile).getNextStartedActivity();
        FriendRemarkEditActivity edit = Robolectric.buildActivity(FriendRemarkEditActivity.class, started).setup().get();
        ((EditText) edit.findViewById(R.id.sns_friend_remark_edit_form_remarkView)).setText("Gina (design)");
        ((EditText) edit.findViewById(R.id.sns_friend_remark_edit_form_mobileNumView)).setText("5550100");
        // The title bar's right button saves the edit.
        edit.getCustomTitleBar().getRightGeneralButton().performClick();

        // The edit screen finishing is taken as the save being done before the server is queried.
        await(edit::isFinishing);
        // The roster for Alice's uid 400001 comes back as a JSON string, which is parsed and
        // filtered to Gina's entry; get fails the test if she is missing.
        RosterElementEntity onServer = HttpRestHelper.parseRosterList((String) HttpRestHelper.getRosterListFromServer("400001").getReturnValue())
                .stream().filter(f -> gina.getUser_uid().equals(f.getUser_uid())).findFirst().get();
        assertEquals("Gina (design)", onServer.getFriendRemark());
        assertEquals("5550100", onServer.getFriendMobileNum());
        // Robolectric does not pass results between separately built activities, so the edit
        // screen's own result code and intent are delivered to the profile by hand.
        shadowOf(profile).receiveResult(started, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        // After the result, the name field shows the remark in place of the nickname.
        assertEquals("Gina (design)", ((TextView) profile.findViewById(R.id.sns_friend_info_form_nickNameView)).getText().toString());
    }

    @Test
    public void deletesTheFriendFromTheMoreMenu() throws Exception {
        AppStart.logIn("alice@example.com", "alice123");
        RosterElementEntity hank = befriend("Hank", "hank.info@example.com");
        FriendInfoActivity profile = open(hank);

        android.view.ViewGroup titleButtons = profile.findViewById(R.id.eva_title_right_container);
        // The last child of the right title container is taken as the more button that opens the
        // menu.
        titleButtons.getChildAt(titleButtons.getChildCount() - 1).performClick();
        shownView(R.id.sns_friend_info_popmenu_dialog_btn_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The local cache is checked first, then the server's list; neither may still hold Hank.
        await(() -> !MyApplication.getInstance().getImManager().getCacheProvider().containsUid(hank.getUser_uid()));
        assertTrue(HttpRestHelper.parseRosterList((String) HttpRestHelper.getRosterListFromServer("400001").getReturnValue())
                .stream().noneMatch(f -> hank.getUser_uid().equals(f.getUser_uid())));
        await(() -> shadowOf(profile).peekNextStartedActivity() != null);
        Intent next = shadowOf(profile).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), profile.getPackageManager().resolveActivity(next, 0).activityInfo.name);
        // The main screen must be brought back with FLAG_ACTIVITY_CLEAR_TOP set on the intent.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0); // the main screen comes back in place of the deleted friend's profile
    }

    /** The view with this id in the windows on screen (a popup's, for one). */
    private static View shownView(int id) {
        // Every root view the window manager knows is searched, so views in popups and dialogs are
        // found as well as the activity's; isShown skips views that exist but are not on screen.
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        for (String name : windows.getViewRootNames()) {
            View v = windows.getRootView(name).findViewById(id);
            if (v != null && v.isShown())
                return v;
        }
        // The message gives the numeric resource id.
        throw new AssertionError("not shown: " + id);
    }

    private static FriendInfoActivity open(RosterElementEntity friend) {
        return Robolectric.buildActivity(FriendInfoActivity.class,
                IntentFactory.newFriendInfoIntent(RuntimeEnvironment.getApplication(), friend)).setup().get();
    }

    /** A new user whom the logged-in Alice asks to be friends (the app's own request) and who agrees; returns it from Alice's roster. */
    private static RosterElementEntity befriend(String name, String mail) throws Exception {
        // The login below uses pw123, so the user made by register must have that password.
        String uid = FriendsReqListActivityTest.register(name, mail);
        try (ImPeer peer = ImPeer.logIn(mail, "pw123")) {
            // A return of 0 from sendAddFriend is taken as the request having been sent.
            assertEquals(0, MessageSender.sendAddFriend(RuntimeEnvironment.getApplication(), uid, "hello"));
            // The peer answers only after it has received a packet with type 7.
            await(() -> peer.received(p -> p.getTypeu() == 7) != null);
            // The agreement names the new user as the local side and Alice's uid 400001 as the
            // source, and is sent with type 8 to receiver "0".
            CMDBody4ProcessFriendRequest agree = new CMDBody4ProcessFriendRequest();
            agree.setLocalUserUid(uid);
            agree.setSrcUserUid("400001");
            agree.setLocalUserNickName(name);
            peer.send(8, "0", new Gson().toJson(agree));
            // The uid appearing in Alice's cache shows the friendship took effect on her side; the
            // peer's session closes only after that.
            await(() -> MyApplication.getInstance().getImManager().getCacheProvider().containsUid(uid));
        }
        return MyApplication.getInstance().getImManager().getCacheProvider().findRosterElement(uid);
    }
}
