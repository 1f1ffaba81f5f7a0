/*
 * Checks how ShareReceiveSingleActivity routes text shared to the app with ACTION_SEND. While
 * MainActivity is up, it forwards a ShareBean to ShareTypeActivity. Text holding a link gets type
 * 10004 with the link as its URL, and plain text gets type 0 with the whole text kept. Once the
 * main screen is destroyed, a share goes to SplashActivity instead.
 */
package com.lanbevex.compose.pages.share.receive;

import android.content.Intent;

import com.lanbevex.compose.pages.share.model.ShareBean;
import com.lanbevex.compose.pages.share.type.ShareTypeActivity;
import com.renvovan.rbchat.AppStart;
import com.renvovan.rbchat.logic.main.MainActivity;
import com.renvovan.rbchat.logic.main.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ShareReceiveSingleActivityTest {

    @Test
    public void aSharedLinkGoesToTheSharePageWhileTheMainScreenIsUpElseThroughTheSplash() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, AppStart.logIn("alice@example.com", "alice123")).setup();

        Intent toSharePage = share("看看这个 https://example.com/a");
        assertEquals(ShareTypeActivity.class.getName(), toSharePage.getComponent().getClassName());
        ShareBean shared = (ShareBean) toSharePage.getSerializableExtra("__shareBean__");
        assertEquals(10004, shared.getType());
        assertEquals("https://example.com/a", shared.getUrl());
        ShareBean text = (ShareBean) share("只是一句话").getSerializableExtra("__shareBean__");
        assertEquals(0, text.getType());
        assertEquals("只是一句话", text.getText());

        // Destroying the main activity is the only change before the third share, so the different
        // target depends on whether the main screen is alive.
        main.destroy();
        assertEquals(SplashActivity.class.getName(), share("看看这个 https://example.com/a").getComponent().getClassName());
    }

    /**
     * Each share first checks through the package manager that the manifest resolves the send
     * intent to this activity. It then builds the activity and returns the intent it started.
     */
    private static Intent share(String text) {
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(ShareReceiveSingleActivity.class.getName(),
                RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(send, 0).activityInfo.name);
        ShareReceiveSingleActivity receiver = Robolectric.buildActivity(ShareReceiveSingleActivity.class, send).setup().get();
        // The receiver must finish right after forwarding, leaving nothing on screen.
        assertTrue(receiver.isFinishing());
        return shadowOf(receiver).getNextStartedActivity();
    }
}
