// Stand-in for the Cast framework (a Cast device, not available here): only what the app calls.
// startSession is the device's side: a receiver that has connected starts a session.
package com.google.android.gms.cast.framework;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

public class SessionManager {
    private final Set<SessionManagerListener<CastSession>> listeners = new LinkedHashSet<>();
    private CastSession currentSession;

    public void addSessionManagerListener(SessionManagerListener<CastSession> listener, Class<CastSession> sessionClass) {
        listeners.add(listener);
    }

    public void removeSessionManagerListener(SessionManagerListener<CastSession> listener, Class<CastSession> sessionClass) {
        listeners.remove(listener);
    }

    public CastSession getCurrentCastSession() {
        return currentSession;
    }

    public void startSession() {
        currentSession = new CastSession();
        String sessionId = UUID.randomUUID().toString();
        for (SessionManagerListener<CastSession> listener : listeners) {
            listener.onSessionStarted(currentSession, sessionId);
        }
    }

    public void endCurrentSession(boolean stopCasting) {
        CastSession ended = currentSession;
        if (ended == null) {
            return;
        }
        currentSession = null;
        for (SessionManagerListener<CastSession> listener : listeners) {
            listener.onSessionEnded(ended, 0);
        }
    }
}
