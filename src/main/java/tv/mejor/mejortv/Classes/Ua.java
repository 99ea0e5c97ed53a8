/*
 * Builds a user-agent string from the package name, the version name and the Android release, and
 * reads the device's ANDROID_ID.
 */
package tv.mejor.mejortv.Classes;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import tv.mejor.mejortv.BuildConfig;

public class Ua {

    public static String getUa(Context context) {
        return context.getPackageName() + "/" + BuildConfig.VERSION_NAME + " (Linux; Android " + Build.VERSION.RELEASE + ")";
    }

    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
