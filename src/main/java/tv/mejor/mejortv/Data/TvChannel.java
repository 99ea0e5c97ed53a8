package tv.mejor.mejortv.Data;

import android.content.Context;

import java.io.Serializable;
import java.util.List;

/**
 * One channel as the channels.json asset gives it. url_archive holds {start} and {duration}
 * placeholders.
 */
public class TvChannel implements Serializable {

    private String id;
    private String name;
    private String url;
    private String url_web;
    private String url_archive;
    private String image;
    private String time_zone;
    private List<TvChannelProgram> programs;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public String getUrl_web() {
        return url_web;
    }

    public String getImage() {
        return image;
    }

    public String getTimeZone() {
        return time_zone;
    }

    public List<TvChannelProgram> getPrograms() {
        return programs;
    }

    /**
     * The archive URL of the recording that begins at start (Unix seconds) and lasts
     * durationSeconds.
     */
    public String getUrl_archive(Context context, String start, String durationSeconds) {
        return url_archive.replace("{start}", start).replace("{duration}", durationSeconds);
    }
}
