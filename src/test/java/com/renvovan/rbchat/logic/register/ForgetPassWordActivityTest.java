/*
 * Checks the forgotten-password screen reached from LoginActivity's button. An incomplete address
 * is refused on the field itself, while a padded but valid one leads to a server request and a tip
 * dialog. To see that the server was asked, the test copies System.out into a buffer while the
 * request runs and then looks for the reset-mail line in it. Closing the tip must finish the
 * activity.
 */
package com.renvovan.rbchat.logic.register;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.renvovan.rbchat.AppStart;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.logic.main.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;

import static com.renvovan.rbchat.AppStart.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ForgetPassWordActivityTest {

    @Test
    public void asksTheServerToMailAResetForAValidAddressOnly() throws Exception {
        AppStart.useServerStandIn();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.login_form_forgotPswBtn).performClick();
        // The intent the forgot button started is replayed into a new ForgetPassWordActivity, so
        // it carries whatever LoginActivity put on it.
        Intent forgot = shadowOf(login).getNextStartedActivity();
        ForgetPassWordActivity activity = Robolectric.buildActivity(ForgetPassWordActivity.class, forgot).setup().get();
        EditText mail = activity.findViewById(R.id.forget_password_edit_text);

        mail.setText("bob@");
        activity.findViewById(R.id.forget_password_next_btn).performClick();
        // "bob@" is rejected with an error on the field rather than a dialog; String.valueOf turns
        // a missing error into the text "null", so the assertion fails plainly instead of
        // throwing.
        assertEquals(activity.getString(R.string.forget_password_mail_address_invalid), String.valueOf(mail.getError()));

        PrintStream console = System.out;
        ByteArrayOutputStream seen = new ByteArrayOutputStream();
        // Every byte goes both to the real console and into seen; the lock on seen is shared with
        // the read after the wait, so output written from another thread is not read half-done.
        System.setOut(new PrintStream(new OutputStream() {
            @Override public void write(int b) { console.write(b); synchronized (seen) { seen.write(b); } }
        }, true));
        try {
            mail.setText(" bob@example.com ");
            activity.findViewById(R.id.forget_password_next_btn).performClick();
            // ProgressDialog is itself an AlertDialog, so the second check skips the waiting
            // spinner and stops only once the tip dialog is the latest.
            await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        } finally {
            // Restoring in finally keeps a failed wait from leaving System.out redirected for
            // later tests.
            System.setOut(console);
        }
        AlertDialog tip = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.forget_password_send_request_message), String.valueOf(shadowOf(tip).getMessage()));
        synchronized (seen) { assertTrue(seen.toString().contains("password reset mail to bob@example.com")); }
        tip.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs anything the button's handler posted, so the activity's
        // finishing state is settled before it is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
