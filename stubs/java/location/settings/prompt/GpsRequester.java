// Stand-in for location.settings.prompt.GpsRequester, which no registry serves: asks the user to
// switch the GPS on and tells the activity the outcome through LocationReceiver.
package location.settings.prompt;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

public class GpsRequester {

    public interface LocationReceiver {

        /** The GPS is on (true) or off. */
        void onGpsStatusChanged(boolean ready);

        /** The user came back without switching the GPS on. */
        void onGpsRequestCancelled();
    }

    private static final int REQUEST_LOCATION_SETTINGS = 5100;

    private final Activity activity;

    private final LocationReceiver receiver;

    public <A extends Activity & LocationReceiver> GpsRequester(A activity) {
        this.activity = activity;
        this.receiver = activity;
    }

    /**
     * Reports ready at once when the GPS is on; otherwise opens the location settings, whose answer
     * comes back through handleActivityResult.
     */
    public void requestLocationSettings() {
        if (isGpsOn()) {
            receiver.onGpsStatusChanged(true);
        } else {
            activity.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), REQUEST_LOCATION_SETTINGS);
        }
    }

    /**
     * The return from the location settings. That screen answers no result code of its own, so
     * whether the GPS is on now decides between ready and cancelled.
     */
    public void handleActivityResult(int requestCode, int resultCode) {
        if (requestCode != REQUEST_LOCATION_SETTINGS) {
            return;
        }
        if (isGpsOn()) {
            receiver.onGpsStatusChanged(true);
        } else {
            receiver.onGpsRequestCancelled();
        }
    }

    private boolean isGpsOn() {
        final LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        return manager != null && manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }
}
