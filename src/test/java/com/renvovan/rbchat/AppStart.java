package com.renvovan.rbchat;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import com.renvovan.rbchat.logic.main.LoginActivity;
import com.renvovan.rbchat.service.GeniusService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.annotation.experimental.LazyApplication.LazyLoad.ON;

/**
 * The app's start in its host here (not a test; run by the README's start command):
 * mvn -B test -Dtest=AppStart -DhttpUrl=... -DimIp=... -DimPort=... -DwebUrl=...
 * The server addresses are written to the settings that AppConfig reads, then the manifest's Application
 * and its launcher activity start as a tap on the icon would; the texts on screen are printed and a PNG of
 * the screen is written to target/start.png. While MyApplication is left out of the build, Robolectric says
 * that it cannot find it, and the run fails.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        writeServerSettings(System.getProperty("httpUrl"), System.getProperty("imIp"), System.getProperty("imPort"), System.getProperty("webUrl"));

        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        View screen = windows.getRootView(windows.getViewRootNames()[0]);
        Bitmap png = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(png);
        for (String name : windows.getViewRootNames()) {
            View root = windows.getRootView(name);
            printTexts(root);
            int[] at = new int[2];
            root.getLocationOnScreen(at);
            canvas.save();
            canvas.translate(at[0], at[1]);
            root.draw(canvas);
            canvas.restore();
        }
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            png.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static String[] standInPorts;

    /**
     * For tests: starts the server stand-in once, the IM and chat HTTP servers on free ports (the OA, face and
     * client-IP servers on the ports the app gives them), and points the app's settings at it (AppConfig
     * reads them once, so every test that reaches AppConfig does this before).
     */
    public static void useServerStandIn() throws Exception {
        if (standInPorts == null) {
            standInPorts = new String[2];
            for (int i = 0; i < 2; i++) try (ServerSocket s = new ServerSocket(0)) { standInPorts[i] = String.valueOf(s.getLocalPort()); }
            server.Main.main(new String[] {standInPorts[0], standInPorts[1], "stubs/server/seed.json"});
        }
        String http = "http://127.0.0.1:" + standInPorts[1];
        writeServerSettings(http, "127.0.0.1", standInPorts[0], http);
    }

    /**
     * For tests: logs in on the login screen as a user would (against the server stand-in; the seeded newer
     * version's dialog is ignored) and returns the main screen's intent once the login screen starts it. The main screen's bound service is handed over
     * as Android would (Robolectric itself hands a null binder).
     */
    public static Intent logIn(String name, String password) throws Exception {
        useServerStandIn();
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((Application) app).setComponentNameAndServiceForBindService(new ComponentName(app, GeniusService.class),
                Robolectric.setupService(GeniusService.class).onBind(null));
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((TextView) login.findViewById(R.id.login_form_uidEdit)).setText(name);
        ((TextView) login.findViewById(R.id.login_form_passwordEdit)).setText(password);
        login.findViewById(R.id.login_form_submigBtn).performClick();
        String newVersion = app.getString(R.string.login_form_have_latest_version);
        await(() -> shadowOf(login).peekNextStartedActivity() != null || ShadowDialog.getShownDialogs().stream()
                .anyMatch(d -> d.isShowing() && d instanceof AlertDialog && newVersion.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))));
        ShadowDialog.getShownDialogs().stream().filter(d -> d.isShowing() && d instanceof AlertDialog).findFirst()
                .ifPresent(d -> ((AlertDialog) d).getButton(AlertDialog.BUTTON_NEGATIVE).performClick());
        await(() -> shadowOf(login).peekNextStartedActivity() != null);
        return shadowOf(login).getNextStartedActivity();
    }

    /** For tests: runs the main looper until done holds (10 s at most) and asserts that it does. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** Writes the server settings where the app keeps utilcode's SPUtils preferences, before the app is created. */
    public static void writeServerSettings(String httpUrl, String imIp, String imPort, String webUrl) throws Exception {
        JSONObject urls = new JSONObject().put("httpUrl", httpUrl).put("imIp", imIp).put("imPort", imPort).put("webUrl", webUrl);
        Path prefs = RuntimeEnvironment.getTempDirectory().createIfNotExists("com.renvovan.rbchat-dataDir").resolve("shared_prefs");
        Files.createDirectories(prefs);
        Files.writeString(prefs.resolve("spUtils.xml"), "<?xml version='1.0' encoding='utf-8' standalone='yes' ?>\n<map><string name=\"key_url_json\">"
                + urls.toString().replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;") + "</string></map>\n");
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) System.out.println(((TextView) view).getText());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
