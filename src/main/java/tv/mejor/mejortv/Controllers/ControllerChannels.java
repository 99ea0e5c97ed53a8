/*
 * Reads channels.json from the assets, parses it with Gson into a list of TvChannel and wraps that
 * list in a ChannelHash. All of this happens in the constructor, once.
 */
package tv.mejor.mejortv.Controllers;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.List;

import tv.mejor.mejortv.Data.ChannelHash;
import tv.mejor.mejortv.Data.TvChannel;

/**
 * Loads the channels and their programs from the channels.json asset.
 */
public class ControllerChannels {

    private ChannelHash channelHash;

    public ControllerChannels(Context context) {
        // try-with-resources closes the asset stream whether parsing succeeds or fails.
        try (Reader reader = new InputStreamReader(context.getAssets().open("channels.json"), StandardCharsets.UTF_8)) {
            // A TypeToken is needed because the generic List type is erased at runtime.
            List<TvChannel> channels = new Gson().fromJson(reader, new TypeToken<List<TvChannel>>() {
            }.getType());
            channelHash = new ChannelHash(channels);
        } catch (IOException e) {
            // A read failure leaves channelHash null, so getChannelViews and getChannelHash both
            // return null afterwards.
            e.printStackTrace();
        }
    }

    /**
     * Null until the channels are loaded.
     */
    public List<TvChannel> getChannelViews() {
        return channelHash != null ? channelHash.getChannels() : null;
    }

    public ChannelHash getChannelHash() {
        return channelHash;
    }
}
