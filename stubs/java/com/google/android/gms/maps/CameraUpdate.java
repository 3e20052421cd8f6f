/* Stand-in for the Google Maps v2 CameraUpdate: not the real library; the camera position that
 * GoogleMap.moveCamera/animateCamera apply. */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {

	private final CameraPosition cameraPosition;

	CameraUpdate(CameraPosition cameraPosition) {
		this.cameraPosition = cameraPosition;
	}

	/**
	 * The library's CameraUpdate has no such getter.
	 */
	public CameraPosition getCameraPosition() {
		return cameraPosition;
	}
}
