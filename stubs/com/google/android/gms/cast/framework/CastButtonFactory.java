// Stand-in for the Cast framework (a Cast device, not available here): only what the app calls.
package com.google.android.gms.cast.framework;

import android.content.Context;

import androidx.mediarouter.app.MediaRouteButton;
import androidx.mediarouter.media.MediaControlIntent;
import androidx.mediarouter.media.MediaRouteSelector;

public class CastButtonFactory {
    public static void setUpMediaRouteButton(Context context, MediaRouteButton button) {
        button.setRouteSelector(new MediaRouteSelector.Builder()
                .addControlCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK).build());
    }
}
