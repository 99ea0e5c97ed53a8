package tv.mejor.mejortv.Fragments;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.common.images.WebImage;

import java.util.List;

import tv.mejor.mejortv.Activities.MainActivity;
import tv.mejor.mejortv.Application.LimeApplication;
import tv.mejor.mejortv.Classes.StaticMethods;
import tv.mejor.mejortv.Controllers.ControllerChannels;
import tv.mejor.mejortv.Data.TvChannel;
import tv.mejor.mejortv.Data.TvChannelProgram;
import tv.mejor.mejortv.Interfaces.IChannelOpener;
import tv.mejor.mejortv.R;

/**
 * Hosts PlayerFragment: opens the first channel in it, switches channels, plays what its playlist
 * reports, and does the window, ads and cast work that it asks for.
 */
public class VideoFragment extends Fragment implements PlayerFragment.VideoPlayerInterface, IChannelOpener, SessionManagerListener<CastSession> {

    public static float player_width;
    public static float player_height;
    /**
     * Swipe distance in px for one volume or brightness step.
     */
    public static float sound_diff;

    private ControllerChannels controllerChannels;
    private PlayerFragment playerFragment;
    private int position = 0;
    private String castChannelName;
    private String castUrl;
    private String castImageUrl;
    private CastSession castSession;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_video, container, false);
        sound_diff = 20 * getResources().getDisplayMetrics().density;
        view.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            player_width = right - left;
            player_height = bottom - top;
        });
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        controllerChannels = ((LimeApplication) requireActivity().getApplication()).getControllerChannels();
        if (controllerChannels.getChannelViews() == null) {
            return;
        }
        if (savedInstanceState == null) {
            playerFragment = PlayerFragment.createVideoFragment();
            playerFragment.setArguments(channelArguments(position));
            getChildFragmentManager().beginTransaction().add(R.id.player_fragment_container, playerFragment).commit();
        } else {
            // The restored player holds the arguments of the channel it played last.
            playerFragment = (PlayerFragment) getChildFragmentManager().findFragmentById(R.id.player_fragment_container);
            if (playerFragment == null) {
                return;
            }
            position = playerFragment.getArguments().getInt(PlayerFragment.POSVIDEO_KEY);
        }
        playerFragment.setVideoPlayerInterface(this);
        playerFragment.setChannelOpener(this);
        TvChannel channel = controllerChannels.getChannelViews().get(position);
        // The player's views exist once the transaction has run.
        view.post(() -> {
            showCurrentProgram(channel);
            showControls();
        });
    }

    private Bundle channelArguments(int position) {
        TvChannel channel = controllerChannels.getChannelViews().get(position);
        Bundle args = new Bundle();
        args.putString(PlayerFragment.URL_KEY, channel.getUrl());
        args.putString(PlayerFragment.URL_WEB_KEY, channel.getUrl_web());
        args.putString(PlayerFragment.CHANNELID_KEY, channel.getId());
        args.putInt(PlayerFragment.POSVIDEO_KEY, position);
        args.putString(PlayerFragment.CHANNEL_NAME_KEY, channel.getName());
        args.putString(PlayerFragment.CHANNEL_IMAGE_KEY, channel.getImage());
        args.putSerializable(PlayerFragment.CHANNEL_HASH_KEY, controllerChannels.getChannelHash());
        return args;
    }

    /**
     * Shows the program airing now on the channel; with none, no title or info button.
     */
    private void showCurrentProgram(TvChannel channel) {
        if (channel.getPrograms() != null) {
            for (TvChannelProgram program : channel.getPrograms()) {
                if (StaticMethods.itIsCurrentTimeProgram(program.getStart(), program.getStop())) {
                    playerFragment.setUpTitleEpg(program.getTvChannelTitle(), program.getTvChannelDescription());
                    playerFragment.setStartStop(program.getStart(), program.getStop());
                    return;
                }
            }
        }
        playerFragment.setUpTitleEpg(null, null);
    }

    /**
     * The control panel in full-fragment mode, the channel buttons out of it.
     */
    private void showControls() {
        playerFragment.setControlVisible(playerFragment.isFullFragmentVideo());
    }

    @Override
    public void openChannel(int position, String vcid) {
        this.position = position;
        TvChannel channel = controllerChannels.getChannelHash().getChannelFromChannelId(vcid);
        playerFragment.updatePlayerFragment(channel.getUrl(), channel.getUrl_web(), channel.getId(), position, channel.getName(), controllerChannels.getChannelHash(), channel.getImage());
        // A recreated activity restores the player with these arguments.
        playerFragment.getArguments().putAll(channelArguments(position));
        showCurrentProgram(channel);
        showControls();
    }

    /**
     * Opens the next channel, after the last one the first.
     */
    @Override
    public void onSwapLeft() {
        List<TvChannel> channels = controllerChannels.getChannelViews();
        int next = (position + 1) % channels.size();
        openChannel(next, channels.get(next).getId());
    }

    /**
     * Opens the previous channel, before the first one the last.
     */
    @Override
    public void onSwapRight() {
        List<TvChannel> channels = controllerChannels.getChannelViews();
        int previous = (position + channels.size() - 1) % channels.size();
        openChannel(previous, channels.get(previous).getId());
    }

    /**
     * Plays the program the playlist moved to: the channel's own URL is live, any other an archive.
     * Position -1 means back to live, with the program airing now.
     */
    @Override
    public void onPlayListChange(int position, String url, String newTitle, String newInfo, String start, String stop) {
        TvChannel channel = controllerChannels.getChannelViews().get(this.position);
        playerFragment.setUpUrl(url, !url.equals(channel.getUrl()));
        if (position == -1) {
            showCurrentProgram(channel);
        } else {
            playerFragment.setUpTitleEpg(newTitle, newInfo);
            playerFragment.setStartStop(start, stop);
        }
    }

    @Override
    public void onFullClick() {
        playerFragment.setIconFull();
        setOnHideNavigation();
    }

    @Override
    public void unFullVideo() {
        playerFragment.setIconUnFull();
        requireActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
    }

    @Override
    public void onFullFragmentClickListener() {
        playerFragment.setFullFragmentInformation(true);
        showControls();
    }

    @Override
    public void backButton() {
        playerFragment.setFullFragmentInformation(false);
        showControls();
    }

    @Override
    public void setOnHideNavigation() {
        requireActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    @Override
    public void adsAfterPause() {
        ((MainActivity) requireActivity()).showInterstitial();
    }

    @Override
    public void closeVideo(boolean firstStart) {
        getChildFragmentManager().beginTransaction().remove(playerFragment).commit();
    }

    /**
     * Cast is part of premium, which cannot be bought here: the dialog only says so.
     */
    @Override
    public void openPremiumDialog() {
        new AlertDialog.Builder(requireContext())
                .setMessage(R.string.cast_premium)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * Moves the window's brightness one tenth up or down, starting from one half.
     */
    @Override
    public void changeBrigness(boolean up) {
        Window window = requireActivity().getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        float brightness = params.screenBrightness < 0 ? 0.5f : params.screenBrightness;
        params.screenBrightness = Math.max(0f, Math.min(1f, brightness + (up ? 0.1f : -0.1f)));
        window.setAttributes(params);
        playerFragment.setBrightness(Math.round(params.screenBrightness * 100));
    }

    @Override
    public void forceCloseCast() {
        CastContext.getSharedInstance(requireContext()).getSessionManager().endCurrentSession(true);
    }

    @Override
    public void initializationCastFunction(String channelName, String url_online, String channelImageUrl) {
        SessionManager sessionManager = CastContext.getSharedInstance(requireContext()).getSessionManager();
        sessionManager.addSessionManagerListener(this, CastSession.class);
        // A session that runs on from before a recreate starts no more: take it up here.
        castSession = sessionManager.getCurrentCastSession();
        updateCastFunction(channelName, url_online, channelImageUrl);
    }

    /**
     * Keeps the channel to cast and sends it at once while a session runs.
     */
    @Override
    public void updateCastFunction(String channelName, String url_online, String channelImageUrl) {
        castChannelName = channelName;
        castUrl = url_online;
        castImageUrl = channelImageUrl;
        if (castSession != null) {
            sendToCast();
        }
    }

    /**
     * Sends the channel to the receiver; the local player, also that of a newly opened channel,
     * stays paused under the cast panel.
     */
    private void sendToCast() {
        MediaMetadata metadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
        metadata.putString(MediaMetadata.KEY_TITLE, castChannelName);
        metadata.addImage(new WebImage(Uri.parse(castImageUrl)));
        castSession.getRemoteMediaClient().load(new MediaInfo.Builder(castUrl).setMetadata(metadata).build());
        playerFragment.castReady();
    }

    /**
     * A destroyed host hears no more cast sessions.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        CastContext.getSharedInstance(requireContext()).getSessionManager().removeSessionManagerListener(this, CastSession.class);
    }

    @Override
    public void onSessionStarted(CastSession session, String sessionId) {
        castSession = session;
        sendToCast();
    }

    @Override
    public void onSessionEnded(CastSession session, int error) {
        castSession = null;
        playerFragment.castStop();
    }
}
