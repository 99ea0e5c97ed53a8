package tv.mejor.mejortv.Fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaCodecInfo;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaFormat;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.exoplayer2.ui.PlayerView;

import org.junit.Test;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.time.Duration;

import tv.mejor.mejortv.AppTestBase;
import tv.mejor.mejortv.Classes.StaticMethods;
import tv.mejor.mejortv.R;

public class ControlsTest extends AppTestBase {

    /** A fake H.264 decoder, so that the video tracks can be selected. */
    @Override
    protected void beforeStart() {
        CodecProfileLevel level = new CodecProfileLevel();
        level.profile = CodecProfileLevel.AVCProfileBaseline;
        level.level = CodecProfileLevel.AVCLevel51;
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("fake.h264.decoder")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080))
                        .setProfileLevels(new CodecProfileLevel[]{level})
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible}).build()).build());
        ShadowMediaCodec.addDecoder("fake.h264.decoder", new ShadowMediaCodec.CodecConfig(100_000, 100_000, (in, out) -> out.put(in)));
    }

    @Test
    public void qualityListsAutoAndEachHeightAndAppliesAndSavesThePick() {
        assertTrue(playing());
        TextView quality = view(R.id.buttonQuality);
        assertTrue(waitFor(() -> quality.getVisibility() == View.VISIBLE));
        assertEquals(" AUTO", quality.getText().toString());
        quality.performClick();
        ViewGroup strip = view(R.id.linear_layout_fragment_player_quality_control);
        assertEquals(3, strip.getChildCount());
        assertEquals(" 360p", ((TextView) strip.getChildAt(1)).getText().toString());
        strip.getChildAt(2).performClick();
        assertTrue(waitFor(() -> {
            TrackSelection video = player().getCurrentTrackSelections().get(0);
            return video != null && video.length() == 1 && video.getFormat(0).height == 720;
        }));
        assertEquals(2, StaticMethods.loadQualityFromKey(activity, "1"));
    }

    @Test
    public void highAndLowPresetsPickTheHighestAndLowestEntryAndASavedEntryPastTheListPlaysAuto() {
        assertTrue(playing());
        activity.getSharedPreferences("mysettings", 0).edit().putBoolean("AUTO_VIDEO", false).putBoolean("HIGH_VIDEO", true).commit();
        reopenFirstChannel();
        assertTrue(waitFor(() -> " 720p".equals(((TextView) view(R.id.buttonQuality)).getText().toString())));
        activity.getSharedPreferences("mysettings", 0).edit().putBoolean("HIGH_VIDEO", false).putBoolean("LOW_VIDEO", true).commit();
        reopenFirstChannel();
        assertTrue(waitFor(() -> " 360p".equals(((TextView) view(R.id.buttonQuality)).getText().toString())));
        // A saved entry that this stream does not have plays AUTO.
        StaticMethods.saveQualityFromKey(activity, "1", 5);
        reopenFirstChannel();
        assertTrue(waitFor(() -> " AUTO".equals(((TextView) view(R.id.buttonQuality)).getText().toString())));
    }

    @Test
    public void cropCyclesElevenModesAndTheChannelKeepsItsMode() {
        View crop = view(R.id.buttonCrop);
        for (int i = 1; i <= 11; i++) {
            crop.performClick();
            assertEquals(i % 11, StaticMethods.loadScreenFromKey(activity, "1"));
        }
        crop.performClick();
        PlayerView playerView = view(R.id.player_view);
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FILL, playerView.getResizeMode());
        reopenFirstChannel();
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FILL, playerView.getResizeMode());
        crop.performClick();
        assertEquals(2, StaticMethods.loadScreenFromKey(activity, "1"));
    }

    @Test
    public void swipesStepVolumeOnTheRightAndBrightnessOnTheLeft() {
        View frame = view(R.id.frame_layout_player);
        float width = VideoFragment.player_width;
        float middle = VideoFragment.player_height / 2;
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        int volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        swipeUp(frame, width * 0.75f, middle);
        assertEquals(volume + 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        assertEquals((volume + 1) * 100 / max + "%", ((TextView) view(R.id.text_view_fragment_player_sound)).getText().toString());

        swipeUp(frame, width * 0.25f, middle);
        assertEquals(0.6f, activity.getWindow().getAttributes().screenBrightness, 0.001f);
        assertEquals("60%", ((TextView) view(R.id.text_view_fragment_player_brightness)).getText().toString());

        swipeUp(frame, width * 0.05f, middle);
        assertEquals(0.6f, activity.getWindow().getAttributes().screenBrightness, 0.001f);
        assertEquals(volume + 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        assertEquals(View.VISIBLE, view(R.id.linear_layout_player_fragment_sound).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(View.GONE, view(R.id.linear_layout_player_fragment_sound).getVisibility());
        assertEquals(View.GONE, view(R.id.linear_layout_fragment_player_brightness).getVisibility());
    }

    @Test
    public void tapsSeeksPlayBackAndCloseWork() {
        assertTrue(playing());
        PlayerControlView controls = view(R.id.player_control_view);
        View frame = view(R.id.frame_layout_player);
        assertFalse(controls.isVisible());
        touch(frame, MotionEvent.ACTION_DOWN, 10, 10);
        assertTrue(controls.isVisible());
        assertEquals(View.VISIBLE, view(R.id.relative_layout_player_control).getVisibility());
        touch(frame, MotionEvent.ACTION_DOWN, 10, 10);
        assertFalse(controls.isVisible());

        strip().findViewHolderForAdapterPosition(1).itemView.performClick();
        assertTrue(playing());
        assertEquals(View.VISIBLE, view(R.id.player_control_panel).getVisibility());
        assertEquals(View.GONE, view(R.id.button_left).getVisibility());

        long position = player().getCurrentPosition();
        view(R.id.exo_rewind).performClick();
        assertEquals(position - 10000, player().getCurrentPosition(), 100);
        view(R.id.exo_forward).performClick();
        assertEquals(position, player().getCurrentPosition(), 100);
        for (int i = 0; i < 3; i++) {
            view(R.id.exo_rewind).performClick();
        }
        assertEquals(0, player().getCurrentPosition());

        touch(view(R.id.player_control_panel).findViewById(R.id.exo_play), MotionEvent.ACTION_DOWN, 1, 1);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        view(R.id.button_back).performClick();
        assertFalse(playerFragment.isFullFragmentVideo());
        assertEquals(View.INVISIBLE, view(R.id.player_control_panel).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.button_right).getVisibility());
        touch(frame, MotionEvent.ACTION_DOWN, 10, 10);
        assertTrue(playerFragment.isFullFragmentVideo());
        assertEquals(View.VISIBLE, view(R.id.player_control_panel).getVisibility());

        view(R.id.image_view_fragment_player_close_button).performClick();
        idle(50);
        assertFalse(playerFragment.isAdded());
    }

    private void reopenFirstChannel() {
        strip().findViewHolderForAdapterPosition(0).itemView.performClick();
        assertTrue(playing());
    }

    private static void touch(View view, int action, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    private static void swipeUp(View view, float x, float y) {
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        touch(view, MotionEvent.ACTION_MOVE, x, y - VideoFragment.sound_diff - 5);
        touch(view, MotionEvent.ACTION_UP, x, y - VideoFragment.sound_diff - 5);
    }
}
