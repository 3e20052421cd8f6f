/*
 * Shows a store's lookbook entries in a paged staggered grid and opens the selected entry's detail
 * in lookbook mode. The store is identified by an email from setParams, or from the parent
 * FragmentTienda when none was given. The first page fetched in the background builds the adapter
 * through init, and later pages triggered from onScroll are merged by onLoadMoreItems without
 * duplicates. Paging ends when a request would start at the same offset as the previous one, which
 * clears loadMoreItems.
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

public class FragmentTiendaLookBook extends BaseFragmentDeemelo implements
		AbsListView.OnScrollListener, AdapterView.OnItemClickListener {
	public static final String SAVED_DATA_KEY = "SAVED_DATA";
	private GridAdapter mAdapter;
	private StaggeredGridView mGridView;

	/**
	 * Set when a page request starts and cleared only after a page is merged, so at most one fetch
	 * runs at a time.
	 */
	private boolean mHasRequestedMore;
	private ArrayList<Listado> mData;
	private Context ctx;
	private DeemeloLoadDialog progreso;
	private boolean firstLoad = false;
	private boolean estaAutentificado = true;
	/**
	 * offSet is the current list size used as the request's start, and offSetAnterior is the start
	 * of the previous request; equal values mean the last page added nothing.
	 */
	private int offSet = 0;
	private int offSetAnterior = 0;
	/**
	 * Cleared by the task when the offset did not grow; onScroll checks it first and stops
	 * requesting pages.
	 */
	private boolean loadMoreItems = true;

	private String token;
	private String emailTienda;

	public FragmentTiendaLookBook() {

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

	public void setParams(String emailTienda) {
		this.emailTienda = emailTienda;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		ctx = getActivity();
		mGridView = (StaggeredGridView) getView()
				.findViewById(R.id.grid_view);
		// A value passed to setParams takes precedence over the parent's.
		if (emailTienda == null) {
			emailTienda = ((FragmentTienda) getParentFragment()).getEmailTienda();
		}
		token = Util.getInstance().getToken(ctx);
		if (savedInstanceState != null) {
			mData = savedInstanceState.getParcelableArrayList(SAVED_DATA_KEY);
		}
		// Fetches only when nothing is held. Otherwise it rebinds the adapter, first building one
		// over a list restored from the saved state, and marks the first load done so new pages
		// append.
		if (mData == null && mAdapter == null) {
			new ObtenerDatosLookBookDeemelo().execute();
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
		// If the stored token is empty, the activity is finished on every resume.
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
		// mData and the adapter end up holding the same list object, so appending to mData and
		// notifying the adapter is enough to extend the grid.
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
		// Before any page has loaded, this stores null, and a recreated fragment then fetches from
		// the start.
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
		if (loadMoreItems && !mHasRequestedMore) {
			// Example: with 4 items visible from index 12 of 16, the sum 16 reaches the total, so
			// a page is requested; the flag is set before the task starts so later callbacks do
			// not start another one.
			int lastInScreen = firstVisibleItem + visibleItemCount;
			if (lastInScreen >= totalItemCount) {
				mHasRequestedMore = true;
				new ObtenerDatosLookBookDeemelo().execute();
			}
		}
	}

	/******
	 * setea a la vista los nuevos datos obtenidos luego del scroll
	 * 
	 * @param values
	 ******/
	private void onLoadMoreItems(ArrayList<Listado> values) {
		// Each incoming item is checked against every held id. Example: held ids 5, 6 and a page
		// of 6, 7, 8 appends 7 and 8. The request flag is cleared even when nothing new arrives.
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
		fmProducto.setParamsProductoDetalle(listado.getId(),listado.getAuthor(),listado.getEmailfriend());
		// Marks the detail as opened from the lookbook rather than the community catalogue.
		fmProducto.esLookBook(true);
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
	private class ObtenerDatosLookBookDeemelo extends
			AsyncTask<Void, Void, ArrayList<Listado>> {

		@Override
		protected void onPreExecute() {
			// A fresh non-cancelable dialog replaces the one in progreso on every run, so
			// onPostExecute dismisses the dialog of the most recent task.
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
				// Example: after 12 entries the request starts at 12 and offSetAnterior becomes
				// 12. If that page added none, the next run sees 12 == 12, clears loadMoreItems
				// and returns null without calling the service. A restored empty list also matches
				// the initial 0, so nothing is fetched.
				offSet = mData.size();
				if (offSet == offSetAnterior) {
					loadMoreItems = false;
					return list;
				} else {
					offSetAnterior = offSet;
				}
			}
			try {
				//listar
				list = WSDeemeloTienda.getInstance()
						.listarLookBookTienda(ctx, token,
								emailTienda, offSet);
			} catch (NoAutentificadoException e) {
				// Any other outcome leaves estaAutentificado true; the flag makes onPostExecute
				// close the session instead of showing results.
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
