/*
 * Drives the launched app through its playback paths and checks what the player, views and Cast
 * session show afterwards. Channels are expected at strip positions 0 to 2 as News, Sports and Web
 * TV. The first two are HLS streams from port 18080, and the third is a web page. Tests move
 * between channels by clicking strip items or the left and right buttons, using the base class's
 * activity, controller and playerFragment. The two private helpers at the end click a strip item,
 * and check a channel's name, stream and highlight together.
 */
package tv.mejor.mejortv.Fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.exoplayer2.Player;

import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.SessionManager;

import org.junit.Test;

import tv.mejor.mejortv.AppTestBase;
import tv.mejor.mejortv.Classes.MashaWebViewClient;
import tv.mejor.mejortv.R;

public class PlaybackTest extends AppTestBase {

    /**
     * The player is expected to report this address for the first channel, both at launch and
     * after a stop and restart.
     */
    private static final String LIVE_1 = "http://127.0.0.1:18080/hls/1/master.m3u8";

    @Test
    public void liveChannelPlaysItsRedirectedStreamAndReadsItsStartTime() {
        assertTrue(playing());
        assertEquals(LIVE_1, playingUrl());
        // Seconds since the epoch, to match frame_timestamp. The check accepts a start time read
        // within the last minute and not ahead of now, so with now at 1000 any value from 941 to
        // 1000 passes.
        long now = System.currentTimeMillis() / 1000;
        assertTrue(playerFragment.frame_timestamp > now - 60 && playerFragment.frame_timestamp <= now);
    }

    @Test
    public void webChannelLoadsItsPageInAWebView() {
        // Position 2 is the third strip entry, the web channel.
        openFromStrip(2);
        RelativeLayout webPlayer = view(R.id.relative_layout_web_player);
        // The WebView is expected as the first child of the web player layout, and its Robolectric
        // shadow records the last URL it was asked to load.
        WebView webView = (WebView) webPlayer.getChildAt(0);
        assertEquals("http://127.0.0.1:18080/web/3", shadowOf(webView).getLastLoadedUrl());
        assertTrue(shadowOf(webView).getWebViewClient() instanceof MashaWebViewClient);
        // The video view is hidden while a web page is the channel.
        assertEquals(View.GONE, view(R.id.player_view).getVisibility());
    }

    @Test
    public void stripAndButtonsSwitchChannels() {
        assertTrue(playing());
        openFromStrip(1);
        assertChannel("Sports", 1);
        // Moving right from Sports lands on the web channel. That channel is checked by name only,
        // because assertChannel expects an HLS stream.
        view(R.id.button_right).performClick();
        idle(100);
        assertEquals("Web TV", channelName());
        view(R.id.button_left).performClick();
        assertChannel("Sports", 1);
        view(R.id.button_left).performClick();
        assertChannel("News", 0);
        // Left from the first channel wraps round to the last one.
        view(R.id.button_left).performClick();
        idle(100);
        assertEquals("Web TV", channelName());
    }

    @Test
    public void recreatedActivityPlaysOnTheChannelWithWorkingStripButtonsAndCast() {
        openFromStrip(1);
        // recreate gives a new activity, so findPlayer runs before the views and the player are
        // read again; the channel chosen before must survive.
        controller.recreate();
        findPlayer();
        assertChannel("Sports", 1);
        // The back button does not move the channel: left from Sports still gives News next.
        view(R.id.button_back).performClick();
        view(R.id.button_left).performClick();
        assertChannel("News", 0);
        openFromStrip(1);
        assertChannel("Sports", 1);

        // Starting a session sends the current channel, Sports, to the receiver, and the close
        // button hides the cast controls.
        SessionManager sessions = CastContext.getSharedInstance(activity).getSessionManager();
        sessions.startSession();
        assertEquals("Sports", sessions.getCurrentCastSession().getRemoteMediaClient().getMediaInfo().getMetadata().getString(MediaMetadata.KEY_TITLE));
        assertEquals(View.VISIBLE, view(R.id.controller_cast).getVisibility());
        view(R.id.close_cast_button).performClick();
        assertEquals(View.GONE, view(R.id.controller_cast).getVisibility());

        sessions.startSession();
        // Recreating during a Cast session keeps the cast controls up and the local player paused,
        // and a channel switch still goes to the receiver.
        controller.recreate();
        findPlayer();
        assertEquals(View.VISIBLE, view(R.id.controller_cast).getVisibility());
        assertFalse(player().getPlayWhenReady());
        view(R.id.button_right).performClick();
        assertEquals("Web TV", sessions.getCurrentCastSession().getRemoteMediaClient().getMediaInfo().getMetadata().getString(MediaMetadata.KEY_TITLE));
    }

    @Test
    public void pauseAndResumeBringThePlayerBackWithItsState() {
        assertTrue(playing());
        Player before = player();
        // Paused before stopping, so the resumed player can be checked to have kept that choice.
        before.setPlayWhenReady(false);
        controller.pause().stop();
        idle(200);
        // Stopping must leave need_to_update set in the mysettings preferences.
        assertTrue(activity.getSharedPreferences("mysettings", 0).getBoolean("need_to_update", false));
        controller.restart().resume();
        assertTrue(playing());
        // Resuming builds a new Player instance rather than reusing the old one, yet on the same
        // stream and still paused.
        assertNotSame(before, player());
        assertEquals(LIVE_1, playingUrl());
        assertFalse(player().getPlayWhenReady());
    }

    private void openFromStrip(int position) {
        // findViewHolderForAdapterPosition gives null for an item that is not laid out, so a
        // position off screen fails here with NullPointerException. The 100 ms idle lets the
        // click's work run.
        strip().findViewHolderForAdapterPosition(position).itemView.performClick();
        idle(100);
    }

    private String channelName() {
        return ((TextView) view(R.id.channel_name_text)).getText().toString();
    }

    private void assertChannel(String name, int position) {
        assertEquals(name, channelName());
        assertTrue(playing());
        // Strip positions are zero-based while stream paths count from one, so position 1 expects
        // /hls/2/master.m3u8.
        assertEquals("http://127.0.0.1:18080/hls/" + (position + 1) + "/master.m3u8", playingUrl());
        // The strip item view itself is the TextView, and the selected one must use colorSelected.
        TextView selected = (TextView) strip().findViewHolderForAdapterPosition(position).itemView;
        assertEquals(activity.getColor(R.color.colorSelected), selected.getCurrentTextColor());
    }
}
