/*
 * Implements the ad contract with the Google Mobile Ads SDK. Construction initializes the SDK,
 * builds one shared AdRequest and creates a banner-size AdView that is added straight into the
 * banner layout; loadAdView then requests its content. Interstitials follow a load-then-show cycle
 * guarded by two flags: loadInterstitial starts at most one load at a time, its callback stores
 * the ad and marks it loaded, and showInterstitial shows it once and clears the flags at
 * impression, dismissal or show failure so the next load can start. Every listener event reports
 * position 0, position name "googleinterstitial" and SDK name "google".
 */
package tv.mejor.mejortv.Advertising;

import android.app.Activity;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.util.ArrayList;
import java.util.List;

import tv.mejor.mejortv.Advertising.CustomInterstitial.CustomCallback;
import tv.mejor.mejortv.Advertising.CustomInterstitial.CustomInterstitialAd;

public class GoogleAdvertising extends Advertising {

    private AdView adView;
    private CustomInterstitialAd googleInterstitial;
    private AdRequest adRequest;

    private String sdk_name = "google";
    private String position_name = "googleinterstitial";
    private int position_ads = 0;

    /**
     * Together these give three states: idle with both false, loading, and loaded; this code never
     * sets both to true.
     */
    private boolean isGoogleInterstitialLoaded = false;
    private boolean isGoogleInterstitialLoading = false;

    /**
     * Read only once, during construction; while it is empty the SDK's request configuration is
     * left unchanged.
     */
    private List<String> debugDevices = new ArrayList<>();


    public GoogleAdvertising(Activity activity, LinearLayout linearLayoutBanner, Advertising.InterstitialInterface interstitialInterface ) {
        super(activity, linearLayoutBanner, interstitialInterface);
        initializeAds();
    }

    private void initializeAds() {
        // The completion callback ignores the result, and nothing here waits for it before banners
        // or interstitials are requested.
        MobileAds.initialize(context, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {

            }
        });

        List<String> testDeviceIds = new ArrayList<>();

        if (debugDevices != null) {
            for (int i = 0; i < debugDevices.size(); i++) {
                testDeviceIds.add(debugDevices.get(i));
            }
        }
        if (testDeviceIds.size() > 0) {
            RequestConfiguration configuration =
                    new RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build();
            MobileAds.setRequestConfiguration(configuration);
        }

        // This one request object is reused for every banner and interstitial load.
        adRequest = new AdRequest.Builder().build();

        initializeAdView();
    }

    /**
     * Runs from the constructor, so linearLayoutBanner must be non-null by then; the listener only
     * calls the base AdListener, so banner events reach no InterstitialInterface method.
     */
    private void initializeAdView() {
        adView = new AdView(context);
        adView.setAdSize(AdSize.BANNER);
        adView.setAdUnitId(bannerAdUnitId);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
            }

            @Override
            public void onAdClosed() {
                super.onAdClosed();
            }

            @Override
            public void onAdClicked() {
                super.onAdClicked();
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
            }
        });
        linearLayoutBanner.addView(adView);
    }

    @Override
    public boolean showInterstitial() {
        // Returns false without showing when there is no ad, no activity, or no load has completed
        // since the last show.
        if (googleInterstitial != null && activity != null && isGoogleInterstitialLoaded) {
            if (isGoogleInterstitialLoaded) {
                // A fresh callback is attached on each show, so this ad's events go through the
                // listener held at that moment.
                googleInterstitial.setCustomCallback(new CustomCallback() {
                    @Override
                    public void onAdClicked() {
                        if (interstitialInterface != null) {
                            interstitialInterface.onAdClicked(position_ads, position_name, sdk_name);
                        }
                    }

                    @Override
                    public void onAdDismissedFullScreenContent() {
                        isGoogleInterstitialLoaded = false;
                        isGoogleInterstitialLoading = false;
                        if (interstitialInterface != null) {
                            // Dismissal is reported to the listener as onAdClosed.
                            interstitialInterface.onAdClosed(position_ads, position_name, sdk_name);
                        }
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                        // A failed show clears the flags so a new load can begin, but no listener
                        // method is called.
                        isGoogleInterstitialLoaded = false;
                        isGoogleInterstitialLoading = false;
                    }

                    @Override
                    public void onAdShowedFullScreenContent() {

                    }

                    @Override
                    public void onAdImpression() {
                        // Clearing both flags at impression, before dismissal, lets
                        // loadInterstitial fetch the next ad while this one is still on screen.
                        isGoogleInterstitialLoaded = false;
                        isGoogleInterstitialLoading = false;
                        if (interstitialInterface != null) {
                            interstitialInterface.onAdOpened(position_ads, position_name, sdk_name);
                        }
                    }


                });
            }
            // Called, and true returned, only for an ad that is loaded and not yet shown: the
            // flag is cleared at its impression, dismissal or failure to show.
            googleInterstitial.show(activity);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void loadInterstitial() {
        // Does nothing while a load is running or a loaded ad is still unshown, so repeated calls
        // never start parallel loads or replace a ready ad.
        if (!isGoogleInterstitialLoaded && !isGoogleInterstitialLoading) {
            isGoogleInterstitialLoading = true;
            InterstitialAd.load(context, interstitialAdUnitId, adRequest, new InterstitialAdLoadCallback() {
                @Override
                public void onAdLoaded(InterstitialAd interstitialAd) {
                    super.onAdLoaded(interstitialAd);
                    isGoogleInterstitialLoaded = true;
                    isGoogleInterstitialLoading = false;
                    // The SDK ad is wrapped in CustomInterstitialAd, whose setCustomCallback
                    // showInterstitial relies on.
                    googleInterstitial = new CustomInterstitialAd(interstitialAd);
                    if (interstitialInterface != null) {
                        interstitialInterface.onAdLoaded(position_ads, position_name, sdk_name);
                    }
                }

                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    super.onAdFailedToLoad(loadAdError);
                    // Clearing the loading flag lets the next loadInterstitial call retry.
                    isGoogleInterstitialLoaded = false;
                    isGoogleInterstitialLoading = false;
                    if (interstitialInterface != null) {
                        interstitialInterface.onAdFailedToLoad(position_ads, position_name, sdk_name);
                    }
                }
            });
        }
    }

    @Override
    public void loadAdView() {
        if (adView != null) {
            if (adRequest != null) {
                // Each call sends a new banner request with the shared AdRequest.
                adView.loadAd(adRequest);
            }
        }
    }

    @Override
    public void showBanner() {

    }

    @Override
    public void hideBanner() {

    }

    @Override
    public AdView getBannerAdView() {
        // Returns the same AdView that construction already attached to the banner layout.
        return adView;
    }
}
