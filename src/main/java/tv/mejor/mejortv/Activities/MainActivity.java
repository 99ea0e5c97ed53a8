/*
 * Sets up the main screen: the layout, the ad banner, the first interstitial and the
 * VideoFragment. The activity is also the listener for interstitial events, so it hears them all.
 * A closed interstitial makes it load the next one. VideoFragment calls showInterstitial when it
 * wants an ad shown. The other events are only logged under the tag "ads".
 */
package tv.mejor.mejortv.Activities;

import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import tv.mejor.mejortv.Advertising.Advertising;
import tv.mejor.mejortv.Advertising.AdvertisingManager;
import tv.mejor.mejortv.Fragments.VideoFragment;
import tv.mejor.mejortv.R;

/**
 * The start: the player's VideoFragment above the ad banner. It hears the interstitial's events
 * and loads the next interstitial when one closes.
 */
public class MainActivity extends AppCompatActivity implements Advertising.InterstitialInterface {

    private AdvertisingManager advertisingManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The banner container is found in the layout, so setContentView must run before this
        // line.
        advertisingManager = new AdvertisingManager(this, findViewById(R.id.linear_layout_banner), this);
        advertisingManager.loadAdView();
        advertisingManager.loadInterstitial();
        // On a recreate the fragment manager restores VideoFragment itself, so adding it again
        // would stack a second one.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.video_fragment_container, new VideoFragment()).commit();
        }
    }

    public void showInterstitial() {
        advertisingManager.showInterstitial();
    }

    @Override
    public void onAdClicked(int idStatus, String positionName, String SDKName) {
        Log.d("ads", "clicked " + positionName + " " + SDKName);
    }

    @Override
    public void onAdClosed(int idStatus, String positionName, String SDKName) {
        // The closed interstitial has been used up, so loading now keeps the next one ready for
        // the following showInterstitial.
        advertisingManager.loadInterstitial();
    }

    @Override
    public void onAdFailedToLoad(int idStatus, String positionName, String SDKName) {
        Log.d("ads", "failed to load " + positionName + " " + SDKName);
    }

    @Override
    public void onAdLoaded(int idStatus, String positionName, String SDKName) {
        Log.d("ads", "loaded " + positionName + " " + SDKName);
    }

    @Override
    public void onAdOpened(int idStatus, String positionName, String SDKName) {
        Log.d("ads", "opened " + positionName + " " + SDKName);
    }
}
