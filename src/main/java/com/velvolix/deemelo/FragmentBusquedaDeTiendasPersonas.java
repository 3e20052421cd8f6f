/*
 * Shows a paged list of stores or of people matching a search term, and loads further pages as the
 * user scrolls to the bottom. setBusqueda must be called before onActivityCreated, because without
 * a busqueda nothing is loaded. ObtenerListadoPersonaTienda fetches one page on a background
 * thread and uses the current size of mData as the offset. The first result builds the adapter,
 * and later results are merged in by onLoadMoreItems. mHasRequestedMore and offsetAux keep
 * onScroll from requesting the same page twice, and a NoAutentificadoException ends the session.
 */
package com.velvolix.deemelo;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.velvolix.deemelo.adapters.TiendaPersonaAdapter;
import com.velvolix.deemelo.dto.TiendaPersona;
import com.velvolix.deemelo.exception.NoAutentificadoException;
import com.velvolix.deemelo.utils.Util;
import com.velvolix.deemelo.view.DeemeloLoadDialog;
import com.velvolix.deemelo.ws.WSDeemeloTienda;

import java.util.ArrayList;

public class FragmentBusquedaDeTiendasPersonas extends BaseFragmentDeemelo implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener{
	
	private ListView lsQuienSigo;
	private TiendaPersonaAdapter mAdapter;
	private ArrayList<TiendaPersona> mData;
	/**
	 * True while a page request started by onScroll is pending; only onLoadMoreItems clears it.
	 */
	private boolean mHasRequestedMore;
	private String busqueda=null;
	private String token=null;
	private String search=null;
	private Context ctx;
	private WSDeemeloTienda.LISTADO_TIENDAS_PERSONAS tipoBusqueda;
	private DeemeloLoadDialog progreso;
	private LinearLayout lBugNotificaciones;
	private int offset=0;
	/**
	 * Offset of the last page requested; doInBackground skips a request whose offset equals it.
	 */
	private int offsetAux=0;
	/**
	 * False until the first non-null result arrives; it decides between building the list and
	 * appending to it.
	 */
	private boolean firstLoad=false;
	/**
	 * Set to false by a NoAutentificadoException and never set back, so every later result closes
	 * the session.
	 */
	private boolean estaAutentificado=true;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	public View onCreateView(
			LayoutInflater inflater, 
			ViewGroup container,
	        Bundle savedInstanceState) {
		super.onCreateView(inflater,container,savedInstanceState);
		View v = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_busqueda_personas_tiendas,null);
		return v;
	}

	/**
	 * Must run before onActivityCreated. search is the term sent to the service; a busqueda equal
	 * to "tienda" lists stores, and any other non-null value lists people.
	 */
	public void setBusqueda(String search,String busqueda){
		this.search=search;
		this.busqueda=busqueda;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		ctx= getActivity();
		
		
		if(busqueda!=null){
			if(busqueda.equals("tienda")){
				tipoBusqueda=WSDeemeloTienda.LISTADO_TIENDAS_PERSONAS.TIENDAS;
			}else{
				tipoBusqueda=WSDeemeloTienda.LISTADO_TIENDAS_PERSONAS.PERSONAS;
			}
			
			token = Util.getInstance().getToken(ctx);
			// Both null means nothing was loaded yet. Otherwise the fragment's view was rebuilt
			// while its fields were kept, so the loaded data is attached to the new ListView
			// without a request.
			if(mData==null && mAdapter==null){
				new ObtenerListadoPersonaTienda().execute();
			}else{
				lsQuienSigo = (ListView)getView().findViewById(R.id.lsQuienSigo);
				// An empty first result set mData without making an adapter.
				if(mAdapter==null){
					mAdapter = new TiendaPersonaAdapter(ctx,android.R.layout.simple_list_item_1,mData,tipoBusqueda,getFragmentManager());
				}
				lsQuienSigo.setAdapter(mAdapter);
				lsQuienSigo.setOnScrollListener(this);
				lsQuienSigo.setOnItemClickListener(this);
				mAdapter.notifyDataSetChanged();
				firstLoad=true;
			}
		}
		lBugNotificaciones=(LinearLayout) getView().findViewById(R.id.tabcontentdeemelo);
		lBugNotificaciones.setOnClickListener(null);
	}

	private class ObtenerListadoPersonaTienda extends AsyncTask <Void,Void,ArrayList<TiendaPersona>>{
		
		@Override
		protected void onPreExecute() {
			progreso= new DeemeloLoadDialog(getActivity());
			progreso.requestWindowFeature(Window.FEATURE_NO_TITLE);
			progreso.setContentView(R.layout.progress_load_deemelo);
			progreso.setCancelable(false);
			progreso.show();
		}

		@Override
		protected ArrayList<TiendaPersona> doInBackground(Void... params) {
			
			ArrayList<TiendaPersona> respuesta=null;
			try {
				
				// Example: the first call has mData null and asks for offset 0. After a page of
				// 10, a scroll gives offset 10, which differs from offsetAux 0, so offsetAux
				// becomes 10 and offset 10 is requested. If that page added nothing new, mData
				// still holds 10, and the next call matches offsetAux and returns null.
				if(mData!=null){
					offset = (mData.size()>0)?mData.size():0;
					
					if(offset==offsetAux){
						// A null result makes onPostExecute do nothing but dismiss, so
						// mHasRequestedMore stays true and onScroll starts no further requests.
						return null;
					}else{
						offsetAux=offset;
					}
				}

				respuesta = WSDeemeloTienda.getInstance().obtenerListadoTiendasPersonas(ctx, token, search, tipoBusqueda, String.valueOf(offset));
			} catch (NoAutentificadoException e) {
				// Caught on the worker thread; onPostExecute reads the flag on the UI thread and
				// closes the session.
				estaAutentificado=false;
				e.printStackTrace();
			}
			return respuesta;
		}

		@Override
		protected void onPostExecute(ArrayList<TiendaPersona> result) {	
			if(!estaAutentificado){
				progreso.dismiss();
				Util.getInstance().cerrarSesion(ctx, getActivity());
			}else{
				if(result!=null){
					if(!firstLoad){
						// mData and the adapter are given the same list object, and
						// onLoadMoreItems later appends to mData before notifying the adapter.
						mData=result;
						cargarTiendasPersonas(result);
						firstLoad=true;
					}else{
						onLoadMoreItems(result);
					}
				}
				progreso.dismiss();
			}
		}
	}

	
	@Override
	public void onResume() {
		super.onResume();
		// ctx is set in onActivityCreated, which runs before onResume; an empty stored token
		// finishes the activity.
		if(Util.getInstance().getToken(ctx).length() < 1){
			getActivity().finish();
		}
		
	}
	
	private void cargarTiendasPersonas(ArrayList<TiendaPersona> values) {
		// Nothing is shown once the view is gone, e.g. when the screen was left while loading.
		if(values.size()>0 && getView()!=null){
			if(mData==null){
				mData=values;	
			}
			lsQuienSigo = (ListView)getView().findViewById(R.id.lsQuienSigo);
			mAdapter = new TiendaPersonaAdapter(ctx,android.R.layout.simple_list_item_1,values,tipoBusqueda,getFragmentManager());
			lsQuienSigo.setAdapter(mAdapter);
			lsQuienSigo.setOnScrollListener(this);
			lsQuienSigo.setOnItemClickListener(this);
		}
	}


	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Nothing is requested without a connection; a later scroll made while online tries again.
		if(Util.getInstance().verificaConexion(ctx)){
			if(!mHasRequestedMore){
                // Example: firstVisibleItem 5 plus 10 visible rows gives 15, and with 15 rows in
                // total the bottom is reached, so one more page is requested. A list shorter than
                // the screen meets this at once.
                int lastInScreen = firstVisibleItem + visibleItemCount;
                if(lastInScreen >= totalItemCount){
                    mHasRequestedMore=true;
                    new ObtenerListadoPersonaTienda().execute();
                }
            }
		}
        
	}
	

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
	}

	private void onLoadMoreItems(ArrayList<TiendaPersona> values) {
		// Keeps only the rows whose id is not already in mData, comparing each new row with every
		// held row, so a page that overlaps the previous one adds no duplicates.
		ArrayList<TiendaPersona> nuevosDatos = new ArrayList<TiendaPersona>();
		
		for(TiendaPersona datosNew:values){
			boolean encuentraRegistro=false;
			for(TiendaPersona aux:mData){
				if(aux.getId().equals(datosNew.getId())){
					encuentraRegistro=true;
					break;
				}
			}
			if(!encuentraRegistro){
				nuevosDatos.add(datosNew);
			}
		}
		
		if(nuevosDatos.size()>0){
			mData.addAll(nuevosDatos);
	        mAdapter.notifyDataSetChanged();
		}
        // Reset even when nothing new arrived, so the next scroll can try again; doInBackground
        // then skips the request if mData did not grow.
        mHasRequestedMore = false;
    }

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
	}
	
	@Override
	public void reloadFragment() {
		
	}
}
