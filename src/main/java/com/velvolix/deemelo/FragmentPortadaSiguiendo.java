/*
 * Shows a staggered grid of Listado items fetched page by page from
 * WSDeemelo.listarProductosSiguiendo, using the stored token, the stored email and an offset. Each
 * fetch runs in ObtenerListadoDeProductosSiguiendo, whose offset is the number of items already
 * held. The first result builds the adapter through init, and later results are merged into mData
 * by onLoadMoreItems. onScroll starts the next fetch when the end of the grid shows, guarded by
 * mHasRequestedMore. The refresh menu item resets all paging state and starts over, and mData
 * survives recreation through the saved-instance bundle.
 */
package com.velvolix.deemelo;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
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

public class FragmentPortadaSiguiendo extends BaseFragmentDeemelo implements AbsListView.OnScrollListener,
        AdapterView.OnItemClickListener{
	private static final String TAG = "StaggeredGridActivity";
    private StaggeredGridView mGridView;
    private GridAdapter mAdapter;
    public static final String SAVED_DATA_KEY = "SAVED_DATA";
    private DeemeloLoadDialog progreso;
    /**
     * The adapter is built over this list (init adopts the fetched list when mData is null), so
     * onLoadMoreItems appends here and only has to notify the adapter.
     */
    private ArrayList<Listado> mData ;
    /**
     * Offset sent to the service; onPreExecute sets it to mData.size(), so it counts the items
     * already held.
     */
    private int offSet;
    /**
     * Offset of the last completed fetch. A fetch whose offset has not grown past it runs without
     * the progress dialog.
     */
    private int offSetAnterior;
    /**
     * False until a grid exists; it decides whether a result goes to init or to onLoadMoreItems.
     */
    private boolean firstLoad=false;
    /**
     * Set while a scroll-triggered fetch is pending, so onScroll, which fires often, starts only
     * one; onLoadMoreItems clears it.
     */
    private boolean mHasRequestedMore;
    private Context ctx;
    private String token;
	private String email;
	/**
	 * Cleared on the background thread when the service reports no authentication; onPostExecute
	 * then closes the session.
	 */
	private boolean isAutentificado=true;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstaceState){
		View v = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_portada_listados, null);
		return v;
	}

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        super.setStatePilaDeemelo(true);
        ctx=getActivity();
        // Looked up first, as the column menu uses the grid with or without a connection.
        mGridView = (StaggeredGridView) getView().findViewById(R.id.grid_view);
        if (Util.getInstance().verificaConexion(ctx)){
        	token=Util.getInstance().getToken(ctx);
        	email=Util.getInstance().getEmail(ctx);
        	offSet=0;
            	if (savedInstanceState != null) {
             		mData = savedInstanceState.getParcelableArrayList(SAVED_DATA_KEY);
             	}
            // The first page is fetched only when neither data nor an adapter exists. Otherwise
            // the existing adapter, or a new one over the restored data, is attached, and
            // firstLoad is set so later results are appended instead of rebuilding the grid.
            if (mData == null && mAdapter==null) {
             	new ObtenerListadoDeProductosSiguiendo().execute();
            }else{
            	if (mAdapter==null){
            	  mAdapter = new GridAdapter(ctx,android.R.layout.simple_list_item_1, mData);
            	}
            mGridView.setAdapter(mAdapter);
         	  mGridView.setOnScrollListener(this);
         	  mGridView.setOnItemClickListener(this);
         	  mAdapter.notifyDataSetChanged();
         	  firstLoad=true;
            }
        }
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	// An empty stored token closes the hosting activity, as every fetch sends that token.
    	if(Util.getInstance().getToken(ctx).length()<1){
    		getActivity().finish();
    	}
    }
    
    @SuppressLint("NewApi")
   	private void init(ArrayList<Listado> values){ 
          mAdapter = new GridAdapter(ctx,android.R.layout.simple_list_item_1, values);
          if (mData==null){
         	 mData=values;
          }
         mGridView.setAdapter(mAdapter);
         mGridView.setOnScrollListener(this);
         mGridView.setOnItemClickListener(this);
   	}
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
       super.onSaveInstanceState(outState);
       // Stores the list, which is null before the first result, so onActivityCreated can rebuild
       // the grid without a fetch.
       outState.putParcelableArrayList(SAVED_DATA_KEY, mData);
    }
    
    private void actualizarGrilla(){
    	// Drops the list and adapter and zeroes both offsets, so the next fetch starts at item 0
    	// and, with firstLoad false, goes through init to build a new adapter. The scroll listener
    	// is removed so the old grid cannot request more pages in between.
    	try{
    	    firstLoad=false;
    	    mData = null;
    	    mAdapter = null;
    		mGridView.setOnScrollListener(null);
    		offSet=0;
    		offSetAnterior=0;
    		new ObtenerListadoDeProductosSiguiendo().execute();
    	}catch(Exception e){    		
    	}
    }
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Each column choice changes the portrait column count at once and stores it through Util.
	    // The method returns true for every item, handled or not.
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
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        Log.d(TAG, "onScrollStateChanged:" + scrollState);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
            int visibleItemCount, int totalItemCount)
    {
        Log.d(TAG, "onScroll firstVisibleItem:" + firstVisibleItem +
                " visibleItemCount:" + visibleItemCount +
                " totalItemCount:" + totalItemCount);
		if (Util.getInstance().verificaConexion(ctx)){
				// load the next page once the end of the grid is visible
				if(!mHasRequestedMore){
					// E.g. first visible 10 with 6 visible out of 16: 10 + 6 = 16 >= 16, so the
					// next page is requested.
					int lastInScreen = firstVisibleItem + visibleItemCount;
					if(lastInScreen >= totalItemCount){
						Log.d(TAG, "onScroll lastInScreen - so load more");
						mHasRequestedMore = true;
						new ObtenerListadoDeProductosSiguiendo().execute();
					}
				}
			}
    }

	/**
	 * Appends only the items whose id is not already in mData, comparing each new item with every
	 * held one. E.g. holding A and B and receiving B and C appends only C. The adapter is notified
	 * only when something was added, and the flag is always cleared so scrolling can ask again.
	 */
	private void onLoadMoreItems(ArrayList<Listado> values){
        final ArrayList<Listado> nuevosDatos=new ArrayList<Listado>();
        for(Listado datosNew:values){
           boolean encuentraRegistro=false;
        	for(Listado aux:mData){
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
        mHasRequestedMore = false;   
    } 

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position,
			long id) {
		// Opens the detail screen for the tapped item with its id, author and friend email, adding
		// the change to the back stack.
		Listado listado=(Listado)adapterView.getItemAtPosition(position);
		FragmentProductoDetalle fmProducto=new FragmentProductoDetalle();
		fmProducto.setParamsProductoDetalle(listado.getId(),listado.getAuthor(),listado.getEmailfriend());
		MenuPrincipalActivity.cambiaFragmentBackStack(fmProducto,getFragmentManager(),true);
	}
	
	@Override
	public void reloadFragment() {
		
	}
	
	private class ObtenerListadoDeProductosSiguiendo extends AsyncTask<Void, Void, ArrayList<Listado>>{
		@Override
		protected void onPreExecute() {
			// Each page starts right after the items already held; e.g. 20 held items request
			// offset 20.
			if(mData!=null){
				 offSet=mData.size();
			}
			// The dialog is shown for a first page or when the list grew since the last fetch. If
			// the last page added nothing, offSet equals offSetAnterior and the fetch runs without
			// a dialog.
			if(offSet>offSetAnterior || offSet==0){
					progreso=new DeemeloLoadDialog(getActivity());
					progreso.requestWindowFeature(Window.FEATURE_NO_TITLE);
					progreso.setContentView(R.layout.progress_load_deemelo);
					progreso.setCancelable(false);
					progreso.show();
			}
		}
		@Override
		protected ArrayList<Listado> doInBackground(Void... params) {
			ArrayList<Listado> lista=null;
			try{
				// Runs off the main thread. An authentication failure leaves lista null and clears
				// isAutentificado.
				lista =WSDeemelo.getInstance().listarProductosSiguiendo(ctx,token,email, offSet);
			}catch(NoAutentificadoException e){
				isAutentificado=false;
				e.printStackTrace();
			}
			return lista;
		}
		@Override
		protected void onPostExecute(ArrayList<Listado> result) { 
			if(!isAutentificado){
				progreso.dismiss();
				Util.getInstance().cerrarSesion(ctx, getActivity());
			}else{
				// Records this offset so the next onPreExecute can tell whether the list grew.
				offSetAnterior=offSet;
				progreso.dismiss();
				if(!firstLoad){
					init(result);
					firstLoad=true;
				}else{
					onLoadMoreItems(result);
				}
			}
		 }
	}
  
}
