/*
 * Keeps the latest location fix as strings for other code to read. Both values read "no signal"
 * until the first onLocationChanged call, and each later fix overwrites both.
 */
package de.sysaria.wiai.ktr;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

public class KTRObserverGPS implements LocationListener {

	private String longitude = "no signal";
	private String latitude = "no signal";

	@Override
	public void onLocationChanged(Location location) {

		this.setLatitude(location);
		this.setLongitude(location);
	}

	@Override
	public void onProviderDisabled(String provider) {
		// Not used
	}

	@Override
	public void onProviderEnabled(String provider) {
		// Not used
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		// Not used
	}

	// GET AND SET METHODS
	public String getLongitude() {
		return longitude;
	}

	public String getLatitude() {
		return latitude;
	}

	public void setLongitude(Location location) {
		// The double in degrees is stored through String.valueOf, so 10.88 becomes "10.88".
		this.longitude = String.valueOf(location.getLongitude());
	}

	public void setLatitude(Location location) {
		this.latitude = String.valueOf(location.getLatitude());
	}

}
