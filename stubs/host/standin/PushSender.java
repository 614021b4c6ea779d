package standin;

import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.gcm.GcmListenerService;
import com.talralin.iforces.services.GCMListenerService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for GCM delivering a push: starts the app's GCM listener service with the message's
 * data (the keys the README's push contract names) and runs the main looper so the local
 * broadcast and the notification go out.
 */
public final class PushSender {

    public static final String FROM = "iforces";

    private PushSender() {
    }

    /**
     * @param message     the vehicle status as JSON (GCMVehicleStatus keys)
     * @param numberPlate the vehicle's plate, or null
     * @param event       the event text, or null for a plain status update
     */
    public static void send(String message, String numberPlate, String event) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GCMListenerService.class)
                .putExtra(GcmListenerService.EXTRA_FROM, FROM)
                .putExtra("message", message);
        if (numberPlate != null) {
            intent.putExtra("numberPlate", numberPlate);
        }
        if (event != null) {
            intent.putExtra("event", event);
        }
        Robolectric.buildService(GCMListenerService.class, intent).create().startCommand(0, 1).destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
