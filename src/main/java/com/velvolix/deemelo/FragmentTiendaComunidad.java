/*
 * Shows a store's community listings in a paged staggered grid and opens a product's detail when
 * an item is tapped. onActivityCreated either starts the first fetch or rebinds a list restored
 * from the saved state. The first fetched page goes through init, which builds the adapter, and
 * later pages are merged by onLoadMoreItems. onScroll and the background task share mData,
 * mHasRequestedMore, offSet and offSetAnterior so that only one request runs at a time and paging
 * stops once a page adds nothing.
 */
package com.velvolix.deemelo;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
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
import com.velvolix.deemelo.ws.WSDeemeloTienda;
import com.etsy.android.grid.StaggeredGridView;

import java.util.ArrayList;

public class FragmentTiendaComunidad extends BaseFragmentDeemelo implements
		AbsListView.OnScrollListener, AdapterView.OnItemClickListener {
	public static final String SAVED_DATA_KEY = "SAVED_DATA";
	private GridAdapter mAdapter;
	private StaggeredGridView mGridView;

	/**
	 * Set when onScroll starts a page and cleared only by onLoadMoreItems; while it is set, no
	 * further page is requested.
	 */
	private boolean mHasRequestedMore;
	private ArrayList<Listado> mData;
	private Context ctx;
	private DeemeloLoadDialog progreso;
	/**
	 * Stays false until the first page reaches init; after that every result goes to
	 * onLoadMoreItems.
	 */
	private boolean firstLoad = false;
	private boolean estaAutentificado = true;
	/**
	 * offSet is the list size sent to the service as the paging start, and offSetAnterior is the
	 * size used by the previous request.
	 */
	private int offSet = 0;
	private int offSetAnterior = 0;

	private String token;
	private String nombreTienda;

	public FragmentTiendaComunidad() {

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View v = LayoutInflater.from(getActivity()).inflate(
				R.layout.fragment_tienda_listado, null);
		return v;
	}

	public void setParams(String nombreTienda) {
		this.nombreTienda = nombreTienda;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		ctx = getActivity();
		// The parent must be a FragmentTienda, and its name replaces anything given to setParams.
		nombreTienda = ((FragmentTienda) getParentFragment()).getNombreTienda();
		mGridView = (StaggeredGridView) getView()
				.findViewById(R.id.grid_view);
		token = Util.getInstance().getToken(ctx);
		if (savedInstanceState != null) {
			mData = savedInstanceState.getParcelableArrayList(SAVED_DATA_KEY);
		}
		// Fetches only when nothing is held yet. Otherwise it rebinds the adapter, first building
		// one over a list restored from the saved state, and marks the first load done, so later
		// results are appended instead of replacing the grid.
		if (mData == null && mAdapter == null) {
			new ObtenerDatosComunidadDeemelo().execute();
		} else {
			if (mAdapter == null) {
				init(mData);
			}
			mGridView.setAdapter(mAdapter);
			mGridView.setOnScrollListener(this);
			mGridView.setOnItemClickListener(this);
			mAdapter.notifyDataSetChanged();
			firstLoad = true;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (Util.getInstance().getToken(ctx).length() < 1) {
			getActivity().finish();
		}
	}

	/****
	 * core listener inicial
	 * 
	 * @param values
	 ******/
	@SuppressLint("NewApi")
	private void init(ArrayList<Listado> values) {
		// The same list object is given to the adapter and kept as mData, so onLoadMoreItems only
		// has to append to mData and notify the adapter.
		mAdapter = new GridAdapter(ctx,
				android.R.layout.simple_list_item_1, values);
		if (mData == null) {
			mData = values;
		}
		mGridView.setAdapter(mAdapter);
		mGridView.setOnScrollListener(this);
		mGridView.setOnItemClickListener(this);
		mGridView.setColumnCount(Util.getInstance().getColumnasListado(ctx));
	}

	/******
	 * Save Adapter Info
	 * 
	 * @param outState
	 ******/
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// mData is still null if no page has arrived yet, and onActivityCreated then treats the
		// restored null as empty and fetches again.
		outState.putParcelableArrayList(SAVED_DATA_KEY, mData);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	/******
	 * listener para paginacion
	 ******/
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		if (!mHasRequestedMore) {
			// Example: firstVisibleItem 10 with 6 visible and 16 in total gives 16 >= 16, so the
			// next page is requested. Setting the flag first stops repeated scroll callbacks from
			// starting a second task.
			int lastInScreen = firstVisibleItem + visibleItemCount;
			if (lastInScreen >= totalItemCount) {
				mHasRequestedMore = true;
				new ObtenerDatosComunidadDeemelo().execute();
			}
		}
	}

	/******
	 * setea a la vista los nuevos datos obtenidos luego del scroll
	 * 
	 * @param values
	 ******/
	private void onLoadMoreItems(ArrayList<Listado> values) {
		// Only items whose id is not already in mData are kept. Example: held ids 1, 2, 3 and a
		// page with 3 and 4 appends just 4. A page of known ids changes nothing but still clears
		// the request flag.
		ArrayList<Listado> nuevosDatos = new ArrayList<Listado>();
		boolean encuentraRegistro;
		for (Listado datosNew : values) {
			encuentraRegistro = false;
			for (Listado aux : mData) {
				if (aux.getId().equals(datosNew.getId())) {
					encuentraRegistro = true;
					break;
				}
			}
			if (!encuentraRegistro) {
				nuevosDatos.add(datosNew);
			}
		}
		if (nuevosDatos.size() > 0) {
			mData.addAll(nuevosDatos);
			mAdapter.notifyDataSetChanged();
		}
		mHasRequestedMore = false;
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view,
			int position, long id) {
		Listado listado = (Listado) adapterView.getItemAtPosition(position);
		FragmentProductoDetalle fmProducto = new FragmentProductoDetalle();
		// Passes the tapped item's id, author and getEmailfriend value to the detail fragment
		// before it is pushed through MenuPrincipalActivity.
		fmProducto.setParamsProductoDetalle(listado.getId(),listado.getAuthor(),listado.getEmailfriend());
		MenuPrincipalActivity // aca iniciamos el proceso de cambio o invocación de fragment
				.cambiaFragmentBackStack(fmProducto,
						getFragmentManager(), true);
	}
	/*****
	 * reload fragment
	 *****/
	@Override
	public void reloadFragment() {
		
	}
	private class ObtenerDatosComunidadDeemelo extends
			AsyncTask<Void, Void, ArrayList<Listado>> {

		@Override
		protected void onPreExecute() {
			// Each run builds a new dialog and stores it in the shared progreso field, which
			// onPostExecute dismisses.
			progreso = new DeemeloLoadDialog(getActivity());
			progreso.requestWindowFeature(Window.FEATURE_NO_TITLE);
			progreso.setContentView(R.layout.progress_load_deemelo);
			progreso.setCancelable(false);
			progreso.show();
		}

		@Override
		protected ArrayList<Listado> doInBackground(Void... params) {
			ArrayList<Listado> list = null;
			if (mData != null) {
				// Example: after a first page of 20, offSet is 20 against a previous 0, so the
				// page at 20 is fetched. If that page added nothing, the size stays 20 and matches
				// offSetAnterior, so null is returned without a call. A null result never reaches
				// onLoadMoreItems, so mHasRequestedMore stays set and paging stops.
				offSet = mData.size();
				if (offSet == offSetAnterior) {
					return list;
				} else {
					offSetAnterior = offSet;
				}
			}
			try {
				//listar
				list = WSDeemeloTienda.getInstance()
						.listarCatalogoComunidad(ctx, token,
								nombreTienda, offSet);
			} catch (NoAutentificadoException e) {
				// Only the authentication failure is caught here, and list stays null.
				estaAutentificado = false;
				e.printStackTrace();
			}
			return list;
		}

		@Override
		protected void onPostExecute(ArrayList<Listado> result) {
			if (!estaAutentificado) {
				Util.getInstance().cerrarSesion(ctx,
						getActivity());
			} else {
				// A page already removed from the screen (the store left before its posts came)
				// has no activity to show them in.
				if (result != null && getActivity() != null) {
					if (!firstLoad) {
						// Before init: its scroll listener may start the next page, whose dialog then
						// takes over progreso.
						progreso.dismiss();
						init(result);
						firstLoad = true;
					} else {//actualizamos los items
						onLoadMoreItems(result);
					}
				}
			}
			progreso.dismiss();
		}

	}
}
