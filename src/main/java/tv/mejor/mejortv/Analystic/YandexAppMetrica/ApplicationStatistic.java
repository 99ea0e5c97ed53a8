/*
 * Sends two watch events to AppMetrica, "start_watching" and "time_watching". Each event carries a
 * shared set of channel attributes built by channelAttributes. start_watching adds the program
 * title, the start and the player mode on top of those. The boolean flags are folded into one
 * "flags" text in the order they are passed. Activation must have happened first; LimeApplication
 * does it in onCreate.
 */
package tv.mejor.mejortv.Analystic.YandexAppMetrica;

import android.content.Context;

import com.yandex.metrica.YandexMetrica;

import java.util.HashMap;
import java.util.Map;

import tv.mejor.mejortv.PlayerSettings.PlayerMode;
import tv.mejor.mejortv.PlayerSettings.PlayerType;

/**
 * Reports the watch events to AppMetrica, each argument as an event attribute. The flags are sent
 * in the order they are given.
 */
public class ApplicationStatistic {

    public static void sendStartWatchingBase(Context context, boolean flag1, String programTitle, String start, String channelId, String channelName, PlayerType playerType, boolean flag2, boolean flag3, boolean flag4, boolean flag5, String timeZone, String channelTimeZone, PlayerMode playerMode) {
        // Flags go in as flag1 to flag5, so five flags read like "[true, false, false, true,
        // false]".
        Map<String, Object> attributes = channelAttributes(channelId, channelName, playerType, timeZone, channelTimeZone, flag1, flag2, flag3, flag4, flag5);
        attributes.put("program", programTitle);
        attributes.put("start", start);
        // String.valueOf gives the enum constant's name, and "null" for a null mode.
        attributes.put("player_mode", String.valueOf(playerMode));
        YandexMetrica.reportEvent("start_watching", attributes);
    }

    public static void sendTimeWatchingBase(Context context, String channelId, boolean flag1, String channelName, PlayerType playerType, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6, boolean flag7, String timeZone, String channelTimeZone) {
        // Carries the channel attributes only, with seven flags in flag1 to flag7 order.
        YandexMetrica.reportEvent("time_watching", channelAttributes(channelId, channelName, playerType, timeZone, channelTimeZone, flag1, flag2, flag3, flag4, flag5, flag6, flag7));
    }

    private static Map<String, Object> channelAttributes(String channelId, String channelName, PlayerType playerType, String timeZone, String channelTimeZone, boolean... flags) {
        Map<String, Object> attributes = new HashMap<>();
        attributes.put("channel_id", channelId);
        attributes.put("channel_name", channelName);
        attributes.put("player_type", String.valueOf(playerType));
        attributes.put("time_zone", timeZone);
        attributes.put("channel_time_zone", channelTimeZone);
        // Arrays.toString keeps the argument order, so flags (true, false) become "[true, false]",
        // and no flags give "[]".
        attributes.put("flags", java.util.Arrays.toString(flags));
        return attributes;
    }
}
