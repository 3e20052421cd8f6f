/*
 * Registers a new account in three steps. The button's click handler checks the trimmed fields and
 * the connection; if all pass, it opens CondicionesDeemeloActivity for a result. onActivityResult
 * starts RegistraUsuario only when that screen returns RESULT_OK. The task calls the web service
 * off the main thread and, on a non-empty token, stores the session through Util and opens
 * MenuPrincipalActivity. The progress dialog passes between the task's steps through a field.
 */
package com.velvolix.deemelo;

import android.app.Activity;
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

import com.velvolix.deemelo.dto.UsuarioDeemelo;
import com.velvolix.deemelo.utils.Util;
import com.velvolix.deemelo.ws.WSDeemelo;

/**
 * A new account: the fields are checked, the terms are shown, and only once they are accepted is
 * the account created and its session stored.
 */
public class RegistroActivity extends FragmentActivity {

	/**
	 * Lets onActivityResult tell the terms screen's answer apart from any other result.
	 */
	private static final int REQUEST_CONDICIONES = 1;

	private Context contexto;
	private EditText txtNombreRegistro;
	private EditText txtCorreoRegistro;
	private EditText txtContrasenaRegistro;
	private EditText txtContrasenaRegistroRepite;
	/**
	 * Shown in onPreExecute and dismissed in onPostExecute of the same task.
	 */
	private ProgressDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_registro);
		contexto = this;

		txtNombreRegistro = (EditText) findViewById(R.id.txtNombreRegistro);
		txtCorreoRegistro = (EditText) findViewById(R.id.txtCorreoRegistro);
		txtContrasenaRegistro = (EditText) findViewById(R.id.txtContrasenaRegistro);
		txtContrasenaRegistroRepite = (EditText) findViewById(R.id.txtContrasenaRegistroRepite);

		Button btnRegistro = (Button) findViewById(R.id.btnRegistro);
		btnRegistro.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The checks run in order and only the first failing one is shown. Fields are
				// trimmed first, so "  " counts as empty. The repeated password is left out here;
				// an empty repeat still fails the match test below when the password is filled.
				if (texto(txtNombreRegistro).length() < 1 || texto(txtCorreoRegistro).length() < 1
						|| texto(txtContrasenaRegistro).length() < 1) {
					ventanaInformacion("Ingrese nombre, correo y clave");
				} else if (texto(txtCorreoRegistro).contains(" ")) {
					ventanaInformacion("El correo no puede tener espacios en blanco.");
				} else if (!texto(txtContrasenaRegistro).equals(texto(txtContrasenaRegistroRepite))) {
					ventanaInformacion("Las claves no coinciden");
				} else if (!Util.getInstance().verificaConexion(contexto)) {
					ventanaInformacion("Ops!! No hay internet");
				} else {
					// No account is created yet; that waits for the terms screen to return
					// RESULT_OK.
					startActivityForResult(new Intent(contexto, CondicionesDeemeloActivity.class), REQUEST_CONDICIONES);
				}
			}
		});
	}

	private String texto(EditText campo) {
		return campo.getText().toString().trim();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any other result, such as backing out of the terms, leaves the form as it was and sends
		// nothing.
		if (requestCode == REQUEST_CONDICIONES && resultCode == Activity.RESULT_OK) {
			new RegistraUsuario().execute();
		}
	}

	/** Back goes to MainActivity, which finished itself when it opened this screen. */
	@Override
	public void onBackPressed() {
		startActivity(new Intent(contexto, MainActivity.class));
		finish();
	}

	private void ventanaInformacion(String mensaje) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Aviso");
		builder.setMessage(mensaje);
		builder.setPositiveButton("OK", null);
		builder.show();
	}

	private class RegistraUsuario extends AsyncTask<Void, Void, UsuarioDeemelo> {
		/**
		 * These initializers run when the task is constructed on the main thread, so the views are
		 * read before doInBackground, which runs on another thread.
		 */
		private final String correo = texto(txtCorreoRegistro);
		private final String clave = texto(txtContrasenaRegistro);
		private final String nombre = texto(txtNombreRegistro);

		@Override
		protected void onPreExecute() {
			dialog = ProgressDialog.show(contexto, getResources().getString(R.string.titulo_login),
					getResources().getString(R.string.descripcion_esperar), true);
		}

		@Override
		protected UsuarioDeemelo doInBackground(Void... params) {
			// Runs on a background thread; the result comes back to onPostExecute on the main
			// thread.
			return WSDeemelo.getInstance().registrarUsuario(contexto, correo, clave, nombre);
		}

		@Override
		protected void onPostExecute(UsuarioDeemelo result) {
			dialog.dismiss();
			// An empty token means the service made no session. The stored type is always the
			// normal one here.
			if (result.getToken().length() > 0) {
				Util.getInstance().guardarTokenSesion(contexto, result.getToken(), result.getId(), result.getEmail(),
						result.getNombre(), result.getUrl(), result.getRutaThumbnail(), result.getUserName(),
						Util.TIPO_USUARIO.USUARIO_NORMAL);
				startActivity(new Intent(contexto, MenuPrincipalActivity.class));
				overridePendingTransition(R.anim.animacion, R.anim.animacion2);
				// Finishing removes the form, so Back from the menu does not return to it.
				finish();
			} else {
				ventanaInformacion("No se pudo crear la cuenta");
			}
		}
	}
}
