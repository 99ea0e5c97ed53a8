package tv.mejor.mejortv.Classes;

import android.content.Context;
import android.content.SharedPreferences;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import tv.mejor.mejortv.Application.LimeApplication;
import tv.mejor.mejortv.Data.TvChannelProgram;

/**
 * Program time helpers (times are Unix seconds as text) and the player settings kept in
 * "mysettings".
 */
public class StaticMethods {

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    /**
     * Start and stop as local "HH:mm".
     */
    public static String[] getTimeTeleprogrammArray(String start, String stop) {
        SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.getDefault());
        return new String[]{format.format(new Date(Long.parseLong(start) * 1000)), format.format(new Date(Long.parseLong(stop) * 1000))};
    }

    /**
     * The part of the program already shown, from 0 to 1.
     */
    public static float getPercentProgramm(String start, String stop) {
        long begin = Long.parseLong(start);
        float part = (now() - begin) / (float) (Long.parseLong(stop) - begin);
        return Math.max(0f, Math.min(1f, part));
    }

    /**
     * Length of the program in seconds.
     */
    public static int getDurationVideo(String start, String stop) {
        return (int) (Long.parseLong(stop) - Long.parseLong(start));
    }

    public static boolean itIsCurrentTimeProgram(String start, String stop) {
        long now = now();
        return Long.parseLong(start) <= now && now < Long.parseLong(stop);
    }

    /**
     * True when the program has already ended.
     */
    public static boolean itIsLowestTimeProgram(String stop) {
        return Long.parseLong(stop) <= now();
    }

    /**
     * The programs of the channel from the loaded channel list, or null for an unknown channel.
     */
    public static List<TvChannelProgram> loadingLastTvChannelPrograms(Context context, String channelId) {
        LimeApplication application = (LimeApplication) context.getApplicationContext();
        return application.getControllerChannels().getChannelHash().getChannelFromChannelId(channelId).getPrograms();
    }

    /**
     * The first IPv4 address of this device that is not a loopback one, or "" when there is none.
     */
    public static String getRealIpAddress(Context context) {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return "";
    }

    private static SharedPreferences settings(Context context) {
        return context.getSharedPreferences("mysettings", Context.MODE_PRIVATE);
    }

    public static boolean loadBrightnessSettings(Context context) {
        return settings(context).getBoolean("BRIGHTNESS", true);
    }

    public static boolean loadSoundSettings(Context context) {
        return settings(context).getBoolean("SOUND", true);
    }

    public static boolean loadProportionSettings(Context context) {
        return settings(context).getBoolean("PROPORTION", true);
    }

    /**
     * The quality presets; AUTO and manual saving are on until changed.
     */
    public static HashMap<String, Boolean> loadParametersSettings(Context context) {
        SharedPreferences sp = settings(context);
        HashMap<String, Boolean> map = new HashMap<>();
        map.put("AUTO_VIDEO", sp.getBoolean("AUTO_VIDEO", true));
        map.put("HIGH_VIDEO", sp.getBoolean("HIGH_VIDEO", false));
        map.put("LOW_VIDEO", sp.getBoolean("LOW_VIDEO", false));
        map.put("MANUAL_VIDEO", sp.getBoolean("MANUAL_VIDEO", true));
        return map;
    }

    /**
     * The saved quality position of the channel, -1 when none is saved.
     */
    public static int loadQualityFromKey(Context context, String channelId) {
        return settings(context).getInt("quality_" + channelId, -1);
    }

    public static void saveQualityFromKey(Context context, String channelId, int position) {
        settings(context).edit().putInt("quality_" + channelId, position).apply();
    }

    public static int loadScreenFromKey(Context context, String channelId) {
        return settings(context).getInt("screen_" + channelId, 0);
    }

    public static void saveScreenFromKey(Context context, String channelId, int position) {
        settings(context).edit().putInt("screen_" + channelId, position).apply();
    }
}
