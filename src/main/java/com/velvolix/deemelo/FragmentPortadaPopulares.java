/*
 * Shows the most popular listings in a staggered grid fed by listarMasPopulares. With a session
 * token and a connection, onActivityCreated either attaches the existing adapter or starts
 * ObtenerDatosPopularesDeemelo. That task's first result goes to init and later results go to
 * onLoadMoreItems. Reaching the end of the grid while scrolling requests the list again, and
 * mHasRequestedMore blocks further requests until that merge is done. The fragment and its task
 * share mData, mAdapter, firstLoad, estaAutentificado and the dialog progreso.
 */
package com.velvolix.deemelo;

import android.content.Context;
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
import com.velvolix.deemelo.exception.NoAutentificadoException;
import com.velvolix.deemelo.utils.Util;
import com.velvolix.deemelo.view.DeemeloLoadDialog;
import com.velvolix.deemelo.ws.WSDeemelo;
import com.etsy.android.grid.StaggeredGridView;

import java.util.ArrayList;

/**
 * Fragment de la página principal para mostrar las fotos más populares
 * de deemelo.
 * 
 */
public class FragmentPortadaPopulares extends BaseFragmentDeemelo implements AbsListView.OnScrollListener,
        AdapterView.OnItemClickListener {

    private GridAdapter mAdapter;
    /**
     * Items in the grid. They are restored from the saved state when present, and otherwise set by
     * init from the first result.
     */
    private ArrayList<Listado> mData;
    private StaggeredGridView mGridView;
    private boolean mHasRequestedMore;
    private Context ctx;
    private DeemeloLoadDialog progreso;
    /**
     * False until a result has gone to init. It decides whether onPostExecute replaces the grid or
     * appends to it, and actualizarGrilla sets it back to false.
     */
    private boolean firstLoad = false;
    /**
     * Cleared by the background task on NoAutentificadoException, which makes onPostExecute close
     * the session.
     */
    private boolean estaAutentificado = true;
    
    public static final String SAVED_DATA_KEY = "SAVED_DATA";
    private String token;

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
        super.setStatePilaDeemelo(true);
        // ctx and the grid are set first, as onResume and the column menu use them with or
        // without a session or connection.
        ctx = getActivity();
        mGridView = (StaggeredGridView) getView().findViewById(R.id.grid_view);
        // The token is checked before the connection. With no token, the no-session window is
        // shown and nothing is loaded.
        token = Util.getInstance().getToken(getActivity());
        if(token.length()<1) {
    		Util.getInstance().ventanaInformacionSinSesion(getActivity());
    	}
    	else {	
	        if(Util.getInstance().verificaConexion(ctx)) {
	
	            // Restored items make mData non-null, which leads to the branch below that
	            // attaches mAdapter and the listeners instead of requesting data.
	            if (savedInstanceState != null) {
	                // Restore saved instance state here
	              mData = savedInstanceState.getParcelableArrayList(SAVED_DATA_KEY);
	            }
	            
	    		if (mData==null&&mAdapter==null) {
	    			//ejecuta la funcion asyncrona
	    	    	new ObtenerDatosPopularesDeemelo().execute(token);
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

	private void init(ArrayList<Listado> values) {

    	// A new adapter over values is built on each call, and mData is only replaced when null.
    	// The grid and mData therefore share one list after a first load or a refresh.
    	mAdapter = new GridAdapter(ctx, android.R.layout.simple_list_item_1, values);
    	
        if (mData == null) {
            mData = values;
        }	        
        
    	mGridView.setAdapter(mAdapter);
        mGridView.setOnScrollListener(this);
        mGridView.setOnItemClickListener(this);
    }
    
    /**
     * Reloads from scratch. With firstLoad false and mData null, the result goes through init and
     * replaces the grid. The scroll listener stays off until init sets it again.
     */
    private void actualizarGrilla() {  		
    	//ejecuta la funcion asyncrona
    	try {
    		firstLoad=false;    		
    		mAdapter=null;
    		mData=null;
			mGridView.setOnScrollListener(null);
	    	new ObtenerDatosPopularesDeemelo().execute(token);
		} catch (Exception e) {
			e.printStackTrace();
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
		        // Example: first visible 10 plus 6 visible gives 16. With 16 items loaded, the end
		        // is on screen and the list is requested again.
		        int lastInScreen = firstVisibleItem + visibleItemCount;
		        if (lastInScreen >= totalItemCount) {
		            mHasRequestedMore = true;
		            //ejecuta la funcion asyncrona
		            new ObtenerDatosPopularesDeemelo().execute(token);
		        }
		    }
    	}
    }
    
    /**
     * Appends only the received items whose id is not already in the grid, as the request takes
     * no offset and brings the same list again.
     */
    private void onLoadMoreItems(ArrayList<Listado> values) {
        ArrayList<Listado> nuevosDatos = new ArrayList<Listado>();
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
        // The adapter is notified only when new ids were found. mData is the list the adapter
        // holds, so addAll is enough to show them.
        if(nuevosDatos.size()>0) {
        	mData.addAll(nuevosDatos);
        	mAdapter.notifyDataSetChanged();
        }
        
        // Reset our requested flag that we may try to get more items...
        mHasRequestedMore = false;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
    	Listado listado = (Listado)adapterView.getItemAtPosition(position);
    	
    	// Opens FragmentProductoDetalle for the tapped item, passing its id, author and friend
    	// email.
    	FragmentProductoDetalle fmProducto = new FragmentProductoDetalle();
    	fmProducto.setParamsProductoDetalle(listado.getId(), listado.getAuthor(), listado.getEmailfriend());
    	MenuPrincipalActivity.cambiaFragmentBackStack(fmProducto, getFragmentManager(),true);
    }
    
    /**
     * Class that loading data deemelo async.
     * */
    private class ObtenerDatosPopularesDeemelo extends AsyncTask<String, Void, ArrayList<Listado>> {
    	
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
			ArrayList<Listado> popularess = null;
			try {
				// A NoAutentificadoException leaves the result null and clears estaAutentificado
				// for onPostExecute.
				popularess = WSDeemelo.getInstance().listarMasPopulares(ctx, params[0]);
			} catch (NoAutentificadoException e) {
				estaAutentificado = false;
				e.printStackTrace();
			}
			return popularess;
		}
		
		@Override
		protected void onPostExecute(ArrayList<Listado> result) {			
			// On a lost session, the dialog is closed before the session is closed and the
			// no-session window is shown.
			if(!estaAutentificado) {
				progreso.dismiss();
				Util.getInstance().cerrarSesion(getActivity());
				Util.getInstance().ventanaInformacionSinSesion(getActivity());
			}
			else {
				if(!firstLoad) {
					// mData is null here after a refresh or on the first load, so init sets it to
					// this result. The dialog goes first: init's scroll listener may start the next
					// page, whose dialog then takes over progreso.
					progreso.dismiss();
					init(result);
					firstLoad=true;
				}
				else {
					onLoadMoreItems(result);
				}
				// Closes the dialog after an append. In the first-load case it was already
				// dismissed above.
				progreso.dismiss();
			}
		}
		
	}

	@Override
	public void reloadFragment() {		
	}    
}
