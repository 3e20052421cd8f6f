/*
 * Keeps the signed-in session in one private SharedPreferences file, named by a string resource.
 * guardarTokenSesion writes every session key at sign-in, the update methods overwrite some of
 * them, the getters read them back with empty defaults, and cerrarSesion removes them. The same
 * file holds the list and tutorial preferences. The class also shares alert dialogs, a
 * connectivity check and JPEG saving into a folder on external storage, all reached through a
 * lazily created single instance.
 */
package com.velvolix.deemelo.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.velvolix.deemelo.MainActivity;
import com.velvolix.deemelo.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The session and the user's preferences, kept in SharedPreferences, and the notices and file
 * helpers the screens share.
 */
public class Util {

	/**
	 * Stored by name, so renaming a constant breaks reading back saved sessions: valueOf throws on
	 * a name it does not know.
	 */
	public enum TIPO_USUARIO {
		USUARIO_NORMAL, USUARIO_FACEBOOK
	}

	/**
	 * Stored as ordinal + 1, so the declaration order is the column count; reordering the
	 * constants changes what saved values mean.
	 */
	public enum LISTADO_COLUMN {
		UNA_COLUMNA, DOS_COLUMNAS, TRES_COLUMNAS
	}

	/**
	 * Keys in the preferences file; changing one leaves the value saved under the old key unread.
	 */
	private static final String TOKEN = "token";
	private static final String ID = "id";
	private static final String EMAIL = "email";
	private static final String USUARIO = "usuario";
	private static final String URL = "url";
	private static final String RUTA_THUMBNAIL = "ruta_thumbnail";
	private static final String USER_NAME = "user_name";
	private static final String TIPO = "tipo_usuario";
	private static final String COLUMNAS = "columnas";
	private static final String TAB_INDEX = "tab_index";
	private static final String TUTORIAL_VISTO = "tutorial_visto";

	/**
	 * Holds no data of its own; everything lives in the preferences file, so one instance is
	 * enough.
	 */
	private static Util instance;

	/**
	 * Created on first call and reused afterwards.
	 */
	public static Util getInstance() {
		if (instance == null) {
			instance = new Util();
		}
		return instance;
	}

	private SharedPreferences preferencias(Context ctx) {
		// Every call opens the same file by name; MODE_PRIVATE keeps it to this app.
		return ctx.getSharedPreferences(ctx.getString(R.string.generico_ARCHIVO_SHARED_PREFERRED), Context.MODE_PRIVATE);
	}

	public void guardarTokenSesion(Context ctx, String token, String id, String email, String nombre, String url,
			String rutaThumbnail, String userName, TIPO_USUARIO tipo) {
		// One editor and one commit write all the keys together; commit returns only once the
		// write is done.
		preferencias(ctx).edit().putString(TOKEN, token).putString(ID, id).putString(EMAIL, email)
				.putString(USUARIO, nombre).putString(URL, url).putString(RUTA_THUMBNAIL, rutaThumbnail)
				.putString(USER_NAME, userName).putString(TIPO, tipo.name()).commit();
	}

	/**
	 * The token, id, email, thumbnail and type stay as they were; only these profile fields
	 * change.
	 */
	public void guardarUpdateSesion(Context ctx, String nombre, String url, String userName) {
		preferencias(ctx).edit().putString(USUARIO, nombre).putString(URL, url).putString(USER_NAME, userName).commit();
	}

	public void guardarUrlAvatarSesion(Context ctx, String rutaThumbnail) {
		preferencias(ctx).edit().putString(RUTA_THUMBNAIL, rutaThumbnail).commit();
	}

	public String getToken(Context ctx) {
		// "" when no session is stored, matching the empty token of a fresh UsuarioDeemelo.
		return preferencias(ctx).getString(TOKEN, "");
	}

	public String getEmail(Context ctx) {
		return preferencias(ctx).getString(EMAIL, "");
	}

	public String getUsuario(Context ctx) {
		return preferencias(ctx).getString(USUARIO, "");
	}

	public String getUrl(Context ctx) {
		return preferencias(ctx).getString(URL, "");
	}

	public String getRutaThumbnail(Context ctx) {
		return preferencias(ctx).getString(RUTA_THUMBNAIL, "");
	}

	public String getUserName(Context ctx) {
		return preferencias(ctx).getString(USER_NAME, "");
	}

	public TIPO_USUARIO getTipoUsuario(Context ctx) {
		// Defaults to the normal type when nothing is stored; a stored name outside the enum makes
		// valueOf throw IllegalArgumentException.
		return TIPO_USUARIO.valueOf(preferencias(ctx).getString(TIPO, TIPO_USUARIO.USUARIO_NORMAL.name()));
	}

	public void setColumnasListados(Context ctx, LISTADO_COLUMN columnas) {
		// TRES_COLUMNAS has ordinal 2, so it is stored as 3.
		preferencias(ctx).edit().putInt(COLUMNAS, columnas.ordinal() + 1).commit();
	}

	public int getColumnasListado(Context ctx) {
		// 2 until the user chooses, the same as DOS_COLUMNAS.
		return preferencias(ctx).getInt(COLUMNAS, 2);
	}

	public void setTabIndex(Context ctx, int indice) {
		// cerrarSesion removes this value together with the session keys.
		preferencias(ctx).edit().putInt(TAB_INDEX, indice).commit();
	}

	/** True while the first-run tutorial has not been shown. */
	public boolean isMuestraTutorial(Context ctx) {
		return !preferencias(ctx).getBoolean(TUTORIAL_VISTO, false);
	}

	public void guardarMuestraTutorial(Context ctx) {
		preferencias(ctx).edit().putBoolean(TUTORIAL_VISTO, true).commit();
	}

	/** Clears the stored session; the list and tutorial preferences stay. */
	public void cerrarSesion(Context ctx) {
		// The tab index goes with the session; the column count and the tutorial flag stay.
		preferencias(ctx).edit().remove(TOKEN).remove(ID).remove(EMAIL).remove(USUARIO).remove(URL)
				.remove(RUTA_THUMBNAIL).remove(USER_NAME).remove(TIPO).remove(TAB_INDEX).commit();
	}

	/** Clears the stored session and goes back to the login choices. */
	public void cerrarSesion(Context ctx, Activity activity) {
		cerrarSesion(ctx);
		Intent intent = new Intent(activity, MainActivity.class);
		// The flags clear the whole task, so Back cannot reach screens of the closed session; this
		// overload leaves finishing the activity to the caller.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		activity.startActivity(intent);
	}

	public boolean verificaConexion(Context ctx) {
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing service and no active network both mean offline; a network that is still
		// connecting also counts as offline.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public void ventanaInformacionSinInternet(Activity activity) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("Aviso");
		builder.setMessage("Ups!! no hay internet!");
		builder.setPositiveButton("OK", null);
		builder.show();
	}

	public void ventanaInformacionSinSesion(final Activity activity) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("Aviso");
		builder.setMessage("Su sesión ha expirado, inicie sesión nuevamente");
		// With cancel turned off, OK is the only way out, and OK always signs out.
		builder.setCancelable(false);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The activity is both the Context for the preferences and the one that starts
				// MainActivity.
				cerrarSesion(activity, activity);
				activity.finish();
			}
		});
		builder.show();
	}

	public String generateNameDate(String prefijo, String extension) {
		// The name is the prefix, an 8-digit date, "_", a 6-digit time, "_", 3 digits of
		// milliseconds, then "." and the extension. The milliseconds keep two saves in the same
		// second apart, and Locale.US keeps the digits ASCII in any device language.
		return prefijo + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date()) + "." + extension;
	}

	/** Saves the bitmap as a JPEG in the app's folder of the external storage. */
	public File saveImageToExternalStorage(Bitmap imagen) throws IOException {
		return guardarImagen(imagen, generateNameDate("deemelo_", "jpg"));
	}

	/** Saves the bitmap with the given prefix and returns its path. */
	public String saveImageToExternalStorageLite(Bitmap imagen, String prefijo) throws IOException {
		return guardarImagen(imagen, generateNameDate(prefijo, "jpg")).getAbsolutePath();
	}

	private File guardarImagen(Bitmap imagen, String nombre) throws IOException {
		File carpeta = new File(Environment.getExternalStorageDirectory(), "Deemelo");
		// The result is ignored: false also means the folder already exists. A folder that cannot
		// be made shows up when FileOutputStream throws.
		carpeta.mkdirs();
		File archivo = new File(carpeta, nombre);
		FileOutputStream out = new FileOutputStream(archivo);
		try {
			// Quality 90 of 100; the data is always JPEG, whatever the name says.
			imagen.compress(Bitmap.CompressFormat.JPEG, 90, out);
		} finally {
			// In finally, so the file handle is released even when compress throws.
			out.close();
		}
		return archivo;
	}

	/** The file path behind a content Uri of the media store, or the Uri's own path. */
	public static String getPath(Context ctx, Uri uri) {
		// A file Uri already carries the path.
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		String[] proyeccion = { MediaStore.Images.Media.DATA };
		Cursor cursor = ctx.getContentResolver().query(uri, proyeccion, null, null, null);
		// A provider that gives no cursor falls back to the Uri's own path.
		if (cursor == null) {
			return uri.getPath();
		}
		try {
			// An empty cursor gives null rather than the Uri path; finally closes the cursor on
			// every path.
			return cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndexOrThrow(proyeccion[0])) : null;
		} finally {
			cursor.close();
		}
	}
}
