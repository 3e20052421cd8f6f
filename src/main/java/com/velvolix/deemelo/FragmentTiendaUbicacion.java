/*
 * Shows the store's location on a map with one marker titled with its name and carrying its
 * address as the snippet. Each value left null by setParams is filled from the parent
 * FragmentTienda in onActivityCreated, which then configures the map and places the marker. The
 * inflated view is kept in a static field, so a later instance detaches it and returns it again
 * when inflating fails.
 */
package com.velvolix.deemelo;

import android.content.Context;
import android.os.Bundle;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.velvolix.deemelo.utils.Util;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

public class FragmentTiendaUbicacion extends BaseFragmentDeemelo {
	/**
	 * Shared by every instance; onCreateView removes it from its previous parent before returning
	 * it, because a view can have only one parent.
	 */
	private static View view;
	private GoogleMap googleMap;
	private String nombreTienda;
	private String direccionTienda;
	private String latitudTienda;
	private String longitudTienda;
	private Context ctx;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		if (view != null) {
			ViewGroup parent = (ViewGroup) view.getParent();
			if (parent != null) {
				parent.removeView(view);
			}
		}
		try {
			view = inflater.inflate(R.layout.fragment_tienda_ubicacion,
					container, false);
		} catch (InflateException e) {
			/*
			 * map is already there, just return view as it is
			 */}
		return view;
	}

	public void setParams(String nombreTienda, String direccionTienda,
			String latitudTienda, String longitudTienda) {
		this.nombreTienda = nombreTienda;
		this.direccionTienda = direccionTienda;
		this.latitudTienda = latitudTienda;
		this.longitudTienda = longitudTienda;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		ctx = getActivity();
		if (nombreTienda == null) {
			nombreTienda = ((FragmentTienda) getParentFragment())
					.getNombreTienda();
		}
		if (direccionTienda == null) {
			direccionTienda = ((FragmentTienda) getParentFragment())
					.getDireccionTienda();
		}
		if (latitudTienda == null) {
			// Coordinates are turned into text here and parsed back with Double.parseDouble in
			// addMarkers, so a value passed to setParams must be a decimal number such as -33.45,
			// or parsing throws NumberFormatException.
			latitudTienda = ((FragmentTienda) getParentFragment())
					.getUbicacion().getLatitud() + "";
		}
		if (longitudTienda == null) {
			longitudTienda = ((FragmentTienda) getParentFragment())
					.getUbicacion().getLongitud() + "";
		}
		// googleMap stays null until the first successful setup, so later onActivityCreated calls
		// on this instance neither reconfigure the map nor redraw the marker.
		if (googleMap == null) {
			initilizeMap();
			addMarkers();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (Util.getInstance().getToken(ctx).length() < 1) {
			getActivity().finish();
		}
	}

	private void initilizeMap() {
		if (googleMap == null) {
			// The map fragment is looked up in the activity's fragment manager rather than this
			// fragment's child manager.
			googleMap = ((MapFragment) getActivity().getFragmentManager()
					.findFragmentById(R.id.map_tienda)).getMap();
			if (googleMap == null) {
				Toast.makeText(ctx, "Sorry! unable to create maps",
						Toast.LENGTH_SHORT).show();
				getActivity().finish();
				return;
			}
		}
		googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
		googleMap.setMyLocationEnabled(true);
		googleMap.getUiSettings().setZoomControlsEnabled(true);
		googleMap.getUiSettings().setMyLocationButtonEnabled(true);
		googleMap.getUiSettings().setCompassEnabled(true);
		googleMap.getUiSettings().setRotateGesturesEnabled(true);
		googleMap.getUiSettings().setZoomGesturesEnabled(true);
	}

	private void addMarkers() {
		// no map available, the activity is already finishing
		if (googleMap == null) {
			return;
		}
		MarkerOptions marker = new MarkerOptions().position(
				new LatLng(Double.parseDouble(latitudTienda), Double
						.parseDouble(longitudTienda))).title(nombreTienda)
				.visible(true).snippet(direccionTienda);
		marker.icon(BitmapDescriptorFactory
				.fromResource(R.drawable.iconomapa));
		// Clearing first leaves exactly one marker, and the camera then centres on the same
		// coordinates at zoom 15.
		googleMap.clear();
		googleMap.addMarker(marker);
		CameraPosition cameraPosition = new CameraPosition.Builder()
				.target(new LatLng(Double.parseDouble(latitudTienda), Double
						.parseDouble(longitudTienda))).zoom(15).build();
		googleMap.animateCamera(CameraUpdateFactory
				.newCameraPosition(cameraPosition));
	}
	/*****
	 * reload fragment
	 *****/
	@Override
	public void reloadFragment() {
		
	}
}
