/*
 * Sends monitoring events as one GET URL whose path packs key:value fields separated by colons and
 * closed by "**". requestMonit either sends at once with the given timing, quality and action, or
 * first runs a DownloadInfo request and sends its resulting text or error as the action. Each send
 * builds the URL on the caller's thread, including an advertising ID lookup, then enqueues it on a
 * new OkHttp client and ignores the outcome. setVcid and setEvtp change state that later URLs
 * include.
 */
package tv.mejor.mejortv.Analystic;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import tv.mejor.mejortv.Classes.AdsManager;
import tv.mejor.mejortv.Classes.Ua;
import tv.mejor.mejortv.Downloaded.DownloadInfo;
import tv.mejor.mejortv.TimeZones.Times;

public class AnalysticRequest {

    private Context context;
    private String ourVcid;
    private String evtp = "0";
    /**
     * Stays null until setVcid is called; only a non-null value turns on the vcid block of the
     * URL.
     */
    private String vcid = null;

    public AnalysticRequest(Context context){
        this.context = context;
    }

    public void setVcid(String vcid) {
        this.ourVcid = vcid;
        // Concatenation makes vcid non-null even for a null argument, so setVcid(null) still
        // enables the block and writes "vcid:null" through ourVcid.
        this.vcid = "" + vcid;
    }

    public void setEvtp(String evtp) {
        this.evtp = evtp;
    }

    private String    generateMonitRequest(long fts, long vts, ArrayList<String[]> arrMonData, String quality, String action){
        String timeZone = "0";

        StringBuilder sb = new StringBuilder();
        sb.append("https://")
                .append("monit.streaming.example/V13a**");

        // After setVcid("42") with fts 10, vts 20 and the default evtp, this adds
        // "vcid:42:fts:10:vts:20:evtp:0:".
        if (vcid != null) {
            sb.append("vcid:")
                    .append(ourVcid)
                    .append(":fts:")
                    .append(fts)
                    .append(":vts:")
                    .append(vts)
                    .append(":evtp:")
                    .append(evtp)
                    .append(":");
        }
        if (arrMonData != null) {
            // Each entry adds its first two elements as "key:value:", so an entry with fewer than
            // two elements throws.
            for (int i = 0; i < arrMonData.size(); i++) {
                sb.append(arrMonData.get(i)[0])
                    .append(":")
                    .append(arrMonData.get(i)[1])
                    .append(":");
            }
        }

        try {
            // The time zone stays "0" when context is null or the lookup throws.
            if (context != null ){
                timeZone = Times.getTimeZone(context);
            }
        } catch (Exception e) {
            // empty
        }
        sb.append("advid:")
                .append(getAdvertastingId(context))
                .append(":reg:")
                .append("false")
                .append(":tz:")
                .append(timeZone)
                .append(":player:")
                .append("exo_mejor_player")
                .append(":quality:")
                .append(quality)
                .append(":net:")
                .append(Network.getConnectivityStatusString(context));
        // A null action leaves the action field out entirely.
        if (action != null) {
            sb.append(":action:")
                    .append(action);
        }
        sb.append(":app:")
                .append("tv.limex.us.android")
                .append("**");
        return sb.toString();
    }

    public void requestMonit(long fts, long vts, ArrayList<String[]> arrMonData, String quality, String action) {
        requestMonitFunction(context, fts, vts, arrMonData, quality, action);
    }

    public void requestMonit(ArrayList<String[]> arrMonData){
        DownloadInfo downloadInfo = new DownloadInfo();
        downloadInfo.registerCallBackDownloaded(new DownloadInfo.CallBackDownloaded() {
            @Override
            public void callBackDownloadedSuccess(String text) {
                requestMonitFunction(context, 0, 0, arrMonData, "0", text);
            }

            @Override
            public void callBackDownloadedUnSuccess(Exception e) {
                String exceptionMessage = "CATCH_EXCEPTION_MSG_SERVER_NAME";
                try {
                    // Colons are removed because the message becomes a field value in the
                    // colon-separated URL; when getMessage is null the call throws and the default
                    // text is kept.
                    exceptionMessage = e.getMessage().replaceAll(":", "");
                } catch (Exception ex) {

                }
                requestMonitFunction(context, 0, 0, arrMonData, "0", exceptionMessage);
            }

            @Override
            public void callBackDownloadedUnSuccess() {
                requestMonitFunction(context, 0, 0, arrMonData, "0", "error_response");
            }
        });

        // Sending happens later, in whichever callback DownloadInfo invokes, each time with zero
        // timestamps and quality "0".
        downloadInfo.loadingRequestInformation();
    }

    private void requestMonitFunction(Context context, long fts, long vts, ArrayList<String[]> arrMonData, String quality, String action){
        String url = generateMonitRequest(fts,vts,arrMonData,quality,action);

        Request request = new Request.Builder()
                .header("User-Agent", Ua.getUa(context))
                .url(url)
                .build();

        // A new client is made per event; the call runs asynchronously, failures are dropped, and
        // the response is closed at once to release its connection.
        OkHttpClient client = new OkHttpClient();

        Call call = client.newCall(request);

        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                response.close();
            }
        });
    }

    public static String getAdvertastingId(Context context){
        try {
            // Any exception from this lookup falls back to the locally stored or generated ID.
            AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
            // When the user has limited ad tracking, the real ID is not sent and the local ID is
            // used instead.
            if (adInfo.isLimitAdTrackingEnabled()) {
                return generateRandomAdvertastingId(context);
            }
            if (adInfo != null) {
                return adInfo.getId();
            } else {
                return generateRandomAdvertastingId(context);
            }
        }catch(Exception ex){
            return generateRandomAdvertastingId(context);
        }
    }

    /**
     * Reuses the ID saved through AdsManager, so one generated value persists across calls;
     * otherwise it builds digit groups of 8, 4, 4, 4 and 12 joined by hyphens, 36 characters in
     * all, then saves and returns it.
     */
    private static String generateRandomAdvertastingId(Context context){
        try {
            String advId = AdsManager.getAdvId(context);
            if (advId != null) {
                return advId;
            } else {
                StringBuilder sb = new StringBuilder();
                sb.append(generateRandomAdvertastingId(8))
                        .append("-");
                for (int i = 0; i < 3; i++) {
                    sb.append(generateRandomAdvertastingId(4))
                            .append("-");
                }
                sb.append(generateRandomAdvertastingId(12));
                AdsManager.setAdvId(context, sb.toString());
                return sb.toString();
            }
        } catch (Exception e) {
            // If reading, generating or saving fails, a constant ID of the same shape is returned.
            return "00000000-0000-0000-0000-000000000000";
        }
    }

    private static String generateRandomAdvertastingId(int len){
        // Only the digits 0 to 9 are produced, and they are appended as text, so len 4 gives a
        // string like "0381" with leading zeros kept.
        Random random = new Random();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < len; i++) {
            sb.append(random.nextInt(10));
        }
        return sb.toString();
    }
}
