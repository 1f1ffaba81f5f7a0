/*
 * Calls the bridge that web pages register under the name android directly, as a page script
 * would, and watches the script the WebView evaluates and the activities it starts. The portal
 * page must get the access token back through seedAccessToken and be able to open a native page by
 * class name. A page on another host must get neither. The portal's POI request must open the
 * tuning screen at a simulated GPS fix and pass the chosen place back through setPoiList.
 */
package app.image;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.amap.api.location.AMapLocation;
import com.renvovan.rbchat.AppStart;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.logic.chat_root.model.LocationMeta;
import com.renvovan.rbchat.logic.chat_root.sendlocation.TuningLocationActivity;
import com.renvovan.rbchat.logic.common.pages.WebViewActivity;
import com.renvovan.rbchat.logic.index.IndexFragment;
import com.renvovan.rbchat.logic.main.MainActivity;
import com.renvovan.rbchat.logic.more.MyActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

import static com.renvovan.rbchat.AppStart.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class WebJsBridge2Test {

    @Test
    public void anH5PageGetsMyAccessTokenAndOpensANativePage() throws Exception {
        AppStart.logIn("alice@example.com", "alice123");
        String token = MyApplication.getInstance().getImManager().accessToken;
        assertNotNull(token);
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class,
                WebViewActivity.createIntent(MyApplication.getInstance(), "http://127.0.0.1/pages/index/portal", "portal", false)).setup().get();
        WebView webView = page.findViewById(R.id.common_web_view2_webview);
        // Robolectric's shadow WebView keeps the objects passed to addJavascriptInterface, so the
        // bridge can be called here without running any page script.
        WebJsBridge2 android = (WebJsBridge2) shadowOf(webView).getJavascriptInterface("android");

        // Only the resulting script is checked: a seedAccessToken call carrying the token as JSON.
        // await keeps polling because that reply can arrive on a later pass of the main loop.
        android.getAccessToken("");
        await(() -> ("javascript:seedAccessToken('{\"accessToken\": \"" + token + "\"}')").equals(shadowOf(webView).getLastEvaluatedJavascript()));

        // The goPage action names the target activity by its fully qualified class name, which the
        // bridge has to resolve and start from the hosting activity.
        android.getWebAction("{\"action\":\"goPage\",\"page\":\"" + MyActivity.class.getName() + "\"}");
        await(() -> shadowOf(page).peekNextStartedActivity() != null);
        Intent opened = shadowOf(page).getNextStartedActivity();
        assertEquals(MyActivity.class.getName(), opened.getComponent().getClassName());
    }

    @Test
    public void aPageFromAnotherHostGetsNoTokenAndOpensNoNativePage() throws Exception {
        AppStart.logIn("alice@example.com", "alice123");
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class,
                WebViewActivity.createIntent(MyApplication.getInstance(), "http://example.org/linked/page", "", false)).setup().get();
        WebView webView = page.findViewById(R.id.common_web_view2_webview);
        WebJsBridge2 bridge = (WebJsBridge2) shadowOf(webView).getJavascriptInterface("android");

        bridge.getAccessToken("");
        bridge.getWebAction("{\"action\":\"goPage\",\"page\":\"" + MyActivity.class.getName() + "\"}");
        // Idling the main looper runs any work the bridge posted, so the negative checks below
        // cannot pass just because nothing has run yet.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // String.valueOf turns a null last script into the text null, so contains still works when
        // nothing was evaluated.
        assertFalse(String.valueOf(shadowOf(webView).getLastEvaluatedJavascript()).contains("seedAccessToken"));
        assertNull(shadowOf(page).peekNextStartedActivity());
    }

    @Test
    public void thePortalsPoiListOpensTheTuningScreenAtMyPositionAndGetsTheChosenPlace() throws Exception {
        MyApplication.appHearthCheckFlag = 1; // the app started at its splash screen
        // logIn returns the intent that MainActivity is built from, so the main screen starts with
        // a logged-in user.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, AppStart.logIn("alice@example.com", "alice123")).setup().get();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(31.77719);
        here.setLongitude(117.337245);
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(here);
        Fragment portal = main.getSupportFragmentManager().getFragments().stream().filter(IndexFragment.class::isInstance).findFirst().get();
        WebView webView = portal.getView().findViewById(R.id.common_fragment_webview10);

        ((WebJsBridge2) shadowOf(webView).getJavascriptInterface("android")).getPoiList("");
        await(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent tuning = shadowOf(main).getNextStartedActivity();
        assertEquals(TuningLocationActivity.class.getName(), tuning.getComponent().getClassName());
        // The tuning screen gets the fix as the amapLocation extra, and its coordinates must match
        // the simulated ones to within 1e-9 degrees.
        AMapLocation located = tuning.getParcelableExtra("amapLocation");
        assertEquals(31.77719, located.getLatitude(), 1e-9);
        assertEquals(117.337245, located.getLongitude(), 1e-9);

        LocationMeta chosen = new LocationMeta();
        chosen.setLocationTitle("Science Park");
        chosen.setLocationContent("8 Park Road");
        // Delivering RESULT_OK with a selected_location extra imitates the user picking a place on
        // the tuning screen.
        shadowOf(main).receiveResult(tuning, Activity.RESULT_OK, new Intent().putExtra("selected_location", chosen));
        // The page must then receive a setPoiList call whose JSON array starts with an object and
        // carries the chosen title as name.
        await(() -> String.valueOf(shadowOf(webView).getLastEvaluatedJavascript()).startsWith("javascript:setPoiList('[{")
                && shadowOf(webView).getLastEvaluatedJavascript().contains("\"name\":\"Science Park\""));
    }
}
