/*
 * Drives the friend-request list against a live server. Two newly registered users log in on their
 * own IM connections and each sends an add-friend request to Alice (400001). Once both rows show,
 * each row is opened through process, which clicks it and builds the processing screen from the
 * captured intent. The test clicks agree or reject there and waits for the screen to finish. It
 * then checks the outcome three ways: the packets the peer received, Alice's local roster cache,
 * and the server's roster or request list.
 */
package com.renvovan.rbchat.logic.sns_friend;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.ListView;

import com.google.gson.Gson;
import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;
import com.renvovan.rainbowchat.http.logic.dto.UserRegisterDTO;
import com.renvovan.rainbowchat.im.dto.CMDBody4AddFriendRequest;
import com.renvovan.rbchat.AppStart;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.ImPeer;
import com.renvovan.rbchat.network.http.HttpRestHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;

import model.VerificationItem;

import static com.renvovan.rbchat.AppStart.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class FriendsReqListActivityTest {

    @Test
    public void listsTheRequestsAndAgreesToOneAndRejectsAnother() throws Exception {
        AppStart.logIn("alice@example.com", "alice123");
        String erin = register("Erin", "erin.req@example.com");
        String fred = register("Fred", "fred.req@example.com");
        // The peers log in with pw123, the password register gives every user it creates;
        // try-with-resources closes both peers even when an assertion fails.
        try (ImPeer erinIm = ImPeer.logIn("erin.req@example.com", "pw123"); ImPeer fredIm = ImPeer.logIn("fred.req@example.com", "pw123")) {
            erinIm.send(5, "0", request(erin, "Erin from sales"));
            // Fred's request carries a null description, so the list must also show a request
            // without words; only Erin's text is checked below.
            fredIm.send(5, "0", request(fred, null));

            ActivityController<FriendsReqListActivity> controller = Robolectric.buildActivity(FriendsReqListActivity.class).setup();
            FriendsReqListActivity requests = controller.get();
            ListView list = requests.findViewById(R.id.main_verification_reminders_list_listView);
            // Requests arrive asynchronously, so the row count is polled; any count other than
            // exactly 2 keeps the wait from passing.
            await(() -> list.getAdapter().getCount() == 2);
            assertEquals("Erin from sales", ((VerificationItem) list.getAdapter().getItem(indexOf(list, erin))).getContent());

            FriendReqProcessActivity agree = process(requests, list, erin);
            agree.findViewById(R.id.sns_friend_request_process_form_agreeBtn).performClick();
            await(agree::isFinishing);
            // Agreeing is checked three ways: the cache of Alice's app, a type-10 packet at Erin's
            // peer, and Erin's presence in the server roster.
            await(() -> MyApplication.getInstance().getImManager().getCacheProvider().containsUid(erin));
            assertNotNull(erinIm.received(p -> p.getTypeu() == 10));
            // The roster is fetched for Alice's uid, the same 400001 the requests were addressed
            // to.
            assertTrue(HttpRestHelper.parseRosterList((String) HttpRestHelper.getRosterListFromServer("400001").getReturnValue())
                    .stream().anyMatch(f -> erin.equals(f.getUser_uid())));
            // The process screen's result is handed to the list by hand, since the list only drops
            // Erin's row (indexOf then returns -1) once it receives that result.
            shadowOf(requests).receiveResult(agree.getIntent(), shadowOf(agree).getResultCode(), shadowOf(agree).getResultIntent());
            assertEquals(-1, indexOf(list, erin));

            FriendReqProcessActivity reject = process(requests, list, fred);
            reject.findViewById(R.id.sns_friend_request_process_form_rejectBtn).performClick();
            await(reject::isFinishing);
            // Rejecting sends Fred a type-12 packet and must leave him out of Alice's cache.
            await(() -> fredIm.received(p -> p.getTypeu() == 12) != null);
            assertFalse(MyApplication.getInstance().getImManager().getCacheProvider().containsUid(fred));
            // After one agree and one reject, the server's pending list for Alice holds neither
            // requester.
            assertTrue(HttpRestHelper.parseFriendRequests((String) HttpRestHelper.loadFriendRequests("400001").getReturnValue())
                    .stream().noneMatch(r -> fred.equals(r.getUser_uid()) || erin.equals(r.getUser_uid())));
        }
    }

    /** Taps the requester's row and opens the processing screen the list starts. */
    private static FriendReqProcessActivity process(FriendsReqListActivity requests, ListView list, String uid) {
        int i = indexOf(list, uid);
        // The row view comes straight from the adapter and the position doubles as the id, which
        // is what the list's item-click listener receives.
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        Intent started = shadowOf(requests).getNextStartedActivity();
        assertEquals(FriendReqProcessActivity.class.getName(), started.getComponent().getClassName());
        // Building from the captured intent gives the process screen whatever extras the list put
        // into it for this row.
        return Robolectric.buildActivity(FriendReqProcessActivity.class, started).setup().get();
    }

    private static int indexOf(ListView list, String uid) {
        // Linear scan over the adapter; -1 means no row has this requester, which the test uses to
        // prove a row was removed.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (uid.equals(((VerificationItem) list.getAdapter().getItem(i)).getRequester().getUser_uid()))
                return i;
        return -1;
    }

    private static String request(String from, String words) {
        CMDBody4AddFriendRequest body = new CMDBody4AddFriendRequest();
        body.setLocalUserUid(from);
        // Every request built here is addressed to Alice's uid.
        body.setFriendUserUid("400001");
        body.setDesc(words);
        return new Gson().toJson(body);
    }

    /** A new user on the server (registered as the register screen does), returns its uid. */
    static String register(String name, String mail) {
        UserRegisterDTO user = new UserRegisterDTO();
        user.setNickname(name);
        user.setUser_mail(mail);
        user.setUser_psw("pw123");
        user.setUser_sex("1");
        // The uid is parsed from the registration reply; a uid of "0" fails the test at once
        // instead of letting later steps run with it.
        String uid = HttpRestHelper.parseUserId((String) HttpRestHelper.registerUser(user).getReturnValue());
        assertNotEquals("0", uid);
        return uid;
    }
}
