/*
 * Builds the HTTP source factory the players stream through; each call makes a new factory, and
 * redirects may switch between http and https.
 */
package tv.mejor.mejortv.PlayerSettings;

import android.content.Context;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;

import tv.mejor.mejortv.Classes.Ua;

public class DataSourceFactory {

    public static DataSource.Factory get(Context context) {
        return new DefaultHttpDataSource.Factory()
                .setUserAgent(Ua.getUa(context))
                .setAllowCrossProtocolRedirects(true);
    }
}
