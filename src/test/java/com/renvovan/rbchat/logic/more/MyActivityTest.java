/*
 * Robolectric tests for MyActivity, the logged-in user's settings screen. They cover the user card
 * texts, and the message-tone switch, checked against LoginInfoStore and against sounds recorded
 * through ShadowMediaPlayer. They also cover logout through its confirmation dialog and the
 * server's liveStatus, and the version check that ends in an install intent for a downloaded APK.
 * ImPeer logs in a second user who sends IM messages, and AppStart.await polls for results that
 * arrive asynchronously.
 */
package com.renvovan.rbchat.logic.more;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.renvovan.rbchat.AppStart;
import com.renvovan.rbchat.ImPeer;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.cache.AlarmsProvider;
import com.renvovan.rbchat.logic.main.LoginActivity;
import com.renvovan.rbchat.network.http.HttpRestHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.image.LoginInfoStore;
import connection.ConnectionManager;

import static com.renvovan.rbchat.AppStart.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class MyActivityTest {

    @Test
    public void showsMyCardAndSwitchesTheMessageTone() throws Exception {
        AppStart.logIn("alice@example.com", "alice123");
        MyActivity me = Robolectric.buildActivity(MyActivity.class).setup().get();
        assertEquals("Alice", ((TextView) me.findViewById(R.id.main_more_settings_currentUserInfoView)).getText().toString());
        assertEquals("Chat ID: 400001", ((TextView) me.findViewById(R.id.main_more_settings_kchatIdView)).getText().toString());

        List<Object> played = new CopyOnWriteArrayList<>();
        // Every media source MediaPlayer is given passes through this provider, so played counts
        // sounds. Returning an empty MediaInfo lets playback set-up go on, and the
        // CopyOnWriteArrayList lets the polling lambda read while entries are added.
        ShadowMediaPlayer.setMediaInfoProvider(sound -> { played.add(sound); return new ShadowMediaPlayer.MediaInfo(); });
        assertTrue(LoginInfoStore.isMsgToneOpen(me));
        // Clicking this button flips the tone off. The switch with id sms_block_info_switch must
        // show the new state.
        me.findViewById(R.id.main_more_settings_recordLoginNameBtn).performClick();
        assertFalse(LoginInfoStore.isMsgToneOpen(me));
        assertFalse(((CheckBox) me.findViewById(R.id.sms_block_info_switch)).isChecked());

        // with the tone off a message comes in silently; switched on again, the next one sounds
        try (ImPeer bob = ImPeer.logIn("bob@example.com", "bob123")) {
            AlarmsProvider alarms = MyApplication.getInstance().getImManager().getAlarmsProvider();
            bob.send(3, "400001", bob.body(0, "400001", "Quietly"));
            // The test waits until the alarm entry for sender uid 400002 carries this message's
            // preview, which proves the message was handled before asserting that nothing played.
            await(() -> alarms.findAlarm(4, "400002") != null && "Quietly".equals(alarms.findAlarm(4, "400002").getContentPreview()));
            assertEquals(0, played.size());
            // The second click turns the tone back on, so the next message must produce exactly
            // one sound.
            me.findViewById(R.id.main_more_settings_recordLoginNameBtn).performClick();
            bob.send(3, "400001", bob.body(0, "400001", "Out loud"));
            await(() -> played.size() == 1);
        }
    }

    @Test
    public void logsOutBackToTheLoginScreen() throws Exception {
        AppStart.logIn("alice@example.com", "alice123");
        MyActivity me = Robolectric.buildActivity(MyActivity.class).setup().get();

        me.findViewById(R.id.main_more_settings_exitSystemBtn).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("确定退出登录吗？", String.valueOf(shadowOf(confirm).getMessage()));
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // peek only waits for a started activity without taking it; getNextStartedActivity then
        // consumes it for the check.
        await(() -> shadowOf(me).peekNextStartedActivity() != null);
        Intent next = shadowOf(me).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(me.isFinishing());
        assertFalse(ConnectionManager.getInstance().isLoggedIn());
        // the IM server has seen Alice go
        await(() -> JSON.parseObject((String) HttpRestHelper.submitGetUserInfo(false, null, "400001").getReturnValue()).getIntValue("liveStatus") == 0);
        // and one can log in again
        AppStart.logIn("alice@example.com", "alice123");
        assertTrue(ConnectionManager.getInstance().isLoggedIn());
    }

    @Test
    public void theCurrentVersionButtonOffersAndDownloadsTheServersNewerVersion() throws Exception {
        AppStart.logIn("alice@example.com", "alice123");
        MyActivity me = Robolectric.buildActivity(MyActivity.class).setup().get();
        // Counting the dialogs shown before the click lets the wait spot the new offer even if
        // earlier dialogs exist.
        int before = ShadowDialog.getShownDialogs().size();
        me.findViewById(R.id.main_more_settings_currentVersionBtn).performClick();
        await(() -> ShadowDialog.getShownDialogs().size() > before);
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("发现新版本", String.valueOf(shadowOf(offer).getTitle()));
        // The offer names version 1.1.0 with code 2; the downloaded file name update_2.apk carries
        // the same code.
        assertTrue(String.valueOf(shadowOf(offer).getMessage()).startsWith("发现新版本：1.1.0(2)"));

        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // 立即更新
        await(() -> shadowOf(me).peekNextStartedActivity() != null);
        Intent install = shadowOf(me).getNextStartedActivity();
        // ACTION_VIEW with the APK MIME type is the standard way to hand a package file to the
        // installer.
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(install.getData().getPath().endsWith("update_2.apk"));
    }
}
