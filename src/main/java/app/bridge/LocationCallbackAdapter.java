package app.bridge;

import android.location.Location;

import com.bririlix.minierp.BackgroundLocationService;

import java.util.function.Consumer;

public final class LocationCallbackAdapter implements Consumer {

    public final BackgroundLocationService service;

    public LocationCallbackAdapter(BackgroundLocationService backgroundLocationService) {
        this.service = backgroundLocationService;
    }

    @Override
    public final void accept(Object location) {
        Location current = (Location) location;
        if (current != null) {
            this.service.onLocationChanged(current);
        }
    }
}
