/*
 * Tests that each web tab of MainActivity loads a URL built from AppConfig.webBaseUrl. loadedUrl
 * logs in, builds the main screen, picks the tab's fragment by class, and polls until the WebView
 * inside it reports a loaded URL through its Robolectric shadow. find walks the fragment's view
 * tree and returns the first WebView.
 */
package com.renvovan.rbchat.logic.main;

import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.renvovan.rbchat.AppConfig;
import com.renvovan.rbchat.AppStart;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.logic.circle.CircleFragment;
import com.renvovan.rbchat.logic.index.IndexFragment;
import com.renvovan.rbchat.logic.web3.WebFragment3;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import static com.renvovan.rbchat.AppStart.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The H5 tabs of the main screen load the pages the server settings name. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class MainActivityWebTabsTest {

    @Test
    public void thePortalTabLoadsThePortalPage() throws Exception {
        String url = loadedUrl(IndexFragment.class);
        // Only the part up to the "?" is fixed, so the query parameters may be anything.
        assertTrue(url, url.startsWith(AppConfig.webBaseUrl + "/pages/index/portal?"));
    }

    @Test
    public void theCircleTabLoadsTheFriendsPage() throws Exception {
        String url = loadedUrl(CircleFragment.class);
        assertTrue(url, url.startsWith(AppConfig.webBaseUrl + "/pages/workFlow/friends/index?"));
    }

    @Test
    public void theFifthTabLoadsTheH5AppWithMyToken() throws Exception {
        String url = loadedUrl(WebFragment3.class);
        String token = MyApplication.getInstance().getImManager().accessToken;
        assertNotNull(token);
        // This tab drops the base URL's scheme, port and path. It keeps only the host, puts it on
        // http with port 8102, and appends the IM manager's access token as the token parameter.
        assertEquals("http://" + Uri.parse(AppConfig.webBaseUrl).getHost() + ":8102/?token=" + token, url);
    }

    /** Logs in, opens the main screen and returns the URL the tab's web view loaded. */
    private static String loadedUrl(Class<? extends Fragment> tab) throws Exception {
        MyApplication.appHearthCheckFlag = 1; // the app started at its splash screen
        MainActivity main = Robolectric.buildActivity(MainActivity.class, AppStart.logIn("alice@example.com", "alice123")).setup().get();
        // get() throws NoSuchElementException if the main screen holds no fragment of the
        // requested class.
        Fragment f = main.getSupportFragmentManager().getFragments().stream().filter(tab::isInstance).findFirst().get();
        // A one-element array lets the await lambda keep the WebView it found, because a captured
        // local must be effectively final.
        WebView[] web = new WebView[1];
        // f.getView() can still be null when polling begins; find returns null for it, since null
        // is not an instance of either type, and polling continues.
        await(() -> (web[0] = find(f.getView())) != null && shadowOf(web[0]).getLastLoadedUrl() != null);
        return shadowOf(web[0]).getLastLoadedUrl();
    }

    /**
     * Depth-first search in child order; returns the first WebView met, or null if the tree has
     * none.
     */
    private static WebView find(View v) {
        if (v instanceof WebView) return (WebView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                WebView w = find(((ViewGroup) v).getChildAt(i));
                if (w != null) return w;
            }
        return null;
    }
}
