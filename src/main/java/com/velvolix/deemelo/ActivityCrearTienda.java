/*
 * Lets the user pick a store location on a map and name the store before it is created. onCreate
 * reads the category, coordinates and photo path from the intent and starts a first reverse
 * geocoding. onResume sets up the map through initilizeMap and adds the first marker. Map taps and
 * camera moves all write the one shared ubicacion object and start a new LoadDireccion, which
 * stores address parts in fields that CrearNuevaTienda later sends.
 */
package com.velvolix.deemelo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.velvolix.deemelo.dto.UbicacionDeemelo;
import com.velvolix.deemelo.exception.NoAutentificadoException;
import com.velvolix.deemelo.utils.StringURL;
import com.velvolix.deemelo.utils.Util;
import com.velvolix.deemelo.utils.UtilPerfil;
import com.velvolix.deemelo.view.DeemeloLoadDialog;
import com.velvolix.deemelo.ws.WSDeemeloTienda;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Store creation screen: shows a map at the coordinates from the intent and reverse-geocodes the
 * chosen point into an address. The button sends the store creation and the photo upload as two
 * parallel tasks and finishes with RESULT_OK once both return "ok"; a failure closes the dialog
 * and shows a message.
 */
public class ActivityCrearTienda extends FragmentActivity {

	/**
	 * The address field shows the geocoded street line, but CrearNuevaTienda sends its current
	 * text, which the user may have edited.
	 */
	private EditText txtDireccionTienda, txtNombreTienda;
	private ImageButton btnAgregarTienda;
	private String token, email;
	private DeemeloLoadDialog progreso;
	
	/**
	 * The two termina flags record which task has returned "ok"; whichever task finishes second
	 * closes the dialog and the screen. Either task sets isAutentificado to false on
	 * NoAutentificadoException.
	 */
	private boolean isAutentificado = true, terminaHiloTienda = false,
					terminaHiloFoto = false;
	private String latitudTienda, longitudTienda, direccionTienda;
	/**
	 * nombreTienda is set on each button press and also titles the marker; pathImage is the photo
	 * file that SubirNuevoProducto uploads.
	 */
	private String nombreTienda, categoria, pathImage;
	private SupportMapFragment fragment;
	
	 CameraUpdate cu;
	
	    /**
	     * One instance serves the whole screen: every LoadDireccion gets this same object, so a
	     * task reads the coordinates as they are when it runs, not as they were when it was
	     * started.
	     */
	    private UbicacionDeemelo ubicacion;
	
		List<Address> address;
		private Geocoder coder;
		private Context ctx;
		private Activity instance;
		private GoogleMap googleMap;
	
		private String ciudad, region, pais;
	
		
		
		
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			
			setContentView(R.layout.fragment_crear_tienda);
			
			categoria = getIntent().getStringExtra("categoria");
			latitudTienda = getIntent().getStringExtra("latitudTienda");
			longitudTienda = getIntent().getStringExtra("longitudTienda");
			pathImage = getIntent().getStringExtra("foto");
			
			ctx = this;
			instance = this;
			
			email = Util.getInstance().getEmail(ctx);
			token = Util.getInstance().getToken(ctx);
			
			ubicacion = new UbicacionDeemelo();
	    	// Double.parseDouble throws if either extra is missing or not a number, so the intent
	    	// must carry both coordinates.
	    	ubicacion.setLatitud(Double.parseDouble(latitudTienda));
	    	ubicacion.setLongitud(Double.parseDouble(longitudTienda));
	    	
	    	txtDireccionTienda = (EditText)findViewById(R.id.txtDireccionTienda);
			txtNombreTienda = (EditText)findViewById(R.id.txtNombreTienda);
			
			FragmentManager fm = getSupportFragmentManager();
	        // Reuses a map fragment that is already in the container; otherwise a new one is put
	        // there, and commit() only schedules that transaction.
	        fragment = (SupportMapFragment) fm
	                .findFragmentById(R.id.map);
	        if (fragment == null) {
	            fragment = SupportMapFragment.newInstance();
	            fm.beginTransaction().replace(R.id.map, fragment).commit();

	        }
			
			// Fills direccionTienda, ciudad, region and pais on a background task; they are later
			// sent with the new store.
			new LoadDireccion().execute(ubicacion);
			
			btnAgregarTienda = (ImageButton)findViewById(R.id.btnAgregarTienda);
			btnAgregarTienda.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					nombreTienda = txtNombreTienda.getText().toString().trim();
					
					if(txtNombreTienda.getText().toString().trim().length() > 0 ){
						progreso = new DeemeloLoadDialog(instance);
						progreso.requestWindowFeature(Window.FEATURE_NO_TITLE);
						progreso.setContentView(R.layout.progress_load_deemelo);
						// The dialog cannot be cancelled; the task that finishes second, or one that
						// fails, dismisses it.
						progreso.setCancelable(false);
						progreso.show();
						
						// Both flags are reset so a retry needs two new successes. If a try saw
						// the store succeed and the photo fail, a stale terminaHiloTienda would
						// let the photo upload alone finish the screen.
						terminaHiloTienda = terminaHiloFoto = false;
						new CrearNuevaTienda().execute();
						new SubirNuevoProducto().execute();	
						
					}else{
					
					Toast.makeText(ctx, "Ingrese nombre de la tienda", Toast.LENGTH_LONG).show();
					}
				}
			});
		}
		
		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			super.onActivityResult(requestCode, resultCode, data);
			
			// For request code 1818, RESULT_OK is passed on and the screen closes; any other
			// result sets RESULT_CANCELED and the screen stays open.
			if(requestCode == 1818){
				if(resultCode == Activity.RESULT_OK){
					setResult(Activity.RESULT_OK);
					finish();
				}else{
					setResult(Activity.RESULT_CANCELED);
				}
			}
		}
		
		private void initilizeMap() {
	        // The map is fetched only once; if it is still null, the method shows a toast, calls
	        // finish and returns before any setup.
	        if (googleMap == null) {
	            googleMap = fragment.getMap();

	            // check if map is created successfully or not
	            if (googleMap == null) {
	                Toast.makeText(instance,
	                        "Sorry! unable to create maps", Toast.LENGTH_SHORT)
	                        .show();
	                finish();  
	                return;
	            }
	        }
	        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
	        googleMap.setMyLocationEnabled(true);
	        googleMap.getUiSettings().setZoomControlsEnabled(false);
	        googleMap.getUiSettings().setMyLocationButtonEnabled(true);
	        googleMap.getUiSettings().setCompassEnabled(true);
	        googleMap.getUiSettings().setRotateGesturesEnabled(true);
	        googleMap.getUiSettings().setZoomGesturesEnabled(true);
	        
	        // latitude and longitude
	        CameraPosition cameraPosition = new CameraPosition.Builder()
	        .target(new LatLng(Double.parseDouble(latitudTienda), Double.parseDouble(longitudTienda))).zoom(15).build();
	        cu = CameraUpdateFactory.newCameraPosition(cameraPosition);
	        googleMap.moveCamera(cu);
	        googleMap.animateCamera(cu);
	        
	        
	        
	        // After each camera move the markers are cleared, the center of the visible region
	        // becomes the location and a new geocode starts; setting the listener on each resume
	        // replaces the previous one.
	        googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {

	            @Override
	            public void onCameraChange(CameraPosition arg0) {
	                LatLngBounds bounds = googleMap.getProjection().getVisibleRegion().latLngBounds;
	                googleMap.clear();
	                
	                ubicacion.setLatitud(bounds.getCenter().latitude);
	                ubicacion.setLongitud(bounds.getCenter().longitude);
	                
	                new LoadDireccion().execute(ubicacion);
	                
	            }
	        });
	    }

	    @Override
	    public void onResume() {
	        super.onResume();
	        initilizeMap();
	        if (googleMap == null) {
	            return;
	        }
	        
	         // The marker title is nombreTienda, which is null until the button is pressed, and
	         // its snippet is the address known at this point.
	         addMarkers();
	        
	        
	        googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
	            @Override
	            public void onMapClick(LatLng lat) {
	               
	            	// On a tap, the markers are cleared, the camera zooms to 17 on the tapped
	            	// point, and that point becomes the location. The geocoding then runs on a
	            	// background task.
	            	googleMap.clear();
	            	
	            	addMarkers(lat);
	            	
					 ubicacion.setLatitud(lat.latitude);
		             ubicacion.setLongitud(lat.longitude);
	                
	                new LoadDireccion().execute(ubicacion);
	            }
	        });
	        
	        if(Util.getInstance().getToken(ctx).length() < 1){
				Util.getInstance().ventanaInformacionSinSesion(this);
	    	}
	    }
		
		private void addMarkers() {

	        MarkerOptions marker = new MarkerOptions().position(new LatLng(ubicacion.getLatitud(), ubicacion.getLongitud())).title(nombreTienda).visible(true)
	        																.snippet(direccionTienda);
	        marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.iconomapa));
	        googleMap.addMarker(marker);
	        
	        // The camera goes back to the intent coordinates at zoom 15, whatever ubicacion holds.
	        CameraPosition cameraPosition = new CameraPosition.Builder()
	        .target(new LatLng(Double.parseDouble(latitudTienda), Double.parseDouble(longitudTienda))).zoom(15).build();
	        googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
	        
	        new LoadDireccion().execute(ubicacion);
	    }
		
		private void addMarkers( LatLng ubi ) {

			// Adds no marker; it only animates the camera to the given point at zoom 17.
			CameraPosition cameraPosition = new CameraPosition.Builder()
	        .target(new LatLng(ubi.latitude, ubi.longitude)).zoom(17).build();
	        googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
	    }

		private String direccionSeleccionada(UbicacionDeemelo lat){
			String direccion = "";
			
			coder = new Geocoder(ctx);
			
			try {
				 
				address = coder.getFromLocation(lat.getLatitud(), lat.getLongitud(), 1);
				
				// the geocoder may find no address for this location
				if (address == null || address.isEmpty()) {
					return direccion;
				}
				
				direccion = address.get(0).getAddressLine(0);
				direccion = direccion + ", " + address.get(0).getAddressLine(1);
				
				direccionTienda = address.get(0).getAddressLine(0);
				ciudad = address.get(0).getAddressLine(1);
				region = address.get(0).getAddressLine(2);
				pais = address.get(0).getAddressLine(3);

				Log.e("Direccion Actual", direccion);
				
			
			} catch (NumberFormatException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			return direccion;
		}
		
		
		/**
		 * 
		 * CLASES PARA LOS THREAD
		 * */
		
		/**
		 * CLASE PARA CREAR UNA TIENDAR NUEVA
		 * EN EL WEB SERVICE
		 * */
		private class CrearNuevaTienda extends AsyncTask<Void, Void, String> {

			@Override
			protected void onPreExecute() {
				
			}

			@Override
			protected String doInBackground(Void... params) {

				// Stays null when NoAutentificadoException is thrown; in that case onPostExecute
				// closes the session before it looks at the result.
				String resultado = null;

				try {
					 resultado = WSDeemeloTienda.getInstance()
							.crearTiendaNueva(ctx, token, StringURL.getEncodingUTF8( nombreTienda),
									StringURL.getEncodingUTF8(txtDireccionTienda.getText().toString()),
									ubicacion, StringURL.getEncodingUTF8(ciudad),
									StringURL.getEncodingUTF8(region),
									StringURL.getEncodingUTF8(pais));
				} catch (NoAutentificadoException e) {
					isAutentificado = false;
					e.printStackTrace();
				}

				return resultado;

			}

			@Override
			protected void onPostExecute(String result) {

				// The flag is shared with SubirNuevoProducto, so once either task has found a lost
				// session this method calls cerrarSesion and runs nothing else.
				if(!isAutentificado){
					Util.getInstance()
						.cerrarSesion(ctx, instance);
					return;
				}								
				
				// Only the exact string "ok" counts; null or any other text dismisses the dialog
				// and shows a retry message. Example: the store task returns "ok" first, so
				// terminaHiloTienda is set and it waits; when the photo task then returns "ok", it
				// sees this flag and closes the screen.
				if("ok".equals(result)){
					
					terminaHiloTienda = true;
					if (terminaHiloFoto) {
						
						progreso.dismiss();
						UtilPerfil.getInstance().setUpdate(true);
						UtilPerfil.getInstance().setUpdateTab(true);
						instance.setResult(Activity.RESULT_OK);
						instance.finish();
					}
					
				}else{
					progreso.dismiss();
					Toast.makeText(ctx, "No se pudo crear la tienda, intente nuevamente", Toast.LENGTH_LONG).show();
				}
			}
		}
		
		
		private class LoadDireccion extends AsyncTask<UbicacionDeemelo, Void, String >{
    		
			@Override
			protected String doInBackground(UbicacionDeemelo... params) {
				
				return direccionSeleccionada(params[0]);
			}
			
			
			
			@Override
			protected void onPostExecute(String result) {
				
				txtDireccionTienda.setText(direccionTienda);
			}
		}
		private class SubirNuevoProducto extends AsyncTask<Void, Void, String> {

			@Override
			protected void onPreExecute() {
				
			}

			@Override
			protected String doInBackground(Void... params) {

				String respuesta = null;

				try {
					// pathImage comes from the "foto" extra; the File only wraps that path.
					File f = new File( pathImage );

					respuesta = WSDeemeloTienda.getInstance().subirFotoProducto(
							ctx, token, email, categoria, StringURL.getEncodingUTF8(nombreTienda), f );
				} catch (NoAutentificadoException e) {
					isAutentificado = false;
					e.printStackTrace();
				}

				return respuesta;

			}

			@Override
			protected void onPostExecute(String result) {
				
				if(!isAutentificado){
					Util.getInstance()
						.cerrarSesion(ctx, instance);
					return;
				}
				// Mirrors CrearNuevaTienda: on "ok" it finishes only if the store task has already
				// succeeded, and otherwise it leaves the closing to that task.
				if("ok".equals(result)){
				
					terminaHiloFoto = true;
					if ( terminaHiloTienda ) {
						
						progreso.dismiss();
						UtilPerfil.getInstance().setUpdate(true);
						UtilPerfil.getInstance().setUpdateTab(true);
						instance.setResult(Activity.RESULT_OK);
						instance.finish();
					}
				}else{
					progreso.dismiss();
					Toast.makeText(ctx, "No se pudo subir la foto, intente nuevamente", Toast.LENGTH_LONG).show();
				}
			}
		}


}
