/*
 * Robolectric tests for UserActivity, the own-profile screen. They edit profile fields through its
 * dialogs and check each value on screen and through HttpRestHelper.submitGetUserInfo. They change
 * the password and delete the account behind a captcha, count album photos, and replace the avatar
 * from the album and from the camera. Captchas are read from standard output: watchConsole tees
 * System.out into a buffer and must be called before the dialog opens, then captchaFrom waits for
 * a printed code and restores System.out. pickableImage puts a generated PNG behind a content URI,
 * so picker results and camera output can be simulated without a device.
 */
package com.renvovan.rbchat.logic.more;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.renvovan.rbchat.AppStart;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.logic.main.LoginActivity;
import com.renvovan.rbchat.logic.profile.photo.PhotosViewActivity;
import com.renvovan.rbchat.logic.profile.photo.PreviewAndUploadActivity;
import com.renvovan.rbchat.network.http.HttpRestHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import avatar.AvatarViewHelper;

import static com.renvovan.rbchat.AppStart.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class UserActivityTest {

    @Test
    public void editsMyNicknameSexWhatsUpAndDescriptionNeverSetBefore() throws Exception {
        AppStart.logIn("erin@example.com", "erin123");
        UserActivity profile = Robolectric.buildActivity(UserActivity.class).setup().get();
        assertEquals("Erin", text(profile, R.id.user_info_name_text));

        // Each edit follows the same pattern: open the dialog, type into its field, confirm with
        // the positive button, then wait until the profile's text view shows the new value.
        profile.findViewById(R.id.user_info_nick_nameBtn).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.user_info_update_user_nicknameView)).setText("Erin K");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> "Erin K".equals(text(profile, R.id.user_info_name_text)));

        profile.findViewById(R.id.user_info_sexBtn).performClick();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((RadioButton) dialog.findViewById(R.id.user_info_update_gender_male)).setChecked(true);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Choosing the male button is expected to show 男 on screen and to store user_sex "1" on
        // the server.
        await(() -> "男".equals(text(profile, R.id.user_info_sex_text)));

        profile.findViewById(R.id.user_info_what_s_up_btn).performClick();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.user_info_update_whatsupView)).setText("Out till Monday");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> "Out till Monday".equals(text(profile, R.id.user_info_update_whatsup_text)));

        profile.findViewById(R.id.user_info_other_captionBtn).performClick();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.user_info_update_othercaptionView)).setText("Sales, second floor");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> "Sales, second floor".equals(text(profile, R.id.user_info_update_othercaption_text)));

        // 400021 is the uid expected for this account. Reading the server's copy shows the edits
        // were saved, not only displayed.
        JSONObject onServer = JSON.parseObject((String) HttpRestHelper.submitGetUserInfo(false, null, "400021").getReturnValue());
        assertEquals("Erin K", onServer.getString("nickname"));
        assertEquals("1", onServer.getString("user_sex"));
        assertEquals("Out till Monday", onServer.getString("whatsUp"));
        assertEquals("Sales, second floor", onServer.getString("userDesc"));
    }

    @Test
    public void changesMyPasswordWithTheCaptchaThenLogsInWithTheNewOne() throws Exception {
        AppStart.logIn("frank@example.com", "frank123");
        UserActivity profile = Robolectric.buildActivity(UserActivity.class).setup().get();
        // The tee must be in place before the click, or the captcha printed while the dialog opens
        // would be missed.
        ByteArrayOutputStream console = watchConsole();

        profile.findViewById(R.id.user_info_update_psw_btn).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // captchaFrom blocks until a code appears and then puts System.out back.
        String captcha = captchaFrom(console);
        ((EditText) dialog.findViewById(R.id.user_info_update_user_psw_old_psw)).setText("frank123");
        ((EditText) dialog.findViewById(R.id.user_info_update_user_psw_new_psw)).setText("Frank456");
        ((EditText) dialog.findViewById(R.id.user_info_update_user_psw_repeat_new_psw)).setText("Frank456");
        ((EditText) dialog.findViewById(R.id.user_info_update_user_psw_captcha)).setText(captcha);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // A successful change sends the user to the login screen. Logging in afterwards with the
        // new password shows the server accepted it.
        loginScreenStartedBy(profile);
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("修改成功"));
        AppStart.logIn("frank@example.com", "Frank456");
    }

    @Test
    public void deletesMyAccountSoItsPasswordNoLongerLogsIn() throws Exception {
        AppStart.logIn("grace@example.com", "grace123");
        UserActivity profile = Robolectric.buildActivity(UserActivity.class).setup().get();
        ByteArrayOutputStream console = watchConsole();

        profile.findViewById(R.id.user_info_delete_account_btn).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String captcha = captchaFrom(console);
        ((EditText) dialog.findViewById(R.id.user_info_update_user_psw_old_psw)).setText("grace123");
        ((EditText) dialog.findViewById(R.id.user_info_update_user_psw_captcha)).setText(captcha);
        ((EditText) dialog.findViewById(R.id.user_info_delete_account_input)).setText("确认注销");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        loginScreenStartedBy(profile);
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("账号已注销"));
        // Logging in through the real screen rather than AppStart.logIn lets the test see the
        // server's wrong-credentials dialog for the deleted account.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((TextView) login.findViewById(R.id.login_form_uidEdit)).setText("grace@example.com");
        ((TextView) login.findViewById(R.id.login_form_passwordEdit)).setText("grace123");
        login.findViewById(R.id.login_form_submigBtn).performClick();
        await(() -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof AlertDialog
                && "用户名或密码错误！".equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))));
    }

    @Test
    public void aPhotoAddedToMyAlbumCountsOnMyProfile() throws Exception {
        AppStart.logIn("carol@example.com", "carol123");
        UserActivity profile = Robolectric.buildActivity(UserActivity.class).setup().get();
        profile.findViewById(R.id.user_info_photosBtn).performClick();
        Intent toAlbum = shadowOf(profile).getNextStartedActivity();
        PhotosViewActivity album = Robolectric.buildActivity(PhotosViewActivity.class, toAlbum).setup().get();
        Uri picked = pickableImage("content://com.android.gallery/images/31", 8);

        // The title bar's right button starts the picker, and its result is delivered by hand with
        // the registered URI. That result should make the album start PreviewAndUploadActivity.
        album.getTitleBar().getRightGeneralButton().performClick();
        shadowOf(album).receiveResult(shadowOf(album).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(picked));
        Intent toUpload = shadowOf(album).getNextStartedActivity();
        PreviewAndUploadActivity upload = Robolectric.buildActivity(PreviewAndUploadActivity.class, toUpload).setup().get();
        upload.getTitleBar().getRightGeneralButton().performClick();
        await(upload::isFinishing);
        // Robolectric does not pass results between activities on its own, so each result is
        // handed back explicitly along the chain: upload to album, then album to profile.
        shadowOf(album).receiveResult(toUpload, shadowOf(upload).getResultCode(), shadowOf(upload).getResultIntent());
        album.finish();
        shadowOf(profile).receiveResult(toAlbum, shadowOf(album).getResultCode(), shadowOf(album).getResultIntent());

        // Once the results have travelled back, the profile must show a photo count of 1.
        assertEquals("1", text(profile, R.id.user_info_photos_count));
    }

    @Test
    public void changesMyAvatarFromTheAlbumAndByAPhoto() throws Exception {
        AppStart.logIn("alice@example.com", "alice123");
        // Granting camera and image-reading permissions lets the avatar actions proceed without a
        // permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, "android.permission.READ_MEDIA_IMAGES");
        UserActivity profile = Robolectric.buildActivity(UserActivity.class).setup().get();
        Uri picked = pickableImage("content://com.android.gallery/images/32", 8);
        // These bytes are kept to compare with what the server later serves as this uid's avatar.
        byte[] image = bytesOf(picked);

        chooseOnAvatar(profile, "从相册选择");
        shadowOf(profile).receiveResult(shadowOf(profile).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(picked));
        await(() -> Arrays.equals(image, myAvatarOnTheServer()) && avatarName() != null); // the app takes the name after the upload's answer
        String pickedName = avatarName();
        // A new avatar's file name is expected to begin with the uid and an underscore.
        assertTrue(pickedName.startsWith("400001_"));

        chooseOnAvatar(profile, "拍照");
        // The camera intent names an output URI in EXTRA_OUTPUT; the test writes the photo there
        // itself and returns null data. The 16×16 image differs from the 8×8 album image, so the
        // server's copy shows which upload it holds.
        Intent camera = shadowOf(profile).getNextStartedActivity();
        byte[] photo = bytesOf(pickableImage("content://com.android.gallery/images/33", 16));
        try (OutputStream out = profile.getContentResolver().openOutputStream(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            out.write(photo);
        }
        shadowOf(profile).receiveResult(camera, Activity.RESULT_OK, null);
        // Requiring a name different from the first upload checks that the stored file name was
        // renewed, not only the bytes.
        await(() -> Arrays.equals(photo, myAvatarOnTheServer()) && !pickedName.equals(avatarName()));
    }

    private static String avatarName() {
        return MyApplication.getInstance().getImManager().getLocalUserInfo().getUserAvatarFileName();
    }

    /**
     * Opens the avatar menu and clicks the entry whose text equals item. If no entry matches,
     * nothing is clicked and no error is raised.
     */
    private static void chooseOnAvatar(UserActivity profile, String item) {
        profile.findViewById(R.id.main_more_settings_avatarView).performClick();
        android.widget.ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++)
            if (item.equals(items.getItemAtPosition(i))) items.performItemClick(null, i, i);
    }

    /**
     * Fetches the avatar through the URL AvatarViewHelper builds. An IOException yields null,
     * which Arrays.equals treats as unequal to a non-null array, so the caller's await just keeps
     * polling.
     */
    private static byte[] myAvatarOnTheServer() {
        try (InputStream in = new URL(AvatarViewHelper.getUserAvatarUrl("400001")).openStream()) {
            return in.readAllBytes();
        } catch (IOException e) {
            return null;
        }
    }

    private static byte[] bytesOf(Uri image) throws IOException {
        try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(image)) {
            return in.readAllBytes();
        }
    }

    /** An image in the phone's album, as the album's picker hands it over (a content URI). */
    private static Uri pickableImage(String uri, int size) throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A fresh TYPE_INT_RGB image is all black. Registering a supplier means every
        // openInputStream on the URI gets a new stream over the same PNG bytes.
        ImageIO.write(new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB), "png", png);
        Uri picked = Uri.parse(uri);
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(picked, () -> new ByteArrayInputStream(png.toByteArray()));
        return picked;
    }

    /**
     * Waits for any started activity, then consumes it and requires it to be LoginActivity.
     */
    private static void loginScreenStartedBy(UserActivity profile) throws InterruptedException {
        await(() -> shadowOf(profile).peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Holds the original System.out while the tee is installed, so captchaFrom can restore it.
     */
    private static PrintStream console;

    /** The server stand-in prints each captcha's code (as the user reads it off the image). */
    private static ByteArrayOutputStream watchConsole() {
        ByteArrayOutputStream seen = new ByteArrayOutputStream();
        PrintStream out = console = System.out;
        System.setOut(new PrintStream(new java.io.OutputStream() {
            // Each byte goes to the original stream and to seen. Writes to seen are synchronized
            // on it because captchaFrom reads the buffer from the polling lambda while output
            // keeps coming.
            @Override public void write(int b) { out.write(b); synchronized (seen) { seen.write(b); } }
        }, true));
        return seen;
    }

    private static String captchaFrom(ByteArrayOutputStream seen) throws InterruptedException {
        // Matches text such as "captcha 12: ab3Z" and captures the four word characters. The loop
        // keeps the last match, so if several captchas were printed, the newest one wins.
        Pattern code = Pattern.compile("captcha \\d+: (\\w{4})");
        String[] found = new String[1];
        await(() -> {
            String text;
            synchronized (seen) { text = seen.toString(); }
            Matcher m = code.matcher(text);
            while (m.find()) found[0] = m.group(1);
            return found[0] != null;
        });
        System.setOut(UserActivityTest.console);
        return found[0];
    }

    private static String text(UserActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
