/*
 * Robolectric tests of the ad code: the main activity shows a banner and an interstitial and loads
 * the next one after it closes, GoogleAdvertising holds one interstitial at a time and reports
 * load, open and close to its listener, and CustomInterstitialAd passes on each full-screen
 * callback. A dynamic proxy records listener calls in order into heard, and messages under the
 * "ads" log tag are counted.
 */
package tv.mejor.mejortv.Advertising;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import tv.mejor.mejortv.AppTestBase;
import tv.mejor.mejortv.Advertising.CustomInterstitial.CustomCallback;
import tv.mejor.mejortv.Advertising.CustomInterstitial.CustomInterstitialAd;
import tv.mejor.mejortv.R;

public class AdsTest extends AppTestBase {

    /**
     * Names of the recorded listener calls, in order; JUnit makes a new instance for each test, so
     * every test starts with an empty list.
     */
    private final List<String> heard = new ArrayList<>();

    /** An implementation of the interface that records the name of each call. */
    private <T> T recorder(Class<T> type) {
        // Each call is added by method name and answered with null, which suits the void callbacks
        // used here.
        return type.cast(Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            heard.add(method.getName());
            return null;
        }));
    }

    private long logged(String prefix) {
        // Counts the messages under the "ads" tag that start with prefix, such as "loaded" or
        // "opened".
        return ShadowLog.getLogsForTag("ads").stream().filter(log -> log.msg.startsWith(prefix)).count();
    }

    @Test
    public void mainActivityShowsTheBannerAndAnInterstitialAndLoadsTheNextOneAfterItCloses() {
        // The banner is the first child of linear_layout_banner; its text names the ad unit it
        // loads.
        AdView banner = (AdView) ((LinearLayout) activity.findViewById(R.id.linear_layout_banner)).getChildAt(0);
        assertEquals("Ad ca-app-pub-0000000000000000/0000000000", banner.getText().toString());
        // One interstitial has already loaded by the time the activity has started.
        assertEquals(1, logged("loaded"));
        activity.showInterstitial();
        Dialog ad = ShadowDialog.getLatestDialog();
        assertTrue(ad.isShowing());
        assertEquals(1, logged("opened"));
        // Dismissing the shown ad starts the next load, seen after idle(50) as a second "loaded"
        // message.
        ad.dismiss();
        idle(50);
        assertEquals(2, logged("loaded"));
    }

    @Test
    public void interstitialLoadsOneAtATimeAndReportsLoadedOpenedAndClosed() {
        GoogleAdvertising ads = new GoogleAdvertising(activity, new LinearLayout(activity), recorder(Advertising.InterstitialInterface.class));
        // Nothing is loaded yet, so showing returns false.
        assertFalse(ads.showInterstitial());
        ads.loadInterstitial();
        // A load while one is pending, and one while a loaded ad is still unshown, are both
        // dropped: three calls give a single onAdLoaded.
        ads.loadInterstitial();
        idle(50);
        ads.loadInterstitial();
        idle(50);
        assertEquals(List.of("onAdLoaded"), heard);
        // Showing uses up the loaded ad; dismissing it reports onAdOpened and onAdClosed, and show
        // returns false until another load.
        assertTrue(ads.showInterstitial());
        ShadowDialog.getLatestDialog().dismiss();
        assertFalse(ads.showInterstitial());
        ads.loadInterstitial();
        idle(50);
        assertEquals(List.of("onAdLoaded", "onAdOpened", "onAdClosed", "onAdLoaded"), heard);
    }

    @Test
    public void customInterstitialPassesEachOfItsFiveCallbacksOn() {
        List<InterstitialAd> loaded = new ArrayList<>();
        // Loads an InterstitialAd through the library itself, so the wrapper below gets a real ad
        // object.
        InterstitialAd.load(activity, "unit", new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd interstitialAd) {
                loaded.add(interstitialAd);
            }
        });
        idle(20);
        new CustomInterstitialAd(loaded.get(0)).setCustomCallback(recorder(CustomCallback.class));
        // Reads back the callback the wrapper installed on the ad, so each event can be fired by
        // hand.
        FullScreenContentCallback callback = ReflectionHelpers.getField(loaded.get(0), "callback");
        callback.onAdClicked();
        callback.onAdDismissedFullScreenContent();
        callback.onAdFailedToShowFullScreenContent(new AdError());
        callback.onAdShowedFullScreenContent();
        callback.onAdImpression();
        // Order and count must match exactly: each of the five events reaches CustomCallback once,
        // under the same method name.
        assertEquals(List.of("onAdClicked", "onAdDismissedFullScreenContent", "onAdFailedToShowFullScreenContent",
                "onAdShowedFullScreenContent", "onAdImpression"), heard);
    }
}
