package app.image;

import android.content.Intent;
import android.webkit.WebView;

import com.renvovan.rbchat.AppStart;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.logic.common.pages.WebViewActivity;
import com.renvovan.rbchat.logic.more.MyActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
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
        WebJsBridge2 android = (WebJsBridge2) shadowOf(webView).getJavascriptInterface("android");

        android.getAccessToken("");
        await(() -> ("javascript:seedAccessToken('{\"accessToken\": \"" + token + "\"}')").equals(shadowOf(webView).getLastEvaluatedJavascript()));

        android.getWebAction("{\"action\":\"goPage\",\"page\":\"" + MyActivity.class.getName() + "\"}");
        await(() -> shadowOf(page).peekNextStartedActivity() != null);
        Intent opened = shadowOf(page).getNextStartedActivity();
        assertEquals(MyActivity.class.getName(), opened.getComponent().getClassName());
    }
}
