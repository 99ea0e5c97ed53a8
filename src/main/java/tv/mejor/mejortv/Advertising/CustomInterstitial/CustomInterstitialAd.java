/*
 * Wraps a loaded InterstitialAd. It forwards each full-screen event of the ad to one
 * CustomCallback and shows the ad over a given activity. Call setCustomCallback before show, or
 * events from that showing reach no listener here.
 */
package tv.mejor.mejortv.Advertising.CustomInterstitial;

import android.app.Activity;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.interstitial.InterstitialAd;

/**
 * Wraps an InterstitialAd and passes each of its full-screen events on to one CustomCallback.
 */
public class CustomInterstitialAd {

    private final InterstitialAd interstitialAd;

    public CustomInterstitialAd(InterstitialAd interstitialAd) {
        this.interstitialAd = interstitialAd;
    }

    /**
     * Each call installs a new FullScreenContentCallback on the ad, so only the CustomCallback
     * from the latest call hears events.
     */
    public void setCustomCallback(CustomCallback customCallback) {
        interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdClicked() {
                customCallback.onAdClicked();
            }

            @Override
            public void onAdDismissedFullScreenContent() {
                customCallback.onAdDismissedFullScreenContent();
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                customCallback.onAdFailedToShowFullScreenContent(adError);
            }

            @Override
            public void onAdShowedFullScreenContent() {
                customCallback.onAdShowedFullScreenContent();
            }

            @Override
            public void onAdImpression() {
                customCallback.onAdImpression();
            }
        });
    }

    /**
     * The events of this showing go to the callback set through setCustomCallback.
     */
    public void show(Activity activity) {
        interstitialAd.show(activity);
    }
}
