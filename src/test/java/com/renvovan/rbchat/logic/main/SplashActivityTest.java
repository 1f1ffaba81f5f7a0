/*
 * Robolectric test that launches SplashActivity the way the launcher would, expects a dialog
 * titled with the notice heading, accepts it, and checks that SPUtils now holds 1 under
 * PRIVACY_POLICY_KEY. Idling the main looper after the launch and after the click lets posted work
 * run before the dialog and the stored value are read.
 */
package com.renvovan.rbchat.logic.main;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.blankj.utilcode.util.SPUtils;
import com.renvovan.rbchat.AppStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SplashActivityTest {

    @Test
    public void asksForPrivacyConsentOnceAndKeepsTheAnswer() throws Exception {
        AppStart.useServerStandIn();
        // A MAIN intent with the LAUNCHER category matches how the system starts the app from its
        // icon.
        Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog privacy = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("温馨提示", shadowOf(privacy).getTitle().toString());
        privacy.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // With a default of 0, a missing key reads as no consent; only the accepted dialog should
        // have written 1.
        assertEquals(1, SPUtils.getInstance().getInt(SplashActivity.PRIVACY_POLICY_KEY, 0));
    }
}
