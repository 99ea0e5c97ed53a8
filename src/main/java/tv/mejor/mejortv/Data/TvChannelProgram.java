package tv.mejor.mejortv.Data;

import java.io.Serializable;

/**
 * One program of a channel; start and stop are Unix seconds as text.
 */
public class TvChannelProgram implements Serializable {

    private String start;
    private String stop;
    private String title;
    private String description;

    public String getStart() {
        return start;
    }

    public String getStop() {
        return stop;
    }

    public String getTvChannelTitle() {
        return title;
    }

    public String getTvChannelDescription() {
        return description;
    }
}
