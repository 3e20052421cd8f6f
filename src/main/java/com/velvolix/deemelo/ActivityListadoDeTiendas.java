/*
 * Shows stores near the user's GPS position both as a list and as markers on a Google map, and
 * lets the user open a screen to create a store at that position. onCreate wires the views and the
 * map fragment. Each onResume runs init(true), which takes a GPS fix, stores it in ubicacion and
 * starts an AsyncTask. That task fetches nearby stores and hands them to cargarListaDeTiendas and
 * addMarkers. Typing in the search field filters the fetched list by name prefix on the UI thread
 * and redraws both views through the same two methods, and the create-store result is passed on to
 * this activity's caller.
 */
package com.velvolix.deemelo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.velvolix.deemelo.adapters.TiendasActivityAdapter;
import com.velvolix.deemelo.dto.Tienda;
import com.velvolix.deemelo.dto.UbicacionDeemelo;
import com.velvolix.deemelo.exception.HandlerDeemeloException;
import com.velvolix.deemelo.exception.NoAutentificadoException;
import com.velvolix.deemelo.mapas.GPSTracker;
import com.velvolix.deemelo.utils.Util;
import com.velvolix.deemelo.view.DeemeloLoadDialog;
import com.velvolix.deemelo.ws.WSDeemeloTienda;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;

public class ActivityListadoDeTiendas extends FragmentActivity implements GoogleMap.OnMarkerClickListener{
	private String categoria;
	private String tienda;
	private String prenda;
	private ArrayList<Tienda> resultados;
    private ListView lsTiendas;
    private TiendasActivityAdapter adapter;
	private EditText txtBusquedaPrenda;
	private DeemeloLoadDialog progreso;
	private Context ctx;
	private Activity instance;
    private boolean isAutentificado = true;
    private String email;
    private String token;
	private UbicacionDeemelo ubicacion;
    private ImageView btnCrearNuevaTienda;
    private ImageView btnBuscarPrendaTienda;

	// Google Map
	private GoogleMap googleMap;
    /**
     * Replaced by a new tracker on every init call, so the create button's settings alert uses the
     * most recent one.
     */
    private GPSTracker gps;
    private SupportMapFragment fragment;
    private String imagenPath;
    
    private static View view;
    /**
     * Last successful nearby fetch; the text filter searches only this list, not earlier filtered
     * or clothing-search results.
     */
    private ArrayList<Tienda> valuesListView;
    /**
     * Rebuilt from scratch on each text change.
     */
    private ArrayList<Tienda> valuesSearch;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_listado_tiendas);
		// Installs the handler for every thread of the process, not just for this screen.
		Thread.setDefaultUncaughtExceptionHandler(new HandlerDeemeloException(this));

		categoria = getIntent().getStringExtra("categoria");
		imagenPath = getIntent().getStringExtra("foto");
		// Keeps the keyboard closed when the screen opens, even though it has a text field.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

			ctx = this;
			instance = this;
			// Without a connection only the no-internet window is shown; the views, token and map
			// fragment are left unset, and the later init call runs inside its catch-all try.
			if (!Util.getInstance().verificaConexion(ctx)) {
				Util.getInstance().ventanaInformacionSinInternet(instance);
			}else{
				token = Util.getInstance().getToken(ctx);
		        email = Util.getInstance().getEmail(ctx);
				lsTiendas = (ListView) findViewById(R.id.lsTiendas);
			    txtBusquedaPrenda  = (EditText)findViewById(R.id.txtBusquedaPrenda);
			    txtBusquedaPrenda.setHint("¿Donde estas?");
			    txtBusquedaPrenda.setText("");
	            addBuscadorDeTiendas();

		        btnBuscarPrendaTienda = (ImageButton)findViewById(R.id.btnBuscarPrendaTienda);
		        btnBuscarPrendaTienda.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						prenda = txtBusquedaPrenda.getText().toString();
						// Whitespace-only input counts as empty, though the untrimmed text is what
						// gets sent.
						if (prenda.trim().length() > 0) {
				            new ObtenerListadoDeTiendasBuscandoPrendas().execute();
						}else{
							Toast.makeText(ctx, "Ingrese una prenda para buscar!!", Toast.LENGTH_LONG).show();
						}
					}
				});
		        // Hidden right after its listener is set, so the listener only takes effect if the
		        // button is shown again.
		        btnBuscarPrendaTienda.setVisibility(View.INVISIBLE);
                
                btnCrearNuevaTienda = (ImageView)findViewById(R.id.btnCrearNuevaTienda);
                btnCrearNuevaTienda.setVisibility(View.VISIBLE);
                btnCrearNuevaTienda.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// The location is set only by init(true) after a GPS fix; without one the
						// settings alert is shown instead.
						if (ubicacion == null) {
							gps.showSettingsAlert();
							return;
						}
						Intent i = new Intent(instance, ActivityCrearTienda.class);
						i.putExtra("categoria", categoria);
						// Appending "" turns the double into text, so -33.45 becomes "-33.45".
						i.putExtra("latitudTienda", ubicacion.getLatitud()+"");
						i.putExtra("longitudTienda", ubicacion.getLongitud()+"");
						i.putExtra("foto", imagenPath);
                        // 1818 is the request code checked in onActivityResult.
                        startActivityForResult(i, 1818);
                    }
				});

		        FragmentManager fm = getSupportFragmentManager();
		        fragment = (SupportMapFragment) fm.findFragmentById(R.id.map);
		        // Reuses a map fragment already attached to R.id.map, as after a recreation, and
		        // only creates and commits a new one otherwise.
		        if (fragment == null) {

		        	fragment = SupportMapFragment.newInstance();
		            fm.beginTransaction().replace(R.id.map, fragment).commit();
		        }
		        
			}
	        
    }

	@Override
	public void onResume() {
		super.onResume();
        // Runs on every resume, so returning from another screen repeats the GPS fix and the
        // nearby fetch.
        init(true);
        // An empty stored token means the session ended, so the screen closes; the fetch started
        // by init may still be running.
        if(Util.getInstance().getToken(this.ctx).length()<1){
		finish();
        }
	}
	/**
	 * With firstLoad true it records the current fix and fetches nearby stores; with false it only
	 * clears the map so callers can redraw markers. Any exception, such as one from a map that
	 * could not be created, is caught and printed.
	 */
	private void init(boolean firstLoad){
		try {
			// loading map
			initilizeMap();
	        gps = new GPSTracker(ctx);
	        // Asks the tracker for a fresh fix before canGetLocation and the coordinates are read.
	        gps.getLocation();
	      
					googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
					googleMap.setMyLocationEnabled(true);
					googleMap.getUiSettings().setZoomControlsEnabled(true);
					googleMap.getUiSettings().setMyLocationButtonEnabled(true);
					googleMap.getUiSettings().setCompassEnabled(true);
					googleMap.getUiSettings().setRotateGesturesEnabled(true);
					googleMap.getUiSettings().setZoomGesturesEnabled(true);
					if(gps.canGetLocation()){
						if(firstLoad){
							ubicacion = new UbicacionDeemelo();
							ubicacion.setLatitud(gps.getLatitude());
							ubicacion.setLongitud(gps.getLongitude());
				            new ObtenerListadoDeTiendas().execute();	
				        }else{
				            googleMap.clear();
				        }
				        
				    }else{
				        // can't get location
				        // GPS or Network is not enabled
				        // Ask user to enable GPS/network in settings
				        gps.showSettingsAlert();
				    }
	        
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
 
  
    /**
     * function to load map. If map is not created it will create it for you
     * */
    private void initilizeMap() {
        // The map is fetched from the fragment once and cached; while getMap returns null, each
        // call retries and shows the toast again.
        if (googleMap == null) {
            googleMap = fragment.getMap();
            // check if map is created successfully or not
            if (googleMap == null) {
                Toast.makeText(ctx,
                        "Sorry! unable to create maps", Toast.LENGTH_SHORT)
                        .show();
            }
        }
    }
    
    /**
     * Adds one marker per store at its parsed coordinates; a coordinate string that is not a
     * number makes Double.parseDouble throw. On an empty list the camera does not move, but the
     * click listener is still set.
     */
    private void addMarkers(ArrayList<Tienda> values, UbicacionDeemelo ubicacion){
    //AGREGO MARCADORES DE LAS TIENDAS        
   	 int i = 0;
   	 int sizeValues = values.size();
      	for (Tienda aux : values) {
   		 MarkerOptions marker = new MarkerOptions().position(new LatLng(Double.parseDouble(aux.getLatitud()), Double.parseDouble(aux.getLongitud()))).title(aux.getNombreTienda()).visible(true).snippet(aux.getDirección());
   		 marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.iconomapa));  
           googleMap.addMarker(marker);
           i++;
           // The camera moves to the user once the last marker is added.
           if(i==sizeValues){
          	 // Zoom 15 centers on the user's position, not on the stores.
          	 CameraPosition cameraPosition = new CameraPosition.Builder().target(new LatLng(ubicacion.getLatitud() , ubicacion.getLongitud())).zoom(15).build();
          	 googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
           }
   	 }
      	googleMap.setOnMarkerClickListener(this);
   }
    
    private void addBuscadorDeTiendas(){
    	txtBusquedaPrenda.addTextChangedListener(new TextWatcher() {

    	    public void onTextChanged(CharSequence s, int start, int before, int count) {
    	    	
    	    }

    	    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    	    }

    	    // Keeps stores whose name starts with the typed text, ignoring case. Typing "ca" keeps
    	    // "Casa Azul" since substring(0, 2) is "Ca". A name shorter than the text makes
    	    // substring throw, which leaves the filter at "" and drops the store. An empty field
    	    // keeps every store.
    	    public void afterTextChanged(Editable s) {
    	    	// Nothing to filter until the first fetch has succeeded.
    	    	if (valuesListView == null) {
    	    		return;
    	    	}
    	    	valuesSearch = new ArrayList<Tienda>();
    	    	int cuentaCaracteres = txtBusquedaPrenda.length();
    	    	// valuesListView holds the full nearby list.
    	    	for (Tienda aux: valuesListView) {
			    	  String nombreTiendaFilter = "";
    	    		try {
    			    	  nombreTiendaFilter = aux.getNombreTienda().substring(0, cuentaCaracteres);
    	    		}catch (Exception e) {
					}
			    	  if(txtBusquedaPrenda.getText().toString().equalsIgnoreCase(nombreTiendaFilter)){		  
		    	    	  valuesSearch.add(aux);
			    	  }
			      }
    	    	
    	        // Clears the old markers before the filtered ones are drawn; this also creates a
    	        // new GPS tracker on each keystroke.
    	        init(false);  
    		  	cargarListaDeTiendas(valuesSearch);
    		  	addMarkers(valuesSearch,ubicacion);
    	    }
    	});
    }
    
    /**
	 * Para la carga inicial de las tiendas por donde el usuario se encuentra actualmente.
	 * @param values  
	 */
	private void cargarListaDeTiendas(ArrayList<Tienda> values) {
	//instanciamos y le inyectamos los datos del listado y el contexto
	adapter = new TiendasActivityAdapter(ctx, android.R.layout.simple_list_item_1, values,categoria,instance,imagenPath);
	// Asignamos el adaptador al ListView
	lsTiendas.setAdapter(adapter);
	
	}
    
    /**
	 * @Class ObtenerListadoDeTiendas 
	 * para ejecutar el webservice
	 */
	private class ObtenerListadoDeTiendas extends AsyncTask<Void, Void, ArrayList<Tienda>> {

		@Override
		protected void onPreExecute() {
			 // The dialog goes in the shared progreso field, which onPostExecute dismisses; it
			 // cannot be cancelled, so it stays up until the fetch ends.
			 progreso = new DeemeloLoadDialog(ctx);
             progreso.requestWindowFeature(Window.FEATURE_NO_TITLE);
             progreso.setContentView(R.layout.progress_load_deemelo);
             progreso.setCancelable(false);
             progreso.show();
		}

		@Override
		protected ArrayList<Tienda> doInBackground(Void... params) {
		    // Runs off the UI thread; an authentication failure is turned into the isAutentificado
		    // flag and a null result, which onPostExecute reads on the UI thread.
		    try {
		    	return WSDeemeloTienda.getInstance().listarTiendasCercanas(ctx,token,ubicacion);
			} catch (NoAutentificadoException e) {
				isAutentificado = false;
				e.printStackTrace();
			}
		    
		    return null;
		}

		@Override
		protected void onPostExecute(ArrayList<Tienda> result) {
			// An authentication failure closes the session; a null result without one leaves the
			// list and markers unchanged.
			if (!isAutentificado) {
		      	Util.getInstance().cerrarSesion(ctx, instance);
			}else if (result != null){
				resultados = result;
			  	// Each resume fetches again, so the earlier markers are cleared first.
			  	googleMap.clear();
			  	cargarListaDeTiendas(resultados);
			  	addMarkers(result,ubicacion);
			  	// Saved as the base list for the name filter in addBuscadorDeTiendas.
			  	valuesListView = result;
		    }
		    // Dismissed on every path, including the failure ones.
		    progreso.dismiss();
		}
	}
	
    private class ObtenerListadoDeTiendasBuscandoPrendas extends AsyncTask<Void, Void, ArrayList<Tienda>> {

		@Override
		protected void onPreExecute() {
			 progreso = new DeemeloLoadDialog(ctx);
            progreso.requestWindowFeature(Window.FEATURE_NO_TITLE);
            progreso.setContentView(R.layout.progress_load_deemelo);
            progreso.setCancelable(false);
            progreso.show();
		}

		@Override
		protected ArrayList<Tienda> doInBackground(Void... params) {
		    try {
		    	// Sends the clothing text captured by the button click together with the stored
		    	// location.
		    	return WSDeemeloTienda.getInstance().buscarPrendaTiendasCercanas(ctx,token, prenda,ubicacion);
			} catch (NoAutentificadoException e) {
				isAutentificado = false;
				e.printStackTrace();
			}
		    
		    return null;
		}

		@Override
		protected void onPostExecute(ArrayList<Tienda> result) {
			if (!isAutentificado) {
		      //ir al login pasando el mensaje de no autenticado
		      	Util.getInstance().cerrarSesion(ctx, instance);
		    }else if(result != null) {
		    	// Unlike the nearby fetch, this does not replace valuesListView, so the name
		    	// filter keeps working on the nearby list; an empty result shows an information
		    	// window instead.
		    	if(result.size() > 0 ){
			    	resultados = result;
			    	// Called with false to clear the previous markers; it also takes a new GPS
			    	// reading.
			    	init(false);
				  	cargarListaDeTiendas(resultados);
				  	addMarkers(result,ubicacion);
		    	}else{
		    		ventanaInformacion("No encontramos esta prenda");
		    	}
		    }
		    progreso.dismiss();
		}
	}

	@Override
	public boolean onMarkerClick(Marker mark) {
		// Returning false keeps the map's default behaviour of showing the marker's info window
		// and centering on it.
		return false;
		
	}
    public void ventanaInformacion(String mensaje){

        // show builds and displays the dialog itself; the OK button has no listener and just
        // closes it.
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle("Resultado");
        builder.setMessage(mensaje);
        builder.setPositiveButton("OK", null);
     // Create the AlertDialog
        builder.create();
	    builder.show();

    }
    
    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the request started by the create-store button is handled; on success this screen
		// reports OK to its own caller and closes, otherwise it records CANCELED and stays open.
		if (requestCode == 1818) {
			if (resultCode == Activity.RESULT_OK) {
				setResult(Activity.RESULT_OK);
				finish();
			}else{
				setResult(Activity.RESULT_CANCELED);
			}
		}
	}
    
}
