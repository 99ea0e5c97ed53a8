/*
 * Checks the floating player window, the overlay permission request, casting to a Cast session,
 * and the placeholder cast button. The window test clicks the window button, then builds
 * PlayerWindowService itself. It compares that service's player with what the click saved in
 * mysettings. beforeStart, called by the base class, marks premium as bought for a test whose name
 * ends in OncePremiumIsBought, and the last two tests compare the cast button with and without it.
 */
package tv.mejor.mejortv.Fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.view.View;

import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.SessionManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import java.util.function.Supplier;

import tv.mejor.mejortv.AppTestBase;
import tv.mejor.mejortv.R;
import tv.mejor.mejortv.Services.PlayerWindowService;

public class WindowAndCastTest extends AppTestBase {

    /**
     * Gives the running test's method name, which beforeStart reads to decide on premium.
     */
    @Rule
    public TestName test = new TestName();

    /** Premium bought: only this test's own call sets it. */
    @Override
    protected void beforeStart() {
        // Only placeholderCastButtonOpensNoDialogOncePremiumIsBought matches the suffix. commit
        // writes synchronously, so the value is stored before this method returns.
        if (test.getMethodName().endsWith("OncePremiumIsBought")) {
            RuntimeEnvironment.getApplication().getSharedPreferences("ads", Context.MODE_PRIVATE).edit().putBoolean("adv", false).commit();
        }
    }

    @Test
    public void windowButtonStartsTheFloatingPlayerAndComingBackStopsIt() {
        assertTrue(playing());
        // With overlay permission granted, the click must start the window service rather than ask
        // for the permission.
        ShadowSettings.setCanDrawOverlays(true);
        view(R.id.windowScreenButton).performClick();
        SharedPreferences settings = activity.getSharedPreferences("mysettings", Context.MODE_PRIVATE);
        // isWindowService drains the recorded starts until it finds the window service's intent.
        assertTrue(isWindowService(() -> shadowOf(activity.getApplication()).getNextStartedService()));

        // Robolectric records startService without running the service, so the test creates it;
        // creating it adds its window view.
        ServiceController<PlayerWindowService> service = Robolectric.buildService(PlayerWindowService.class).create();
        ShadowWindowManagerImpl windows = Shadow.extract(activity.getApplication().getSystemService(Context.WINDOW_SERVICE));
        // The newest view added to the window manager is taken as the service's PlayerView.
        PlayerView window = (PlayerView) windows.getViews().get(windows.getViews().size() - 1);
        // The service must restore the stream URL, position and window size that the click saved
        // in mysettings. A missing key gives null or -1, which would not match a real value.
        assertEquals(settings.getString("url_on_window", null), window.getPlayer().getCurrentMediaItem().playbackProperties.uri.toString());
        assertEquals(settings.getLong("player_pos_on_window", -1), window.getPlayer().getCurrentPosition());
        assertEquals(settings.getInt("width_on_window", -1), window.getLayoutParams().width);
        assertEquals(settings.getInt("height_on_window", -1), window.getLayoutParams().height);

        // Leaving the activity and coming back must stop the window service.
        controller.pause().stop().restart().resume();
        assertTrue(isWindowService(() -> shadowOf(activity.getApplication()).getNextStoppedService()));
        // Destroying the service must remove its view from the window manager.
        service.destroy();
        assertFalse(windows.getViews().contains(window));
    }

    @Test
    public void withoutOverlayPermissionTheSettingsScreenIsAsked() {
        ShadowSettings.setCanDrawOverlays(false);
        view(R.id.windowScreenButton).performClick();
        // Without the permission, the click asks for the overlay settings screen for a result and
        // starts no window service.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        assertFalse(isWindowService(() -> shadowOf(activity.getApplication()).getNextStartedService()));
    }

    /** Whether one of the recorded service intents is the floating window's; AppMetrica's are skipped. */
    private static boolean isWindowService(Supplier<Intent> recorded) {
        // Each get takes the next recorded intent until null, and intents with no component are
        // skipped. The loop returns at the first match, leaving later intents queued.
        for (Intent intent = recorded.get(); intent != null; intent = recorded.get()) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(PlayerWindowService.class.getName())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void castSessionGetsTheChannelAndClosingItBringsLocalPlaybackBack() {
        assertTrue(playing());
        SessionManager sessions = CastContext.getSharedInstance(activity).getSessionManager();
        // Starting a session sends the current channel: its title, a content id on the local
        // server and the first image URL.
        sessions.startSession();
        MediaInfo sent = sessions.getCurrentCastSession().getRemoteMediaClient().getMediaInfo();
        assertEquals("News", sent.getMetadata().getString(MediaMetadata.KEY_TITLE));
        assertTrue(sent.getContentId().startsWith("http://127.0.0.1:18080/"));
        assertEquals("http://127.0.0.1:18080/web/1", sent.getMetadata().getImages().get(0).getUrl().toString());
        assertEquals(View.VISIBLE, view(R.id.controller_cast).getVisibility());
        // While casting, the local player stays prepared but paused.
        assertFalse(player().getPlayWhenReady());

        // Switching channel during the session sends the new one, Sports, and keeps local playback
        // paused.
        view(R.id.button_right).performClick();
        sent = sessions.getCurrentCastSession().getRemoteMediaClient().getMediaInfo();
        assertEquals("Sports", sent.getMetadata().getString(MediaMetadata.KEY_TITLE));
        assertTrue(playing());
        assertFalse(player().getPlayWhenReady());
        assertEquals(View.VISIBLE, view(R.id.controller_cast).getVisibility());

        // Closing the session ends it, and brings back the video view, the crop button and local
        // playback.
        view(R.id.close_cast_button).performClick();
        assertNull(sessions.getCurrentCastSession());
        assertEquals(View.GONE, view(R.id.controller_cast).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.player_view).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.buttonCrop).getVisibility());
        assertTrue(playing());
        assertTrue(player().getPlayWhenReady());
    }

    @Test
    public void placeholderCastButtonOpensPremiumDialogWhileAdsAreOn() {
        // beforeStart leaves the ads preference alone for this test, and the click must open a
        // dialog.
        assertEquals(View.VISIBLE, view(R.id.fakeCastBtn).getVisibility());
        view(R.id.fakeCastBtn).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void placeholderCastButtonOpensNoDialogOncePremiumIsBought() {
        // performClick still runs on a GONE view, so the null latest dialog shows the click opens
        // no dialog at all once premium is set.
        assertEquals(View.GONE, view(R.id.fakeCastBtn).getVisibility());
        view(R.id.fakeCastBtn).performClick();
        assertNull(ShadowDialog.getLatestDialog());
    }
}
