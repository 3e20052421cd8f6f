/*
 * Shows a grid of eleven settings and link tiles and runs the action for the tapped tile.
 * MyAdapter defines the tiles in a fixed order, and the click handler picks the action by
 * position, so both orders must stay in step. Actions include a profile settings fragment, web
 * pages opened in the app's own web view or in another app, a text share, an e-mail, the tutorial,
 * and a logout confirmed through mostrar. Without a connection, only an information window is
 * shown and the grid gets no adapter or listener.
 */
package com.velvolix.deemelo;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvolix.deemelo.utils.Util;

import java.util.ArrayList;
import java.util.List;

public class FragmentMenuAjustes extends BaseFragmentDeemelo{

	/**
	 * Activity context set in onActivityCreated and used by the logout path.
	 */
	private Context contexto;
	GridView gridAjustes;
	/**
	 * Kept in a field so the button listeners inside mostrar can dismiss it.
	 */
	private Dialog customDialog;

	public FragmentMenuAjustes() {
		
	}
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View v = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_menu_ajuste, null);
	    return v;
		}
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		contexto = getActivity();
		// No connection means no adapter or click listener, so no tile action can run.
		if (!Util.getInstance().verificaConexion(contexto)) {
			Util.getInstance().ventanaInformacionSinInternet(getActivity());
		} else {
			gridAjustes = (GridView)getView().findViewById(R.id.guide_view);
			gridAjustes.setAdapter(new MyAdapter(getActivity()));
			gridAjustes.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			    @Override
			    public void onItemClick(AdapterView<?> parent, View v,
			            int position, long id) {
			        // Each position is tested on its own, and the value equals the tile's index in
			        // MyAdapter's list, from 0 to 10.
			        System.out.println("Click en imagen--->"+ position);	
			        if(position==0){
			        	FragmentAjustePerfil fAjustes = new FragmentAjustePerfil();
			        	MenuPrincipalActivity.cambiaFragmentBackStack(fAjustes, getFragmentManager(), true);
			        }	       
			        // Positions 1, 2, 5 and 6 load their page in WebViewDeemeloActivity through
			        // the "url" extra, while 3 and 4 send ACTION_VIEW so the system picks an app
			        // for the address.
			        if(position==1){
			           		 Intent i = new Intent(getActivity(),WebViewDeemeloActivity.class);
			           		 i.putExtra("url","https://www.facebook.com/exampleapp");
			           		 startActivity(i);
			        }	        
			        if(position==2){	        
			        	Intent i = new Intent(getActivity(),WebViewDeemeloActivity.class);
			           		 i.putExtra("url","https://twitter.com/exampleapp");
			           		 startActivity(i);
			        }		        
			        if(position==3){
			        	String url = "http://www.shopapp.example";
			        	Intent ii = new Intent(Intent.ACTION_VIEW);
			        	ii.setData(Uri.parse(url));
			        	startActivity(ii);
			        }	
			        if(position==4){
			        	String url = "http://www.shopapp-blog.example";
			        	Intent ii = new Intent(Intent.ACTION_VIEW);
			        	ii.setData(Uri.parse(url));
			        	startActivity(ii);
			        }	
			        if(position==5){
			        	  Intent i = new Intent(getActivity(),WebViewDeemeloActivity.class);
				           		 i.putExtra("url","http://www.pinterest.com/exampleapp/blog/");
				           		 startActivity(i);
			        }	  
			        if(position==6){
			        	  Intent i = new Intent(getActivity(),WebViewDeemeloActivity.class);
				           		 i.putExtra("url","http://www.instagram.com/exampleapp");
				           		 startActivity(i);
			        }	    
			        if(position == 7){
			        				        	
			        	// Shares plain text made of a fixed sentence followed by the store link
			        	// from the string resource, through a chooser.
			        	Intent sharingIntent = new Intent(Intent.ACTION_SEND);
			        	sharingIntent.setType("text/plain");
			        	String shareBody = "Yo descubro los mejores datos para ir de compras con deemelo y tú? \n";
			        	shareBody = shareBody + getActivity().getResources().getString(R.string.url_playstore_app);			        				        	
			        	sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Deemelo App");
			        	sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
			        	startActivity(Intent.createChooser(sharingIntent, "Compartir"));
			        }
			        
			        if(position==8){
			        	
			        	// The message/rfc822 type, with a fixed subject, recipient and empty body,
			        	// asks the chooser for e-mail apps.
			        	Intent sharingIntent = new Intent(Intent.ACTION_SEND);
		            	sharingIntent .setType("message/rfc822");
		            	sharingIntent .putExtra(Intent.EXTRA_SUBJECT, "Contacto Deemelo");
		            	sharingIntent .putExtra(Intent.EXTRA_EMAIL, new String[]{"info@shopapp.example"});
		            	sharingIntent .putExtra(Intent.EXTRA_TEXT, "");
		            	startActivity(Intent.createChooser(sharingIntent, "Contacto Deemelo"));
			        }
			        
			        if(position==9){		        			
			        	Intent intentTutorial = new Intent(getActivity(), DemoTutorial.class);
	        			startActivity(intentTutorial);
	        		}        
			        
		        	// Logout is not immediate: it first asks for confirmation.
		        	if(position==10){
		        		 mostrar(null);
			        }
			    }
			});
		}

	}
	
	 /**
	  * Fixed list of tiles built once in the constructor; its order is the position mapping the
	  * click handler relies on.
	  */
	 private class MyAdapter extends BaseAdapter {
	        /**
	         * Label and drawable resource shown for one tile.
	         */
	        private class Item {
	            final String name;
	            final int drawableId;	           

	            Item(String name, int drawableId) {
	                this.name = name;
	                this.drawableId = drawableId;
	              
	            }
	        }

	        private List<Item> items = new ArrayList<Item>();
	        private LayoutInflater inflater;

	        public MyAdapter(Context context) {
	            inflater = LayoutInflater.from(context);
	            items.add(new Item("Ajustes de Perfil", R.drawable.icon_ajustes_grande));
	            items.add(new Item("Facebook Deemelo", R.drawable.icon_face_grande));	            
	            items.add(new Item("Twitter Deemelo", R.drawable.icon_twitter_grande));
	            items.add(new Item("Página Deemelo", R.drawable.icon_deemelo_grande));
	            items.add(new Item("Blog Deemelo", R.drawable.icon_deemelo_grande));          
	            items.add(new Item("Pinterest Deemelo", R.drawable.iconpinterest));          
	            items.add(new Item("Instagram Deemelo", R.drawable.iconinstagram));    
	            items.add(new Item("Compartir Aplicación", R.drawable.icon_compartir));
	            items.add(new Item("Contacto", R.drawable.iconmail));
	            items.add(new Item("Tutorial", R.drawable.icono_tutorial_grande));
	            items.add(new Item("Cerrar Sesión", R.drawable.icon_cerrar_sesion_grande));
	            
	        }
	        
	        @Override
	        public int getCount() {
	            return items.size();
	        }

	        @Override
	        public Object getItem(int i) {
	            return items.get(i);
	        }

	        /**
	         * Uses the tile's drawable resource id as its item id.
	         */
	        @Override
	        public long getItemId(int i) {
	            return items.get(i).drawableId;
	        }

	        @SuppressLint("NewApi")
			@Override
	        public View getView(int i, View view, ViewGroup viewGroup) {
	           View v = view;
	           ImageView picture;
	           TextView name;

	            // On first inflation, the image and text views are stored as tags keyed by their
	            // own ids, so recycled rows reach them without searching again.
	            if(v == null) {
	                v = inflater.inflate(R.layout.custom_fila_menuajustes, viewGroup, false);
	                v.setTag(R.id.imageView1, v.findViewById(R.id.imageView1));
	                v.setTag(R.id.txtNombreAvatarProductoDetalle, v.findViewById(R.id.txtNombreAvatarProductoDetalle));
	            }

	            picture = (ImageView)v.getTag(R.id.imageView1);
	            name = (TextView)v.getTag(R.id.txtNombreAvatarProductoDetalle);
	            Item item = (Item)getItem(i);
	            picture.setImageResource(item.drawableId);	          
	            name.setText(item.name);

	            return v;
	        }
	    }
	 
	/**
	 * Clears the session through Util, then closes the host activity.
	 */
	private void onClickCerrarSesion(){
		Util.getInstance().cerrarSesion(contexto, getActivity());
	    getActivity().finish();
	}
	
   /**
    * The argument is not used. Builds a translucent, non-cancelable confirmation dialog: accept
    * dismisses it and logs out, cancel only dismisses it.
    */
   public void mostrar (View v){
		
		customDialog = new Dialog(getActivity(),R.style.Theme_Dialog_Translucent);
		customDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		customDialog.setCancelable(false);
		customDialog.setContentView(R.layout.confirm_deemelo_dialog);
	
		TextView title = (TextView)customDialog.findViewById(R.id.titulo);
	    title.setText("Deemelo");
	   
	    TextView mensaje = (TextView)customDialog.findViewById(R.id.mensaje);
	    mensaje.setText("¿Estas seguro?");
	    
	    Button btnAceptar = (Button) customDialog.findViewById(R.id.aceptar);
		btnAceptar.setOnClickListener(new View.OnClickListener() {
			@Override
		public void onClick(View view) {
				// The dialog is dismissed before onClickCerrarSesion finishes the activity.
				customDialog.dismiss();	
                onClickCerrarSesion();		       
			}
		});

		Button CerrarMostrado = (Button) customDialog.findViewById(R.id.cancelar);
		CerrarMostrado.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				customDialog.dismiss();
			}
		});	
		customDialog.show();
	}
	/**
	 * Nothing to reload on this screen.
	 */
	@Override
	public void reloadFragment() {
	}
}
