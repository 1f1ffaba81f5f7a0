/*
 * Robolectric tests that drive the login flow end to end. AppStart.logIn performs a login and
 * returns the intent for the next screen, after which the tests check the IM connection, the local
 * user's uid and the stored login name. A second session for the same account, opened with ImPeer,
 * is expected to end this device's session and raise a toast that describes the other login. The
 * last two tests build LoginActivity directly after AppStart.useServerStandIn and work its
 * widgets, polling with AppStart.await for dialogs or for the activity to finish.
 */
package com.renvovan.rbchat.logic.main;

import android.app.AlertDialog;
import android.content.Intent;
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
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.image.LoginInfoStore;
import connection.ConnectionManager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class LoginActivityTest {

    @Test
    public void logsInOverHttpAndImAndOpensTheMainScreen() throws Exception {
        // The login name is typed with a capital letter and a trailing space. The last assertion
        // expects the stored name to be lowercased and trimmed.
        Intent main = AppStart.logIn("Alice@example.com ", "alice123");

        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(ConnectionManager.getInstance().isLoggedIn());
        // 400001 is the uid this account is expected to get; other test classes check the same
        // number.
        assertEquals("400001", MyApplication.getInstance().getImManager().getLocalUserInfo().getUser_uid());
        assertEquals("alice@example.com", LoginInfoStore.load(MyApplication.getInstance()).getLoginName());
    }

    @Test
    public void aLoginOnAnotherDeviceEndsThisSessionAndSaysWhenWhereAndOnWhat() throws Exception {
        AppStart.logIn("carol@example.com", "carol123");
        // This JSON describes the other device's login. The toast is expected to echo its IP and
        // time, to turn osType into a device type, and to join manufacturer and model from the
        // nested deviceInfo JSON with a space.
        JsonObject elsewhere = new JsonObject();
        elsewhere.addProperty("clientIp", "198.51.100.7");
        elsewhere.addProperty("loginTime", "2026-03-02 08:15:00");
        // An osType of "0" is expected to read as Android in the toast.
        elsewhere.addProperty("osType", "0");
        elsewhere.addProperty("deviceID", "other-device");
        elsewhere.addProperty("deviceInfo", "{\"manufacturer\":\"Acme\",\"model\":\"Book 14\"}");
        // The try-with-resources closes the second session once the assertions are done.
        try (ImPeer other = ImPeer.logIn("carol@example.com", "carol123", elsewhere)) {
            // The toast arrives asynchronously, so the test polls on the IP part first, then reads
            // the full text once for the other fields.
            AppStart.await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("登录IP：198.51.100.7"));
            String alert = ShadowToast.getTextOfLatestToast();
            assertTrue(alert, alert.contains("登录时间：2026-03-02 08:15:00") && alert.contains("设备类型：Android") && alert.contains("设备型号：Acme Book 14"));
            assertFalse(ConnectionManager.getInstance().isLoggedIn());
        }
    }

    @Test
    public void aWrongPasswordShowsTheServersMessageAndStays() throws Exception {
        AppStart.useServerStandIn();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((TextView) login.findViewById(R.id.login_form_uidEdit)).setText("alice@example.com");
        ((TextView) login.findViewById(R.id.login_form_passwordEdit)).setText("wrong");
        login.findViewById(R.id.login_form_submigBtn).performClick();

        // Any shown AlertDialog whose message is exactly the server's wrong-credentials text ends
        // the wait. A null next activity then shows the screen stayed put.
        AppStart.await(() -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof AlertDialog
                && "用户名或密码错误！".equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))));
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void aConfirmedExitFromTheLoginScreenClosesTheApp() throws Exception {
        AppStart.useServerStandIn();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Back does not finish at once; it shows a confirmation with the exit-tip string.
        // Finishing after the positive click is awaited rather than asserted immediately.
        login.onBackPressed();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(login.getString(R.string.login_form_exit_app_tip), String.valueOf(shadowOf(confirm).getMessage()));
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        AppStart.await(login::isFinishing);
    }
}
