/*
 * Reads the device's last known position without asking for updates. getLocation checks the GPS
 * and network providers in turn, keeps the newest fix and caches it in a field. canGetLocation,
 * getLatitude and getLongitude read that field, so getLocation must be called first.
 * showSettingsAlert stands apart: it only opens the system location settings when the user
 * accepts.
 */
package com.velvolix.deemelo.mapas;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

import com.velvolix.deemelo.exception.NoHayProviderUbicacionException;

/**
 * The device's last known location, from the GPS or the network provider.
 */
public class GPSTracker {

	private final Context mContext;
	/**
	 * The last result of getLocation; reset to null at each call.
	 */
	private Location location;

	public GPSTracker(Context context) {
		this.mContext = context;
	}

	/**
	 * The newest last known location of the enabled providers, or null when none has one yet.
	 */
	public Location getLocation() throws NoHayProviderUbicacionException {
		LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		// Cleared first, so a fix from an earlier call is never returned again.
		location = null;
		boolean hayProvider = false;
		// Both providers are checked even when GPS already has a fix, and the later time wins: a
		// GPS fix at time 1000 and a network fix at 5000 give the network fix.
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			if (locationManager.isProviderEnabled(provider)) {
				hayProvider = true;
				Location aux = locationManager.getLastKnownLocation(provider);
				if (aux != null && (location == null || aux.getTime() > location.getTime())) {
					location = aux;
				}
			}
		}
		// Throws only when neither provider is enabled. Enabled providers that have no fix yet
		// return null instead.
		if (!hayProvider) {
			throw new NoHayProviderUbicacionException("No hay proveedor de ubicación activo");
		}
		return location;
	}

	public boolean canGetLocation() {
		return location != null;
	}

	/**
	 * Reads the cached fix from the last getLocation; it does not query the providers again.
	 */
	public double getLatitude() {
		return location.getLatitude();
	}

	public double getLongitude() {
		return location.getLongitude();
	}

	/** Asks the user to turn the location on, and opens the settings when accepted. */
	public void showSettingsAlert() {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);
		alertDialog.setTitle("Ubicación");
		alertDialog.setMessage("La ubicación no está activa. ¿Desea ir a la configuración?");
		alertDialog.setPositiveButton("Configuración", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				mContext.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
			}
		});
		alertDialog.setNegativeButton("Cancelar", null);
		alertDialog.show();
	}
}
