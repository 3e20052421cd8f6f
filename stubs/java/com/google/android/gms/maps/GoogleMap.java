/* Stand-in for the Google Maps v2 GoogleMap: not the real library; draws nothing. It keeps its
 * markers (getMarkers()), camera, map type, my-location flag, UiSettings and listeners. moveCamera
 * and animateCamera set the camera at once; the OnCameraChangeListener is then called once, posted
 * to the main looper (so a listener set right after the move still hears it). Tests play the user:
 * clickMarker(Marker) and clickMap(LatLng) call the listeners the app set. */
package com.google.android.gms.maps;

import java.util.ArrayList;
import java.util.List;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public final class GoogleMap {

	public static final int MAP_TYPE_NORMAL = 1;

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	private final List<Marker> markers = new ArrayList<Marker>();
	private final UiSettings uiSettings = new UiSettings();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private int siguienteIdMarker;
	private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 0);
	private boolean cambioDeCamaraPendiente;
	private int mapType = MAP_TYPE_NORMAL;
	private boolean myLocationEnabled;
	private OnMarkerClickListener onMarkerClickListener;
	private OnCameraChangeListener onCameraChangeListener;
	private OnMapClickListener onMapClickListener;

	GoogleMap() {
	}

	/**
	 * Any thread may call this in this stub, unlike the library, which throws
	 * IllegalStateException when called off the main thread.
	 */
	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker("m" + siguienteIdMarker++, options);
		markers.add(marker);
		return marker;
	}

	public void clear() {
		markers.clear();
	}

	/** The markers on the map, in the order they were added. */
	public List<Marker> getMarkers() {
		return new ArrayList<Marker>(markers);
	}

	public void moveCamera(CameraUpdate update) {
		cambiarCamara(update.getCameraPosition());
	}

	public void animateCamera(CameraUpdate update) {
		cambiarCamara(update.getCameraPosition());
	}

	public CameraPosition getCameraPosition() {
		return cameraPosition;
	}

	public Projection getProjection() {
		return new Projection(cameraPosition);
	}

	public void setMapType(int mapType) {
		this.mapType = mapType;
	}

	public int getMapType() {
		return mapType;
	}

	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
	}

	public boolean isMyLocationEnabled() {
		return myLocationEnabled;
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		onMarkerClickListener = listener;
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		onCameraChangeListener = listener;
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		onMapClickListener = listener;
	}

	/** A tap on the marker: returns what the app's listener returns (false without one). */
	public boolean clickMarker(Marker marker) {
		// When this returns false nothing else happens in this stub, while the library's default
		// then centres the camera on the marker and opens its info window.
		return onMarkerClickListener != null && onMarkerClickListener.onMarkerClick(marker);
	}

	/** A tap on the map at point. */
	public void clickMap(LatLng point) {
		if (onMapClickListener != null) {
			onMapClickListener.onMapClick(point);
		}
	}

	private void cambiarCamara(CameraPosition nueva) {
		cameraPosition = nueva;
		// Moves made before the posted call runs are merged, so two moves in a row give one
		// listener call with the second position.
		if (cambioDeCamaraPendiente) {
			return;
		}
		cambioDeCamaraPendiente = true;
		handler.post(new Runnable() {
			@Override
			public void run() {
				cambioDeCamaraPendiente = false;
				if (onCameraChangeListener != null) {
					onCameraChangeListener.onCameraChange(cameraPosition);
				}
			}
		});
	}
}
