/*
 * Shows a user profile (name, link, avatar, ranking, tab counters and a follow button), either for
 * the signed-in user or for another user whose email is passed to setEmail. onActivityCreated
 * binds the views and starts background tasks that fetch the profile, ranking and tab data with
 * the stored token. Results are kept in fields, so a rebuilt view is redrawn from them instead of
 * fetching again. onResume fetches again after reloadFragment, or on later resumes of the user's
 * own profile. A NoAutentificadoException in a fetch clears a shared flag, and each task's
 * onPostExecute then calls Util's cerrarSesion instead of updating views.
 */
package com.velvolix.deemelo;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TabHost;
import android.widget.TextView;

import com.velvolix.deemelo.dto.InformacionPerfil;
import com.velvolix.deemelo.dto.InformacionPerfilMenuTabs;
import com.velvolix.deemelo.exception.NoAutentificadoException;
import com.velvolix.deemelo.utils.Util;
import com.velvolix.deemelo.view.DeemeloFragmentTabHost;
import com.velvolix.deemelo.view.RoundedImageView;
import com.velvolix.deemelo.ws.WSDeemelo;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;

public class FragmentPerfil extends BaseFragmentDeemelo {

	/**
	 * Last fetched profile, kept so a rebuilt view can be refilled without a request.
	 */
	private InformacionPerfil infoPerfil;
	private TextView txtNombreAvatarProductoDetalle;
	private TextView txtUrlPerfil;
	/**
	 * Null means the tab data must be fetched; onActivityCreated treats non-null as "everything is
	 * cached".
	 */
	private InformacionPerfilMenuTabs infoTabsPerfil;
	private String token;
	private String email;
	private Context ctx;
	
	// Tabs del menu del perfil
	private DeemeloFragmentTabHost mTabHost;

	private TextView txtLikesPerfil;
	private String ranking;
	
	private ImageButton btnAjustes;
	
    /**
     * True when the viewed profile is the signed-in user's own; it enables the settings button and
     * refreshes on resume.
     */
    private boolean isPerfilUsuario = false;
    /**
     * Starts true and is only ever set to false, by the profile or tab fetch; all five tasks read
     * it afterwards.
     */
    private boolean estaAutentificado = true;
    
    /**
     * Current follow state; it decides which drawable the follow button shows and which state a
     * click requests.
     */
    private boolean siguiendoPerfil = false;
    private ImageButton btnSeguirPersona;
    
    /**
     * Email of the signed-in user, as opposed to email, the profile being viewed.
     */
    private String emailPropietario;
	/**
	 * Becomes 1 on first use, so the follow check runs once per fragment instance even if
	 * onActivityCreated runs again.
	 */
	private int validaSiguiendo = 0;
	private FrameLayout imgFondoPerfil;
	private RoundedImageView avatarPerfil;

	/**
	 * Static, so these hold the counts of whichever profile loaded last, across all instances.
	 */
	public static int cantidadFotosSubidas = 0;
	public static int cantidadFotosSeguidas = 0;
	/**
	 * Lets onResume skip the resume that directly follows creation, when onActivityCreated has
	 * already started the fetches.
	 */
	private boolean esPrimeraCarga = true;
	
	private void seguirNoSeguirPersona() {
		btnSeguirPersona.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A new task per click, because an AsyncTask instance can be executed only once.
				new SeguirNoSeguirPerfil().execute();
			}
		});
	}
	
	private void seguirNoSeguirPersona(boolean estado) {
	    // boton_seguir is the drawable shown while following.
	    if(estado) {
	    	btnSeguirPersona.setBackgroundDrawable(getResources().getDrawable(R.drawable.boton_seguir));
		} else {
		    btnSeguirPersona.setBackgroundDrawable(getResources().getDrawable(R.drawable.boton_no_seguir));
		}
		seguirNoSeguirPersona();
	}
	
	/**
	 * Must be set before onActivityCreated; if it is left null, the user's own profile is shown.
	 */
	public void setEmail(String email) {
		this.email = email;
	}
	
	/**
	 * @return the email
	 */
	public String getEmail() {
		return email;
	}
	
	private void cargarDatosPerfil(InformacionPerfil info) {
		// A failed request gives a profile with no values (the thumbnail is read last): nothing
		// is shown then.
		if (info != null && info.getRutaThumbnail() != null) {
			txtNombreAvatarProductoDetalle.setText(info.getNombre());
			txtUrlPerfil.setText(info.getUrl());
			
			if(info.getUrl().length() > 0) {
				txtUrlPerfil.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Reads the text at click time rather than capturing the URL.
						String url = txtUrlPerfil.getText().toString();
						Intent i = new Intent(getActivity(), WebViewDeemeloActivity.class);
						i.putExtra("url", url);
						startActivity(i);
					}
				});
			} else { // Deshabilito el enlace si no tiene contenido
				txtUrlPerfil.setOnClickListener(null);
			}
			
			// Fuerzo la opcion large en las imagenes de Facebook
			String urlAux = info.getRutaThumbnail();
			// For example, a thumbnail URL on graph.facebook.com ending in /picture becomes
			// /picture?type=large; a URL that already contains the suffix is left unchanged.
			if(urlAux.contains("graph.facebook.com") && !urlAux.contains("?type=large")) {
				urlAux += "?type=large";
			}
			
			// Final copy so the anonymous listener below can capture it.
			final String urlResponse = urlAux;
			
			avatarPerfil.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// With an empty URL the avatar click does nothing.
					if(urlResponse.length() > 0) {
						Intent i = new Intent(getActivity(), WebViewDeemeloActivity.class);
						i.putExtra("url", urlResponse);
						startActivity(i);
					}
				}
			});
			
			ImageSize targetSize = new ImageSize(90, 90);
			
			// A grey placeholder is shown while loading and on failure, and icongirl when the URI
			// is empty; the image is cached in memory and on disk.
			DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.fondo_gris)
				.showImageForEmptyUri(R.drawable.icongirl)
				.showImageOnFail(R.drawable.fondo_gris)
				.cacheInMemory(true)
				.cacheOnDisc(true)
				.considerExifParams(true)
				.build();
			
			try {
				ImageLoader.getInstance().displayImage(urlAux, avatarPerfil, options); 
			} catch (Exception e) {
				// A loader failure is only logged; the name and link set above stay shown.
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Decodes a file scaled down so that neither side greatly exceeds width by height.
	 */
	public Bitmap shrinkBitmap(String file, int width, int height){
		 
		BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
		bmpFactoryOptions.inJustDecodeBounds = true;
		// With inJustDecodeBounds set, this pass only fills outWidth and outHeight and returns no
		// pixels.
		BitmapFactory.decodeFile(file, bmpFactoryOptions);
		 
		// Example: a 1000x600 file with a 90x90 target gives heightRatio ceil(6.67)=7 and
		// widthRatio ceil(11.11)=12, so inSampleSize becomes 12.
		int heightRatio = (int)Math.ceil(bmpFactoryOptions.outHeight/(float)height);
		int widthRatio = (int)Math.ceil(bmpFactoryOptions.outWidth/(float)width);
		 
		// If both ratios are 1 or less, inSampleSize keeps its default and the file is decoded at
		// full size.
		if (heightRatio > 1 || widthRatio > 1){
		    if (heightRatio > widthRatio){
		        bmpFactoryOptions.inSampleSize = heightRatio;
		    } else {
		        bmpFactoryOptions.inSampleSize = widthRatio;
		    }
		}
		 
		bmpFactoryOptions.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(file, bmpFactoryOptions);
	}
	
	private void cargarDatosPerfilTabs(InformacionPerfilMenuTabs result) { 
		mTabHost.cargarDatosPerfilTabs(result);
		
		// Both counters must be decimal integer strings; otherwise parseInt throws
		// NumberFormatException.
		cantidadFotosSubidas = Integer.parseInt(result.getPostUser());
		cantidadFotosSeguidas = Integer.parseInt(result.getWant());
	}
	
	@SuppressWarnings("deprecation")
	public static void setTabColor(TabHost tabhost) {
        for(int i=0;i<tabhost.getTabWidget().getChildCount();i++)
        {
            tabhost.getTabWidget().getChildAt(i).setBackgroundColor(Color.parseColor("#FFFFFF"));
        }
        tabhost.getTabWidget().getChildAt(tabhost.getCurrentTab()).setBackgroundColor(Color.parseColor("#C8C8C8"));
    }
	
	public FragmentPerfil() {
		super();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Log.e("Perfil","OnCreate");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.fragment_perfil, container, false);
		
		ctx = getActivity();
		
		mTabHost = (DeemeloFragmentTabHost) view.findViewById(R.id.tabhostPerfilDeemelo);
		// Uses the child fragment manager, so the tab fragments are nested inside this fragment.
		mTabHost.init(getChildFragmentManager());
		
		return view;
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Without a connection only the notice is shown, and none of the views or fetches below
		// are set up.
		if(!Util.getInstance().verificaConexion(ctx)){
			Util.getInstance().ventanaInformacionSinInternet(getActivity());
		} else {
			txtLikesPerfil = (TextView)getView().findViewById(R.id.txtLikesPerfil);
			
			// este token es para ejecutar servicios protegidos
			token = Util.getInstance().getToken(getActivity());
			emailPropietario = Util.getInstance().getEmail(getActivity());
			
			avatarPerfil = (RoundedImageView) getView().findViewById(R.id.avatarPerfil);
			
			txtNombreAvatarProductoDetalle 	= (TextView)getView().findViewById(R.id.txtNombreAvatarProductoDetalle);
			txtNombreAvatarProductoDetalle.setOnClickListener(null);
			
			txtUrlPerfil 					= (TextView)getView().findViewById(R.id.txtUrlPerfil);
			btnSeguirPersona 				= (ImageButton)getView().findViewById(R.id.btnSeguirPersona);
			
			// Si no se selecciono un perfil, se muestra el del usuario
			if(email == null) {
				email = Util.getInstance().getEmail(getActivity());
				
				isPerfilUsuario = true;
			}
			
			if(validaSiguiendo == 0) {
				validaSiguiendo = 1;	
				// Viewing one's own profile through an explicit email also counts as the user's
				// own profile, and the follow button is not shown.
				if(!emailPropietario.equals(email)){
					
					btnSeguirPersona.setVisibility(View.VISIBLE);
					new ValidarSeguirPerfil().execute();
				} else {
					isPerfilUsuario = true;
				}
			}
			
			// Cached path, taken when the view is rebuilt: the stored ranking, profile, tabs and
			// follow state are redrawn without any request.
			if(infoTabsPerfil != null){
				if(ranking != null && ranking.length() > 0) {
					txtLikesPerfil.setText(ranking);
				}

				cargarDatosPerfil(infoPerfil);
				cargarDatosPerfilTabs(infoTabsPerfil);

				// Also attaches the click listener, which on the first load is attached only once
				// ValidarSeguirPerfil finishes.
				seguirNoSeguirPersona(siguiendoPerfil);

			} else{
				imgFondoPerfil = (FrameLayout) getView().findViewById(R.id.imgFondoPerfil);
				imgFondoPerfil.setOnClickListener(null);
				
				// The three requests run as independent tasks, and each one fills its own views
				// when it finishes.
				new ObtenerRanking().execute();
				new ObtenerDatosPerfilUsuario().execute();
				new ObtenerDatosDetalleDeemelo().execute();
			}
		
			btnAjustes = (ImageButton)getView().findViewById(R.id.btnAjustes);
			
			// Only the own profile offers the settings menu; for others the button is hidden and
			// has no listener.
			if(!isPerfilUsuario) {
				btnAjustes.setOnClickListener(null);
				
				btnAjustes.setVisibility(View.INVISIBLE);
			} else {
				btnAjustes.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View view) {
						FragmentMenuAjustes fa = new FragmentMenuAjustes();
						MenuPrincipalActivity.cambiaFragmentBackStack(fa, getChildFragmentManager(), true);
					}
				});
			}
		}
	}
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Passes a result down two levels, to each visible fragment inside a visible tab, but only
        // when that tab has back stack entries.
        for(Fragment f : getChildFragmentManager().getFragments()){
            if(f.isVisible()){
                FragmentManager childFm = f.getChildFragmentManager();
                if(childFm.getBackStackEntryCount() > 0)
                    for(Fragment fragChild : childFm.getFragments()){
                        if(fragChild.isVisible())
                            fragChild.onActivityResult(requestCode, resultCode, data);
                    }
            }
        }
    }
	
	@Override
	public void onResume() {
		super.onResume();	
		
		// && binds tighter than ||: it refreshes when flagged, or on any later resume of the own
		// profile. The first resume only refreshes if flagged.
		if(isActualiza() || !esPrimeraCarga && isPerfilUsuario) {
			setActualiza(false);
			// Clears the cache so a view rebuilt before the new data arrives fetches again instead
			// of showing old data.
			infoTabsPerfil = null;
			
			new ObtenerRanking().execute();
			new ObtenerDatosPerfilUsuario().execute();
			new ObtenerDatosDetalleDeemelo().execute();
		}
		
		esPrimeraCarga = false;
	}
	
	private class ObtenerDatosDetalleDeemelo extends AsyncTask<Void, Void, InformacionPerfilMenuTabs> {
		
		@Override
		protected InformacionPerfilMenuTabs doInBackground(Void... params) {
			InformacionPerfilMenuTabs result = null;
			
			try {
				result = WSDeemelo.getInstance().obtenerInformacionPerfilTabs(ctx, token, email);
			} catch (NoAutentificadoException e) {
				// The task returns null here; onPostExecute then takes the session branch and
				// never reads the result.
				estaAutentificado = false;
				e.printStackTrace();
			}	

			return result;
		}
		
		@Override
		protected void onPostExecute(InformacionPerfilMenuTabs result) {
			  
			if(!estaAutentificado) {
				Util.getInstance().cerrarSesion(ctx, getActivity());
			} else if(result.getPostUser() != null) {
				// A failed request gives counters with no values: the tabs keep what they show.
				infoTabsPerfil = result;
				
				mTabHost.cargarDatosPerfilTabs(result);
				
				cantidadFotosSubidas = Integer.parseInt(result.getPostUser());
				cantidadFotosSeguidas = Integer.parseInt(result.getWant());
			}
		}
	};
	
	@Override
	public void reloadFragment() {
		// Only sets the flag; the fetch itself happens on the next onResume.
		setActualiza(true);
	}
	
	private class ObtenerDatosPerfilUsuario extends AsyncTask<Void, Void, InformacionPerfil> {
		
		@Override
		protected InformacionPerfil doInBackground(Void... params) {
			InformacionPerfil result = null;
			
			try {
				result = WSDeemelo.getInstance().obtenerInformacionPerfil(ctx, token, email);
			} catch (NoAutentificadoException e) {
				estaAutentificado = false;
				e.printStackTrace();
			}

			return result;
		}
		
		@Override
		protected void onPostExecute(InformacionPerfil result) {
			// Stored even after an authentication failure, before the flag is checked.
			infoPerfil = result;
			
			if(!estaAutentificado) {
				Util.getInstance().cerrarSesion(ctx, getActivity());
				// Unlike the other tasks, a session failure here also finishes the hosting
				// activity.
				getActivity().finish();
			} else {
				cargarDatosPerfil(result);
			}
		}
	};

	private class ObtenerRanking extends AsyncTask<Void, Void, String> {
		
		@Override
		protected String doInBackground(Void... params) {
			String result = null;
			
			try {
				result = WSDeemelo.getInstance().obtenerRanking(ctx, token, email);
			} catch (Exception e) {
				e.printStackTrace();
			} 

			return result;
		}
		
		@SuppressLint("NewApi")
		@Override
		protected void onPostExecute(String result) {
			ranking = result;
			// This task never sets the flag; it sees a failure only if one of the other fetches
			// has already recorded it.
			if(!estaAutentificado) {
				Util.getInstance().cerrarSesion(ctx, getActivity());
			} else {
				if(result != null && result.length() > 0) {
					txtLikesPerfil.setText(result);
				}
			}
		}
	};

	private class ValidarSeguirPerfil extends AsyncTask<Void, Void, Boolean> {
		
		@Override
		protected Boolean doInBackground(Void... params) {
			Boolean result = null;
			
			try {
				// Asks whether emailPropietario follows email.
				result = WSDeemelo.getInstance().validaSeguirPerfil(ctx, token, emailPropietario, email);
			} catch (Exception e) {
				e.printStackTrace();
			} 

			return result;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			if(!estaAutentificado) {
				Util.getInstance().cerrarSesion(ctx, getActivity());
			} else {
				// A failed check (null) counts as not following, as a failed follow request does.
				siguiendoPerfil = result != null && result;
				if(siguiendoPerfil) {  
					btnSeguirPersona.setBackgroundDrawable(getResources().getDrawable(R.drawable.boton_seguir));
				} else { 
					btnSeguirPersona.setBackgroundDrawable(getResources().getDrawable(R.drawable.boton_no_seguir)); 
				}
			}
			
			// The follow listener is attached only now, so clicks before the check finishes do
			// nothing.
			seguirNoSeguirPersona();
		}
	};
	
	
	private class SeguirNoSeguirPerfil extends AsyncTask<Void, Void, String> {
		
		@Override
		protected String doInBackground(Void... params) {
			String result = null;
			
			// Requests the opposite of the current state: follow when not following, unfollow when
			// following.
			result = WSDeemelo.getInstance().seguirPerfilNoSeguir(ctx, token, emailPropietario, email, !siguiendoPerfil);

			return result;
		}
		
		@SuppressLint("NewApi")
		@Override
		protected void onPostExecute(String result) {
			if(!estaAutentificado) {
				Util.getInstance().cerrarSesion(ctx, getActivity());
			} else {
				if(result == null) { 
					btnSeguirPersona.setBackground(getResources().getDrawable(R.drawable.boton_no_seguir));
					siguiendoPerfil = false;
					
				} else {
					// Only "ok" confirms the change, so the drawable and state flip together.
					if(result.equals("ok")) { 
						if(!siguiendoPerfil) {
							btnSeguirPersona.setBackground(getResources().getDrawable(R.drawable.boton_seguir));
						} else {
							btnSeguirPersona.setBackground(getResources().getDrawable(R.drawable.boton_no_seguir));
						}
						siguiendoPerfil = !siguiendoPerfil;
					} else { 
						// Any other reply resets the button to not-following, as a null reply
						// does.
						btnSeguirPersona.setBackground(getResources().getDrawable(R.drawable.boton_no_seguir));
						siguiendoPerfil = false;
					}
				}
			}
		}
	};
}
