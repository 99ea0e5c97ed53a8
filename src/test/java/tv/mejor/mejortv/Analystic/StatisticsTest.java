package tv.mejor.mejortv.Analystic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.yandex.metrica.YandexMetrica;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import tv.mejor.mejortv.AppTestBase;
import tv.mejor.mejortv.Data.ChannelHash;
import tv.mejor.mejortv.Fragments.VideoFragment;

@Config(shadows = StatisticsTest.ShadowYandexMetrica.class)
public class StatisticsTest extends AppTestBase {

    /** Records each event, then hands it on to the real SDK. */
    @Implements(YandexMetrica.class)
    public static class ShadowYandexMetrica {
        static final List<Map<String, Object>> events = new ArrayList<>();

        @Implementation
        protected static void reportEvent(String name, Map<String, Object> attributes) {
            attributes.put("event", name);
            events.add(attributes);
            Shadow.directlyOn(YandexMetrica.class, "reportEvent", ClassParameter.from(String.class, name), ClassParameter.from(Map.class, attributes));
        }
    }

    @Override
    protected void beforeStart() {
        ShadowYandexMetrica.events.clear();
    }

    private static List<Map<String, Object>> events(String event) {
        return ShadowYandexMetrica.events.stream().filter(e -> event.equals(e.get("event"))).collect(Collectors.toList());
    }

    private long count(String event) {
        return events(event).size();
    }

    @Test
    public void startEventOnceThenWatchTimeAt30sAndEvery60sUntilTheStreamChanges() {
        assertTrue(playing());
        idle(100);
        assertEquals(1, count("start_watching"));
        Map<String, Object> start = ShadowYandexMetrica.events.get(0);
        assertEquals("1", start.get("channel_id"));
        assertEquals("News", start.get("channel_name"));
        assertEquals("News Live", start.get("program"));
        assertEquals("ExoPlayer", start.get("player_type"));
        assertEquals("Online", start.get("player_mode"));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(1, count("time_watching"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals(2, count("time_watching"));

        ChannelHash channels = (ChannelHash) playerFragment.requireArguments().getSerializable("CHANNEL_HASH_KEY");
        playerFragment.updatePlayerFragment(channels.getChannels().get(1).getUrl(), "", "2", 1, "Sports", channels, "");
        assertTrue(playing());
        assertEquals(1, count("start_watching"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(2, count("start_watching"));
        assertEquals("Sports", ShadowYandexMetrica.events.get(ShadowYandexMetrica.events.size() - 1).get("channel_name"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25));
        assertEquals(3, count("time_watching"));
        // The old channel's 60 s loop would have fired by now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(26));
        assertEquals(3, count("time_watching"));
    }

    @Test
    public void eachProgramThePlaylistMovesToSendsOneStartEventAndWatchTimeGoesOn() {
        assertTrue(playing());
        idle(100);
        VideoFragment host = (VideoFragment) playerFragment.requireParentFragment();
        host.onPlayListChange(0, "http://127.0.0.1:18080/archive/1.m3u8?start=1767225600&duration=28944000",
                "News Morning", "", "1767225600", "1796169600");
        assertEquals(2, count("start_watching"));
        assertEquals("1767225600", lastStart().get("start"));
        assertTrue(waitFor(() -> count("start_watching") == 3));
        assertEquals("News Live", lastStart().get("program"));
        assertEquals("1796169600", lastStart().get("start"));
        assertTrue(playing());
        long watched = count("time_watching");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(watched + 1, count("time_watching"));
        assertEquals(3, count("start_watching"));
    }

    private Map<String, Object> lastStart() {
        List<Map<String, Object>> starts = events("start_watching");
        return starts.get(starts.size() - 1);
    }
}
