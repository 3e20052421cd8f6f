/*
 * Entry screen: with a stored session token it goes straight to MenuPrincipalActivity, otherwise
 * it offers email login, registration and Facebook login. For Facebook, onClickLoginFace opens a
 * new session with this activity as the callback, and onActivityResult passes the result to the
 * session and shows the progress dialog. call then fetches the profile into the fields, and
 * validaLoginUsuarioFacebook checks them. ConsultaUsuarioFacebook sends the fields to WSDeemelo
 * and saves the returned session as a Facebook user. The profile fields are shared state, written
 * by the profile callback and read by the background task.
 */
package com.velvolix.deemelo;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import com.velvolix.deemelo.dto.UsuarioDeemelo;
import com.velvolix.deemelo.utils.Util;
import com.velvolix.deemelo.ws.WSDeemelo;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.google.analytics.tracking.android.EasyTracker;

public class MainActivity extends FragmentActivity implements Session.StatusCallback {

	/**
	 * Created in onActivityResult, so every later step that dismisses it relies on that call
	 * having run first.
	 */
	private ProgressDialog dialog;
	private String facebookToken;
	private String email;
	private String nombres;
	private String img;
	private String sexo;
	private String url;
	private String facebookId;
	private Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		context=this;

		String tokenSesionActual = Util.getInstance().getToken(context);
		// A non-empty stored token means a session already exists, so the buttons are never wired
		// and this screen finishes at once.
		if(tokenSesionActual.length()>0) {
			Intent intent =new Intent(MainActivity.this,MenuPrincipalActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.animacion , R.anim.animacion2);
			finish();
		}else {
			Button btn_login =(Button)findViewById(R.id.button2);
			btn_login.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Each button finishes this activity after starting the next one, so this
					// screen is not left below it on the stack.
					Intent intent =new Intent(MainActivity.this,IniciarSesionActivity.class);
					startActivity(intent);
					overridePendingTransition(R.anim.animacion , R.anim.animacion2);
					finish();
				}
			});
			
			ImageButton btn_nuevo =(ImageButton)findViewById(R.id.imageButton1);
			btn_nuevo.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent =new Intent(MainActivity.this,RegistroActivity.class);
					startActivity(intent);
					overridePendingTransition(R.anim.animacion , R.anim.animacion2);
					finish();
				}
			});
		}
	}
	
	
	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this); 
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this); 
	}
	
	@Override
	public void onBackPressed() {
		finish();
	}

	public void onClickLoginFace(View v){
		if(Util.getInstance().verificaConexion(context)) {
			// Any existing session, or a new one, is closed and its token data cleared, so each
			// attempt starts a new Facebook login.
			Session session = Session.getActiveSession();
			if (session == null) {
				session = new Session(this);
				session.closeAndClearTokenInformation();
			}else {
				session.closeAndClearTokenInformation();
			}			
			session = Session.getActiveSession();
			// After the close, the active session is either missing or closed, so a new Session is
			// created in both cases.
			if (session == null) {
				session = new Session(this);
			} else {
				if(session.isClosed()){
					session = new Session(this);
				}
			}
			Session.setActiveSession(session);
			// Only a session that is neither opened nor closed is opened, asking for the email and
			// user_friends permissions. The result arrives through onActivityResult and call.
			if (!session.isOpened() && !session.isClosed()) {
				Session.OpenRequest request = new Session.OpenRequest(this).setPermissions("email","user_friends");
				request.setCallback(this);
				Session.setActiveSession(session);
				session.openForRead(request);
			}
		}else {
			ventanaInformacion("Ups!! no hay internet!");
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    // The result must reach the session so it can finish the login flow. The progress dialog
	    // shown here is dismissed in ConsultaUsuarioFacebook.onPostExecute, or with the notice when
	    // the profile is missing or incomplete. Any other result, including cancel, shows the
	    // notice.
	    Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
	    if(resultCode == RESULT_OK){
	    	dialog = ProgressDialog.show(this, 
		    				getResources().getString(R.string.titulo_login), 
		    				getResources().getString(R.string.descripcion_esperar), 
		    				true);
	    } else {
			ventanaInformacion("Debe aceptar las condiciones de Facebook para poder iniciar sesión");
	    }
	}

	@Override
	public void call(Session session, SessionState state, Exception exception) {
		// Only an open session triggers the profile request. Other states are ignored. No profile
		// back closes the progress dialog with the notice.
		if (session.isOpened())
		{
			// The access token is kept now because the profile request completes later, on its
			// callback.
			facebookToken=session.getAccessToken();
			Request.newMeRequest(session, new Request.GraphUserCallback() {
	
				@Override
				public void onCompleted(GraphUser user,	Response response) {
					if (user != null)
					{
						System.out.println("User=" + user);
						facebookId=user.getId();
						// email and gender come from the raw property map, so either is null when
						// the key is absent. The picture address is built from the user id.
						email=(String) user.asMap().get("email");
						nombres=user.getName();
						url=user.getLink();
						img="http://graph.facebook.com/"+facebookId+"/picture";
						sexo=(String) user.asMap().get("gender");
	
						validaLoginUsuarioFacebook();						
					} else {
						dialog.dismiss();
						ventanaInformacion("No se logro conectar con Facebook");
					}
				}
	
			} 
			).executeAsync();	
		}
	}

	
	private void validaLoginUsuarioFacebook() {
		try {
			// Every field except sexo must be non-blank. A null field throws inside validaCampo,
			// and the catch below reports it with the same message as a blank one; both close the
			// progress dialog.
			if ( !validaCampo(email) || !validaCampo(nombres) || !validaCampo(url) || !validaCampo(img) || !validaCampo(facebookId) || !validaCampo(facebookToken)) {
				dialog.dismiss();
				ventanaInformacion("No se logro conectar con Facebook");
			}else {
				new ConsultaUsuarioFacebook().execute();
			}
		} catch (Exception e) {
			dialog.dismiss();
			ventanaInformacion("No se logro conectar con Facebook");
		}
	}
	
	/**
	 * Returns true only for a value with a non-space character: " x " passes and "  " fails.
	 */
	private boolean validaCampo(String value) {
		return value.trim().length() > 0;
	}

	private void ventanaInformacion(String mensaje) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Aviso");
		builder.setMessage(mensaje);
		builder.setPositiveButton("OK", null);
		builder.create();
		builder.show();
	}
	

	private class ConsultaUsuarioFacebook extends AsyncTask<Void, Void, UsuarioDeemelo> {
		@Override
		protected void onPreExecute() {
			System.out.println("onPreExecute");
		}

		@Override
		protected UsuarioDeemelo doInBackground(Void... params) {
			// If the service call throws, this default object is returned and onPostExecute
			// decides by its token.
			UsuarioDeemelo retorno = new UsuarioDeemelo();
			try {
				retorno = WSDeemelo.getInstance().validaUsuarioLoginFacebook(context, email, nombres, url, img, sexo, facebookId, facebookToken);		 
			} catch (Exception e) {
					e.printStackTrace();
			} catch (Throwable e) {
					e.printStackTrace();
			}
			return retorno;
		}

		@Override
		protected void onPostExecute(UsuarioDeemelo result) {
			// A non-empty token is saved as a USUARIO_FACEBOOK session and the main menu replaces
			// this screen. Otherwise the notice is shown and cerrarSesion clears any stored
			// session.
			dialog.dismiss();
			if (result.getToken().length() > 0) {													
					Util.getInstance().guardarTokenSesion(context, result.getToken(), result.getId(), result.getEmail(), result.getNombre(), result.getUrl(), result.getRutaThumbnail(), result.getUserName(), Util.TIPO_USUARIO.USUARIO_FACEBOOK);	
					Intent i = new Intent(context, MenuPrincipalActivity.class);
					startActivity(i);
					overridePendingTransition(R.anim.animacion, R.anim.animacion2);
					finish();
			} else {
					ventanaInformacion("No se pudo conectar con Facebook!");
					Util.getInstance().cerrarSesion(context);
			}
		}
	}
}
