/* Stand-in for the Google Maps v2 Projection: not the real library; nothing is rendered, so the
 * visible region is a zero-size area at the camera target (its centre is the target). */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {

	private final CameraPosition cameraPosition;

	Projection(CameraPosition cameraPosition) {
		this.cameraPosition = cameraPosition;
	}

	public VisibleRegion getVisibleRegion() {
		return new VisibleRegion(new LatLngBounds(cameraPosition.target, cameraPosition.target));
	}
}
