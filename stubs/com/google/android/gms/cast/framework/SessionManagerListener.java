// Stand-in for the Cast framework (a Cast device, not available here): only what the app calls.
package com.google.android.gms.cast.framework;

public interface SessionManagerListener<T> {
    void onSessionStarted(T session, String sessionId);

    void onSessionEnded(T session, int error);
}
