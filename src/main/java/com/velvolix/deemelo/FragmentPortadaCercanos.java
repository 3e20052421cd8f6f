/*
 * Shows nearby listings in a staggered grid, loaded page by page from the web service around the
 * device's current location. On activity creation, with a connection and a non-empty session
 * token, iniciaLocalizacion reads a GPS fix into ubicacion and starts ObtenerDatosCercanosDeemelo.
 * The task's first result goes to init, which builds the adapter and attaches the scroll and click
 * listeners, and later results go to onLoadMoreItems. Scrolling to the end starts another task
 * whose offset is the current size of mData, and mHasRequestedMore keeps onScroll from starting
 * another until onLoadMoreItems clears it. The fragment and its tasks share mData, mAdapter,
 * firstLoad, offset and the progress dialog progreso.
 */
package com.velvolix.deemelo;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.velvolix.deemelo.adapters.GridAdapter;
import com.velvolix.deemelo.dto.Listado;
import com.velvolix.deemelo.dto.UbicacionDeemelo;
import com.velvolix.deemelo.exception.NoAutentificadoException;
import com.velvolix.deemelo.exception.NoHayProviderUbicacionException;
import com.velvolix.deemelo.mapas.GPSTracker;
import com.velvolix.deemelo.utils.Util;
import com.velvolix.deemelo.view.DeemeloLoadDialog;
import com.velvolix.deemelo.ws.WSDeemelo;
import com.etsy.android.grid.StaggeredGridView;

import java.util.ArrayList;

/**
 * Fragment de la página principal para mostrar los listados de deemelo
 * cercanos a la ubicación del usuario.
 * 
 */
public class FragmentPortadaCercanos extends BaseFragmentDeemelo implements AbsListView.OnScrollListener,
        AdapterView.OnItemClickListener {

    private GridAdapter mAdapter;
    /**
     * Items shown in the grid. init sets it from the first result and onLoadMoreItems grows it.
     * Its size is the offset of the next page request.
     */
    private ArrayList<Listado> mData;
    private StaggeredGridView mGridView;
    /**
     * Set when onScroll starts a page request and cleared by onLoadMoreItems once that page is
     * merged, so continued scrolling does not start more requests.
     */
    private boolean mHasRequestedMore;
    private Context ctx;
    /**
     * Coordinates sent with each request. They are set from the GPS fix in iniciaLocalizacion, or
     * from outside through setUbicacionDeemelo.
     */
    private UbicacionDeemelo ubicacion;
    private DeemeloLoadDialog progreso;
    
    /**
     * False until a result has been given to init. onPostExecute uses it to choose between init
     * and onLoadMoreItems, and actualizarGrilla sets it back to false.
     */
    private boolean firstLoad = false;
    /**
     * Cleared by the background task when the service reports no session, so that onPostExecute
     * closes the session.
     */
    private boolean isAutentificado = true;
    private GPSTracker ubicacionTracker;
    
    private String token;
    private ArrayList<Listado> listado;
	/**
	 * Number of items already shown, passed to listarCercanos. doInBackground sets it to the size
	 * of mData, so with 20 items the next page starts at 20. It stays 0 while mData is null.
	 */
	private int offset = 0;
    
    public static final String SAVED_DATA_KEY = "SAVED_DATA";
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	View v =LayoutInflater.from(getActivity()).inflate(R.layout.fragment_portada_listados, null);
    	return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ctx = getActivity();
        // Looked up first, as the column menu uses the grid with or without a connection or session.
        mGridView = (StaggeredGridView) getView().findViewById(R.id.grid_view);
        
        // Without a connection nothing is loaded and the grid stays empty. An empty token means
        // there is no session, so the no-session window is shown instead.
        if(Util.getInstance().verificaConexion(ctx)) {
        	token = Util.getInstance().getToken(ctx);
        	if(token.length()<1) {
        		Util.getInstance().ventanaInformacionSinSesion(getActivity());
        	}
        	else {	
	            // Existing data and adapter are attached again as they are. firstLoad is set so
	            // that later results are appended rather than replacing the grid.
	            if (mData==null&&mAdapter==null) {
	            	iniciaLocalizacion();
	            } else {
	                mGridView.setAdapter(mAdapter);
	                mGridView.setOnScrollListener(this);
	                mGridView.setOnItemClickListener(this);
	                firstLoad=true;
	            }
        	}
        }
    }

    @Override
	public void onResume() {
    	super.onResume();
		
    	// With no stored token, the host activity is finished on every resume.
    	if(Util.getInstance().getToken(ctx).length()<1) {
    		getActivity().finish();
    	}
	}
    
    /**
     * Reads the current location and, with a fix, starts the first page request around it. With no
     * fix or no location provider, it shows the settings alert and loads nothing.
     */
    private void iniciaLocalizacion() {
    	ubicacionTracker = new GPSTracker(ctx);
    	try {
			Location loc = ubicacionTracker.getLocation();
			
				if(loc != null) {
					ubicacion = new UbicacionDeemelo();
					ubicacion.setLatitud(loc.getLatitude());
					ubicacion.setLongitud(loc.getLongitude());
		            
		          //ejecuta la funcion asyncrona
		            new ObtenerDatosCercanosDeemelo().execute(token);
				}
				else {
					ubicacionTracker.showSettingsAlert();
				}
			
		} catch (NoHayProviderUbicacionException e) {
			e.printStackTrace();
			ubicacionTracker.showSettingsAlert();
		}
		
    }
    
    private void detenerLocalizacion() {
    }
    

    @SuppressLint("NewApi")
	private void init(ArrayList<Listado> values) {
    	
    	// A new adapter over values is built on each call, so after actualizarGrilla the grid
    	// shows only the new result.
    	mAdapter = new GridAdapter(ctx, android.R.layout.simple_list_item_1, values);
    	
        // mData is only replaced when null, as on a first load or after a refresh. It then becomes
        // the same list the adapter holds, so later additions to mData appear in the grid.
        if (mData == null) {
            mData = values;
        }
        
    	mGridView.setAdapter(mAdapter);
        mGridView.setOnScrollListener(this);
        mGridView.setOnItemClickListener(this);
        
	}

	@Override
    public void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
        outState.putParcelableArrayList(SAVED_DATA_KEY, mData);
    }

	@Override
	public void onDestroy() {
		super.onDestroy();
		detenerLocalizacion();
	}
    
    public void setUbicacionDeemelo(UbicacionDeemelo ubicacion) {
    	this.ubicacion=ubicacion;
    }
    
    /**
     * Restarts the listing from its first page with a new location fix. Clearing data, adapter and
     * firstLoad sends the next result through init, and offset 0 asks for the start. The scroll
     * listener is removed so that no page request starts before init attaches it again.
     */
    private void actualizarGrilla() {
    	//ejecuta la funcion asyncrona
    	try {
    		firstLoad=false;
    		mData=null;
    		mAdapter=null;
    		mGridView.setOnScrollListener(null);
    		offset=0;
    		iniciaLocalizacion();
        } catch (Exception e) {
        	
        }
    }
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
    	// The column items change the portrait column count at once and store the choice through
    	// Util. The refresh item reloads the grid. Every item is reported as handled by returning
    	// true.
    	switch (item.getItemId()) {
	    	case R.id.col1:
	    		mGridView.setColumnCountPortrait(1);
	    		Util.getInstance().setColumnasListados(ctx, Util.LISTADO_COLUMN.UNA_COLUMNA);
	    		break;
	    	case R.id.col2:
	    		mGridView.setColumnCountPortrait(2);
	    		Util.getInstance().setColumnasListados(ctx, Util.LISTADO_COLUMN.DOS_COLUMNAS);
	    		break;    
	    	case R.id.col3:
	    		mGridView.setColumnCountPortrait(3);
	    		Util.getInstance().setColumnasListados(ctx, Util.LISTADO_COLUMN.TRES_COLUMNAS);
	    		break;
	    	case R.id.actualizar:
	    		actualizarGrilla();
	    		break;
    	}
    	return true;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {}

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
            int totalItemCount) {
    	
    	if(Util.getInstance().verificaConexion(ctx)) {	    
		    if (!mHasRequestedMore) {
		        // Example: first visible 12 plus 8 visible gives 20. With 20 items loaded, the end
		        // is on screen and the next page is requested.
		        int lastInScreen = firstVisibleItem + visibleItemCount;
		        if (lastInScreen >= totalItemCount) {
		            mHasRequestedMore = true;
		            //ejecuta la funcion asyncrona
		            new ObtenerDatosCercanosDeemelo().execute(token);
		        }
		    }
	    }	
    }
    
    private void onLoadMoreItems(ArrayList<Listado> values) {
        ArrayList<Listado> nuevosDatos = new ArrayList<Listado>();
        
        // Solo se agregan los registros que aun no estan en la grilla
        for (Listado datosNew : values) {
        	boolean encuentraRegistro = false;
        	for (Listado aux : mData) {
        		if(aux.getId().equals(datosNew.getId())) {
        			encuentraRegistro = true;
        			break;
        		}
        	}
        	if(!encuentraRegistro) {
        		nuevosDatos.add(datosNew);
        	}
        }
        
        // The adapter is notified only when something was added. mData is the list init gave the
        // adapter, so addAll is enough to show the new items.
        if(nuevosDatos.size()>0) {
        	mData.addAll(nuevosDatos);
        	mAdapter.notifyDataSetChanged();
        }
        
        // Reset our requested flag that we may try to get more items...
        mHasRequestedMore = false;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
    	// Opens FragmentProductoDetalle for the tapped item, passing its id, author and friend
    	// email.
    	Listado listado = (Listado)adapterView.getItemAtPosition(position);
    	detenerLocalizacion();
    	FragmentProductoDetalle fmProducto = new FragmentProductoDetalle();
    	fmProducto.setParamsProductoDetalle(listado.getId(), listado.getAuthor(),listado.getEmailfriend());
    	MenuPrincipalActivity.cambiaFragmentBackStack(fmProducto, getFragmentManager(),true);
    }
    
    /**
     * Class that loading data deemelo async.
     * */
    private class ObtenerDatosCercanosDeemelo extends AsyncTask<String, Void, ArrayList<Listado>> {
    	
		@Override
		protected void onPreExecute() {
			// Each task creates its own non-cancellable dialog and stores it in the shared
			// progreso field, which onPostExecute dismisses.
			progreso = new DeemeloLoadDialog(getActivity());
			progreso.requestWindowFeature(Window.FEATURE_NO_TITLE);
			progreso.setContentView(R.layout.progress_load_deemelo);
			progreso.setCancelable(false);
	        progreso.show();
		}
		
		@Override
		protected ArrayList<Listado> doInBackground(String... params) {
			
			// The offset is computed on the background thread from mData at that moment. A null
			// mData keeps the current offset, which is 0 after a refresh.
			if(mData!=null) offset = mData.size();
			ArrayList<Listado> nearbys = null;
			try {
				// On NoAutentificadoException the result stays null, and the flag tells
				// onPostExecute to close the session.
				nearbys = WSDeemelo.getInstance().listarCercanos(ctx, params[0], ubicacion,offset);
			} catch (NoAutentificadoException e) {
				isAutentificado = false;
				e.printStackTrace();
			}
			return nearbys;
		}
		
		@Override
		protected void onPostExecute(ArrayList<Listado> result) {
			// A lost session is checked first, then the first result goes to init, and any later
			// page goes to onLoadMoreItems.
			if(!isAutentificado) {
				Util.getInstance().cerrarSesion(ctx,getActivity());
			}
			else if(!firstLoad) {
				listado = result;
				// Before init: its scroll listener may start the next page, whose dialog then
				// takes over progreso.
				progreso.dismiss();
				init(result);
				firstLoad=true;
				
			}
			else {
				onLoadMoreItems(result);
			}
			// Closes the dialog in the session and append cases. In the first-load case it was
			// already dismissed above.
			progreso.dismiss();
		}
		
	}

	@Override
	public void reloadFragment() {
	}

}
