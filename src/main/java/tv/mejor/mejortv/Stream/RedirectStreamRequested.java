package tv.mejor.mejortv.Stream;

import androidx.lifecycle.MutableLiveData;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Follows the redirects of a stream URL off the main thread and posts the final URL, or null
 * when the request fails.
 */
public class RedirectStreamRequested {

    public MutableLiveData<String> redirectStreamLiveData = new MutableLiveData<>();
    private final String url;
    private volatile boolean loading = false;

    public RedirectStreamRequested(String url) {
        this.url = url;
    }

    public void requestStreamUrl() {
        loading = true;
        new Thread(() -> {
            String finalUrl = null;
            try (Response response = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
                finalUrl = response.request().url().toString();
            } catch (Exception e) {
                e.printStackTrace();
            }
            loading = false;
            redirectStreamLiveData.postValue(finalUrl);
        }).start();
    }

    public boolean isLoading() {
        return loading;
    }
}
