/*
 * Starts the app: it activates AppMetrica with the key from resources, then loads the channel list
 * once. Activities and fragments reach that shared list through getControllerChannels.
 */
package tv.mejor.mejortv.Application;

import com.yandex.metrica.YandexMetrica;
import com.yandex.metrica.YandexMetricaConfig;

import tv.mejor.mejortv.Controllers.ControllerChannels;
import tv.mejor.mejortv.R;

/**
 * Activates AppMetrica and loads the channel list once for the whole app.
 */
public class LimeApplication extends android.app.Application {

    private ControllerChannels controllerChannels;

    @Override
    public void onCreate() {
        super.onCreate();
        // Activation comes first so that later events can be reported.
        YandexMetrica.activate(this, YandexMetricaConfig.newConfigBuilder(getString(R.string.appmetrica_api_key)).build());
        // Reads and parses the channel asset on the main thread before any activity starts.
        controllerChannels = new ControllerChannels(this);
    }

    public ControllerChannels getControllerChannels() {
        return controllerChannels;
    }
}
