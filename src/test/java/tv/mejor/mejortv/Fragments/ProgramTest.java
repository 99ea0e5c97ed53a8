/*
 * Checks how the player fragment shows programs and moves between them. It covers start and stop
 * times with progress, the title and its description dialog, and an ended archive giving way to
 * live. It also covers the reports made while stepping through the playlist, and placeholder
 * filling in URLs. Private members of playerFragment are reached through ReflectionHelpers, so
 * renaming changeUrlPlaylist, replaceParams or the progress bar's position field breaks these
 * tests. ARCHIVE_0 and ENDED_START are what the first playlist report gives for the ended program.
 */
package tv.mejor.mejortv.Fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import tv.mejor.mejortv.AppTestBase;
import tv.mejor.mejortv.Classes.StaticMethods;
import tv.mejor.mejortv.R;

public class ProgramTest extends AppTestBase {

    private static final String LIVE_1 = "http://127.0.0.1:18080/hls/1/master.m3u8";
    private static final String ENDED_START = "1767225600";
    private static final String ARCHIVE_0 = "http://127.0.0.1:18080/archive/1.m3u8?start=1767225600&duration=28944000";

    @Test
    public void programTimesTitleAndEpgDialogShow() {
        // The program is set to run from ten minutes ago to ten minutes ahead, so 600 of 1200
        // seconds have passed and the progress bar's position must be 50.
        long now = System.currentTimeMillis() / 1000;
        String start = String.valueOf(now - 600);
        String stop = String.valueOf(now + 600);
        playerFragment.setStartStop(start, stop);
        // The expected texts come from StaticMethods given the same strings, so the labels are
        // checked against its formatting rather than fixed text.
        String[] times = StaticMethods.getTimeTeleprogrammArray(start, stop);
        assertEquals(times[0], text(R.id.exo_position_online));
        assertEquals(times[1], text(R.id.exo_duration_online));
        assertEquals(50L, (long) ReflectionHelpers.getField(view(R.id.exo_progress_online), "position"));

        playerFragment.setUpTitleEpg("Evening news", "The day's events.");
        assertEquals("Evening news", text(R.id.programInformation));
        // The info button opens a dialog holding the description passed as the second argument.
        view(R.id.programGetInfo).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("The day's events.", ((TextView) dialog.findViewById(R.id.text_view_dialog_epg_tv_epg)).getText().toString());
        assertTrue(dialog.isShowing());
        int background = ((ColorDrawable) dialog.findViewById(R.id.relative_layout_dialog_epg_root).getBackground()).getColor();
        for (int id : new int[]{R.id.text_view_dialog_epg_tv_name, R.id.text_view_dialog_epg_tv_epg, R.id.text_view_dialog_epg_tv_button}) {
            // Colors are compared with alpha masked off, so text at 0x80000000 on a 0xFF000000
            // background counts as the same color and fails.
            assertNotEquals(background & 0xFFFFFF, ((TextView) dialog.findViewById(id)).getCurrentTextColor() & 0xFFFFFF);
        }
        // Ten seconds of main-looper time pass with no user action, and the dialog must have
        // closed itself by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertFalse(dialog.isShowing());

        // With no title the label turns INVISIBLE, keeping its space, while the info button goes
        // GONE.
        playerFragment.setUpTitleEpg(null, null);
        assertEquals(View.INVISIBLE, view(R.id.programInformation).getVisibility());
        assertEquals(View.GONE, view(R.id.programGetInfo).getVisibility());
    }

    @Test
    public void endedArchiveMovesOnToTheCurrentProgramLive() {
        assertTrue(playing());
        // Playing the ended program's archive first shows the archive time bar. Once the archive
        // ends, the fragment must switch to the current program's live stream, with its title and
        // the online time bar.
        playerFragment.setUpUrl(ARCHIVE_0, true);
        assertTrue(waitFor(() -> player() != null && ARCHIVE_0.equals(playingUrl())));
        assertEquals(View.VISIBLE, view(R.id.archive_layout_timebar).getVisibility());
        assertTrue(waitFor(() -> player() != null && LIVE_1.equals(playingUrl())));
        assertEquals("News Live", text(R.id.programInformation));
        assertEquals(View.VISIBLE, view(R.id.online_layout_timebar).getVisibility());
    }

    @Test
    public void playlistReportsArchiveForEndedLiveForCurrentAndFutureAndMinusOneAfterTheLast() {
        List<Object[]> reports = new ArrayList<>();
        // A dynamic proxy implements the callback and records the argument array of every
        // onPlayListChange call; any other call gets null.
        playerFragment.setVideoPlayerInterface((PlayerFragment.VideoPlayerInterface) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{PlayerFragment.VideoPlayerInterface.class}, (proxy, method, args) -> {
                    if (method.getName().equals("onPlayListChange")) {
                        reports.add(args);
                    }
                    return null;
                }));
        // Four steps through the playlist give four reports: the ended program, the current one, a
        // future one, and a step past the last program.
        for (int i = 0; i < 4; i++) {
            ReflectionHelpers.callInstanceMethod(playerFragment, "changeUrlPlaylist");
        }
        // Argument 0 is the reported index, 1 the URL, 2 the title and 4 the start. An ended
        // program gets an archive URL with its start, while the current and future ones share the
        // same live URL.
        assertEquals(0, reports.get(0)[0]);
        assertEquals(ARCHIVE_0, reports.get(0)[1]);
        assertEquals(ENDED_START, reports.get(0)[4]);
        assertEquals("News Live", reports.get(1)[2]);
        assertTrue(((String) reports.get(1)[1]).startsWith("http://127.0.0.1:18080/live/1?"));
        assertEquals(reports.get(1)[1], reports.get(2)[1]);
        // Past the last program the index is -1, the live URL repeats and no title is given.
        assertEquals(-1, reports.get(3)[0]);
        assertEquals(reports.get(1)[1], reports.get(3)[1]);
        assertNull(reports.get(3)[2]);
    }

    @Test
    public void placeholdersAreFilledOnlyWhenAnAmpersandFollows() {
        // app_name, cb, gdpr and channel_name are replaced only when an ampersand follows, so the
        // trailing cb stays as it is. The app name is percent-encoded with %20 for spaces, and cb
        // becomes a nine-digit number not starting with zero.
        String url = ReflectionHelpers.callInstanceMethod(playerFragment, "replaceParams",
                ClassParameter.from(String.class, "http://h/x?a=app_name&b=cb&c=gdpr&d=channel_name&e=cb"));
        assertTrue(url, url.matches("http://h/x\\?a=US%20TV%20-%20Live%20TV&b=[1-9][0-9]{8}&c=1&d=News&e=cb"));
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }
}
