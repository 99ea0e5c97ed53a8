/*
 * Checks the first screen after launch: an AdView first in the banner, the News channel with its
 * program News Live, and a playing player.
 */
package tv.mejor.mejortv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.junit.Test;

public class StartTest extends AppTestBase {

    @Test
    public void appOpensOnFirstChannelAndPlaysIt() {
        LinearLayout banner = activity.findViewById(R.id.linear_layout_banner);
        assertTrue(banner.getChildAt(0) instanceof AdView);
        assertEquals("News", ((TextView) view(R.id.channel_name_text)).getText().toString());
        assertEquals("News Live", ((TextView) view(R.id.programInformation)).getText().toString());
        assertTrue(playing());
    }
}
