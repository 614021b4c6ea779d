/*
 * Stand-in for the system binding the app's bound services: Robolectric does not create a
 * service on bindService, so register() creates each of the app's bound services and hands its
 * binder to the bindService calls for it (as the screens make them: new Intent(ctx, X.class)).
 * Call it before starting a screen that binds them (MainActivity binds all three).
 */
package standin;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

import com.talralin.iforces.services.BluetoothLEService;
import com.talralin.iforces.services.GPRSService;
import com.talralin.iforces.services.SMSService;

import org.robolectric.Robolectric;

import static org.robolectric.Shadows.shadowOf;

public final class BoundServices {

    private BoundServices() {
    }

    public static void register(Application app) {
        register(app, SMSService.class);
        register(app, GPRSService.class);
        register(app, BluetoothLEService.class);
    }

    private static <T extends Service> void register(Application app, Class<T> service) {
        Intent intent = new Intent(app, service);
        T instance = Robolectric.buildService(service, intent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, service), instance.onBind(intent));
    }
}
