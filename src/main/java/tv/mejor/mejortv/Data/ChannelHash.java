package tv.mejor.mejortv.Data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The channel list in its display order, looked up by position or by channel id.
 */
public class ChannelHash implements Serializable {

    private final ArrayList<TvChannel> channels;

    public ChannelHash(List<TvChannel> channels) {
        this.channels = new ArrayList<>(channels);
    }

    public List<TvChannel> getChannels() {
        return channels;
    }

    public String getId(int position) {
        return channels.get(position).getId();
    }

    public String getChannelName(String id) {
        return getChannelFromChannelId(id).getName();
    }

    /**
     * Null when no channel has this id.
     */
    public TvChannel getChannelFromChannelId(String id) {
        for (TvChannel channel : channels) {
            if (channel.getId().equals(id)) {
                return channel;
            }
        }
        return null;
    }
}
