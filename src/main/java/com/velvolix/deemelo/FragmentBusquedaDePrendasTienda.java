/*
 * Shows a paged list of garments matching the given terms within one store, identified by
 * idTienda, in a staggered grid that loads more on scrolling to the end. onActivityCreated finds
 * the views, restores any saved list, then either refills the grid from the cached first page or
 * starts ObtenerListadoDePrendasTienda. Each task shows a modal dialog, derives the offset from
 * the items held, calls listarPrendasTienda, then has init build the adapter on the first result
 * or onLoadMoreItems merge later ones by id. The task, scroll callback and merge share mData,
 * mHasRequestedMore, firstLoad and the offset fields, and an authentication failure closes the
 * session.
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
import android.widget.TextView;

import com.velvolix.deemelo.adapters.GridAdapter;
import com.velvolix.deemelo.dto.Listado;
import com.velvolix.deemelo.exception.NoAutentificadoException;
import com.velvolix.deemelo.utils.Util;
import com.velvolix.deemelo.view.DeemeloLoadDialog;
import com.velvolix.deemelo.ws.WSDeemeloTienda;
import com.etsy.android.grid.StaggeredGridView;

import java.util.ArrayList;

public class FragmentBusquedaDePrendasTienda extends BaseFragmentDeemelo implements
		AbsListView.OnScrollListener, AdapterView.OnItemClickListener {

	// fields
	private static final String TAG = "StaggeredGridActivity";
	/**
	 * Bundle key under which onSaveInstanceState stores mData and onActivityCreated reads it back.
	 */
	public static final String SAVED_DATA_KEY = "SAVED_DATA";
	private StaggeredGridView mGridView;
	/**
	 * Set by onScroll before it starts a request and cleared only in onLoadMoreItems, so scrolling
	 * starts no further request until a merge runs.
	 */
	private boolean mHasRequestedMore;
	private GridAdapter mAdapter;
	/**
	 * The list the adapter shows and the one merges append to; its size gives the next request's
	 * offset.
	 */
	private ArrayList<Listado> mData;
	private String terms;
	private ArrayList<Listado> listado;
	private Context ctx;
	private TextView txtTituloBusqueda;
	private String token;
	/**
	 * Store id sent with every request; set only through setTerminos, so it stays 0 if that is not
	 * called.
	 */
	private int idTienda;
	private DeemeloLoadDialog progreso;
	/**
	 * False until the first result reaches init; until then requests use offset 0 and
	 * onPostExecute builds the grid rather than merging.
	 */
	private boolean firstLoad = false;
	/**
	 * Cleared by the background task on NoAutentificadoException and read in onPostExecute on the
	 * main thread.
	 */
	private boolean isAutentificado = true;
	private int offSet = 0;
	/**
	 * Offset sent by the previous request after the first load; a repeat of it is skipped.
	 */
	private int offSetAnterior = 0;

	// lifecycle
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View v = LayoutInflater.from(getActivity()).inflate(
				R.layout.fragment_busqueda_prendas, null);
		return v;
	}

	public void setTerminos(String terms, int idTienda) {
		this.terms = terms;
		this.idTienda = idTienda;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		ctx = getActivity();
		txtTituloBusqueda = ((TextView) getView().findViewById(
				R.id.txtTituloBusqueda));
		if (terms != null) {
			txtTituloBusqueda.setText(terms);
		}

		// Read once here and passed to every service call from this fragment.
		token = Util.getInstance().getToken(ctx);

		mGridView = (StaggeredGridView) getView()
				.findViewById(R.id.grid_view);

		if (savedInstanceState != null) {
			// restore saved data
			mData = savedInstanceState.getParcelableArrayList(SAVED_DATA_KEY);
		}

		// listado holds the first page once it has loaded. When the view is rebuilt on the same
		// instance, init refills the grid without a new request.
		if (listado != null) {
			init(listado);
		} else {
			new ObtenerListadoDePrendasTienda().execute();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// An empty stored token finishes the host activity whenever this fragment resumes.
		if (Util.getInstance().getToken(ctx).length() < 1) {
			getActivity().finish();
		}
	}

	@SuppressLint("NewApi")
	private void init(ArrayList<Listado> values) {
		// The adapter is built on the restored list when there is one, so a restored view shows
		// the saved items rather than only the first page.
		mAdapter = new GridAdapter(ctx,
				android.R.layout.simple_list_item_1, mData != null ? mData : values);
		// A list restored from saved state is kept, and the adapter shows it. Otherwise mData
		// becomes the same list object as the first page, and later merges append to it.
		if (mData == null) {
			mData = values;
		}

		mGridView
				.setAdapter(mAdapter);
		mGridView.setOnScrollListener(this);
		mGridView.setOnItemClickListener(this);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// save data
		outState.putParcelableArrayList(SAVED_DATA_KEY, mData);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Each column choice is applied to the grid and also stored through setColumnasListados;
		// true is returned for every item, unknown ids included.
		switch (item.getItemId()) {
		case R.id.col1:
			mGridView.setColumnCount(1);
			Util.getInstance().setColumnasListados(ctx,
					Util.LISTADO_COLUMN.UNA_COLUMNA);
			break;
		case R.id.col2:
			mGridView.setColumnCount(2);
			Util.getInstance().setColumnasListados(ctx,
					Util.LISTADO_COLUMN.DOS_COLUMNAS);
			break;
		case R.id.col3:
			mGridView.setColumnCount(3);
			Util.getInstance().setColumnasListados(ctx,
					Util.LISTADO_COLUMN.TRES_COLUMNAS);
			break;
		default:
			break;
		}

		return true;
	}

	// OnScrollListener
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		if (!mHasRequestedMore) {
			// Example: first visible 12 and 8 visible with 20 in total gives 20, which reaches the
			// end and starts a request; a list that fits on screen also triggers.
			int lastInScreen = firstVisibleItem + visibleItemCount;
			if (lastInScreen >= totalItemCount) {
				Log.d(TAG, "onScroll lastInScreen - so load more");
				mHasRequestedMore = true;
				new ObtenerListadoDePrendasTienda().execute();
			}
		}
	}

	private void onLoadMoreItems(ArrayList<Listado> values) {
		ArrayList<Listado> nuevosDatos = new ArrayList<Listado>();
		for (Listado datosNew : values) {
			boolean encuentraRegistro = false;
			// Linear scan by id over every held item: 20 held and 20 received means up to 400
			// comparisons.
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
		// Cleared even when nothing new was added, so the next scroll to the end may request
		// again.
		mHasRequestedMore = false;
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view,
			int position, long id) {
		// This local shadows the field of the same name.
		Listado listado = (Listado) adapterView.getItemAtPosition(position);
		FragmentProductoDetalle fmProducto = new FragmentProductoDetalle();
		fmProducto.setParamsProductoDetalle(listado.getId(), listado.getAuthor(),
				listado.getEmailfriend());

		MenuPrincipalActivity.cambiaFragmentBackStack(fmProducto,
				getChildFragmentManager(), true);

	}

	@Override
	public void reloadFragment() {
	}

	private class ObtenerListadoDePrendasTienda extends
			AsyncTask<Void, Void, ArrayList<Listado>> {

		@Override
		protected void onPreExecute() {
			// A new dialog per task; the field then points at the newest one, which the final
			// dismiss closes.
			progreso = new DeemeloLoadDialog(getActivity());
			progreso.requestWindowFeature(Window.FEATURE_NO_TITLE);
			progreso.setContentView(R.layout.progress_load_deemelo);
			progreso.setCancelable(false);
			progreso.show();
		}

		@Override
		protected ArrayList<Listado> doInBackground(Void... params) {
			// The first request asks from 0, even over a restored list. After it, the offset is the
			// number of items already held. If it equals the last requested offset, that page was
			// already asked for, so null is returned without calling the service. For example, 20
			// held gives offset 20, and after 15 new items merge the next request uses 35.
			if (mData != null && firstLoad) {
				offSet = mData.size();
				if (offSet == offSetAnterior && offSet != 0) {
					return null;
				} else {
					offSetAnterior = offSet;
				}
			}
			ArrayList<Listado> result = null;
			try {
				// On the first request offSet is still 0.
				result = WSDeemeloTienda.getInstance().listarPrendasTienda(ctx,
						token, terms, offSet, idTienda);
			} catch (NoAutentificadoException e) {
				// The exception is absorbed here; result stays null and onPostExecute acts on the
				// flag.
				isAutentificado = false;
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(ArrayList<Listado> result) {
			if (!isAutentificado) {
				Util.getInstance().cerrarSesion(ctx, getActivity());
			} else {
				// Null comes from a skipped repeated offset or a failed call; either way the grid
				// is left unchanged.
				if (result != null) {
					if (!firstLoad) {
						listado = result;
						// Before init: its scroll listener may start the next page, whose dialog then
						// takes over progreso.
						progreso.dismiss();
						init(listado);
						firstLoad = true;
					} else {
						// An empty page still passes through the merge, which adds nothing.
						onLoadMoreItems(result);
					}
				}
			}
			progreso.dismiss();
		}
	}
}
