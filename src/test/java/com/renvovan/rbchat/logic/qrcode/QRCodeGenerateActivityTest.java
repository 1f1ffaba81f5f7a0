/*
 * Robolectric tests for QRCodeGenerateActivity, reached from two screens. From the user's profile,
 * the shown code is decoded with ZXing and must hold the add-user link for uid 400001; fed back as
 * a scan result, that link must open UserActivity. From a group's info screen, the activity must
 * show the group's name and its creation time instead of a user ID.
 */
package com.renvovan.rbchat.logic.qrcode;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.king.zxing.CameraScan;
import com.renvovan.rbchat.AppStart;
import com.renvovan.rbchat.logic.sns_group.GroupInfoActivity;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.logic.more.UserActivity;

import app.image.IntentFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class QRCodeGenerateActivityTest {

    @Test
    public void showsMyAddMeCodeWhichScannedOpensMyProfile() throws Exception {
        AppStart.logIn("alice@example.com", "alice123");
        UserActivity profile = Robolectric.buildActivity(UserActivity.class).setup().get();
        profile.findViewById(R.id.user_info_other_qrcodeBtn).performClick();
        Intent show = shadowOf(profile).getNextStartedActivity();

        QRCodeGenerateActivity qr = Robolectric.buildActivity(QRCodeGenerateActivity.class, show).setup().get();
        assertEquals("Alice", ((TextView) qr.findViewById(R.id.qrcode_generate_activity_nickNameView)).getText().toString());
        assertEquals("ID：400001", ((TextView) qr.findViewById(R.id.qrcode_generate_activity_descView)).getText().toString());
        // The bitmap comes from the ImageView's drawable. Its ARGB pixels are copied with a stride
        // equal to the width, so row r starts at index r times width.
        Bitmap image = ((BitmapDrawable) ((ImageView) qr.findViewById(R.id.qrcode_generate_activity_qrIv)).getDrawable()).getBitmap();
        int[] pixels = new int[image.getWidth() * image.getHeight()];
        image.getPixels(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        // HybridBinarizer turns the luminance values into black and white, and MultiFormatReader
        // tries the known barcode formats, QR among them, to recover the text.
        String content = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(image.getWidth(), image.getHeight(), pixels)))).getText();
        assertEquals("examplechat://add_user/400001", content);

        // scanned from the code screen's own scan entry: my own code opens my profile
        Intent scan = IntentFactory.newQrCodeScanIntent(qr);
        // Starting the scan for a result first gives Robolectric a pending request. receiveResult
        // can then answer it with the scanned text under CameraScan.SCAN_RESULT.
        qr.startActivityForResult(scan, 1017);
        shadowOf(qr).receiveResult(scan, Activity.RESULT_OK,
                new Intent().putExtra(CameraScan.SCAN_RESULT, content));
        Intent opened = shadowOf(qr).getNextStartedActivity();
        assertEquals(UserActivity.class.getName(), opened.getComponent().getClassName());
    }

    @Test
    public void showsAGroupsJoinCodeWithTheTimeItWasCreated() throws Exception {
        AppStart.logIn("alice@example.com", "alice123");
        // Groups arrive asynchronously after login, so the test waits until GroupsProvider knows
        // this group id before building its info screen.
        AppStart.await(() -> MyApplication.getInstance().getImManager().getGroupsProvider().findGroup("0000000001") != null);
        GroupInfoActivity info = Robolectric.buildActivity(GroupInfoActivity.class, IntentFactory.newGroupInfoIntent(RuntimeEnvironment.getApplication(),
                MyApplication.getInstance().getImManager().getGroupsProvider().findGroup("0000000001"))).setup().get();
        info.findViewById(R.id.groupchat_groupinfo_qrcodeBtn).performClick();

        QRCodeGenerateActivity qr = Robolectric.buildActivity(QRCodeGenerateActivity.class, shadowOf(info).getNextStartedActivity()).setup().get();
        assertEquals("Team", ((TextView) qr.findViewById(R.id.qrcode_generate_activity_nickNameView)).getText().toString());
        // The description line is a fixed prefix followed by the group's creation time.
        assertEquals("创建于 2026-01-05 09:00:00", ((TextView) qr.findViewById(R.id.qrcode_generate_activity_descView)).getText().toString());
    }
}
