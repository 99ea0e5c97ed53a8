/*
 * The full-screen ad events that CustomInterstitialAd passes on to a listener.
 */
package tv.mejor.mejortv.Advertising.CustomInterstitial;

import com.google.android.gms.ads.AdError;

public interface CustomCallback {
    void onAdClicked();
    void onAdDismissedFullScreenContent();
    void onAdFailedToShowFullScreenContent(AdError adError);
    void onAdShowedFullScreenContent();
    void onAdImpression();
}
