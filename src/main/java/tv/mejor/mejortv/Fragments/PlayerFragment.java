/*
 * Plays one TV channel inside a fragment. It uses a web view when a web URL exists and live
 * playback is wanted, and otherwise an ExoPlayer HLS player. A stream URL is first filled with
 * runtime values by replaceParams, then resolved through RedirectStreamRequested, and
 * initializePlayer builds the player from the result; a playback error releases the player and
 * resolves again, and a finished program hands the next one to the host through changeUrlPlaylist
 * and VideoPlayerInterface. Touch gestures change volume or brightness, and a quality strip turns
 * the stream's video tracks into track-selection overrides. Start-watching and watch-time
 * statistics are driven by readiness flags and Handler timers, and player state is kept in the
 * "mysettings" SharedPreferences so later lifecycle calls and the floating-window service can
 * restore it.
 */
package tv.mejor.mejortv.Fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.mediarouter.app.MediaRouteButton;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.HlsManifest;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.hls.playlist.DefaultHlsPlaylistParserFactory;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.DefaultTimeBar;
import com.google.android.exoplayer2.ui.DefaultTrackNameProvider;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.ui.TrackNameProvider;
import com.google.android.exoplayer2.util.EventLogger;
import com.google.android.exoplayer2.util.Util;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import tv.mejor.mejortv.Analystic.AnalysticRequest;
import tv.mejor.mejortv.Analystic.YandexAppMetrica.ApplicationStatistic;
import tv.mejor.mejortv.Application.LimeApplication;
import tv.mejor.mejortv.BuildConfig;
import tv.mejor.mejortv.Classes.AdsManager;
import tv.mejor.mejortv.Classes.MashaWebViewClient;
import tv.mejor.mejortv.Classes.StaticMethods;
import tv.mejor.mejortv.Classes.Ua;
import tv.mejor.mejortv.Controllers.ControllerChannels;
import tv.mejor.mejortv.Controllers.ControllerLimeHorizontalScrollChannels;
import tv.mejor.mejortv.Data.ChannelHash;
import tv.mejor.mejortv.Data.TvChannelProgram;
import tv.mejor.mejortv.Interfaces.IChannelOpener;
import tv.mejor.mejortv.PlayerSettings.DataSourceFactory;
import tv.mejor.mejortv.PlayerSettings.PlayerMode;
import tv.mejor.mejortv.PlayerSettings.PlayerType;
import tv.mejor.mejortv.R;
import tv.mejor.mejortv.Services.PlayerWindowService;
import tv.mejor.mejortv.Stream.RedirectStreamRequested;
import tv.mejor.mejortv.TimeZones.Times;

/**
 * Listens to the control view's visibility. When the controls appear, the quality strip is hidden;
 * when they go away, the host is asked to hide navigation and the control overlay is hidden.
 */
public class PlayerFragment extends Fragment implements PlayerControlView.VisibilityListener {
    /**
     * Bundle argument keys read in onCreate. Only CHANNEL_IMAGE_KEY has a fallback, an empty
     * string, when it is absent.
     */
    public static String CHANNELID_KEY = "CHANNELID_KEY";
    public static String CHANNEL_NAME_KEY = "CHANNEL_NAME_KEY";
    public static String CHANNEL_IMAGE_KEY = "CHANNEL_IMAGE_KEY";
    public static String URL_KEY = "URL_KEY";
    public static String URL_WEB_KEY = "URL_WEB_KEY";
    public static String CHANNEL_HASH_KEY = "CHANNEL_HASH_KEY";
    public static String POSVIDEO_KEY = "POSVIDEO_KEY";

    private LinearLayout layoutPlaypause;
    private LinearLayout layoutTrackline;
    private ImageView closeCastButton;
    private RelativeLayout controllerCast;
    private FrameLayout frame_layout_player;
    /**
     * Only its class is used, to build the Intent that starts and stops the floating window
     * service.
     */
    private PlayerWindowService playerWindowService;
    /**
     * Set by castReady and cleared by castStop.
     */
    private boolean isCastPlaying;
    private LinearLayout onlineLayoutTimeBar;
    private LinearLayout archiveLayoutTimeBar;
    /**
     * Programs loaded by setUpPlaylist or restored from preferences. Index i matches index i of
     * archivePlaylist and archiveStartStop, and changeUrlPlaylist reads all three lists at the
     * same index.
     */
    private List<TvChannelProgram> tvChannelProgram;
    /**
     * Program description shown by getEpgInfoDialog. A null value hides the info button, and the
     * button's click does nothing while it is null.
     */
    private String epg_info;
    private RelativeLayout controllerPanel;

    //Срабатывание UI
    private ImageView imageViewFragmentPlayerCloseButton;
    private LinearLayout linearLayoutFragmentPlayerBrightness;
    private TextView textViewFragmentPlayerBrightness;
    private LinearLayout linearLayoutPlayerFragmentSound;
    private TextView textViewFragmentPlayerSound;


    // Контексты и активити
    private Context context;
    /**
     * Host callbacks. Most calls check for null first; setBrightness(boolean) and the cast calls
     * rely on try blocks instead.
     */
    private VideoPlayerInterface videoPlayerInterface;

    // Плеер
    private PlayerControlView playerControlView;
    private DefaultTrackSelector trackSelector;
    private DefaultTrackSelector.Parameters trackSelectorParameters;
    private TrackGroupArray lastSeenTrackGroupArray;
    /**
     * Pending override for the video renderer. setVideoQuality applies it, and a null value clears
     * overrides so the selector picks tracks adaptively.
     */
    private DefaultTrackSelector.SelectionOverride videoOverride;
    /**
     * Holds the index of the last video track group visited by qualityControl. Every override
     * built there and in the quality strip uses this group.
     */
    private int groupIndex = 0;
    private int rendererVideoIndex = 0;
    private int rendererAudioIndex = 0;
    /**
     * Index into the quality labels: 0 is AUTO, and i from 1 upward selects trackSelections.get(i
     * - 1). It is also sent as a string with each monitoring report.
     */
    private int basicQualityPosition = 0;
    /**
     * Resize mode in the range 0 to 10, mapped to a layout by setUpVideoResize. A value above 10
     * wraps to 0 there.
     */
    private int basicScreenPosition = 0;
    private WebView webView;
    private RelativeLayout relativeLayoutWebPlayer;
    private SimpleExoPlayer player;
    private ImageButton buttonLeft;
    private ImageButton buttonRight;
    private ImageView fullScreenButton;
    private ImageView windowScreenButton;
    private TextView buttonQuality;
    private ImageView buttonBack;
    private ImageView buttonCrop;
    private ImageView forwardButton;
    private ImageView rewindButton;
    private LinearLayout linearLayoutFragmentPlayerQualityControl;
    private HorizontalScrollView horizontalScrollViewFragmentPlayer;
    private RelativeLayout relativeLayoutPlayerControl;
    /**
     * Mirrors the full-screen icon set by setIconFull and setIconUnFull. Together with
     * controll_view_flag it decides whether the EPG dialog swaps the control panel for the arrow
     * buttons.
     */
    private boolean isFullVideo = false;
    private PlayerView playerView;
    private LinearLayout playerControlPanel;
    private DefaultTimeBar exoTimeBar;
    private TextView exoDuration;
    private TextView exoPosition;
    private TextView programInformation;
    private TextView programGetInfo;
    private TextView channelNameText;
    private ImageButton exo_play;

    /**
     * Index of the playing program in archivePlaylist; -1 means live or not found.
     * changeUrlPlaylist advances it by one when a program ends.
     */
    private int archive_position = -1;
    /**
     * Combined with playWhenReady when a player is built. releasePlayer copies the released
     * player's play state into it, so a paused stream is rebuilt paused.
     */
    private boolean shouldAutoPlay;
    private boolean playWhenReady = true;
    private String this_key;
    private int positionChannel;
    private String url_online;
    private String archive_url;
    private String url_web;
    private ChannelHash channelHash;
    /**
     * Set by setControlVisible. When true, the control panel is shown and the left/right arrows
     * are hidden.
     */
    private boolean controll_view_flag = false;
    /**
     * Together with runnableQualityVisible, it hides the quality strip handlerQualityLimit
     * milliseconds after the strip opens.
     */
    private Handler handlerQualityVisibile;
    private Runnable runnableQualityVisible;
    /**
     * Floating window size in pixels, computed by calculateLayoutParamsUnFullMode and stored by
     * startService.
     */
    private float sub_width;
    private float sub_height;
    /**
     * URL actually played, always stored after passing through replaceParams. The redirect result
     * replaces it when the result is non-null.
     */
    private String hlsVideoUri = "";
    private int handlerQualityLimit = 5000;
    /**
     * Becomes true once the user picks a quality in the strip. qualityControl then stops applying
     * the saved or preset quality for the rest of this stream.
     */
    private boolean on_changed = false;
    private boolean soundFlag = true;
    private boolean proportionFlag = true;
    private boolean chromeCastIsAllow = false;

    // Для мониторинга
    private AnalysticRequest analysticRequest;
    private Handler handlerMonit;
    private Runnable runnableMonit;
    private ArrayList<String[]> paramsMonit;
    /**
     * Start of the HLS media playlist in whole seconds, set on each timeline change. requestMonit
     * sends nothing while it is 0.
     */
    public long frame_timestamp = 0;
    private MediaRouteButton castBtn;
    private ImageView fakeCastBtn;
    private String channelName;
    private String channelImageUrl;
    /**
     * Program start and stop strings from setStartStop. start is sent with the start-watching
     * event, compared in sendStartWatching, and stored for the window service.
     */
    private String start = "";
    private String stop = "";
    /**
     * Cleared by cleanValues, setUpUrl and onStop. The first playing READY after that sets it and
     * starts monitoring and the watch-time reports.
     */
    private boolean flagGoodStart = false;

    // звук
    private Handler soundGoneHandler;
    private Runnable soundGoneRunnable;

    // яркость
    private Handler brightnessGoneHandler;
    private Runnable brightnessGoneRunnable;
    private boolean brightnessFlag = true;

    // Свайп основных компонентов
    private boolean flag_available_control = false;
    /**
     * Decided on ACTION_DOWN, and only when flag_available_control is true, i.e. the touch fell
     * inside the inner box of the player: true on the right half, which controls sound, false on
     * the left half, which controls brightness.
     */
    private boolean flag_switch_control = false;
    /**
     * Y position of the last applied step. Each applied step moves it to the current Y, so every
     * further sound_diff of travel gives exactly one more step.
     */
    private float mem_y = 0;
    private float diff_y = 0;
    private float mem_x = 0;

    /**
     * True means taps toggle the control overlay and resize modes 1 to 10 apply. False means taps
     * go to the host and the video always uses the base fit.
     */
    private boolean isFullFragmentVideo = true;
    /**
     * Chooses the archive time bar, the event type sent to analysticRequest, and the player mode
     * in statistics. A true value also keeps initializePlayer off the web-view path.
     */
    private boolean archiveFlag = false;
    private List<String> archivePlaylist;
    private List<String> archiveStartStop;
    private String title = "";
    private boolean isOnline = true;

    // Старт видео проигрывание
    private Handler handlerStartWatchingErrorEpg;
    private Runnable runnableStartWatchingErrorEpg;
    /**
     * These three flags gate the start-watching event. Video readiness, the program title and the
     * program start must all be set before sendStartWatching sends; sending clears all three.
     */
    private boolean is_setup_video = false;
    private boolean is_setup_title = false;
    private boolean is_setup_start = false;
    /**
     * True after a start-watching event has been sent for this stream. It stops the fallback timer
     * from being armed again.
     */
    private boolean is_event_has_sending;
    /**
     * Start and title of the last sent event. sendStartWatching compares them with new values to
     * tell whether the program changed.
     */
    private String memoryStart;
    private String memoryTitle;
    /**
     * Delay in milliseconds before the start-watching event is forced when the video is ready but
     * the title or the start time has not arrived.
     */
    private int default_error_yandex_epg_stat = 5000;
    /**
     * Set on each playing READY and cleared by requestYandexStopWatching.
     */
    private boolean setStopWatching = false;

    // Watch time
    private Handler handlerWatchTime;
    /**
     * The repeating watch-time runnable. The handler and runnable below fire the first report;
     * this pair repeats it.
     */
    private Runnable runnableWatchTime;
    private Handler handlerWatchTimePause;
    private Runnable runnableWatchTimePause;
    private Intent intent_service;

    // Временные промежутки проверки для запросов
    private static final int timeout_statitics_lime = 60 * 1000; // 60 секунд
    /**
     * timeout_statitics_lime is the period between watch-time reports. This pause value is both
     * the delay before the first report and the period of the monitoring loop.
     */
    private static final int timeout_statitics_lime_pause = 30 * 1000; // 30 секунд

    // ссылка на перенаправление
    private RedirectStreamRequested redirectStreamRequested;
    /**
     * A new request and a new observer are created for each resolution. The previous observer is
     * detached first, so an older result cannot rebuild the player.
     */
    private Observer<String> redirectObserver;

    private ControllerChannels controllerChannels;
    private ControllerLimeHorizontalScrollChannels controllerLimeHorizontalScrollChannels;
    private IChannelOpener channelOpener;
    private TrackNameProvider trackNameProvider;

    /**
     * Switches the fragment to another channel without recreating it. It stores the channel data,
     * resets per-stream state, reloads the program list on a worker thread, releases the current
     * player and resolves the new URL with playback forced to start at position 0.
     */
    public void updatePlayerFragment(String url_online, String url_web, String this_key, int positionChannel, String channelName, ChannelHash channelHash, String channelImageUrl) {
        this.url_online = url_online;
        this.this_key = this_key;
        this.positionChannel = positionChannel;
        this.channelName = channelName;
        this.url_web = url_web;
        this.channelHash = channelHash;
        this.channelImageUrl = channelImageUrl;

        on_changed = false;
        // Has to run after the fields above are set, because it builds hlsVideoUri from the new
        // url_online.
        cleanValues();
        loadBasicVideoResize();

        // Fresh lists are created before the worker thread starts. setUpPlaylist captures the list
        // references at its start, so a thread still running for the previous channel fills only
        // the old lists.
        archivePlaylist = new ArrayList<>();
        archiveStartStop = new ArrayList<>();

        programInformation.setText("");
        programGetInfo.setVisibility(View.INVISIBLE);

        channelNameText.setText(channelName);

        new Thread(this::setUpPlaylist).start();

        releasePlayer();
        playerControlPanel.setVisibility(View.INVISIBLE);

        buttonRight.setVisibility(View.VISIBLE);
        buttonLeft.setVisibility(View.VISIBLE);
        // true makes initializePlayer seek to 0 instead of the position saved for the window
        // service.
        downloadRedirectUrl(true);
        updateCastTranslation();
        controllerLimeHorizontalScrollChannels.updateRecyclerPosition(positionChannel);
    }

    /**
     * Resets every per-stream field before a new channel plays. It cancels the watch-time timers
     * and any pending fallback start event, and it writes need_to_update=false on a background
     * thread.
     */
    private void cleanValues() {
        stopWatchTimeStatitics();
        isFullVideo = false;
        archive_position = -1;
        epg_info = null;
        controll_view_flag = false;
        basicQualityPosition = 0;
        basicScreenPosition = 0;
        width_add = 0;
        height_add = 0;
        playerPosition = 0;
        setNeedUpdateFlag(false);
        // Rebuilt from url_online, so callers have to assign url_online first.
        hlsVideoUri = replaceParams(url_online);
        archiveFlag = false;
        isOnline = true;
        flagGoodStart = false;
        is_setup_video = false;
        is_setup_title = false;
        is_setup_start = false;
        is_event_has_sending = false;
        // Also applies at once to a player that still exists; releasePlayer runs only after this
        // reset.
        setPlayWhenReady(true);
        removeRunnableStartWatchingError();
    }

    public void setChannelOpener(IChannelOpener channelOpener) {
        this.channelOpener = channelOpener;
    }

    /**
     * onCreate reads its values from getArguments(), so a caller has to attach a Bundle filled
     * with the keys above before the fragment is created.
     */
    public static PlayerFragment createVideoFragment() {
        return new PlayerFragment();
    }

    /**
     * Copies the channel arguments into fields. onCreateView and setUpPlaylist read them later.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = this.getArguments();
        context = getContext();
        url_online = args.getString(URL_KEY);
        this_key = args.getString(CHANNELID_KEY);
        positionChannel = args.getInt(POSVIDEO_KEY);
        channelName = args.getString(CHANNEL_NAME_KEY);
        url_web = args.getString(URL_WEB_KEY);
        channelHash = (ChannelHash) args.getSerializable(CHANNEL_HASH_KEY);
        channelImageUrl = args.getString(CHANNEL_IMAGE_KEY, "");
    }

    /**
     * When the channel controller has no channel views, the fragment removes itself from the
     * parent's child manager and returns an unbound view. Otherwise it wires the controls and
     * state and starts loading the program list. The player itself is built later, once onStart or
     * onResume resolves the stream URL.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_player, container, false);
        controllerChannels = ((LimeApplication) getActivity().getApplication()).getControllerChannels();
        if(controllerChannels.getChannelViews() == null) {
            getParentFragment().getChildFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }else{
            controllerLimeHorizontalScrollChannels = new ControllerLimeHorizontalScrollChannels(context, controllerChannels, positionChannel);
            // A channel picked in the strip is forwarded to channelOpener and remembered as the
            // new position. setChannelOpener therefore has to be called before the user can pick a
            // channel.
            controllerLimeHorizontalScrollChannels.setChannelOpener((newPosition, newVcid) -> {
                channelOpener.openChannel(newPosition, newVcid);
                this.positionChannel = newPosition;
            });
            controllerLimeHorizontalScrollChannels.updateRecyclerPosition(positionChannel);

            // Has to come after the strip controller is created, because initializationControls
            // attaches that strip to layoutTrackline.
            initializationControls(view);
            // Stops a floating window service started earlier by this fragment. stopService
            // catches only NullPointerException, which is thrown while intent_service or context
            // is still null.
            stopService();
            setNeedUpdateFlag(false);
            // Resets the stored window position to 0 through the ordered writer, so a first build
            // that passes fromStart false starts at 0.
            savePlayerPosition(0);
            playerWindowService = new PlayerWindowService();
            hlsVideoUri = replaceParams(url_online);
            archiveFlag = false;
            // Sets up the cast button and gives the host the channel name, current URL and image.
            // Any exception is swallowed, including one caused by a host not yet set.
            initializationCastTranslation();
            isOnline = true;
            on_changed = false;
            loadBasicVideoResize();

            archivePlaylist = new ArrayList<>();
            archiveStartStop = new ArrayList<>();

            handlerQualityVisibile = new Handler();
            runnableQualityVisible = () -> horizontalScrollViewFragmentPlayer.setVisibility(View.GONE);

            // analysticRequest is created only when onCreate found a context. When the activity is
            // used instead, monitoring and event-type updates are skipped, because every use
            // checks for null.
            if(context == null) {
                context = getActivity();
            }else{
                analysticRequest = new AnalysticRequest(context);
            }

            channelNameText.setText(channelName);
            setUpVideo();

            // Only the first playing READY of a stream starts this loop; stopMonit ends it.
            runnableMonit = () -> {
                monitFunction();
            };
            handlerMonit = new Handler();
            new Thread(this::setUpPlaylist).start();

            // These handlers have to exist before any player reaches READY, because
            // sendWatchTimeFirst posts to them.
            initializationHandlerWatchTime();
        }
        return view;
    }

    /**
     * Sends one monitoring report on a new thread with the playlist start, the current time in
     * seconds and the quality index. Nothing is sent until a manifest has set frame_timestamp
     * above 0.
     */
    private void requestMonit() {
        if (frame_timestamp > 0) {
            new Thread(() -> {
                long current_time = System.currentTimeMillis() / 1000;
                if (analysticRequest != null) {
                    analysticRequest.requestMonit(frame_timestamp, current_time, paramsMonit, basicQualityPosition + "", null);
                }
            }).start();
        }
    }

    /**
     * Drops any pending run before posting again, so only one loop is ever queued. With a READY at
     * 0 s, reports go out at 0, 30 and 60 s, and so on, until stopMonit.
     */
    private void monitFunction() {
        try {
            handlerMonit.removeCallbacks(runnableMonit);
            if (analysticRequest != null) {
                try {
                    analysticRequest.setVcid(this_key);
                    requestMonit();
                    handlerMonit.postDelayed(runnableMonit, timeout_statitics_lime_pause);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes the pending monitoring run. Both fields are checked because this can run before
     * onCreateView has created them.
     */
    public void stopMonit() {
        try {
            if (handlerMonit != null & runnableMonit != null) {
                handlerMonit.removeCallbacks(runnableMonit);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the program times, then sets the start flag for the start-watching event.
     */
    public void setStartStop(String start, String stop) {
        // The time views are updated only once they are bound. The start flag below is still set,
        // so the start-watching event can fire even without them.
        if ((exoPosition != null) & (exoDuration != null)) {
            String[] times = StaticMethods.getTimeTeleprogrammArray(start, stop);
            this.start = start;
            this.stop = stop;
            exoPosition.setText(times[0]);
            exoDuration.setText(times[1]);
            exoTimeBar.setEnabled(false);
            // The bar's duration is 100 (set in initializationControls), so this position is read
            // as a share of that scale.
            exoTimeBar.setPosition((long) (StaticMethods.getPercentProgramm(start, stop) * 100));
        }
        is_setup_start = true;
        sendStartWatching();
    }

    public boolean isFullFragmentVideo() {
        return isFullFragmentVideo;
    }

    /**
     * Any scheduled auto-hide of the quality strip is cancelled first, so it cannot fire after the
     * controls have changed.
     */
    @Override
    public void onVisibilityChange(int visibility) {
        removeQualityHandler();
        if (visibility == View.VISIBLE) {
            horizontalScrollViewFragmentPlayer.setVisibility(View.GONE);
        } else {
            if (videoPlayerInterface != null) {
                videoPlayerInterface.setOnHideNavigation();
                relativeLayoutPlayerControl.setVisibility(View.GONE);
            }
        }
    }

    public void setIconFull() {
        isFullVideo = true;
        fullScreenButton.setImageResource(R.drawable.ic_full_on);
    }

    public void setIconUnFull() {
        isFullVideo = false;
        fullScreenButton.setImageResource(R.drawable.ic_full_off);
    }

    /**
     * Runs on a worker thread. Per program it appends the archive URL, built with the duration in
     * seconds, and "start:stop" at the same index as tvChannelProgram. A null program list leaves
     * both lists empty. The channel and its lists are read once, so a thread still running for an
     * earlier channel fills only that channel's lists and leaves tvChannelProgram alone.
     */
    private void setUpPlaylist() {
        // The key and both lists are read once at the start, so every value appended below belongs
        // to the same channel even if updatePlayerFragment runs meanwhile.
        String key = this_key;
        List<String> playlist = archivePlaylist;
        List<String> startStop = archiveStartStop;
        List<TvChannelProgram> programs = StaticMethods.loadingLastTvChannelPrograms(context, key);
        if (playlist == archivePlaylist) {
            tvChannelProgram = programs;
        }
        if (programs != null) {
            for (int i = 0; i < programs.size(); i++) {
                String start = programs.get(i).getStart();
                String stop = programs.get(i).getStop();
                // Duration in seconds between start and stop. It becomes part of the archive URL
                // for that program.
                int sec = StaticMethods.getDurationVideo(start, stop);
                String archiveUrl = channelHash.getChannelFromChannelId(key).getUrl_archive(context, start, String.valueOf(sec));
                playlist.add(archiveUrl);
                startStop.add(start + ":" + stop);
            }
        }
    }

    /**
     * Lets the control view take focus in touch mode.
     */
    public void setOnChangeFocus() {
        playerControlView.setFocusableInTouchMode(true);
    }

    /**
     * Shows the controls only in full-fragment mode; in small mode this call does nothing.
     */
    public void setOnClick() {
        if (isFullFragmentVideo) {
            relativeLayoutPlayerControl.setVisibility(View.VISIBLE);
            playerControlView.show();
        }
    }

    public void hidePlayerController(){
        playerControlView.hide();
        relativeLayoutPlayerControl.setVisibility(View.GONE);
    }

    /**
     * Hides the overlay only when the controls are showing, so calling it again is harmless.
     */
    public void hideControlPanel() {
        if (playerControlView.isVisible()) {
            playerControlView.hide();
            relativeLayoutPlayerControl.setVisibility(View.GONE);
        }
    }

    /**
     * Handles a tap on the player. In full-fragment mode it toggles the controls, and when hiding
     * them it also asks the host to hide navigation. In small mode it only asks the host to expand
     * the fragment.
     */
    private void clickFunction() {
        if (isFullFragmentVideo) {
            if (playerControlView.isVisible()) {
                playerControlView.hide();
                relativeLayoutPlayerControl.setVisibility(View.GONE);
                if (videoPlayerInterface != null) {
                    videoPlayerInterface.setOnHideNavigation();
                }
            } else {
                playerControlView.show();
                relativeLayoutPlayerControl.setVisibility(View.VISIBLE);
            }
        } else {
            if (videoPlayerInterface != null) {
                videoPlayerInterface.onFullFragmentClickListener();
            }
        }
    }

    /**
     * Binds views and listeners. The order matters: the channel strip is attached after
     * layoutTrackline is bound, and the sound and brightness handlers and runnables are created at
     * the end, before touchFunction can use them.
     */
    private void initializationControls(View view) {
        relativeLayoutWebPlayer = view.findViewById(R.id.relative_layout_web_player);
        layoutTrackline = view.findViewById(R.id.layout_trackline);
        layoutPlaypause = view.findViewById(R.id.layout_playpause);
        castBtn = view.findViewById(R.id.castBtn);
        fakeCastBtn = view.findViewById(R.id.fakeCastBtn);
        fakeCastBtn.setOnClickListener(v -> fakeCastBtnFunction());
        castBtn.setRemoteIndicatorDrawable(getResources().getDrawable(R.drawable.cast_button_drawable));
        closeCastButton = view.findViewById(R.id.close_cast_button);
        closeCastButton.setOnClickListener(v -> {
            if (videoPlayerInterface != null) {
                videoPlayerInterface.forceCloseCast();
            }
        });
        imageViewFragmentPlayerCloseButton = view.findViewById(R.id.image_view_fragment_player_close_button);
        // Closing asks the host to close the video with firstStart false and cancels any pending
        // fallback start-watching event.
        imageViewFragmentPlayerCloseButton.setOnClickListener(v -> {
            if (videoPlayerInterface != null) {
                videoPlayerInterface.closeVideo(false);
            }
            removeRunnableStartWatchingError();
        });
        windowScreenButton = view.findViewById(R.id.windowScreenButton);
        linearLayoutPlayerFragmentSound = view.findViewById(R.id.linear_layout_player_fragment_sound);
        textViewFragmentPlayerSound = view.findViewById(R.id.text_view_fragment_player_sound);
        linearLayoutFragmentPlayerBrightness = view.findViewById(R.id.linear_layout_fragment_player_brightness);
        textViewFragmentPlayerBrightness = view.findViewById(R.id.text_view_fragment_player_brightness);

        controllerPanel = view.findViewById(R.id.controller_panel);
        controllerCast = view.findViewById(R.id.controller_cast);
        archiveLayoutTimeBar = view.findViewById(R.id.archive_layout_timebar);
        onlineLayoutTimeBar = view.findViewById(R.id.online_layout_timebar);

        exoTimeBar = view.findViewById(R.id.exo_progress_online);
        // A fixed scale of 100 so setStartStop can show program progress as a share of it.
        exoTimeBar.setDuration(100);
        exoPosition = view.findViewById(R.id.exo_position_online);
        exoDuration = view.findViewById(R.id.exo_duration_online);

        linearLayoutFragmentPlayerQualityControl = view.findViewById(R.id.linear_layout_fragment_player_quality_control);
        horizontalScrollViewFragmentPlayer = view.findViewById(R.id.horizontal_scroll_view_fragment_player);

        buttonLeft = view.findViewById(R.id.button_left);
        buttonLeft.setOnClickListener(v -> {
            if (videoPlayerInterface != null) {
                videoPlayerInterface.onSwapRight();
            }
        });
        buttonRight = view.findViewById(R.id.button_right);
        buttonRight.setOnClickListener(v -> {
            if (videoPlayerInterface != null) {
                videoPlayerInterface.onSwapLeft();
            }
        });
        playerView = view.findViewById(R.id.player_view);
        fullScreenButton = view.findViewById(R.id.fullScreenButton);
        // Hidden from the start. setIconFull and setIconUnFull change only its icon.
        fullScreenButton.setVisibility(View.GONE);
        forwardButton = view.findViewById(R.id.exo_forward);
        rewindButton = view.findViewById(R.id.exo_rewind);
        playerControlPanel = view.findViewById(R.id.player_control_panel);
        programInformation = view.findViewById(R.id.programInformation);
        channelNameText = view.findViewById(R.id.channel_name_text);
        programGetInfo = view.findViewById(R.id.programGetInfo);
        buttonQuality = view.findViewById(R.id.buttonQuality);
        buttonCrop = view.findViewById(R.id.buttonCrop);
        buttonCrop.setOnClickListener(v -> changeVideoResize());
        playerControlView = view.findViewById(R.id.player_control_view);
        relativeLayoutPlayerControl = view.findViewById(R.id.relative_layout_player_control);

        // Внимание о расположении кода
        controllerLimeHorizontalScrollChannels.trySetParentForRecycler(layoutTrackline);
        // ACTION_DOWN on play/pause notifies the host about ads. The listener returns false, so
        // the button still gets its own click.
        exo_play = playerControlPanel.findViewById(R.id.exo_play);
        exo_play.setOnTouchListener((v, motionEvent) -> {
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                if (videoPlayerInterface != null) {
                    videoPlayerInterface.adsAfterPause();
                }
            }
            return false;
        });
        frame_layout_player = view.findViewById(R.id.frame_layout_player);
        // Opens the floating window; see startService.
        windowScreenButton.setOnClickListener(v -> startService());
        fullScreenButton.setOnClickListener(v -> {
            if (videoPlayerInterface != null) {
                videoPlayerInterface.onFullClick();
            }
        });
        programGetInfo.setOnClickListener(v -> {
            if (epg_info != null) {
                getEpgInfoDialog();
            }
        });
        // Each tap moves 10 seconds; rewindVideo stops at 0.
        forwardButton.setOnClickListener(v -> forwardVideo(10000));
        rewindButton.setOnClickListener(v -> rewindVideo(10000));

        // PlayerView's built-in controller is turned off. The separate PlayerControlView is shown
        // and hidden by clickFunction instead.
        playerView.setUseController(false);
        // Returning true consumes every touch on the player frame, so touchFunction sees the whole
        // gesture.
        frame_layout_player.setOnTouchListener((v, motionEvent) -> {
            touchFunction(motionEvent);
            return true;
        });
        buttonBack = view.findViewById(R.id.button_back);
        buttonBack.setOnClickListener(v -> backFunction());

        soundGoneHandler = new Handler();
        brightnessGoneHandler = new Handler();
        soundGoneRunnable = () -> linearLayoutPlayerFragmentSound.setVisibility(View.GONE);
        brightnessGoneRunnable = () -> linearLayoutFragmentPlayerBrightness.setVisibility(View.GONE);

        getChromeCastAllow();
    }

    private void getChromeCastAllow() {
        if (context != null) {
            chromeCastIsAllow = !AdsManager.getAdv(context);
            if (chromeCastIsAllow) {
                fakeCastBtn.setVisibility(View.GONE);
            }
        }
    }

    public void hideFakeCastBtn() {
        chromeCastIsAllow = true;
        fakeCastBtn.setVisibility(View.GONE);
    }

    public void setVisibilityCloseBtn(int visibility) {
        if (imageViewFragmentPlayerCloseButton != null) {
            imageViewFragmentPlayerCloseButton.setVisibility(visibility);
        }
    }

    /**
     * Every ACTION_DOWN toggles the controls through clickFunction. A gesture that starts in the
     * inner box then changes one setting by one step per sound_diff pixels of vertical travel, but
     * only while controllerPanel is visible and the matching sound or brightness setting is
     * enabled. ACTION_UP schedules the indicator to hide after 5 seconds.
     */
    private void touchFunction(MotionEvent motionEvent) {
        int action = motionEvent.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            mem_y = motionEvent.getY();
            // Inner box bounds use VideoFragment's static player size, with integer division. For
            // a 1000×500 player, the box is x from 100 to 900 and y from 50 to 450; a touch at
            // x=700 controls sound because 700 > 500.
            int w_1 = ((int) VideoFragment.player_width) / 10;
            int h_1 = ((int) VideoFragment.player_height )/ 10;
            int w_2 = w_1 * 9;
            int h_2 = h_1 * 9;
            mem_x = motionEvent.getX();
            flag_available_control = mem_x > w_1 & mem_x < w_2 & mem_y > h_1 & mem_y < h_2;
            if(flag_available_control) {
                flag_switch_control = mem_x > (VideoFragment.player_width / 2f);
            }
            clickFunction();
        } else if (action == MotionEvent.ACTION_MOVE) {
            if (flag_available_control) {
                diff_y = motionEvent.getY();
                float this_diff_y = mem_y - diff_y;
                // Screen Y grows downward, so a positive difference means the finger moved up,
                // which raises the value.
                if(this_diff_y > 0) {
                    if (this_diff_y > VideoFragment.sound_diff) {
                        // Resetting the anchor here means a 3×sound_diff drag gives three separate
                        // one-step changes.
                        mem_y = diff_y;
                        if (controllerPanel.getVisibility() == View.VISIBLE) {
                            if(flag_switch_control){
                                if (soundFlag) {
                                    setSound(true);
                                }
                            }else {
                                if (brightnessFlag) {
                                    setBrightness(true);
                                }
                            }
                        }
                    }
                }else{
                    if (Math.abs(this_diff_y) > VideoFragment.sound_diff) {
                        mem_y = diff_y;
                        if (controllerPanel.getVisibility() == View.VISIBLE) {
                            if(flag_switch_control){
                                if (soundFlag) {
                                    setSound(false);
                                }
                            }else {
                                if (brightnessFlag) {
                                    setBrightness(false);
                                }
                            }
                        }
                    }
                }
            }
        } else if (action == MotionEvent.ACTION_UP) {
            // Only the indicator for the side that was used is scheduled to hide.
            if (flag_available_control) {
                if(flag_switch_control) {
                    soundGoneHandler.postDelayed(soundGoneRunnable, 5000);
                }else{
                    brightnessGoneHandler.postDelayed(brightnessGoneRunnable, 5000);
                }
            }else{
                flag_available_control = true;
            }
        }
    }

    /**
     * Moves the music stream one step and keeps it within 0 to max. With max 15 and current 7,
     * going up sets 8 and shows (int)(800/15.0) = 53%. A SecurityException from the system is
     * caught and leaves the indicator unchanged.
     */
    private void setSound(boolean up) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int maxSound = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int currentSound = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        int newSound = 0;
        boolean inRange = false;
        if (up) {
            newSound = currentSound + 1;
            if (newSound <= maxSound) {
                inRange = true;
            }
        } else {
            newSound = currentSound - 1;
            if (newSound >= 0) {
                inRange = true;
            }
        }
        if (inRange) {
            try {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, newSound, 0);
                String sound_proc_str = ((int) ((newSound * 100) / (float) maxSound)) + "%";
                textViewFragmentPlayerSound.setText(sound_proc_str);
                if (linearLayoutPlayerFragmentSound.getVisibility() != View.VISIBLE) {
                    linearLayoutPlayerFragmentSound.setVisibility(View.VISIBLE);
                }
            }catch(SecurityException e){
                e.printStackTrace();
            }
        }
    }

    /**
     * The host changes the brightness. Any exception, including one caused by a host not yet set,
     * is caught.
     */
    private void setBrightness(boolean up) {
        try {
            videoPlayerInterface.changeBrigness(up);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the brightness percentage given by the caller and makes the indicator visible.
     */
    public void setBrightness(int percent){
        textViewFragmentPlayerBrightness.setText(percent + "%");
        if (linearLayoutFragmentPlayerBrightness.getVisibility() != View.VISIBLE) {
            linearLayoutFragmentPlayerBrightness.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Leaves full mode and then runs the host's back action. The volume and brightness indicators
     * are hidden even without a host.
     */
    private void backFunction() {
        if (videoPlayerInterface != null) {
            videoPlayerInterface.unFullVideo();
            videoPlayerInterface.backButton();
        }
        setHideSoundBrightnessElements();
    }

    /**
     * Hides both indicators and cancels their pending auto-hide, so a late runnable cannot act on
     * a newer gesture.
     */
    public void setHideSoundBrightnessElements() {
        try {
            linearLayoutFragmentPlayerBrightness.setVisibility(View.GONE);
            linearLayoutPlayerFragmentSound.setVisibility(View.GONE);
            soundGoneHandler.removeCallbacks(soundGoneRunnable);
            brightnessGoneHandler.removeCallbacks(brightnessGoneRunnable);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Stops the floating window service if this fragment started it.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        stopService();
    }

    /**
     * intent_service is set only by startService; the NullPointerException thrown before that is
     * ignored.
     */
    private void stopService(){
        try{
            context.stopService(intent_service);
        }catch (NullPointerException e1){
        }
    }

    /**
     * Window size for the floating player. Portrait uses half the width at 16:9, so a 1080×2340
     * screen gives 540×303.75. Landscape uses a third of the height, so 2340×1080 gives 640×360.
     * The sizes are truncated to int when stored.
     */
    private void calculateLayoutParamsUnFullMode(){
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int this_h = metrics.heightPixels;
        int this_w = metrics.widthPixels;
        if (this_h > this_w) {
            sub_width = this_w / 2f;
            sub_height = (sub_width * 9) / 16f;
        } else {
            sub_height = this_h / 3f;
            sub_width = (sub_height * 16) / 9f;
        }
    }

    /**
     * Detaches the pending redirect observer, so a late result cannot build a player here. It
     * stores the window size, URL, position, title, start, archive flag and channel as JSON. On
     * API 23 and up without overlay permission, it only opens the permission screen with request
     * code 123. Otherwise it starts the service and shows the home screen.
     */
    private void startService(){
        if (redirectStreamRequested != null) {
            redirectStreamRequested.redirectStreamLiveData.removeObserver(redirectObserver);
        }
        SharedPreferences sp = context.getSharedPreferences("mysettings", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sp.edit();
        calculateLayoutParamsUnFullMode();
        ed.putInt("height_on_window", (int) sub_height);
        ed.putInt("width_on_window", (int) sub_width);
        // replaceParams runs again on a URL that is already filled. Placeholders replaced earlier
        // no longer match, so only remaining ones change.
        ed.putString("url_on_window", replaceParams(hlsVideoUri));

        // Position in milliseconds; 0 when no ExoPlayer exists, e.g. on the web-view path.
        ed.putLong("player_pos_on_window", player != null ? player.getCurrentPosition() : 0);
        ed.putString("current_program_title_window_mode", programInformation.getText().toString());
        ed.putString("current_program_start_window_mode", start);
        ed.putBoolean("is_archive_window_mode", archiveFlag);
        Gson gson = new Gson();
        // The channel at positionChannel is serialised with Gson for the window service.
        String id = channelHash.getId(positionChannel);
        ed.putString("player_channel_window_mode", gson.toJson(channelHash.getChannelFromChannelId(id)));
        ed.apply();
        ed.commit();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(context)) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + context.getPackageName()));
                startActivityForResult(intent, 123);
            } else {
                intent_service = new Intent(getActivity(), playerWindowService.getClass());
                context.startService(intent_service);
                svApp();
            }
        }else{
            intent_service = new Intent(getActivity(), playerWindowService.getClass());
            context.startService(intent_service);
            svApp();
        }
    }

    /**
     * Launches the home screen in a new task, which moves this app to the background.
     */
    private void svApp(){
        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(startMain);
    }

    /**
     * Callbacks the host has to implement. The fragment calls them for navigation, full-screen
     * changes, playlist moves, ads, brightness and casting.
     */
    public interface VideoPlayerInterface {
        // Запрос на полноэкранный режим ниженей вкладки
        void onFullClick();
        void unFullVideo();
        void onFullFragmentClickListener();
        void onSwapLeft();
        void onSwapRight();
        // Смена странички
        void backButton();
        void setOnHideNavigation();
        /**
         * position is the archive index, or -1 with a live URL and nulls when the program list has
         * ended.
         */
        void onPlayListChange(int position, String url, String newTitle , String newInfo, String start, String stop);
        void adsAfterPause();
        void closeVideo(boolean firstStart);
        void openPremiumDialog();
        void changeBrigness(boolean up);
        void forceCloseCast();
        void initializationCastFunction(String channelName, String url_online,String channelImageUrl);
        void updateCastFunction(String channelName, String url_online,String channelImageUrl);
    }

    /**
     * Package-private; the host sets itself before using the fragment. Until then, most guarded
     * calls do nothing.
     */
    void setVideoPlayerInterface(VideoPlayerInterface videoPlayerInterface) {
        this.videoPlayerInterface = videoPlayerInterface;
    }

    /**
     * Applies the resize again, because modes 1 to 10 apply only in full-fragment mode and small
     * mode always uses the base fit.
     */
    public void setFullFragmentInformation(boolean isFullFragmentVideo) {
        this.isFullFragmentVideo = isFullFragmentVideo;
        setUpVideoResize();
    }

    /**
     * Needs a built ExoPlayer. Seeking forward has no upper bound here.
     */
    private void forwardVideo(int millis) {
        player.seekTo(player.getCurrentPosition() + millis);
    }

    /**
     * Stops at 0: at position 4000 ms, a 10000 ms rewind seeks to 0 instead of -6000.
     */
    private void rewindVideo(int millis) {
        if (player.getCurrentPosition() - millis >= 0) {
            player.seekTo(player.getCurrentPosition() - millis);
        }else{
            player.seekTo(0);
        }
    }

    /**
     * Shows the title and description in a transparent dialog that also closes on its own after 10
     * seconds. In full mode with the panel flag set, the control panel is swapped for the arrows
     * while the dialog is open and restored on dismiss. Full mode also uses white text.
     */
    private void getEpgInfoDialog() {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_epg);
        TextView textViewName = dialog.findViewById(R.id.text_view_dialog_epg_tv_name);
        textViewName.setText(programInformation.getText());
        TextView textViewButton = dialog.findViewById(R.id.text_view_dialog_epg_tv_button);
        TextView textViewEpg = dialog.findViewById(R.id.text_view_dialog_epg_tv_epg);
        textViewEpg.setText(epg_info);
        textViewEpg.setMovementMethod(new ScrollingMovementMethod());
        textViewButton.setOnClickListener(view -> {
            dialog.dismiss();
            if (isFullVideo & controll_view_flag) {
                playerControlPanel.setVisibility(View.VISIBLE);
                buttonLeft.setVisibility(View.GONE);
                buttonRight.setVisibility(View.GONE);
            }
        });
        if (isFullVideo) {
            RelativeLayout relativeLayout = dialog.findViewById(R.id.relative_layout_dialog_epg_root);
            relativeLayout.setBackgroundColor(getResources().getColor(R.color.colorFullAlpha));
            textViewName.setTextColor(getResources().getColor(R.color.colorWhite));
            textViewName.setShadowLayer(2, 0, 0, getResources().getColor(R.color.colorWhite));
            textViewButton.setTextColor(getResources().getColor(R.color.colorWhite));
            textViewButton.setShadowLayer(2, 0, 0, getResources().getColor(R.color.colorWhite));
            textViewEpg.setTextColor(getResources().getColor(R.color.colorWhite));
        }
        // Runs even when the button has already closed the dialog. The panel is then restored a
        // second time, which leaves the same state.
        Handler handler = new Handler();
        handler.postDelayed(() -> {
            dialog.dismiss();
            if (isFullVideo & controll_view_flag) {
                playerControlPanel.setVisibility(View.VISIBLE);
                buttonLeft.setVisibility(View.GONE);
                buttonRight.setVisibility(View.GONE);
            }
        }, 10000);
        if (isFullVideo & controll_view_flag) {
            playerControlPanel.setVisibility(View.INVISIBLE);
            buttonLeft.setVisibility(View.VISIBLE);
            buttonRight.setVisibility(View.VISIBLE);
        }
        dialog.show();
    }

    /**
     * Only arms autoplay for the next player build.
     */
    private void setUpVideo(){
        shouldAutoPlay = true;
    }

    /**
     * Switches the same channel to another stream, live or archive. It finds the URL's archive
     * index, swaps the time bars, sets event type 1 for archive and 0 for live, releases the
     * player and resolves again. The 0 saved after releasePlayer's own save is the one kept,
     * because writes run in call order.
     */
    public void setUpUrl(String url, boolean archiveFlag) {
        stopWatchTimeStatitics();
        // The new stream's first playing READY starts the watch-time timers again.
        flagGoodStart = false;

        hlsVideoUri = replaceParams(url);
        this.archiveFlag = archiveFlag;
        // Compares the filled URL with the raw playlist entries. When nothing matches,
        // archive_position keeps its previous value.
        for (int i = 0; i < archivePlaylist.size(); i++) {
            if (hlsVideoUri.equals(archivePlaylist.get(i))) {
                archive_position = i;
                break;
            }
        }

        if (archiveFlag) {
            archiveLayoutTimeBar.setVisibility(View.VISIBLE);
            onlineLayoutTimeBar.setVisibility(View.GONE);
            if (analysticRequest != null) {
                analysticRequest.setEvtp("1");
            }
            isOnline = false;
        } else {
            archiveLayoutTimeBar.setVisibility(View.GONE);
            onlineLayoutTimeBar.setVisibility(View.VISIBLE);
            if (analysticRequest != null) {
                analysticRequest.setEvtp("0");
            }
            isOnline = true;
        }
        releasePlayer();
        savePlayerPosition(0);
        downloadRedirectUrl(false);
        updateCastTranslation();
    }

    /**
     * A null title hides the label and a null description hides the info button. Then it sets the
     * title flag for the start-watching event.
     */
    public void setUpTitleEpg(String title, String epg_info) {
        // The title and the description are handled separately, so a program can have a title
        // without an info button.
        if (title == null) {
            programInformation.setText("");
            this.title = "";
            programInformation.setVisibility(View.INVISIBLE);
        } else {
            programInformation.setText(title);
            this.title = title;
            programInformation.setVisibility(View.VISIBLE);
        }
        if (epg_info == null) {
            this.epg_info = null;
            programGetInfo.setVisibility(View.GONE);
        } else {
            this.epg_info = epg_info;
            programGetInfo.setVisibility(View.VISIBLE);
        }
        is_setup_title = true;
        sendStartWatching();
    }

    /**
     * The control panel and the left/right arrows are never shown together.
     */
    public void setControlVisible(boolean flag) {
        controll_view_flag = flag;
        if (flag) {
            playerControlPanel.setVisibility(View.VISIBLE);
            buttonLeft.setVisibility(View.GONE);
            buttonRight.setVisibility(View.GONE);
        } else {
            playerControlPanel.setVisibility(View.INVISIBLE);
            buttonLeft.setVisibility(View.VISIBLE);
            buttonRight.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called when a program ends. It advances archive_position and reports the next program to the
     * host: the live URL when that program is on now, the archive URL when
     * itIsLowestTimeProgram(stop) is true, and the live URL otherwise. With three entries and
     * archive_position 2, the index becomes 3, which is past the end, so the host gets -1, the
     * live URL and nulls.
     */
    private void changeUrlPlaylist() {
        // The stored and in-memory positions are reset, so the next program starts from 0.
        savePlayerPosition(0);
        playerPosition = 0;
        archive_position = archive_position + 1;
        String liveUrl = url_online;
        if (!(archive_position >= archivePlaylist.size())) {
            String[] startStop = archiveStartStop.get(archive_position).split(":");
            String title = tvChannelProgram.get(archive_position).getTvChannelTitle();
            String description = tvChannelProgram.get(archive_position).getTvChannelDescription();
            boolean is_current_time_program = StaticMethods.itIsCurrentTimeProgram(startStop[0], startStop[1]);
            if (is_current_time_program) {
                if(videoPlayerInterface != null){
                    videoPlayerInterface.onPlayListChange(archive_position, liveUrl, title, description,tvChannelProgram.get(archive_position).getStart(),tvChannelProgram.get(archive_position).getStop());

                }
            } else {
                boolean is_lowest_time_program = StaticMethods.itIsLowestTimeProgram(startStop[1]);
                if (is_lowest_time_program) {
                    String archiveUrl = archivePlaylist.get(archive_position);
                    if(videoPlayerInterface != null){
                        videoPlayerInterface.onPlayListChange(archive_position, archiveUrl, title, description,tvChannelProgram.get(archive_position).getStart(),tvChannelProgram.get(archive_position).getStop());

                    }
                }else{
                    if(videoPlayerInterface != null){
                        videoPlayerInterface.onPlayListChange(archive_position, liveUrl, title, description,tvChannelProgram.get(archive_position).getStart(),tvChannelProgram.get(archive_position).getStop());

                    }
                }
            }
        } else {
            if(videoPlayerInterface != null){
                videoPlayerInterface.onPlayListChange(-1, liveUrl,null, null,null,null);
            }
        }
    }

    /**
     * Stored for later builds, where it is combined with shouldAutoPlay, and applied at once when
     * a player exists.
     */
    public void setPlayWhenReady(boolean playWhenReady){
        this.playWhenReady = playWhenReady;
        if(player != null){
            player.setPlayWhenReady(playWhenReady);
        }
    }

    /**
     * Builds the player for the current URLs. With fromStart true it seeks to 0; otherwise it
     * seeks to the stored window position. A live channel with a web URL gets a new WebView.
     * Otherwise a non-empty hlsVideoUri gets a new selector, player, listener and media source.
     * With neither, nothing is built. Without a context it returns at once.
     */
    private void initializePlayer(boolean fromStart) {
        if (context == null) {
            return;
        }

        stopWatchTimeStatitics();

        // & binds tighter than &&, so this reads (!archiveFlag & url_web != null) && length > 0,
        // and a null url_web never reaches length().
        boolean flag_web = !archiveFlag & url_web != null && url_web.length() > 0;
        if (flag_web) {
            playerType = PlayerType.WebView;
            playerView.setVisibility(View.GONE);
            webView = new WebView(context);
            webView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            relativeLayoutWebPlayer.setVisibility(View.VISIBLE);
            webView.setWebViewClient(new MashaWebViewClient());
            WebSettings webSettings = webView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webSettings.setAllowFileAccess(true);
            webView.loadUrl(url_web);
            webView.setBackgroundColor(Color.BLACK);
            webView.setOnTouchListener((view, motionEvent) -> {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    clickFunction();
                }
                return false;
            });
            // A web view has no READY state, so it counts as ready at once for the start-watching
            // event and the watch-time reports.
            is_setup_video = true;
            sendStartWatching();
            sendWatchTimeFirst();
            relativeLayoutWebPlayer.addView(webView);
        } else {
            boolean flag_hls = hlsVideoUri != null && hlsVideoUri.length() > 0;
            if (flag_hls) {
                playerType = PlayerType.ExoPlayer;
                playerView.setVisibility(View.VISIBLE);
                controllerPanel.setVisibility(View.VISIBLE);
                relativeLayoutWebPlayer.setVisibility(View.GONE);
                // Removes any web view left from an earlier build from the container.
                relativeLayoutWebPlayer.removeAllViews();

                // Cleared so the first onTracksChanged of the new player checks track support
                // again.
                lastSeenTrackGroupArray = null;
                playerView.requestFocus();

                trackSelectorParameters = new DefaultTrackSelector.ParametersBuilder().build();
                trackSelector = new DefaultTrackSelector(context);
                trackSelector.setParameters(trackSelectorParameters);

                DefaultLoadControl defaultLoadControl = new DefaultLoadControl();
                DefaultRenderersFactory defaultRenderersFactory = new DefaultRenderersFactory(getActivity());
                player = new SimpleExoPlayer.Builder(context, defaultRenderersFactory)
                        .setLoadControl(defaultLoadControl)
                        .setTrackSelector(trackSelector)
                        .build();
                // Plays only when both flags allow it, e.g. not after castReady and not after
                // releasing a paused player.
                player.setPlayWhenReady(playWhenReady & shouldAutoPlay);
                player.addAnalyticsListener(new EventLogger(trackSelector));
                DefaultHlsPlaylistParserFactory defaultHlsPlaylistParserFactory = new DefaultHlsPlaylistParserFactory();
                HlsMediaSource mediaSource = new HlsMediaSource.Factory(DataSourceFactory.get(context))
                        .setPlaylistParserFactory(defaultHlsPlaylistParserFactory)
                        .createMediaSource(Uri.parse(hlsVideoUri));
                player.addListener(new Player.EventListener() {
                    @Override
                    public void onLoadingChanged(boolean isLoading) {
                    }

                    // Reads the HLS media playlist start. A playlist starting at 5,000,000 µs
                    // gives 5 s. A missing or non-HLS manifest throws, which sets the value to 0
                    // and stops monitoring reports.
                    @Override
                    public void onTimelineChanged(Timeline timeline, int reason) {
                        try {
                            HlsManifest  manifest = (HlsManifest) player.getCurrentManifest();
                            frame_timestamp = manifest.mediaPlaylist.startTimeUs / C.MICROS_PER_SECOND;
                        } catch (Exception e) {
                            frame_timestamp = 0;
                        }
                    }

                    // Compared by reference, so support is logged once per new track array.
                    // Unsupported video or audio is only logged.
                    @Override
                    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
                        if (trackGroups != lastSeenTrackGroupArray) {
                            if (trackSelector != null) {
                                MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
                                if (mappedTrackInfo != null) {
                                    if (mappedTrackInfo.getTypeSupport(C.TRACK_TYPE_VIDEO)
                                            == MappingTrackSelector.MappedTrackInfo.RENDERER_SUPPORT_UNSUPPORTED_TRACKS) {
                                        Log.e("logs", "error_unsupported_video");
                                    }
                                    if (mappedTrackInfo.getTypeSupport(C.TRACK_TYPE_AUDIO)
                                            == MappingTrackSelector.MappedTrackInfo.RENDERER_SUPPORT_UNSUPPORTED_TRACKS) {
                                        Log.e("logs", "error_unsupported_audio");
                                    }
                                }
                                lastSeenTrackGroupArray = trackGroups;
                            }
                        }
                    }

                    @Override
                    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                        // STATE_ENDED moves on to the next program. Only the first playing READY
                        // after a reset, with flagGoodStart cleared by cleanValues, setUpUrl or onStop,
                        // starts the monitoring loop, the start event and the watch-time timer.
                        // Repeated READY states start nothing new.
                        if (playbackState == Player.STATE_ENDED) {
                            changeUrlPlaylist();
                        } else if (playbackState == Player.STATE_READY && playWhenReady) {
                            setStopWatching = true;
                            if (!flagGoodStart) {
                                flagGoodStart = true;
                                is_setup_video = true;
                                monitFunction();
                                sendStartWatching();
                                sendWatchTimeFirst();
                            }
                        }
                        // Runs on every state change, so the quality strip is rebuilt once tracks
                        // become known after preparation.
                        qualityControl();
                    }

                    @Override
                    public void onRepeatModeChanged(int repeatMode) {
                    }

                    @Override
                    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
                    }

                    // Releasing saves the current position. Resolving again with fromStart false
                    // then resumes from that saved position.
                    @Override
                    public void onPlayerError(ExoPlaybackException error) {
                        releasePlayer();
                        downloadRedirectUrl(false);
                    }



                    @Override
                    public void onPositionDiscontinuity(int reason) {
                    }

                    @Override
                    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
                    }

                    @Override
                    public void onSeekProcessed() {

                    }
                });
                // Prepare comes before seek so the seek applies to this media source.
                player.prepare(mediaSource);

                // Read directly from preferences. playerPosition mirrors it, except that fromStart
                // forces 0.
                long startPos = loadPlayerPosition();
                playerPosition = startPos;
                if (!fromStart) {
                    player.seekTo(startPos);
                } else {
                    playerPosition = 0;
                    player.seekTo(0);
                }
                playerControlView.setPlayer(player);
                // Removed before it is added, so the listener stays registered once across
                // rebuilds.
                playerControlView.removeVisibilityListener(this);
                playerControlView.addVisibilityListener(this);
                playerView.setPlayer(player);
                qualityControl();
                playerView.setShowBuffering(PlayerView.SHOW_BUFFERING_ALWAYS);

                // Обновляем полученную позицию главного фрагмента
                if(controllerLimeHorizontalScrollChannels != null) {
                    controllerLimeHorizontalScrollChannels.updateRecyclerPosition(positionChannel);
                }
            }
        }
    }

    /**
     * Fills "=name&" query placeholders with runtime values. A placeholder matches only when
     * followed by '&', so one at the very end of the URL stays as it is. The user agent falls back
     * to an empty string when it cannot be read, and requireContext makes the method usable only
     * while the fragment is attached.
     */
    private String replaceParams(String urlStr){
        String userAgent = "";
        try {
             userAgent = Uri.encode(WebSettings.getDefaultUserAgent(context));
        }catch (Exception e){

        }
        String app_name = "";
        // The app name depends on the package name; any other package leaves it empty.
        switch (requireContext().getPackageName()){
            case "tv.limex.brasilliteandroid":
                app_name = "TV Brasil - TV Ao Vivo";
                break;
            case "tv.limex.us.android":
                app_name = "US TV - Live TV";
                break;
            case "tv.limex.inter":
                app_name = "Limex World TV";
                break;
        }
        Log.d("deneno","app_name " + app_name);
        // Video size is 0×0 until a player reports one. The cache value is nextInt(900000000) +
        // 100000000, so it always falls between 100000000 and 999999999. For example, "w=w&h=h&"
        // with no player becomes "w=0&h=0&". Consent and privacy fields get fixed values.
        return urlStr
                .replace("=app_bundle&", "=tv.limex.us.android&")
                .replace("=did&", "=" + Ua.getDeviceId(context) + "&")
                .replace("=app_store_url&", "=" + Uri.encode("https://play.google.com/store/apps/details?id=tv.limex.us.android") + "&")
                .replace("=app_name&", "=" + Uri.encode(app_name) + "&")
                .replace("=w&", "=" + (player != null && player.getVideoSize() != null ? player.getVideoSize().width : 0) +"&")
                .replace("=h&", "=" + (player != null && player.getVideoSize() != null ? player.getVideoSize().height : 0) +"&")
                .replace("=gdpr_consent&", "=0&")
                .replace("=gdpr&", "=1&")
                .replace("=ic&", "=IAB1-5&")
                .replace("=us_privacy&", "=1N-N&")
                .replace("=channel_name&", "=" + Uri.encode(channelName) + "&")
                .replace("=ip&", "=" + StaticMethods.getRealIpAddress(context) + "&")
                .replace("=ua&", "=" + userAgent + "&")
                .replace("=cb&", "=" + (new Random().nextInt((999999999 - 100000000) + 1) + 100000000) + "&")
                .replace("=app_platform&", "=android&")
                .replace("=app_ver&", "=" + BuildConfig.VERSION_NAME + "&");
    }

    /**
     * Set by initializePlayer and sent with statistics. releasePlayer destroys the web view only
     * when the last build used one. The value is null before the first build.
     */
    private PlayerType playerType;

    /**
     * Resolves hlsVideoUri and then builds the player. The observer is bound to this fragment's
     * lifecycle, so the result is delivered only while the fragment is started.
     * isPlayerStartPosition is passed on as initializePlayer's fromStart.
     */
    private void downloadRedirectUrl(boolean isPlayerStartPosition){
        if (redirectStreamRequested != null) {
            redirectStreamRequested.redirectStreamLiveData.removeObserver(redirectObserver);
        }
        redirectStreamRequested = new RedirectStreamRequested(hlsVideoUri);
        redirectObserver = new Observer<String>() {
            // A null result keeps the current URL, and the player is still built from it.
            @Override
            public void onChanged(String s) {
                if (s != null) {
                    hlsVideoUri = replaceParams(s);
                }
                initializePlayer(isPlayerStartPosition);
                // Detaching after the first value means a later value from the same LiveData does
                // not rebuild the player.
                redirectStreamRequested.redirectStreamLiveData.removeObserver(this);
            }
        };
        redirectStreamRequested.redirectStreamLiveData.observe(this, redirectObserver);
        redirectStreamRequested.requestStreamUrl();
    }

    /**
     * Sends the start event when all three flags are set, then clears them and remembers the title
     * and start. When only the video is ready and no event has been sent yet, it arms a 5-second
     * fallback. When title and start arrive later, it resends only if neither matches the
     * remembered pair: a new title with the same start counts as the same program.
     */
    private void sendStartWatching() {
        if (is_setup_start & is_setup_title & is_setup_video) {
            if (context != null) {
                removeRunnableStartWatchingError();
                String id = channelHash.getId(positionChannel);
                String channelName = channelHash.getChannelName(id);
                String timeZone = Times.getTimeZone(context);
                String timeZoneForChannel = channelHash.getChannelFromChannelId(id).getTimeZone();
                String newStart = start;
                is_setup_video = false;
                is_setup_title = false;
                is_setup_start = false;
                is_event_has_sending = true;
                memoryTitle = this.title;
                memoryStart = newStart;
                if (exoPosition.getText().toString().length() == 0) {
                    // Текущее
                    newStart = null;
                }
                PlayerMode playerMode = archiveFlag ? PlayerMode.Archive : PlayerMode.Online;
                ApplicationStatistic.sendStartWatchingBase(context, false, programInformation.getText().toString(), newStart, id, channelName, playerType, false, false, false, true, timeZone, timeZoneForChannel, playerMode);
            }
        } else {
            // Each call restarts the timer, so the fallback fires 5 s after the last call that had
            // video but was missing data.
            if (is_setup_video & !is_event_has_sending) {

                if (handlerStartWatchingErrorEpg == null) handlerStartWatchingErrorEpg = new Handler();
                if (runnableStartWatchingErrorEpg == null) {
                    runnableStartWatchingErrorEpg = () -> {
                        is_setup_video = true;
                        is_setup_title = true;
                        is_setup_start = true;
                        sendStartWatching();
                    };
                }
                removeRunnableStartWatchingError();
                handlerStartWatchingErrorEpg.postDelayed(runnableStartWatchingErrorEpg, default_error_yandex_epg_stat);

            } else if (is_setup_start & is_setup_title) {
                // Before the first event, memoryStart and memoryTitle are null, so nothing happens
                // here.
                if (memoryStart != null & start != null & memoryTitle != null & title != null) {
                    boolean sameProgram = memoryStart.trim().equals(start) | memoryTitle.trim().equals(title);
                    if (sameProgram) {
                        is_setup_title = false;
                        is_setup_start = false;
                    } else {
                        is_setup_video = true;
                        is_setup_title = true;
                        is_setup_start = true;
                        sendStartWatching();
                    }
                }
            }
        }
    }

    /**
     * The handler is null until the first fallback is armed; the resulting exception is caught.
     */
    private void removeRunnableStartWatchingError(){
        try{
            handlerStartWatchingErrorEpg.removeCallbacks(runnableStartWatchingErrorEpg);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Both runnables call sendWatchTime. The pause pair fires only the first report; the other
     * pair reschedules itself.
     */
    private void initializationHandlerWatchTime() {
        runnableWatchTime = () -> {
            sendWatchTime();
        };
        handlerWatchTime = new Handler();

        runnableWatchTimePause = () -> sendWatchTime();
        handlerWatchTimePause = new Handler();
    }

    /**
     * With READY at 0 s, reports go out at 30, 90 and 150 s, and so on, until
     * stopWatchTimeStatitics.
     */
    private void sendWatchTimeFirst() {
        try{
            handlerWatchTimePause.postDelayed(runnableWatchTimePause, timeout_statitics_lime_pause);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes before posting, so only one repeat is ever queued. A failed report stops the repeat.
     */
    private void sendWatchTime() {
        try {
            handlerWatchTime.removeCallbacks(runnableWatchTime);
            try {
                sendWatchTimeStatitics();
                handlerWatchTime.postDelayed(runnableWatchTime, timeout_statitics_lime);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the channel at positionChannel at send time, so a report after a channel switch uses
     * the new channel.
     */
    private void sendWatchTimeStatitics(){
        String id = channelHash.getId(positionChannel);
        String channelName = channelHash.getChannelName(id);
        String timeZone = Times.getTimeZone(context);
        String timeZoneForChannel = channelHash.getChannelFromChannelId(id).getTimeZone();
        ApplicationStatistic.sendTimeWatchingBase(context, id, false, channelName, playerType, false,false, false, false, false, true, timeZone, timeZoneForChannel);
    }

    /**
     * Cancels both the first-report and the repeating timers. Null checks allow calls before
     * initializationHandlerWatchTime.
     */
    private void stopWatchTimeStatitics(){
        try {
            if (handlerWatchTime != null & runnableWatchTime != null) {
                handlerWatchTime.removeCallbacks(runnableWatchTime);
            }
            if (handlerWatchTimePause != null & runnableWatchTimePause != null) {
                handlerWatchTimePause.removeCallbacks(runnableWatchTimePause);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Reuses the EPG dialog layout with "Error" as the title and the message as the body. Without
     * a context nothing is shown.
     */
    private void openDialogError(String error){
        if(context != null) {
            final Dialog dialog = new Dialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_epg);
            TextView textViewName = dialog.findViewById(R.id.text_view_dialog_epg_tv_name);
            textViewName.setText("Error");
            TextView textViewEpg = dialog.findViewById(R.id.text_view_dialog_epg_tv_epg);
            textViewEpg.setText(error);
            TextView textViewButton = dialog.findViewById(R.id.text_view_dialog_epg_tv_button);
            textViewButton.setOnClickListener(view -> dialog.dismiss());
            dialog.show();
        }
    }

    /**
     * Reads the same key that startService and savePlayerPosition write; 0 when nothing is stored.
     */
    private long loadPlayerPosition() {
        SharedPreferences sp = context.getSharedPreferences("mysettings", Context.MODE_PRIVATE);
        return sp.getLong("player_pos_on_window", 0);
    }

    /**
     * Static, so writes from every PlayerFragment instance share one queue and run in call order.
     */
    private static final ExecutorService playerPositionWriter = Executors.newSingleThreadExecutor();

    /**
     * Writes on a worker thread, so a read right after may still return the earlier value. The
     * writes run one at a time in call order, so the last position saved is the one kept.
     */
    private void savePlayerPosition(long pos) {
        playerPositionWriter.execute(() -> {
            SharedPreferences sp = context.getSharedPreferences("mysettings", Context.MODE_PRIVATE);
            SharedPreferences.Editor ed = sp.edit();
            ed.putLong("player_pos_on_window", pos);
            ed.apply();
            ed.commit();
        });
    }

    /**
     * Saves the position through the ordered writer, keeps the play state for the next build, and
     * releases the player and its selector. The web view is destroyed only when the last build
     * used one. playerType is left as it was.
     */
    public void releasePlayer() {
        requestYandexStopWatching();
        if (player != null) {
            savePlayerPosition(player.getCurrentPosition());
            shouldAutoPlay = player.getPlayWhenReady();
            player.release();
            player = null;
            trackSelector = null;
        }
        if (playerType == PlayerType.WebView) {
            if (webView != null) {
                webView.destroy();
                webView = null;
            }
        }
    }

    /**
     * From API 24 on (Util.SDK_INT > M), the player is built here and released in onStop. On API
     * 23 and below, onResume and onPause do it.
     */
    @Override
    public void onStart() {
        super.onStart();
        stopService();
        if (Util.SDK_INT > Build.VERSION_CODES.M) {
            downloadRedirectUrl(false);
        }
    }

    /**
     * Loads stored parameters first, so a restore with need_to_update true sets the URLs before
     * resolution. On newer APIs it resolves again only when no player exists and no request is
     * loading.
     */
    @Override
    public void onResume() {
        super.onResume();
        loadParametersPlayer();
        stopService();
        if (Util.SDK_INT <= Build.VERSION_CODES.M && player == null) {
            downloadRedirectUrl(false);
        } else if (player == null && redirectStreamRequested != null && !redirectStreamRequested.isLoading()) {
            downloadRedirectUrl(false);
        }
    }

    /**
     * Only resets setStopWatching, which the next playing READY sets again.
     */
    private void requestYandexStopWatching() {
        if (setStopWatching) {
            setStopWatching = false;
        }
    }

    /**
     * need_to_update=true and the saved parameters let loadParametersPlayer restore this state on
     * the next resume.
     */
    @Override
    public void onPause() {
        super.onPause();
        requestYandexStopWatching();
        if (Util.SDK_INT <= Build.VERSION_CODES.M) {
            releasePlayer();
        }
        setNeedUpdateFlag(true);
        saveParametersPlayer();
    }

    /**
     * flagGoodStart is reset so that the next READY restarts monitoring and watch-time reports.
     * Both are stopped here.
     */
    @Override
    public void onStop() {
        super.onStop();
        requestYandexStopWatching();
        if (Util.SDK_INT > Build.VERSION_CODES.M) {
            releasePlayer();
        }
        try {
            flagGoodStart = false;
            stopMonit();
            stopWatchTimeStatitics();
        } catch (Exception e) {
            e.printStackTrace();
        }
        setNeedUpdateFlag(true);
        saveParametersPlayer();
    }

    /**
     * Each call writes on a new thread.
     */
    private void setNeedUpdateFlag(boolean value) {
        new Thread(() -> {
            SharedPreferences sp = context.getSharedPreferences("mysettings", Context.MODE_PRIVATE);
            SharedPreferences.Editor ed = sp.edit();
            ed.putBoolean("need_to_update", value);
            ed.apply();
            ed.commit();
        }).start();
    }

    /**
     * Last start position, stored under "playerPosition" by saveParametersPlayer. It is separate
     * from the window key used for seeking.
     */
    private long playerPosition = 0;

    /**
     * Sound and brightness settings are reloaded on every call. The rest is restored only when
     * need_to_update is true. A missing playlist JSON leaves archivePlaylist as it was, while
     * missing start/stop or program JSON gives empty lists. The stored URL is passed through
     * replaceParams again.
     */
    private void loadParametersPlayer() {
        boolean needToUpdate = true;
        if (context != null) {
            SharedPreferences sp = context.getSharedPreferences("mysettings", Context.MODE_PRIVATE);
            brightnessFlag = StaticMethods.loadBrightnessSettings(context);
            soundFlag = StaticMethods.loadSoundSettings(context);
            needToUpdate = sp.getBoolean("need_to_update", false);
            if (needToUpdate) {
                width_add = sp.getInt("width_add", 0);
                height_add = sp.getInt("height_add", 0);
                archive_position = sp.getInt("archive_position", -1);
                playerPosition = sp.getLong("playerPosition", 0);
                isFullVideo = sp.getBoolean("isFullVideo", false);
                shouldAutoPlay = sp.getBoolean("shouldAutoPlay", false);
                controll_view_flag = sp.getBoolean("controll_view_flag", false);
                epg_info = sp.getString("epg_info", null);
                stopWatchTimeStatitics();
                hlsVideoUri = replaceParams(sp.getString("hlsVideoUri", ""));
                archive_url = sp.getString("archive_url", "");
                url_online = sp.getString("url_online", "");
                url_web = sp.getString("url_web", "");
                this_key = sp.getString("this_key", "");
                String archiveStartStopJson = sp.getString("archiveStartStop", null);
                String archivePlaylistJson = sp.getString("archivePlaylist", null);
                String tvChannelProgramJson = sp.getString("tvChannelProgram", null);
                Gson gson = new Gson();
                if (archiveStartStopJson != null) {
                    // The Gson TypeToken keeps the generic element type, so the list holds
                    // Strings.
                    archiveStartStop = gson.fromJson(archiveStartStopJson, new TypeToken<List<String>>() {
                    }.getType());
                } else {
                    archiveStartStop = new ArrayList<>();
                }
                if (archivePlaylistJson != null) {
                    archivePlaylist = gson.fromJson(archivePlaylistJson, new TypeToken<List<String>>() {
                    }.getType());
                }
                if (tvChannelProgramJson != null) {
                    tvChannelProgram = gson.fromJson(tvChannelProgramJson, new TypeToken<List<TvChannelProgram>>() {
                    }.getType());
                } else {
                    tvChannelProgram = new ArrayList<>();
                }
            }
        }
    }

    /**
     * Runs on a new thread and reads the fields when the thread runs, not when it is started.
     * Lists are stored as Gson JSON, and any exception is swallowed.
     */
    private void saveParametersPlayer() {
        new Thread(() -> {
            try {
                SharedPreferences sp = context.getSharedPreferences("mysettings", Context.MODE_PRIVATE);
                SharedPreferences.Editor ed = sp.edit();
                ed.putInt("basicQualityPosition", basicQualityPosition);
                ed.putInt("basicScreenPosition", basicScreenPosition);
                ed.putInt("width_add", width_add);
                ed.putInt("height_add", height_add);
                ed.putInt("archive_position", archive_position);
                ed.putLong("playerPosition", playerPosition);
                ed.putBoolean("isFullVideo", isFullVideo);
                ed.putBoolean("shouldAutoPlay", shouldAutoPlay);
                ed.putBoolean("controll_view_flag", controll_view_flag);
                ed.putString("epg_info", epg_info);
                ed.putString("hlsVideoUri", hlsVideoUri);
                ed.putString("archive_url", archive_url);
                ed.putString("url_online", url_online);
                ed.putString("url_web", url_web);
                ed.putString("this_key", this_key);
                Gson gson = new Gson();
                ed.putString("archiveStartStop", gson.toJson(archiveStartStop));
                ed.putString("archivePlaylist", gson.toJson(archivePlaylist));
                ed.putString("tvChannelProgram", gson.toJson(tvChannelProgram));
                ed.apply();
                ed.commit();
            }catch (Exception e){
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * Needs a player with mapped track info. It enables the video renderer, then applies
     * videoOverride or clears overrides to return to adaptive selection.
     */
    private void setVideoQuality() {
        DefaultTrackSelector.ParametersBuilder parametersBuilder =
                trackSelector.buildUponParameters();
        MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
        TrackGroupArray trackArray = mappedTrackInfo.getTrackGroups(rendererVideoIndex);
        parametersBuilder.setRendererDisabled(rendererVideoIndex, false);
        if (videoOverride != null) {
            parametersBuilder.setSelectionOverride(rendererVideoIndex, trackArray, videoOverride);
        } else {
            parametersBuilder.clearSelectionOverrides(rendererVideoIndex);
        }
        trackSelector.setParameters(parametersBuilder);
    }

    /**
     * Builds quality labels from every video track across groups. The button is shown only when
     * there is more than one track. The start index comes from the saved per-channel choice in
     * manual mode, or from the presets when the user has not chosen one this stream and manual
     * mode is off or nothing is saved (-1).
     */
    private void qualityControl() {
        if (player == null) {
            return;
        }
        MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
        if (mappedTrackInfo == null) {
            return;
        }

        List<Integer> trackSelections = new ArrayList<>();
        List<String> tracks = new ArrayList<>();
        // A new provider on each call turns formats into names such as resolution and bitrate.
        trackNameProvider = new DefaultTrackNameProvider(getResources());

        for (int rendererIndex = 0; rendererIndex < mappedTrackInfo.getRendererCount(); rendererIndex++) {
            TrackGroupArray trackGroups = mappedTrackInfo.getTrackGroups(rendererIndex);
            if (trackGroups.length == 0) {
                continue;
            }
            int trackType = player.getRendererType(rendererIndex);
            switch (trackType) {
                case C.TRACK_TYPE_VIDEO:
                    rendererVideoIndex = rendererIndex;
                    // Reads the existing override, so nothing changes when the position below
                    // stays 0.
                    videoOverride = trackSelector.getParameters().getSelectionOverride(rendererIndex, trackGroups);
                    for (int i = 0; i < trackGroups.length; i++) {
                        TrackGroup trackGroup = trackGroups.get(i);
                        for (int j = 0; j < trackGroup.length; j++) {
                            groupIndex = i;
                            trackSelections.add(j);
                            tracks.add(trackNameProvider.getTrackName(trackGroup.getFormat(j)));
                        }
                    }
                    break;
                case C.TRACK_TYPE_AUDIO:
                    // Only the audio renderer's index is recorded; the case falls through to the
                    // break.
                    rendererAudioIndex = rendererIndex;
                case C.TRACK_TYPE_UNKNOWN:
                case C.TRACK_TYPE_DEFAULT:
                default:
                    // do nothing
                    break;
            }
        }

        if (tracks.size() > 1) {
            buttonQuality.setVisibility(View.VISIBLE);

            // One slot longer than the track list: index 0 holds AUTO.
            String[] values = new String[trackSelections.size() + 1];
            String[] heights = new String[trackSelections.size() + 1];
            for (int i = 0; i < trackSelections.size() + 1; i++) {
                if (i == 0) {
                    values[0] = " AUTO";
                    heights[0] = "0";
                } else {
                    try {
                        // Takes the height from a track name such as "1280 × 720, 2.50 Mbps": the
                        // part before ',' split on '×' gives " 720", shown as " 720p". On a parse
                        // failure the full track name becomes the label and its height is "0".
                        String height = tracks.get(i - 1).split(",")[0].split("×")[1];
                        // Label and height for track i - 1.
                        values[i] = height + "p";
                        heights[i] = height;
                    }catch (Exception e) {
                        e.printStackTrace();

                        heights[i] = "0";
                        values[i] = tracks.get(i - 1);
                    }
                }
            }

            // Compares the first and last listed heights to see which end of the list is higher.
            // When either cannot be parsed, 1 and 2 are used, so "high" picks the last entry and
            // "low" the first.
            float firstHeight;
            float lastHeight;
            try {
                firstHeight = Float.parseFloat(heights[1]);
                lastHeight = Float.parseFloat(heights[heights.length - 1]);
            }catch (Exception e){
                firstHeight = 1;
                lastHeight = 2;
            }

            // Переменные настойки
            boolean autoFlag = true;
            // Defaults are used when there is no context. A preset key that is missing unboxes
            // null, throws NullPointerException, and sets AUTO through the catch below.
            boolean highFlag = false;
            boolean lowFlag = false;
            boolean propertyFlag = true;

            try {
                if (context != null) {
                    HashMap<String, Boolean> map = StaticMethods.loadParametersSettings(context);
                    autoFlag = map.get("AUTO_VIDEO");
                    highFlag = map.get("HIGH_VIDEO");
                    lowFlag = map.get("LOW_VIDEO");
                    propertyFlag = map.get("MANUAL_VIDEO");
                }

                if (propertyFlag) {
                    // Loaded per channel key. -1 means this channel has no saved choice.
                    basicQualityPosition = StaticMethods.loadQualityFromKey(context, this_key);
                }


                // Single & and | evaluate both sides. The presets apply only before a user choice
                // this stream, and only when manual mode is off or no choice is saved.
                if (!on_changed & (!propertyFlag | basicQualityPosition == -1)) {
                    // Если устанвоки по сохранению качества нет т.е. автоматическое или еще этот канал не открывали.
                    if (autoFlag) {
                        // With heights 360, 720 and 1080 the "high" preset gives 1080 > 360, so
                        // position 3 (1080p); "low" gives 1080 < 360 false, so position 1 (360p).
                        basicQualityPosition = 0;
                    } else if (highFlag) {
                        if (lastHeight > firstHeight) {
                            basicQualityPosition = tracks.size();
                        } else {
                            basicQualityPosition = 1;
                        }
                    } else if (lowFlag) {
                        if (lastHeight < firstHeight) {
                            basicQualityPosition = tracks.size();
                        } else {
                            basicQualityPosition = 1;
                        }
                    }
                }
            }catch (NullPointerException e){
                basicQualityPosition = 0;
            }
            // A saved position past this stream's entries, or none (-1) left by the presets, is AUTO.
            if (basicQualityPosition < 0 || basicQualityPosition > trackSelections.size()) {
                // Keeps values[basicQualityPosition] and trackSelections.get(position - 1) inside
                // the arrays.
                basicQualityPosition = 0;
            }

            // A non-zero position selects that track in groupIndex. Position 0 applies nothing
            // here, so the selector keeps whatever it already has.
            if (basicQualityPosition != 0) {
                videoOverride = new DefaultTrackSelector.SelectionOverride(groupIndex, trackSelections.get(basicQualityPosition - 1));
                setVideoQuality();
            }
            buttonQuality.setText(values[basicQualityPosition]);
            boolean finalPropertyFlag = propertyFlag;
            // The listener keeps the arrays and the manual flag from this call until the next
            // qualityControl replaces it.
            buttonQuality.setOnClickListener(view -> setVideoQualityFunction(values, trackSelections, finalPropertyFlag));
        } else {
            qualityViewIsGone();
        }
    }

    /**
     * Cancels the strip's auto-hide. The handler is null before onCreateView, and that exception
     * is caught.
     */
    private void removeQualityHandler(){
        try{
            handlerQualityVisibile.removeCallbacks(runnableQualityVisible);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Toggles the quality strip. Opening it hides the controls, schedules the auto-hide and adds
     * one label per entry, tagged with its index and given the id index+314. The current choice is
     * shown larger with a shadow. A tap stores the choice per channel in manual mode, applies the
     * override (none for AUTO), marks on_changed and closes the strip.
     */
    private void setVideoQualityFunction(String[] subSourcesQuality, List<Integer> trackSelections, boolean propertyFlag) {
        if (horizontalScrollViewFragmentPlayer.getVisibility() == View.VISIBLE) {
            horizontalScrollViewFragmentPlayer.setVisibility(View.GONE);
            removeQualityHandler();
        } else {
            playerControlView.hide();
            relativeLayoutPlayerControl.setVisibility(View.GONE);
            linearLayoutFragmentPlayerQualityControl.removeAllViews();
            horizontalScrollViewFragmentPlayer.setVisibility(View.VISIBLE);
            handlerQualityVisibile.postDelayed(runnableQualityVisible, handlerQualityLimit);
            for (int i = 0; i < subSourcesQuality.length; i++) {
                final TextView textView = (TextView) getLayoutInflater().inflate(R.layout.text_view_quality, null);
                textView.setTextColor(getResources().getColor(R.color.colorWhite));
                textView.setText(subSourcesQuality[i]);
                textView.setTextSize(14);
                textView.setTag(i);
                textView.setId(i + 314);
                if (basicQualityPosition == i) {
                    textView.setShadowLayer(2, 0, 0, Color.WHITE);
                    textView.setTextSize(16);
                }
                textView.setOnClickListener(v -> {
                    try {
                        basicQualityPosition = (int) textView.getTag();
                        if (propertyFlag) {
                            StaticMethods.saveQualityFromKey(context, this_key, basicQualityPosition);
                        }
                        videoOverride = null;
                        if (basicQualityPosition != 0) {
                            videoOverride = new DefaultTrackSelector.SelectionOverride(groupIndex, trackSelections.get(basicQualityPosition - 1));
                        }
                        setVideoQuality();
                        on_changed = true;
                        horizontalScrollViewFragmentPlayer.setVisibility(View.GONE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
                linearLayoutFragmentPlayerQualityControl.addView(textView);
            }
        }
    }

    /**
     * With one track or none there is nothing to choose, so both the strip and the button are
     * hidden.
     */
    private void qualityViewIsGone() {
        horizontalScrollViewFragmentPlayer.setVisibility(View.GONE);
        buttonQuality.setVisibility(View.GONE);
    }

    /**
     * Cycles the resize mode; at 10, the increment to 11 wraps to 0 inside setUpVideoResize before
     * anything is saved. The mode is saved per channel only when the proportion setting is on.
     */
    private void changeVideoResize() {
        basicScreenPosition++;
        setUpVideoResize();
        try {
            if (context != null) {
                proportionFlag = StaticMethods.loadProportionSettings(context);
                if (proportionFlag) {
                    StaticMethods.saveScreenFromKey(context, this_key, basicScreenPosition);
                }
            }
        }catch (NullPointerException e){
            e.printStackTrace();
        }
    }

    /**
     * Loads the channel's saved mode when the proportion setting is on, uses 0 without a context,
     * and applies the mode. Exceptions are swallowed.
     */
    private void loadBasicVideoResize() {
        try{
            if (context != null) {
                proportionFlag = StaticMethods.loadProportionSettings(context);
                if (proportionFlag) {
                    basicScreenPosition = StaticMethods.loadScreenFromKey(context, this_key);
                }
            } else {
                basicScreenPosition = 0;
            }
            setUpVideoResize();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private int width_add = 0;
    private int height_add = 0;

    /**
     * Maps modes to layouts: 0 fit, 1 fill, 2 to 4 a 4:3, 16:9 or 2:1 box fitted to the screen, 5
     * to 10 those ratios enlarged by 15 or 30 percent. Outside full-fragment mode it always fits.
     */
    void setUpVideoResize() {
        if (basicScreenPosition > 10) {
            basicScreenPosition = 0;
        }
        if (isFullFragmentVideo) {
            switch (basicScreenPosition) {
                case 0:
                    setVideoOnBase();
                    break;
                case 1:
                    setVideoOnFull();
                    break;
                case 2:
                    setVideoNonMVideo(4, 3);
                    break;
                case 3:
                    setVideoNonMVideo(16, 9);
                    break;
                case 4:
                    setVideoNonMVideo(2, 1);
                    break;
                case 5:
                    setVideoFullPercent(4, 3, 15);
                    break;
                case 6:
                    setVideoFullPercent(4, 3, 30);
                    break;
                case 7:
                    setVideoFullPercent(16, 9, 15);
                    break;
                case 8:
                    setVideoFullPercent(16, 9, 30);
                    break;
                case 9:
                    setVideoFullPercent(2, 1, 15);
                    break;
                case 10:
                    setVideoFullPercent(2, 1, 30);
                    break;
            }
        }else{
            setVideoOnBase();
        }
    }

    /**
     * Stretches the video to fill the whole parent.
     */
    private void setVideoOnFull() {
        playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER);
        playerView.setLayoutParams(params);
    }

    /**
     * Wraps the content, centred, keeping the video's own aspect ratio.
     */
    private void setVideoOnBase() {
        playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        playerView.setLayoutParams(params);
    }

    /**
     * Enlarges the screen size by a percentage, then fits the ratio, so the frame extends past the
     * screen and is centred. Division by 100 comes first and truncates. Landscape 2340×1080 at
     * 15%: height 1080+150 = 1230, width 1230*16/9 = 2186, so 2186×1230.
     */
    private void setVideoFullPercent(int x, int y, int percent) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int this_h = metrics.heightPixels;
        int this_w = metrics.widthPixels;
        int full_h = this_h / 100 * percent;
        int full_w = this_w / 100 * percent;
        int this_h_full = this_h + full_h;
        int this_w_full = this_w + full_w;
        if (this_w_full < this_h_full) {
            setVideoResize(this_w_full, this_w_full * y / x);
        } else {
            this_w_full = this_h_full * x / y;
            setVideoResize(this_w_full, this_h_full);
        }
    }

    /**
     * Fits a box of ratio x:y inside the screen. Landscape 2340×1080 at 4:3 gives 1440×1080;
     * portrait 1080×2340 at 16:9 gives 1080×607.
     */
    private void setVideoNonMVideo(int x, int y) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int this_h = metrics.heightPixels;
        int this_w = metrics.widthPixels;
        if (this_w < this_h) {
            setVideoResize(this_w, this_w * y / x);
        } else {
            int this_w_new = this_h * x / y;
            setVideoResize(this_w_new, this_h);
        }
    }

    /**
     * A fixed pixel size, with the video stretched to fill it.
     */
    private void setVideoResize(float x, float y) {
        playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) x, (int) y, Gravity.CENTER);
        playerView.setLayoutParams(params);
    }

    /**
     * Opens the premium dialog while casting is not allowed; otherwise the tap does nothing.
     */
    private void fakeCastBtnFunction() {
        if (!chromeCastIsAllow) {
            if (videoPlayerInterface != null) {
                videoPlayerInterface.openPremiumDialog();
            }
        }
    }

    /**
     * Exceptions are swallowed, including one caused by a host not yet set when this runs in
     * onCreateView.
     */
    private void initializationCastTranslation() {
        try {

            CastButtonFactory.setUpMediaRouteButton(getActivity(), castBtn);
            videoPlayerInterface.initializationCastFunction(channelName,hlsVideoUri,channelImageUrl);
        } catch (Exception e) {
        }
    }

    /**
     * Sends the current channel name, URL and image to the host's cast setup again.
     */
    public void reinitializationCastFunction(){
        try{
            videoPlayerInterface.initializationCastFunction(channelName,hlsVideoUri,channelImageUrl);
        }catch (Exception e){

        }
    }

    /**
     * Gives the host the current URL after each new stream; failures are ignored.
     */
    private void updateCastTranslation() {
        try {
            videoPlayerInterface.updateCastFunction(channelName, hlsVideoUri,channelImageUrl);
        } catch (Exception e) {
        }
    }

    /**
     * Pauses local playback and swaps the player controls for the cast panel. castStop restores
     * them.
     */
    public void castReady() {
        isCastPlaying = true;
        setPlayWhenReady(false);
        layoutPlaypause.setVisibility(View.GONE);
        buttonBack.setVisibility(View.INVISIBLE);
        buttonCrop.setVisibility(View.GONE);
        controllerCast.setVisibility(View.VISIBLE);
        playerView.setVisibility(View.GONE);
        windowScreenButton.setVisibility(View.GONE);
        castBtn.setVisibility(View.GONE);
    }

    /**
     * Reverses castReady. It resumes local playback when a player exists; without one, the true
     * flag is stored for the next build.
     */
    public void castStop() {
        isCastPlaying = false;
        setPlayWhenReady(true);
        layoutPlaypause.setVisibility(View.VISIBLE);
        buttonBack.setVisibility(View.VISIBLE);
        buttonCrop.setVisibility(View.VISIBLE);
        controllerCast.setVisibility(View.GONE);
        playerView.setVisibility(View.VISIBLE);
        windowScreenButton.setVisibility(View.VISIBLE);
        castBtn.setVisibility(View.VISIBLE);
    }
}
