package tv.mejor.mejortv.Classes;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Ad state in "ads". getAdv is true while the user has not bought premium; no purchase flow is
 * built here, so nothing in the app clears it.
 */
public class AdsManager {

    private static SharedPreferences settings(Context context) {
        return context.getSharedPreferences("ads", Context.MODE_PRIVATE);
    }

    public static boolean getAdv(Context context) {
        return settings(context).getBoolean("adv", true);
    }

    public static String getAdvId(Context context) {
        return settings(context).getString("adv_id", null);
    }

    public static void setAdvId(Context context, String advId) {
        settings(context).edit().putString("adv_id", advId).apply();
    }
}
