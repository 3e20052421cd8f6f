/*
 * Shows the list of users who follow a profile. Once the host activity exists, it takes the email
 * from the parent FragmentPerfil, or the stored session email if that lookup fails or yields null,
 * plus the stored token. It then rebinds a list kept from an earlier load, or starts
 * ObtenerSeguidores to fetch one. That task shows a blocking progress dialog and requests the
 * QUIENES_ME_SIGUEN listing on a worker thread. Back on the UI thread it either closes the session
 * after an authentication failure, or caches the result and binds it to the ListView.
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

public class FragmentPerfilSeguidores extends BaseFragmentDeemelo {
	
	private Context ctx;
	private QuienSigoQuienMeSigueAdapter adapter;
	private ListView lsSeguidores;
	private String email;
	private String token;
	/**
	 * Starts true and is set to false only by the worker thread on NoAutentificadoException;
	 * onPostExecute reads it to choose between closing the session and showing the list.
	 */
	private boolean estaAutentificado=true;
	private DeemeloLoadDialog progreso;
	/**
	 * Result of the last completed load; while set, onActivityCreated rebinds it instead of
	 * calling the web service again.
	 */
	private ArrayList<QuienSigo> listaSeguidores;
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_perfil_seguidores, null);
		return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
		ctx=getActivity();
		
		try{
			// Any failure here, such as a parent that is not a FragmentPerfil or no parent at all,
			// is caught and leaves email null, so the stored session email is used next.
			email = ((FragmentPerfil)getParentFragment()).getEmail();
		}catch(Exception e){
			email=null;
		}
		if(email==null) email = Util.getInstance().getEmail(ctx);
		token = Util.getInstance().getToken(ctx);
		if(listaSeguidores!=null){
			cargarSeguidores(listaSeguidores);
		}else{

			new ObtenerSeguidores().execute();
		}
	}
	
	public void setEmail(String email){
		this.email = email;
	}
	
	
	@Override
	public void onResume(){
		super.onResume();
		// An empty stored token means there is no session, so the whole host activity is closed.
		if(Util.getInstance().getToken(ctx).length()<1){
			getActivity().finish();
		}
	}
	
	private void cargarSeguidores(ArrayList<QuienSigo> values){
		// An empty list leaves the ListView without an adapter, so it shows nothing.
		if(values.size()>0){
			// Errors while finding the view, for example getView() returning null once the view is
			// gone, are only logged.
			try{
				lsSeguidores = (ListView)getView().findViewById(R.id.lsSeguidores);
				adapter = new QuienSigoQuienMeSigueAdapter(ctx, android.R.layout.simple_list_item_1,values,getFragmentManager());
				lsSeguidores.setAdapter(adapter);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	
	
	private  class ObtenerSeguidores extends AsyncTask<Void,Void,ArrayList<QuienSigo>> {
		 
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
				 return WSDeemelo.getInstance().obtenerListado_QuienSigo_QuienesMeSiguen(ctx,token,email,WSDeemelo.LISTADO_SEGUIDOR.QUIENES_ME_SIGUEN);	 
			 }catch(NoAutentificadoException e){
				 estaAutentificado = false;
				 e.printStackTrace();
				return null;
			 }
			
	    }
	 
	    @Override
	    protected void onPostExecute(final ArrayList<QuienSigo> result) {
	    	if(!estaAutentificado){
				Util.getInstance().cerrarSesion(ctx, getActivity());
			}else{
		    	listaSeguidores = result;
		    	cargarSeguidores(result);
		    }
	    	// The dialog is dismissed on both branches, after the session is closed or the list is
	    	// bound.
	    	progreso.dismiss();
	    }
	}

	@Override
	public void reloadFragment() {
		
	}
}
