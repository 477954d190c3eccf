/*
 * Trigger that waits for one GPS fix and feeds it into a panel. activate fetches the
 * LocationManager on first use and registers a listener for GPS updates at least 10 seconds and 50
 * metres apart. The first fix unregisters the listener and writes latitude and longitude as
 * strings into the appPanel action values named by the properties. It then moves the panel's
 * runner to gotoAction and runs the panel. deactivate removes the listener if one is still held.
 */
package com.lannelix.lannelix;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.List;

public class TriggerGps implements Trigger {

    private MainActivity parent;
    private LocationManager locationManager = null;
    private LocationListener gpsListener = null;
    public String name;

    private String latitudeAction;
    private String longitudeAction;
    private String gotoAction;

    /**
     * Must be set before a fix arrives, because the listener uses it without a null check.
     */
    public AppPanel appPanel;

    public TriggerGps(MainActivity parent) {
        this.parent=parent;
    }

    public void init(List<String> properties) {
        gotoAction=LannelixUtils.asString("$0002",properties);
        latitudeAction=LannelixUtils.asString("$0306",properties);
        longitudeAction=LannelixUtils.asString("$0307",properties);
    }

    public String getName() { return name; }

    @Override
    public String getValue() {
        return "";
    }

    @Override
    public int activate(ActionSynce action, boolean background) {
        if (locationManager==null) {
            locationManager = (LocationManager)parent.getSystemService(Context.LOCATION_SERVICE);
        }
        // Registers only when no listener is held, so repeated activations do not stack listeners.
        // Returns 1.
        if (gpsListener==null) {
            gpsListener=new GpsLocationListener();
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000L, 50.0f, gpsListener);
        }
        return 1;
    }

    @Override
    public void deactivate() {
        if (gpsListener!=null) {
            locationManager.removeUpdates(gpsListener);
            gpsListener=null;
        }
    }

    @Override
    public void notify(int code) {

    }

    public class GpsLocationListener implements LocationListener {

        @Override
        public void onLocationChanged(Location location) {

            if (location!=null) {
                double dLatitude = location.getLatitude();
                double dLongitude = location.getLongitude();
                // Updates stop after the first fix, but gpsListener stays non-null, so activate
                // does not register again until deactivate has cleared it.
                locationManager.removeUpdates(gpsListener);
                // Values are written with Double.toString; for example, 48.5 becomes "48.5".
                appPanel.setActionValue(latitudeAction,Double.toString(dLatitude),false);
                appPanel.setActionValue(longitudeAction,Double.toString(dLongitude),false);
                appPanel.mainRunner.goToAction(gotoAction);
                appPanel.run();
            }
        }

        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) {

        }

        @Override
        public void onProviderEnabled(String s) {

        }

        @Override
        public void onProviderDisabled(String s) {

        }
    }
}
