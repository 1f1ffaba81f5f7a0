/*
 * Exercises the place picker opened with a fixed GPS fix and the origin tag "OutSignActivity".
 * After the location permissions are granted and the activity is built, the nearby list must show
 * the two company entries but not the lakeside café. Typing the keyword "咖啡" into the search view
 * must switch the list to search results. Confirming through the title bar's right button must
 * then return RESULT_OK with the café as a PoiItem under "searchInfo".
 */
package com.renvovan.rbchat.logic.chat_root.sendlocation;

import android.Manifest;
import android.app.Activity;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.amap.api.services.core.PoiItem;
import com.eva.android.widget.SearchInputView;
import com.renvovan.rbchat.AppStart;
import com.renvovan.rbchat.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class TuningLocationTdtActivityTest {

    /** Whether a shown text holds this one (the chosen place is marked with a tick). */
    private static boolean shows(View view, String text) {
        // A view that is not VISIBLE ends the search for its whole subtree. An invisible or gone
        // container therefore hides every text below it, even though its children's own flags may
        // say VISIBLE.
        if (view.getVisibility() != View.VISIBLE) return false;
        if (view instanceof TextView && String.valueOf(((TextView) view).getText()).contains(text)) return true;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
        return false;
    }

    @Test
    public void listsNearbyCompaniesSearchesByKeywordAndReturnsTheChosenPlaceToTheFieldSignIn() throws Exception {
        AppStart.logIn("alice@example.com", "alice123");
        // The permissions are granted before the activity is built, so they are in place from its
        // first lifecycle call.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(31.7742);
        here.setLongitude(117.3301);
        TuningLocationTdtActivity activity = Robolectric.buildActivity(TuningLocationTdtActivity.class,
                TuningLocationTdtActivity.createIntent(RuntimeEnvironment.getApplication(), here, "OutSignActivity")).setup().get();
        View screen = activity.getWindow().getDecorView();

        // Companies within 5 km; the café by the lake is no company.
        AppStart.await(() -> shows(screen, "总部大楼") && shows(screen, "软件园科技有限公司"));
        // This runs only after the wait above, so the list is already filled when the café's
        // absence is checked.
        assertEquals(false, shows(screen, "湖畔咖啡"));

        ((SearchInputView) activity.findViewById(R.id.search_input_view)).getEditView().setText("咖啡");
        // The wait asks both for the café to appear and for the headquarters entry to disappear.
        // That way the old nearby list is gone, rather than the search result simply being added
        // to it.
        AppStart.await(() -> shows(screen, "湖畔咖啡") && !shows(screen, "总部大楼"));
        // No row is tapped before confirming, so the result comes from whatever the activity holds
        // as chosen after the search.
        activity.getTitleBar().getRightGeneralButton().performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        PoiItem chosen = shadowOf(activity).getResultIntent().getParcelableExtra("searchInfo");
        assertEquals("湖畔咖啡", chosen.getTitle());
    }
}
