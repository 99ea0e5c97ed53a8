/*
 * Runs the floating player as a started service: onCreate reads the stream URL, start position,
 * width and height from "mysettings", starts an ExoPlayer on an HLS source and adds its view to
 * the screen as an overlay window, and onDestroy removes that view and releases the player. The
 * window keys must be written before the service starts, since they are read only once, in
 * onCreate.
 */
package tv.mejor.mejortv.Services;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.view.Gravity;
import android.view.WindowManager;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.ui.PlayerView;

import tv.mejor.mejortv.PlayerSettings.DataSourceFactory;

/**
 * The floating player: a small window over other apps that plays the URL stored under the window
 * keys of "mysettings", from the stored position, at the stored size.
 */
public class PlayerWindowService extends Service {

    private WindowManager windowManager;
    private PlayerView playerView;
    private SimpleExoPlayer player;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients can only start and stop this service, never bind to it.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Missing keys fall back to an empty URL, position 0 and a window of 0 by 0 pixels.
        SharedPreferences sp = getSharedPreferences("mysettings", MODE_PRIVATE);
        player = new SimpleExoPlayer.Builder(this).build();
        player.setMediaSource(new HlsMediaSource.Factory(DataSourceFactory.get(this))
                .createMediaSource(MediaItem.fromUri(Uri.parse(sp.getString("url_on_window", "")))));
        // The seek is set before prepare, so playback begins at the stored position, in
        // milliseconds.
        player.seekTo(sp.getLong("player_pos_on_window", 0));
        player.setPlayWhenReady(true);
        player.prepare();
        playerView = new PlayerView(this);
        playerView.setPlayer(player);
        // From API 26, overlay windows must use TYPE_APPLICATION_OVERLAY; older versions use
        // TYPE_PHONE.
        int type = Build.VERSION.SDK_INT >= 26 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
        // FLAG_NOT_FOCUSABLE leaves key input to the app underneath the floating window.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(sp.getInt("width_on_window", 0), sp.getInt("height_on_window", 0),
                type, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        // Anchors the window at the top-left, where the default x and y of 0 place it.
        params.gravity = Gravity.TOP | Gravity.START;
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        windowManager.addView(playerView, params);
    }

    @Override
    public void onDestroy() {
        // Takes the overlay off the screen first, then frees the player's resources.
        windowManager.removeView(playerView);
        player.release();
        super.onDestroy();
    }
}
