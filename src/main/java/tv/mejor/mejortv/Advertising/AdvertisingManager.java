/*
 * Wraps one GoogleAdvertising instance, created in the constructor with the same activity, layout
 * and listener, and forwards interstitial and banner-loading calls to it through the inherited
 * advertising field.
 */
package tv.mejor.mejortv.Advertising;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public class AdvertisingManager extends Advertising {

    public AdvertisingManager(Activity activity, LinearLayout linearLayoutBanner, Advertising.InterstitialInterface listener) {
        super(activity, linearLayoutBanner, listener);

        // Building this delegate at once initializes the ad SDK and adds its banner view to
        // linearLayoutBanner.
        advertising = new GoogleAdvertising(activity, linearLayoutBanner, listener);

    }
    @Override
    public boolean showInterstitial() {
        // Without a delegate these forwarding methods do nothing, or return false or null.
        if (advertising != null) {
            return advertising.showInterstitial();
        } else {
            return false;
        }
    }

    @Override
    public void loadInterstitial() {
        if (advertising != null) {
            advertising.loadInterstitial();
        }
    }

    @Override
    public void loadAdView() {
        if (advertising != null) {
            advertising.loadAdView();
        }
    }

    @Override
    public void showBanner() {

    }

    @Override
    public void hideBanner() {

    }

    @Override
    public View getBannerAdView() {
        if (advertising != null) {
            return advertising.getBannerAdView();
        } else {
            return null;
        }
    }
}
