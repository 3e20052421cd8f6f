/*
 * Shows the list of users a profile follows, using the QUIEN_SIGO listing. The data flow matches
 * the followers screen: email from the parent FragmentPerfil or the session, the stored token,
 * then a cached list or a new ObtenerAQuienSigo task. The difference is that all loading runs only
 * when Util.verificaConexion reports a connection. The task shows a blocking progress dialog,
 * fetches on a worker thread, and on the UI thread either closes the session or caches and binds
 * the result.
 */
package com.velvolix.deemelo;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;

import com.velvolix.deemelo.adapters.QuienSigoQuienMeSigueAdapter;
import com.velvolix.deemelo.dto.QuienSigo;
import com.velvolix.deemelo.exception.NoAutentificadoException;
import com.velvolix.deemelo.utils.Util;
import com.velvolix.deemelo.view.DeemeloLoadDialog;
import com.velvolix.deemelo.ws.WSDeemelo;

import java.util.ArrayList;

public class FragmentPerfilSiguiendo extends BaseFragmentDeemelo {
	
	private boolean estaAutentificado = true;
	private Context ctx;
	private String email;
	private String token;
	private DeemeloLoadDialog progreso;
	/**
	 * Result of the last completed load; while set, onActivityCreated rebinds it instead of
	 * fetching again.
	 */
	private ArrayList<QuienSigo> listaSiguiendo;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View v = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_perfil_siguiendo, null);
		return v;
	}
	
	public void setEmail(String email){
		this.email=email;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
		ctx=getActivity();
		
		// Without a connection, email, token and the list stay unset and no task starts, so the
		// screen stays empty.
		if(Util.getInstance().verificaConexion(ctx)){
		
			try{
				// A missing or non-FragmentPerfil parent makes this throw; the catch leaves email
				// null so the session email is used.
				email = ((FragmentPerfil)getParentFragment()).getEmail();
			}catch(Exception e){
				email=null;
			}
			if(email==null) email = Util.getInstance().getEmail(ctx);
			token = Util.getInstance().getToken(ctx);
			if(listaSiguiendo!=null){
				cargarAQuienSigo(listaSiguiendo);
			}else{
				new ObtenerAQuienSigo().execute();
			}
		}
	}
	
	@Override
	public void onResume(){
		super.onResume();
		// An empty stored token means the session is gone, so the host activity is closed.
		if(Util.getInstance().getToken(ctx).length()<1){
			getActivity().finish();
		}
	}
	
	private void cargarAQuienSigo(ArrayList<QuienSigo> values){
		// An empty list leaves the ListView without an adapter; errors from finding the view are
		// not caught here.
		if(values.size()>0){
			ListView lsQuienSigo = (ListView)getView().findViewById(R.id.lsQuienSigo);
			QuienSigoQuienMeSigueAdapter adapter = new QuienSigoQuienMeSigueAdapter(ctx, android.R.layout.simple_list_item_1,values,getFragmentManager());
			lsQuienSigo.setAdapter(adapter);
		}
	}
	
	
	private  class ObtenerAQuienSigo extends AsyncTask<Void,Void,ArrayList<QuienSigo>> {
		 
	    @Override
	    protected void onPreExecute() {
    		progreso = new DeemeloLoadDialog(getActivity());
			progreso.requestWindowFeature(Window.FEATURE_NO_TITLE);
			progreso.setContentView(R.layout.progress_load_deemelo);
			progreso.setCancelable(false);
			progreso.show();
	    }
	 
	    // automatically done on worker thread (separate from UI thread)
	    @Override
	    protected ArrayList<QuienSigo> doInBackground(final Void ... args) {
	    	try{
				 return WSDeemelo.getInstance().obtenerListado_QuienSigo_QuienesMeSiguen(ctx,token,email,WSDeemelo.LISTADO_SEGUIDOR.QUIEN_SIGO);	 
			 }catch(NoAutentificadoException e){
				 estaAutentificado = false;
				 e.printStackTrace();
				return null;
			 }
	    }
	 
	    @Override
	    protected void onPostExecute(final ArrayList<QuienSigo> result) {
	    	// The dialog is dismissed before the session is closed, and after binding on the
	    	// success path.
	    	if(!estaAutentificado){
	    		progreso.dismiss();
				Util.getInstance().cerrarSesion(ctx, getActivity());
			}else{
		    	listaSiguiendo = result;
		    	cargarAQuienSigo(result);
		    	progreso.dismiss();
			}
	    }
	}

	@Override
	public void reloadFragment() {/*Por ahora no recarga nada cuando vuelve del backstage*/
		
	}
}
