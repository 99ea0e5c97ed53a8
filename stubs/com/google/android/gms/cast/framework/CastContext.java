// Stand-in for the Cast framework (a Cast device, not available here): only what the app calls.
package com.google.android.gms.cast.framework;

import android.content.Context;

public class CastContext {
    private static CastContext sharedInstance;
    private final Context application;
    private final SessionManager sessionManager = new SessionManager();

    private CastContext(Context application) {
        this.application = application;
    }

    /** One instance for each application, as the app's process has one. */
    public static synchronized CastContext getSharedInstance(Context context) {
        if (sharedInstance == null || sharedInstance.application != context.getApplicationContext()) {
            sharedInstance = new CastContext(context.getApplicationContext());
        }
        return sharedInstance;
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }
}
