/*
 * Shows a paged staggered grid of listings for the category name passed to setParams.
 * ObtenerDatosPorCategoria fetches one page in the background, using the current list size as the
 * offset. The first result builds the adapter through init. Later results go through
 * onLoadMoreItems, which appends only ids not already shown. onScroll starts the next fetch when
 * the end of the grid is visible, and mHasRequestedMore keeps it from starting another until the
 * merge is done. The options menu and the popup button share one handler: it sets and stores the
 * column count, or resets paging and reloads from offset zero.
 */
package com.velvolix.deemelo;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.velvolix.deemelo.adapters.GridAdapter;
import com.velvolix.deemelo.dto.Listado;
import com.velvolix.deemelo.exception.NoAutentificadoException;
import com.velvolix.deemelo.utils.Util;
import com.velvolix.deemelo.view.DeemeloLoadDialog;
import com.velvolix.deemelo.ws.WSDeemelo;
import com.etsy.android.grid.StaggeredGridView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class FragmentListarPorCategoria extends BaseFragmentDeemelo implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener{

	
	private StaggeredGridView mGridView;
    /**
     * True from the moment onScroll starts a page request until onLoadMoreItems merges the result,
     * so repeated scroll callbacks at the end start only one request.
     */
    private boolean mHasRequestedMore;
    private GridAdapter mAdapter;
    /**
     * The list the adapter shows; its size is the offset of the next request, and it is saved into
     * the instance state bundle.
     */
    private ArrayList<Listado> mData;
    private Context ctx;
    public static final String SAVED_DATA_KEY = "SAVED_DATA";
    private DeemeloLoadDialog progreso;
    private String token;
    private String nombre_categoria;
    private ImageButton btnMenuPopup;
    /**
     * Lets the popup listener reach onOptionsItemSelected, so popup and options menu act the same.
     */
    private FragmentListarPorCategoria instance;
    /**
     * False until a result has built the adapter; onPostExecute reads it to choose between init
     * and merging.
     */
    private boolean firstLoad = false;
    /**
     * Set false by the background task when the service reports no authentication; onPostExecute
     * then closes the session instead of showing data.
     */
    private boolean estaAutentificado = true;
    /**
     * Offset sent with the current request, and the one sent before it; when both are equal and
     * non-zero, no rows were added since the last call.
     */
    private int offSet = 0;
    private int offSetAnterior = 0;
    public FragmentListarPorCategoria() {
		
	}
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View v = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_listapor_categoria, null);
	    return v;
		}
	
	/**
	 * Must be called before onActivityCreated, which both shows this name and sends it with every
	 * request.
	 */
	public void setParams(String nombreCategorias){
		this.nombre_categoria = nombreCategorias;
	}
	
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);		
		setHasOptionsMenu(true);
		ctx = getActivity();
	    token = Util.getInstance().getToken(ctx);
		TextView categoria = (TextView)getView().findViewById(R.id.txtNombreAvatarProductoDetalle);
		if(nombre_categoria != null ){
			categoria.setText(nombre_categoria);
		}
		
		mGridView = (StaggeredGridView) getView().findViewById(R.id.grid_view);        
        if(savedInstanceState != null) {
        	mData = savedInstanceState.getParcelableArrayList(SAVED_DATA_KEY);
        }
        // With no restored list and no existing adapter, the first page is fetched; otherwise the
        // grid is rebuilt from the data at hand and firstLoad is set so later pages are appended.
        if(mData == null && mAdapter == null){
        	 new ObtenerDatosPorCategoria().execute();
        }else{
        	if(mAdapter == null) {
        		mAdapter = new GridAdapter(ctx, android.R.layout.simple_list_item_1, mData);
        	}
        	mGridView.setAdapter(mAdapter);
            mGridView.setOnScrollListener(this);
            mGridView.setOnItemClickListener(this);
            mAdapter.notifyDataSetChanged();
            firstLoad = true;
        } 
        instance = this;
        btnMenuPopup = (ImageButton)getView().findViewById(R.id.btnMenuPopup);
        btnMenuPopup.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				   PopupMenu popup = new PopupMenu(getActivity(),v);
		           MenuInflater inflater = popup.getMenuInflater();
		           inflater.inflate(R.menu.menu_sgv_dynamic_lite, popup.getMenu());
				   // Fuerza que el menu emergente muestre los iconos
				   try {
				       Field[] fields = popup.getClass().getDeclaredFields();
				       for (Field field : fields) {
				           if ("mPopup".equals(field.getName())) {
				               field.setAccessible(true);
				               Object menuPopupHelper = field.get(popup);
				               Class<?> classPopupHelper = Class.forName(menuPopupHelper.getClass().getName());
				               Method setForceIcons = classPopupHelper.getMethod("setForceShowIcon", boolean.class);
				               setForceIcons.invoke(menuPopupHelper, true);
				               break;
				           }
				       }
				   } catch (Exception e) {
				       e.printStackTrace();
				   }  
				   
		           popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
		               public boolean onMenuItemClick(MenuItem item) {
		            	   instance.onOptionsItemSelected(item);	             
		                   return true;
		               }
		           });		            
		            popup.show();
			}
		});
	}

	public void onResume() {
		super.onResume();
		// An empty stored token means the session has ended, so the host activity is closed on
		// return.
		if (Util.getInstance().getToken(ctx).length()<1) {
			getActivity().finish();
		}
	}

	@SuppressLint("NewApi")
    private void init(ArrayList<Listado> values) {
        // When mData is null, as after actualizarGrilla, it takes this same list, so later appends
        // to mData reach the adapter.
        mAdapter = new GridAdapter(ctx, android.R.layout.simple_list_item_1, values);
        if(mData == null) {
        	mData = values;        	
        }
        mGridView.setAdapter(mAdapter);
        mGridView.setOnScrollListener(this);
        mGridView.setOnItemClickListener(this);
    }
	
	/**
	 * Resets paging and drops list and adapter so the next result goes through init; the scroll
	 * listener is removed first so no page request starts during the reload, and init sets it
	 * again.
	 */
	private void actualizarGrilla(){
		   firstLoad = false;
		   offSet = 0;
		   offSetAnterior = 0;
		   mAdapter = null;
		   mData = null;
		   mGridView.setOnScrollListener(null);
		   new ObtenerDatosPorCategoria().execute();
	}
	
	@Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelableArrayList(SAVED_DATA_KEY, mData);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        inflater.inflate(R.menu.menu_sgv_dynamic, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.col1:
                mGridView.setColumnCount(1);
                Util.getInstance().setColumnasListados(ctx, Util.LISTADO_COLUMN.UNA_COLUMNA);                
                break;
            case R.id.col2:
                mGridView.setColumnCount(2);
                Util.getInstance().setColumnasListados(ctx, Util.LISTADO_COLUMN.DOS_COLUMNAS);
                break;
            case R.id.col3:
                mGridView.setColumnCount(3);
                Util.getInstance().setColumnasListados(ctx, Util.LISTADO_COLUMN.TRES_COLUMNAS);
                break;
            case R.id.actualizar:
            	actualizarGrilla();
            	
            	break;
            default:
                break;
        }
        // Every item, known or not, is reported as handled.
        return true;
    }
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
        // Al llegar al final de la grilla se piden mas registros
        if (!mHasRequestedMore) {
            // Example: first visible 10, 6 visible, 16 in total gives 16, which is at least 16, so
            // the next page is requested.
            int lastInScreen = firstVisibleItem + visibleItemCount;
            if (lastInScreen >= totalItemCount) {
            	mHasRequestedMore = true;
                new ObtenerDatosPorCategoria().execute();
            }
        }
		
	}
	
	/**
	 * Keeps only incoming rows whose id is not already in mData, comparing each new row against
	 * every existing one. Example: shown ids 1 to 3 and incoming 3, 4 append only 4.
	 * mHasRequestedMore is cleared even when nothing is added, so a later scroll to the end asks
	 * again.
	 */
	private void onLoadMoreItems(ArrayList<Listado> values) {
        ArrayList<Listado> nuevosDatos = new ArrayList<Listado>();
        for(Listado datosNew:values) {
	        		boolean encuentraRegistro = false;
	        		for(Listado aux :mData) {
	        			if(aux.getId().equals(datosNew.getId())) {
	        				encuentraRegistro = true;
	        				break;
	        			}
	        		}
	        		if(!encuentraRegistro) {
	        			nuevosDatos.add(datosNew);
	        		}
        		
        }
        if(nuevosDatos.size() > 0) {
        	mData.addAll(nuevosDatos);
        	mAdapter.notifyDataSetChanged();
        }
        mHasRequestedMore = false;
    }
	
	private class ObtenerDatosPorCategoria extends AsyncTask<Void, Void, ArrayList<Listado>>{

		
    	@Override
    	protected void onPreExecute() {
    		// The dialog is modal and cannot be cancelled; it is held in the shared progreso
    		// field, so each new task replaces the reference.
    		progreso = new DeemeloLoadDialog(getActivity());
    		progreso.requestWindowFeature(Window.FEATURE_NO_TITLE);
    		progreso.setContentView(R.layout.progress_load_deemelo);
    		progreso.setCancelable(false);
    		progreso.show();
    	}
    	@Override
    	protected ArrayList<Listado> doInBackground(Void... arg0) {
    		ArrayList<Listado> resp= null;
    		// CONTROLA QUE LOS OFFSET NO ESTEN REPETIDOS
			if(mData != null) {
				// Example: 20 rows shown and previous offset 20 returns an empty list without
				// calling the service; previous offset 0 sends offset 20 and records it.
				offSet = mData.size();
				if(offSet == offSetAnterior && offSet != 0) { //ASEGURA QUE NO SE REPITAN LOS REGISTROS
					resp = new ArrayList<Listado>();
					return resp;
				} 
				offSetAnterior = offSet;
			}
    		try {
    			 // On NoAutentificadoException, resp stays null and the flag tells onPostExecute
    			 // to close the session.
    			 resp = WSDeemelo.getInstance().listarFotosVitrineaCategoria(ctx,token, nombre_categoria, offSet);
			} catch (NoAutentificadoException e) {
				estaAutentificado=false;
				e.printStackTrace();
			}
    		return resp;
    	}
    	
        protected void onPostExecute(ArrayList<Listado> result) {
        	/* SI hubiera un error de autentificacion se cierra la sesion */
        	if(!estaAutentificado) {
        		Util.getInstance().cerrarSesion(ctx,getActivity());
        	}else {
        		// CONTROLA SI ES LA PRIMERA VEZ QUE SE EJECUTA LA CONSULTA, DE LO CONTRARIO UNICAMENTE AGREGA LOS NUEVOS REGISTROS
	        	if(!firstLoad) {
	        		// Before init: its scroll listener may start the next page, whose dialog then
	        		// takes over progreso.
	        		progreso.dismiss();
	        		init(result);
	        		firstLoad = true;
	        	}else {
	        		onLoadMoreItems(result);
	        	}
        	}
            progreso.dismiss();
    	}
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position,
			long id) {
		// Opens the detail fragment for the tapped listing with its id, author and friend e-mail,
		// added to the back stack.
		Listado listado = (Listado) adapterView.getItemAtPosition(position);
		FragmentProductoDetalle fmProducto = new FragmentProductoDetalle();
		fmProducto.setParamsProductoDetalle(listado.getId(), listado.getAuthor(),listado.getEmailfriend());
		MenuPrincipalActivity.cambiaFragmentBackStack(fmProducto, getFragmentManager(), true);

	}
	/**
	 * Nothing to reload on this screen.
	 */
	@Override
	public void reloadFragment() {
	}


}
