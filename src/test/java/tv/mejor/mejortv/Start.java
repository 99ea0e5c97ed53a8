/*
 * Prints one line each for channel and strip, program and times, player state, quality, and
 * banner. Every value is read from the view tree and the player after three seconds of playback.
 */
package tv.mejor.mejortv;

import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;

/**
 * The README's start command: opens the app, lets the first channel play for a few seconds and
 * prints what the screen shows. Its name keeps it out of the test run.
 */
public class Start extends AppTestBase {

    @Test
    public void run() {
        // The result is not checked, so the printout is produced even when playback did not start.
        playing();
        idle(3000);
        // Clicked before printing, so the quality lines show the control as it is after a click.
        view(R.id.buttonQuality).performClick();
        System.out.println("Channel:  " + text(view(R.id.channel_name_text)) + "   strip: " + texts(view(R.id.layout_trackline)));
        System.out.println("Program:  " + text(view(R.id.programInformation)) + " " + text(view(R.id.exo_position_online)) + "-" + text(view(R.id.exo_duration_online)));
        // Playback state 3 is Player.STATE_READY in ExoPlayer, and the position is in
        // milliseconds.
        System.out.println("Player:   state " + player().getPlaybackState() + " (3 = ready), playing " + player().isPlaying() + ", at " + player().getCurrentPosition() + " ms");
        System.out.println("Quality:  " + text(view(R.id.buttonQuality)) + "   entries: " + texts(view(R.id.linear_layout_fragment_player_quality_control)));
        System.out.println("Banner:   " + texts(activity.findViewById(R.id.linear_layout_banner)));
    }

    private static String text(android.view.View view) {
        return ((TextView) view).getText().toString();
    }

    /**
     * Walks the tree depth-first and joins every TextView's text in brackets, so a layout holding
     * TextViews A and B gives [A][B]. Any other leaf view, or null, adds nothing.
     */
    private static String texts(android.view.View view) {
        if (view instanceof TextView) {
            return "[" + text(view) + "]";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            sb.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return sb.toString();
    }
}
