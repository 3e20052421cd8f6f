/*
 * Shows a user's uploaded photos in a staggered grid and loads them from the web service one page
 * at a time. onActivityCreated picks the email and token and either starts the first fetch or
 * reattaches an existing adapter. ObtenerListadoDeFotos fetches a page starting at the size of
 * mData. The first non-empty page goes through init; later pages are merged by onLoadMoreItems.
 * onScroll asks for the next page when the end of the grid comes into view. onResume and
 * reloadFragmentForce reset the offsets, data and adapter and fetch again, so firstLoad must be
 * false before that fetch returns.
 */
package com.velvolix.deemelo;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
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
import com.velvolix.deemelo.utils.UtilPerfil;
import com.velvolix.deemelo.view.DeemeloLoadDialog;
import com.velvolix.deemelo.ws.WSDeemelo;
import com.etsy.android.grid.StaggeredGridView;

import java.util.ArrayList;

public class FragmentMiPerfilFotos extends BaseFragmentDeemelo implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener {

    /**
     * Bundle key under which onActivityCreated looks for a restored photo list.
     */
    public static final String SAVED_DATA_KEY = "SAVED_DATA";
    private static final String TAG = "StaggeredGridActivity";
    private StaggeredGridView mGridView;
    private boolean mHasRequestedMore;
    private GridAdapter mAdapter;
    private ArrayList<Listado> mData;
    /**
     * False until the first non-empty page has built the adapter; onPostExecute uses it to choose
     * between init and merging.
     */
    private boolean firstLoad = false;
    private Context ctx;
    private boolean isAutentificado = true;
    private String token;
    private String email;
    /**
     * offSet is the start index sent to the service, taken from mData.size(); offSetAnterior is
     * the one sent before. When both are equal and nonzero the list has not grown since the last
     * request, so the task returns an empty page without calling the service. For example, with 20
     * photos shown, a request at 20 that adds nothing makes the next request at 20 stop early.
     */
    private int offSet = 0, offSetAnterior = 0;
    private DeemeloLoadDialog progreso;
    /**
     * Static, so shared by every instance: it is set once a page has been shown, and it lets an
     * empty reply at offset 0 clear the grid.
     */
    private static boolean isTuvoDatos = false;
    /**
     * Static flag read in onActivityCreated: when true, the existing adapter is reattached instead
     * of fetching, and the flag is cleared.
     */
    public static boolean reload=false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_perfil_fotos, null);
        return v;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.ctx = getActivity();
        // Without a connection nothing is set up: no email, token, grid or fetch.
        boolean verifica = Util.getInstance().verificaConexion(ctx);
        if (verifica) {
            try {
                // The parent's email wins. If there is no parent, or it is not a FragmentPerfil,
                // the cast throws and the stored user's email is used.
                this.email = ((FragmentPerfil) getParentFragment()).getEmail();
            } catch (Exception e) {
                this.email = null;
            }
            if (this.email == null) {
                this.email = Util.getInstance().getEmail(ctx);
            }

            this.token = Util.getInstance().getToken(ctx);

            mGridView = (StaggeredGridView) getView().findViewById(R.id.grid_view);
            if (savedInstanceState != null) {
                mData = savedInstanceState.getParcelableArrayList(SAVED_DATA_KEY);
            }
            // Fresh start: fetch the first page, and clear the profile update flag so onResume
            // does not start a second fetch for the same state.
            if (mData == null && mAdapter == null && reload==false) {
                 new ObtenerListadoDeFotos().execute();
                UtilPerfil.getInstance().setUpdate(false);
            } else {
                // Otherwise reuse the current adapter and mark the first load done, so later pages
                // are merged instead of rebuilding the grid.
                mGridView.setAdapter(mAdapter);
                mGridView.setOnScrollListener(this);
                mGridView.setOnItemClickListener(this);
                mAdapter.notifyDataSetChanged();
                firstLoad = true;
                reload=false;
            }
        }
    }

    /**
     * Builds the grid from the first page. When mData is null it takes the very list object handed
     * to the adapter, so onLoadMoreItems later appends to that list and notifies the adapter. The
     * column count comes from Util for this context.
     */
    @SuppressLint("NewApi")
    private void init(ArrayList<Listado> values) {
        mAdapter = new GridAdapter(ctx, android.R.layout.simple_list_item_1, values);
        if (mData == null) {
            mData = values;
        }
        mGridView.setAdapter(mAdapter);
        mGridView.setOnScrollListener(this);
        mGridView.setOnItemClickListener(this);
        mGridView.setColumnCount(Util.getInstance().getColumnasListado(ctx));
    }

    /**
     * Shows an empty grid when the photo list has become empty after a reset; mData is left as it
     * is.
     */
    private void loadGridViewRemove() {
        try {
            mAdapter = new GridAdapter(ctx, android.R.layout.simple_list_item_1, new ArrayList<Listado>());
            mGridView.setAdapter(mAdapter);
            mGridView.setOnScrollListener(this);
            mGridView.setOnItemClickListener(this);
            mGridView.setColumnCount(Util.getInstance().getColumnasListado(ctx));
        } catch (Exception e) {

        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Do nothing
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
        // A next page is fetched only while the count of uploaded photos held by FragmentPerfil
        // exceeds the offset last requested: with 30 photos, offset 20 still loads and offset 30
        // does not.
        if (Util.getInstance().verificaConexion(ctx) && FragmentPerfil.cantidadFotosSubidas > offSet) {
            if (!mHasRequestedMore) {
                // With first visible item 15 and 6 items visible, lastInScreen is 21; against a
                // total of 21 the end of the grid is on screen.
                int lastInScreen = firstVisibleItem + visibleItemCount;
                if (lastInScreen >= totalItemCount) {
                    Log.d(TAG, "onScroll lastInScreen - so load more");
                    // Set before starting the task so further scroll callbacks do not launch
                    // parallel requests. It is cleared when the page arrives, empty or not.
                    mHasRequestedMore = true;
                    new ObtenerListadoDeFotos().execute();
                }
            }
        }
    }

    /**
     * Merges a page into mData and skips any item whose id is already shown: with ids 1 to 20
     * shown and a page of 18 to 25, only 21 to 25 are added. Every new item is compared with every
     * shown one. The adapter is notified only when something was added, while the request guard is
     * always cleared.
     */
    private void onLoadMoreItems(ArrayList<Listado> values) {
        ArrayList<Listado> nuevosDatos = new ArrayList<Listado>();
        for (Listado datosNew : values) {
            boolean encuentraRegistro = false;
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
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The adapter's item at the clicked position carries the id, author and friend email that
        // the detail screen needs; the detail fragment is pushed on the back stack.
        Listado listado = (Listado) adapterView.getItemAtPosition(position);
        FragmentProductoDetalle fmProducto = new FragmentProductoDetalle();
        fmProducto.setParamsProductoDetalle(listado.getId(), listado.getAuthor(), listado.getEmailfriend());
        MenuPrincipalActivity.cambiaFragmentBackStack(fmProducto, getFragmentManager(), true);
    }

    /**
     * Fetches one page of the user's photos. Each run shows a new non-cancelable load dialog in
     * the shared progreso field and reads from the offset derived from mData in the background.
     * Back on the UI thread it builds, extends or clears the grid, or ends the session when the
     * service reports no authentication.
     */
    private class ObtenerListadoDeFotos extends AsyncTask<Void, Void, ArrayList<Listado>> {

        @Override
        protected void onPreExecute() {
            progreso = new DeemeloLoadDialog(getActivity());
            progreso.requestWindowFeature(Window.FEATURE_NO_TITLE);
            progreso.setContentView(R.layout.progress_load_deemelo);
            progreso.setCancelable(false);
            progreso.show();
        }

        @Override
        protected ArrayList<Listado> doInBackground(Void... params) {
            ArrayList<Listado> misListadoFotos;
            // When mData is null, as after a reset, offSet keeps its current value, which every
            // reset path sets to 0.
            if (mData != null) {
                offSet = mData.size();
                if (offSet == offSetAnterior && offSet != 0) {
                    return new ArrayList<Listado>();
                }
                offSetAnterior = offSet;
            }

            try {
                // Asks for the photo listing, not the wanted-items listing, starting at offSet for
                // the chosen email.
                misListadoFotos = WSDeemelo.getInstance().listarFotos_Y_LoQuiero(ctx, token,
                        email, WSDeemelo.LISTADO_FOTOS_LOQUIERO.LISTADO_FOTOS, offSet);
            } catch (NoAutentificadoException e) {
                // The null result is never read, because onPostExecute checks isAutentificado
                // first and closes the session.
                isAutentificado = false;
                e.printStackTrace();
                misListadoFotos = null;
            }
            return misListadoFotos;
        }

        @Override
        protected void onPostExecute(ArrayList<Listado> result) {
            if (!isAutentificado) {
                Util.getInstance().cerrarSesion(ctx, getActivity());
            } else {
                // A non-empty page either builds the grid or is merged into it.
                if (result.size() > 0) {
                    if (!firstLoad) {
                        // Before init: its scroll listener may start the next page, whose dialog then
                        // takes over progreso.
                        progreso.dismiss();
                        init(result);
                        firstLoad = true;
                        isTuvoDatos = true;
                    } else {
                        onLoadMoreItems(result);
                        progreso.dismiss();
                    }
                } else {
                    // An empty reply at offset 0 after data had been shown means the photos are
                    // gone, so the grid is emptied; an empty later page changes nothing on screen.
                    if (isTuvoDatos && offSet == 0) {
                        isTuvoDatos = false;
                        loadGridViewRemove();
                        progreso.dismiss();
                    }
                    // An empty page ends this request too, so a later scroll may ask again.
                    mHasRequestedMore = false;
                }
            }
            // This dismiss covers every branch, including the session close and an empty later
            // page.
            progreso.dismiss();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set through reloadFragment: a full reset that also detaches the grid listeners until
        // init attaches them again.
        if(isActualiza()){
            setActualiza(false);
            UtilPerfil.getInstance().setUpdate(false);
            firstLoad = false;
            offSet = 0;
            // Reset as in the update branch below, or a stale value blocks the second page.
            offSetAnterior = 0;
            if (mData != null) {
                mData = null;
            }
            if (mAdapter != null) {
                mAdapter = null;
            }
            // Without the scroll listener, onScroll cannot start a page request while the data is
            // cleared.
            mGridView.setOnScrollListener(null);
            mGridView.setOnItemClickListener(null);

            new ObtenerListadoDeFotos().execute();
        }else {
            // Update requested through UtilPerfil: the same reset, but the listeners stay attached
            // and the grid scrolls back to the top.
            if (UtilPerfil.getInstance().isUpdate()) {
                UtilPerfil.getInstance().setUpdate(false);
                firstLoad = false;
                if (mData != null) {
                    mData = null;
                }
                if (mAdapter != null) {
                    mAdapter = null;
                }


                mGridView.setSelection(0);
                offSet = 0;
                offSetAnterior = 0;
                new ObtenerListadoDeFotos().execute();
            }
        }

    }

    @Override
    public void reloadFragment() {
        // The reload is deferred to the next onResume.
        setActualiza(true);
    }

    /**
     * Resets paging and data at once and fetches the first page right away, leaving the listeners
     * and both update flags as they are.
     */
    public void reloadFragmentForce(boolean reload) {
        firstLoad = false;
        offSet = 0;
        offSetAnterior = 0;
        if (mData != null) {
            mData = null;
        }
        if (mAdapter != null) {
            mAdapter = null;
        }
        new ObtenerListadoDeFotos().execute();
    }
}
