/*
 * Fetches the text of the information URL with OkHttp, asynchronously. The result goes to the one
 * registered CallBackDownloaded: the body on success, the exception when the connection fails, or
 * the no-argument failure for a non-2xx answer. Register the callback before calling
 * loadingRequestInformation.
 */
package tv.mejor.mejortv.Downloaded;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Fetches the information text of the monitoring server and reports it to the registered
 * callback.
 */
public class DownloadInfo {

    /**
     * The two callBackDownloadedUnSuccess overloads separate a connection failure from a rejected
     * answer.
     */
    public interface CallBackDownloaded {
        void callBackDownloadedSuccess(String text);
        void callBackDownloadedUnSuccess(Exception e);
        void callBackDownloadedUnSuccess();
    }

    private static final String INFORMATION_URL = "https://monit.streaming.example/info";
    /**
     * The callback is called on an OkHttp worker thread, not the main thread.
     */
    private CallBackDownloaded callBackDownloaded;

    public void registerCallBackDownloaded(CallBackDownloaded callBackDownloaded) {
        this.callBackDownloaded = callBackDownloaded;
    }

    /**
     * A failed connection reports its exception; an answer other than 2xx reports no exception.
     */
    public void loadingRequestInformation() {
        Request request = new Request.Builder().url(INFORMATION_URL).build();
        // Each request builds a new OkHttpClient.
        new OkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callBackDownloaded.callBackDownloadedUnSuccess(e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Closing the response frees its connection, on both branches.
                try (Response answer = response) {
                    if (answer.isSuccessful()) {
                        // string() reads the whole body into memory as text.
                        callBackDownloaded.callBackDownloadedSuccess(answer.body().string());
                    } else {
                        callBackDownloaded.callBackDownloadedUnSuccess();
                    }
                }
            }
        });
    }
}
