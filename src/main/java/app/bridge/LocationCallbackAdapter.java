/*
 * Adapts location delivery to a Consumer and forwards each Location to the service's
 * onLocationChanged.
 */
package app.bridge;

import android.location.Location;

import com.bririlix.minierp.BackgroundLocationService;

import java.util.function.Consumer;

public final class LocationCallbackAdapter implements Consumer<Location> {

    public final BackgroundLocationService service;

    public LocationCallbackAdapter(BackgroundLocationService backgroundLocationService) {
        this.service = backgroundLocationService;
    }

    @Override
    public final void accept(Location location) {
        // A null location is dropped, so the service is only handed an actual fix.
        if (location != null) {
            this.service.onLocationChanged(location);
        }
    }
}
