/*
 * Signs a user in with email and password against the web service, stores the session on success
 * and opens the main menu. The login button checks the fields and the connection, then runs
 * ConsultaUsuario. That task shows a progress dialog and calls WSDeemelo off the main thread. Back
 * on the main thread it either saves the session as a normal user or reports the failure and
 * closes any session. The image button opens the password-recovery page in WebViewDeemeloActivity,
 * and Back returns to MainActivity.
 */
package com.velvolix.deemelo;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.velvolix.deemelo.dto.UsuarioDeemelo;
import com.velvolix.deemelo.utils.Util;
import com.velvolix.deemelo.ws.WSDeemelo;
import com.google.analytics.tracking.android.EasyTracker;

import org.json.JSONObject;

public class IniciarSesionActivity extends FragmentActivity {

	private Context contexto;
	EditText txt_correo;
	EditText txt_contrasenia;
	Util util=new Util();
	String correo;
	String clave;
	String respuesta;
	String cadena;
	String nombre_User;
	ProgressDialog dialog;
	private boolean claveValida=false;
	JSONObject jsonObj;
	boolean internet=true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_iniciar_sesion);

		contexto=this;
		txt_correo=(EditText)findViewById(R.id.txtEnviarComentarioDetalle);
		txt_contrasenia=(EditText)findViewById(R.id.txtContrasenaRegistro);
		
		Button btn_login=(Button)findViewById(R.id.btnEnviarComentario);
		btn_login.setOnClickListener(new View.OnClickListener() {					
			@Override
			public void onClick(View v) {
				// Both fields are trimmed before the check, so input made only of spaces counts as
				// empty.
				if (txt_correo.getText().toString().trim().length() < 1	|| txt_contrasenia.getText().toString().trim().length() < 1) {
					String cuenta_invalida = "Ingrese Usuario y Clave";
					ventanaInformacion(cuenta_invalida);
				}	else {
					if (hayInternet()) {
						// The email is already trimmed, so only inner spaces are rejected. " ab@x
						// " passes as "ab@x", but "a b@x" is refused.
						if(txt_correo.getText().toString().trim().contains(" "))
							ventanaInformacion("El correo no puede tener espacios en blanco.");
						else
							new ConsultaUsuario().execute();
					} else
							ventanaInformacion("Ops!! No hay internet");
					}
			}
		});
		
		ImageButton btn_olvidaste=(ImageButton)findViewById(R.id.imageButton1);
		btn_olvidaste.setOnClickListener(new View.OnClickListener() {							
				@Override
				public void onClick(View v) {
					Intent i = new Intent(IniciarSesionActivity.this, WebViewDeemeloActivity.class);
					i.putExtra("url", "http://tienda.example/wp-login.php?action=lostpassword");
					startActivity(i);
					overridePendingTransition(R.anim.animacion, R.anim.animacion2);
				}
		});
		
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
	
	
	public boolean hayInternet() {
		return Util.getInstance().verificaConexion(contexto);
	}

	@SuppressLint("DefaultLocale")
	private boolean validarUser() {
		correo = txt_correo.getText().toString().trim();
		clave = txt_contrasenia.getText().toString().trim();
		if (correo.length() == 0 || clave.length() == 0) {
			System.out.println("Correo o clave estan vacios");
			claveValida=false;
		}
		return claveValida;
	}

	public void ventanaInformacion(String mensaje) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Aviso");
		builder.setMessage(mensaje);
		builder.setPositiveButton("OK", null);
		builder.create();
		builder.show();
	}
	
	@Override
	public void onBackPressed() {
		// Back starts the entry screen and finishes this one instead of returning to whatever was
		// below it.
		Intent i = new Intent(contexto, MainActivity.class);
		this.startActivity(i);
		this.finish();
	}	
	
	
	private class ConsultaUsuario extends AsyncTask<Void, Void, UsuarioDeemelo> {
		@Override
		protected void onPreExecute() {
			dialog = ProgressDialog.show(IniciarSesionActivity.this,		
								  getResources().getString(R.string.titulo_login), 
								  getResources().getString(R.string.descripcion_esperar),
								  true);
			System.out.println("onPreExecute");
		}

		@Override
		protected UsuarioDeemelo doInBackground(Void... params) {
			// If the call throws, this default UsuarioDeemelo is returned and onPostExecute
			// decides by its token.
			UsuarioDeemelo retorno = new UsuarioDeemelo();
			try {
				retorno = WSDeemelo.getInstance().validaUsuarioLogin(contexto, txt_correo.getText().toString().trim(), txt_contrasenia.getText().toString().trim());		 
			} catch (Exception e) {
					e.printStackTrace();
			} catch (Throwable e) {
					e.printStackTrace();
			}
			return retorno;
		}

		@Override
		protected void onPostExecute(UsuarioDeemelo result) {
			// The dialog is closed before either branch. A non-empty token is saved as
			// USUARIO_NORMAL, and this activity finishes so Back does not return to the form.
			dialog.dismiss();
			if (result.getToken().length() > 0) {													
					Util.getInstance().guardarTokenSesion(contexto, result.getToken(), result.getId(), result.getEmail(), result.getNombre(), result.getUrl(), result.getRutaThumbnail(), result.getUserName(), Util.TIPO_USUARIO.USUARIO_NORMAL);	
					Intent i = new Intent(contexto, MenuPrincipalActivity.class);
					startActivity(i);
					overridePendingTransition(R.anim.animacion, R.anim.animacion2);
					finish();
			} else {
					// On failure the notice is shown and cerrarSesion clears any stored session.
					ventanaInformacion("Usuario o Pasword incorrectos!");
					Util.getInstance().cerrarSesion(contexto);
			}

		}
	}
}
