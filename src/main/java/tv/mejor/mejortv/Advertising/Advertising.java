/*
 * Defines the common contract for an ad provider: subclasses load and show a full-screen
 * interstitial, load a banner view placed into a given layout, and report interstitial events
 * through InterstitialInterface. The three-argument constructor stores the activity, its
 * application context, the banner layout and the listener, and fixes the banner and interstitial
 * ad unit IDs that subclasses read. The advertising field lets a subclass hold another provider
 * and delegate to it.
 */
package tv.mejor.mejortv.Advertising;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

public abstract class Advertising {

    public interface InterstitialInterface {
        void onAdClicked(int idStatus, String positionName, String SDKName);
        void onAdClosed(int idStatus, String positionName, String SDKName);
        void onAdFailedToLoad(int idStatus, String positionName, String SDKName);
        void onAdLoaded(int idStatus, String positionName, String SDKName);
        void onAdOpened(int idStatus, String positionName, String SDKName);
    }

    protected LinearLayout linearLayoutBanner;
    protected Activity activity;
    protected Context context;
    protected String bannerAdUnitId;
    protected String interstitialAdUnitId;
    protected InterstitialInterface interstitialInterface;
    protected Advertising advertising;


    public Advertising(Activity activity, LinearLayout linearLayoutBanner, InterstitialInterface listener) {
        this.activity = activity;
        this.context = activity.getApplicationContext();
        this.linearLayoutBanner = linearLayoutBanner;
        this.interstitialInterface = listener;

        bannerAdUnitId = "ca-app-pub-0000000000000000/0000000000";
        interstitialAdUnitId = "ca-app-pub-0000000000000000/1111111111";

    }

    /**
     * Leaves every field null, so a subclass built this way must set what it uses itself.
     */
    public Advertising() {
        // empty
    }

    public abstract boolean showInterstitial();
    public abstract void loadInterstitial();

    public abstract void loadAdView();
    public abstract void showBanner();
    public abstract void hideBanner();
    public abstract View getBannerAdView();
}
