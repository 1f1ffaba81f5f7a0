/*
 * Registers one address twice through RegisterActivity. The first time the app moves on to
 * RegisterSuccessActivity. The second time, with only the capitalisation changed, the mail-exists
 * alert must show and nothing may start. Both attempts go through register, which returns as soon
 * as submit is clicked, so each outcome is awaited afterwards.
 */
package com.renvovan.rbchat.logic.register;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import com.renvovan.rbchat.AppStart;
import com.renvovan.rbchat.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;

import static com.renvovan.rbchat.AppStart.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class RegisterActivityTest {

    @Test
    public void registersANewMailAndRefusesItTheSecondTime() throws Exception {
        AppStart.useServerStandIn();

        RegisterActivity first = register("dave@example.com");
        // Registration answers asynchronously, so the test peeks until an intent is queued and
        // only then takes it.
        await(() -> shadowOf(first).peekNextStartedActivity() != null);
        Intent success = shadowOf(first).getNextStartedActivity();
        assertEquals(RegisterSuccessActivity.class.getName(), success.getComponent().getClassName());

        RegisterActivity second = register("Dave@example.com");
        String mailExists = RuntimeEnvironment.getApplication().getString(R.string.register_form_error_mail_exist);
        // All shown dialogs are searched, not just the latest, so the alert is still found if
        // another dialog opens after it.
        await(() -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof AlertDialog
                && mailExists.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))));
        assertNull(shadowOf(second).getNextStartedActivity());
    }

    /**
     * Fills nickname, mail, both password fields with the same value and ticks the licence box
     * before submitting; only the mail changes between calls.
     */
    private static RegisterActivity register(String mail) {
        RegisterActivity activity = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        ((TextView) activity.findViewById(R.id.resigter_form_nicknameEdit)).setText("Dave");
        ((TextView) activity.findViewById(R.id.register_form_emailEdit)).setText(mail);
        ((TextView) activity.findViewById(R.id.register_form_passwordEdit)).setText("dave123");
        ((TextView) activity.findViewById(R.id.register_form_conformPswEdit)).setText("dave123");
        ((TextView) activity.findViewById(R.id.register_form_agreeLisenseCb)).performClick();
        activity.findViewById(R.id.register_form_submitBtn).performClick();
        return activity;
    }
}
