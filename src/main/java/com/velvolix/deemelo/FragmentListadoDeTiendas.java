/*
 * Shows stores near the user on a Google map and in a list, and lets the user search nearby stores
 * for a garment. onActivityCreated binds the views and adds the child SupportMapFragment. onResume
 * then runs init(true), which reads the GPS position into ubicacion and starts
 * ObtenerListadoDeTiendas. Each shown result fills resultados, the list and the markers, and
 * tiendasPorMarcador links each marker to its store. A marker tap rebuilds the list with that
 * store first, a search result replaces both markers and list, and a NoAutentificadoException from
 * either fetch closes the session.
 */
package com.velvolix.deemelo;

import android.app.AlertDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.velvolix.deemelo.adapters.TiendasAdapter;
import com.velvolix.deemelo.dto.Tienda;
import com.velvolix.deemelo.dto.UbicacionDeemelo;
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
import java.util.HashMap;
import java.util.Iterator;

public class FragmentListadoDeTiendas extends BaseFragmentDeemelo implements GoogleMap.OnMarkerClickListener{
	
	private ImageView btnCrearNuevaTienda;
	private ImageView btnBuscarPrendaTienda;
	private Context ctx;
	private String token;
	private String email;
	private ListView lsTiendas;
	private String prenda;
	private String tienda;
	private EditText txtBusquedaPrenda;
	private UbicacionDeemelo ubicacion;
	private DeemeloLoadDialog progreso;
	private ArrayList<Tienda> valuesSearch;
	private GoogleMap googleMap;
	/**
	 * The last result shown on the map; onMarkerClick reorders it.
	 */
	private ArrayList<Tienda> resultados;
	/** The store of each marker, by marker id: ids keep counting across loads and googleMap.clear(). */
	private HashMap<String, Tienda> tiendasPorMarcador = new HashMap<String, Tienda>();
	private TiendasAdapter adapter;
	private GPSTracker gps;
	private boolean isAutentificado=true;
	/**
	 * Static, so a single inflated view is shared by every instance of this fragment and outlives
	 * each of them.
	 */
	private static View view;
	private SupportMapFragment fragment;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	public View onCreateView(
			LayoutInflater inflater, 
			ViewGroup container,
	        Bundle savedInstanceState) {
		super.onCreateView(inflater,container,savedInstanceState);
		
		// The shared view may still be attached to an earlier container, so it is detached before
		// a new view is inflated.
		if (view != null) {
	        ViewGroup parent = (ViewGroup) view.getParent();
	        if (parent != null)
	            parent.removeView(view);
	    }
		
		// An InflateException is ignored, and the earlier shared view, or null if there is none,
		// is returned.
		try {
	        view = inflater.inflate(R.layout.fragment_listado_tiendas, container, false);
	    } catch (InflateException e) {
	        
	    }
	    return view;
	}
	
	public void setParams(String prenda,String tienda){
		this.prenda=prenda;
		this.tienda=tienda;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN); 
		ctx = getActivity();
		
		// Without a connection only the notice is shown; no views, listeners or map fragment are
		// set up here.
		if(!Util.getInstance().verificaConexion(ctx)){
			Util.getInstance().ventanaInformacionSinInternet(getActivity());
		}else{
			
			token = Util.getInstance().getToken(ctx);
			email = Util.getInstance().getEmail(ctx);

			lsTiendas = (ListView)getView().findViewById(R.id.lsTiendas);
			txtBusquedaPrenda = (EditText)getView().findViewById(R.id.txtBusquedaPrenda);
			btnBuscarPrendaTienda = (ImageButton)getView().findViewById(R.id.btnBuscarPrendaTienda);
			
			btnBuscarPrendaTienda.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					prenda=txtBusquedaPrenda.getText().toString();
					// Blank or whitespace-only text shows a toast; otherwise the untrimmed text is
					// searched around the user, so without a location the settings alert is shown.
					if(prenda.trim().length()>0){
						if(ubicacion==null){
							gps.showSettingsAlert();
						}else{
							new ObtenerListadoDeTiendasBuscandoPrendas().execute();
						}
					}else{
						Toast.makeText(ctx,"Ingrese una prenda para buscar!!", Toast.LENGTH_LONG).show();
					}
				}
			});
			
			// The map fragment is looked up first, so a recreated fragment reuses the one the
			// child manager kept instead of adding another.
			FragmentManager fm = getChildFragmentManager();
		    fragment = (SupportMapFragment) fm.findFragmentById(R.id.map);
		    if (fragment == null) {
		      fragment = SupportMapFragment.newInstance();
		      fm.beginTransaction().replace(R.id.map, fragment).commit();
		    }
		}
		
	}
	
	@Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {   
       // Removes every item already in the menu, so this screen shows no options of its own.
       menu.clear();
       super.onCreateOptionsMenu(menu, inflater);
    }
 
    @Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, so the nearby stores are fetched again each time the screen
		// returns.
		init(true);
		if(Util.getInstance().getToken(ctx).length() < 1){
			getActivity().finish();
		}
	}
    
	/**
	 * With firstLoad false the markers are cleared for new ones. Any exception is printed and
	 * swallowed, so onResume still reaches the token check.
	 */
	private void init(boolean firstLoad){
		try{
			
			initilizeMap();
			
				//Map Stuffs Here
				gps = new GPSTracker(ctx);
				gps.getLocation();
				
				// If getMap returned null, this call throws, the catch below only prints it, and
				// no stores are loaded.
				googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
				googleMap.setMyLocationEnabled(true);
				googleMap.getUiSettings().setZoomControlsEnabled(true);
				googleMap.getUiSettings().setMyLocationButtonEnabled(true);
				googleMap.getUiSettings().setCompassEnabled(true);
				googleMap.getUiSettings().setRotateGesturesEnabled(true);
				googleMap.getUiSettings().setZoomGesturesEnabled(true);
				
				if (gps.canGetLocation()){
					if(firstLoad){
						ubicacion = new UbicacionDeemelo();
						ubicacion.setLatitud(gps.getLatitude());
						ubicacion.setLongitud(gps.getLongitude());
						
						new ObtenerListadoDeTiendas().execute();
					}else{
						// With firstLoad false, ubicacion keeps the position taken at the last
						// resume, and only the markers are cleared.
						googleMap.clear();
						tiendasPorMarcador.clear();
					}
					
				}else{
					// Without a location on the first resume ubicacion stays null, and the search
					// button then shows this alert instead of searching.
					gps.showSettingsAlert();
				}
			
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
     * function to load map. If map is not created it will create it for you
     * */

    private void initilizeMap() {
        if (googleMap == null) {
        	// getMap can return null while the map is not ready; googleMap then stays null and the
        	// next init tries again.
        	googleMap = fragment.getMap();
        	
            // check if map is created successfully or not
            if (googleMap == null) {
                Toast.makeText(getActivity(),
                        "Sorry! unable to create maps", Toast.LENGTH_SHORT)
                        .show();
            }
        }
    }
    
	private class ObtenerListadoDeTiendas extends AsyncTask<Void,Void,ArrayList<Tienda>>{
		
		@Override
		protected void onPreExecute() {
			progreso= new DeemeloLoadDialog(getActivity());
			progreso.requestWindowFeature(Window.FEATURE_NO_TITLE);
			progreso.setContentView(R.layout.progress_load_deemelo);
			progreso.setCancelable(false);
			progreso.show();
		}

		@Override
		protected ArrayList<Tienda> doInBackground(Void... params) {
			
			ArrayList<Tienda> respuesta=null;
			try {
				respuesta = WSDeemeloTienda.getInstance().listarTiendasCercanas(ctx, token, ubicacion);
				
			} catch (NoAutentificadoException e) {
				isAutentificado=false;
				e.printStackTrace();
			}

			return respuesta;
		}

		@Override
		protected void onPostExecute(ArrayList<Tienda> result) {
			
			// The session is closed, but the dialog is still dismissed below.
			if(!isAutentificado){
				Util.getInstance().cerrarSesion(ctx, getActivity());
			}else{
				// A null result, including one left by a NoAutentificadoException, keeps the map
				// and list as they were.
				if(result!=null){
					resultados=result;
					// Each resume fetches again, so the earlier markers are cleared first.
					googleMap.clear();
					tiendasPorMarcador.clear();
					cargarListaDeTiendas(result);
					addMarkers(result, ubicacion);
				}
			}
			progreso.dismiss();
		}
	}
	
	private class ObtenerListadoDeTiendasBuscandoPrendas extends AsyncTask<Void,Void,ArrayList<Tienda>>{
		
		@Override
		protected void onPreExecute() {
			progreso= new DeemeloLoadDialog(getActivity());
			progreso.requestWindowFeature(Window.FEATURE_NO_TITLE);
			progreso.setContentView(R.layout.progress_load_deemelo);
			progreso.setCancelable(false);
			progreso.show();
		}

		@Override
		protected ArrayList<Tienda> doInBackground(Void... params) {
			
			ArrayList<Tienda> respuesta=null;
			try {
				respuesta = WSDeemeloTienda.getInstance().buscarPrendaTiendasCercanas(ctx, token, prenda, ubicacion);
			} catch (NoAutentificadoException e) {
				isAutentificado=false;
				e.printStackTrace();
			}
			return respuesta;
		}

		@Override
		protected void onPostExecute(ArrayList<Tienda> result) {
			
			if(!isAutentificado){
				Util.getInstance().cerrarSesion(ctx, getActivity());
			}else{
				if(result!=null){
					// An empty search result keeps the current markers and list and only reports
					// that nothing was found.
					if(result.size()>0){
						resultados=result;
						// Clears the nearby stores' markers before the found ones are added.
						init(false);
						cargarListaDeTiendas(result);
						addMarkers(result, ubicacion);
					}else{
						ventanaInformacion("No encontramos esta prenda");
					}
				}
			}
			progreso.dismiss();
		}
	}
	
	/**
	 * Coloca todas las tiendas cercanas
	 * @param values
	 */
	private void addMarkers(ArrayList<Tienda> values, UbicacionDeemelo ubicacion) {
		int i=0;
		int sizeValues=values.size();
		Tienda aux=null;
		CameraPosition cameraPosition;
		
		MarkerOptions markerOption;
		Iterator<Tienda> iterador = values.iterator();
		
		while(iterador.hasNext()){
			aux = iterador.next();
			// Latitude and longitude arrive as strings and are parsed; the marker's title is the
			// store name and its snippet is the address.
			markerOption = new MarkerOptions().position(new LatLng(Double.parseDouble(aux.getLatitud()),Double.parseDouble(aux.getLongitud())))
											  .title(aux.getNombreTienda())
											  .visible(true)
											  .snippet(aux.getDirección());
			
			markerOption.icon(BitmapDescriptorFactory.fromResource(R.drawable.iconomapa));
			
			// The id of the added marker is the key onMarkerClick uses to find this store.
			tiendasPorMarcador.put(googleMap.addMarker(markerOption).getId(), aux);
			i++;
			
			// True only after the last marker, so the camera is animated once, centred on the
			// user's location at zoom 15 rather than on the stores; an empty list never moves the
			// camera.
			if((i)==sizeValues){
				cameraPosition = new CameraPosition.Builder().target(new LatLng(ubicacion.getLatitud(),ubicacion.getLongitud())).zoom(15).build();
				googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
			}
		} 
		
		googleMap.setOnMarkerClickListener(this);
	}

	private void cargarListaDeTiendas(ArrayList<Tienda> values) {
		// Each call replaces the list's adapter with a new one over values.
		adapter = new TiendasAdapter(ctx,android.R.layout.simple_list_item_1,values,getChildFragmentManager());
		lsTiendas.setAdapter(adapter);
	}
	
	@Override
	public boolean onMarkerClick(Marker mark) {
		int i = 0;
		// The tapped marker's own store, kept by addMarkers under the marker's id.
		ArrayList<Tienda> aux = new ArrayList<Tienda>();
		
		Tienda indexCero = tiendasPorMarcador.get(mark.getId());
		
		aux.add(indexCero);
		// Example: with resultados A, B, C and a tap on B's marker, the list becomes B, A, C; the
		// other stores keep their order and are matched by id.
		for(Tienda auxTiendita:resultados){
			if(!indexCero.getId().equals(auxTiendita.getId())){
				aux.add(auxTiendita);
			}
		}
		
		this.cargarListaDeTiendas(aux);
		
		lsTiendas.setSelection(0);
		// i is still 0 here, which matches the tapped store's place at the top of the rebuilt
		// list.
		adapter.setPositionSelected(i);
		// Returning false keeps the map's default marker behaviour, which centres the camera on
		// the marker and opens its info window.
		return false;
	}
	
	/**
	 * Shows mensaje in an alert titled Resultado whose OK button only closes it.
	 */
	public void ventanaInformacion(String mensaje){
		AlertDialog.Builder alerta=new AlertDialog.Builder(ctx);
		alerta.setTitle("Resultado");
		alerta.setMessage(mensaje);
		alerta.setPositiveButton("OK",null);
		alerta.create();
		alerta.show();
	}

	@Override
	public void reloadFragment() {
		
	}
	
}
