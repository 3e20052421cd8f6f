/*
 * Shared setup for the app's tests. servidor starts the local web service once per run, on the
 * port of web_service_deemelo. The helpers create data through the app's own WSDeemelo and
 * WSDeemeloTienda calls, so tests run the real request code. esperar and quieto drive the main
 * looper while background AsyncTasks finish, so one test's work does not spill into the next.
 */
package com.velvolix.deemelo;

import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;

import com.velvolix.deemelo.dto.UbicacionDeemelo;
import com.velvolix.deemelo.dto.UsuarioDeemelo;
import com.velvolix.deemelo.utils.Util;
import com.velvolix.deemelo.view.DeemeloLoadDialog;
import com.velvolix.deemelo.ws.WSDeemelo;
import com.velvolix.deemelo.ws.WSDeemeloTienda;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import server.DeemeloServer;

/** The stand-in web service on the port of web_service_deemelo, and the steps the tests share. */
final class Escenario {

	/**
	 * Null until the first successful start; it stays null in a sandbox that found the port
	 * already bound.
	 */
	private static DeemeloServer servidor;
	/**
	 * Counts accounts across the whole run; each one gets the next number, so emails never repeat
	 * on a server whose data persists.
	 */
	private static final AtomicInteger cuentas = new AtomicInteger();

	private Escenario() {
	}

	/**
	 * Starts the server once for the whole run, on the port of web_service_deemelo; its data stays,
	 * so each test makes its own.
	 */
	static synchronized void servidor() throws Exception {
		// synchronized together with this check starts the server at most once per class loader.
		if (servidor == null) {
			try {
				// Only the port of the resource URL is used; the app keeps calling that same URL
				// and so reaches this server.
				servidor = DeemeloServer.start(Uri.parse(ctx().getString(R.string.web_service_deemelo)).getPort());
			} catch (BindException e) {
				// Another Robolectric sandbox of this run (e.g. native graphics) already started it.
			}
		}
	}

	static Context ctx() {
		return RuntimeEnvironment.getApplication();
	}

	/** A new account, made through the app's own registration call. */
	static UsuarioDeemelo registrar(String nombre) throws Exception {
		servidor();
		String email = nombre.toLowerCase().replace(' ', '.') + cuentas.incrementAndGet() + "@deemelo.test";
		UsuarioDeemelo usuario = WSDeemelo.getInstance().registrarUsuario(ctx(), email, "clave1", nombre);
		// An empty token means registration failed, and the test stops here instead of going on
		// without a session.
		assertTrue(usuario.getToken().length() > 0);
		return usuario;
	}

	/** A new account whose session is stored, as after signing in. */
	static UsuarioDeemelo sesion(String nombre) throws Exception {
		UsuarioDeemelo usuario = registrar(nombre);
		// The same call RegistroActivity makes after a successful registration, so screens find a
		// signed-in user.
		Util.getInstance().guardarTokenSesion(ctx(), usuario.getToken(), usuario.getId(), usuario.getEmail(),
				usuario.getNombre(), usuario.getUrl(), usuario.getRutaThumbnail(), usuario.getUserName(),
				Util.TIPO_USUARIO.USUARIO_NORMAL);
		return usuario;
	}

	/** A store of the user's at that place, made through the app's own call. */
	static void tienda(UsuarioDeemelo duenio, String nombre, double lat, double lng) throws Exception {
		UbicacionDeemelo ubicacion = new UbicacionDeemelo();
		ubicacion.setLatitud(lat);
		ubicacion.setLongitud(lng);
		WSDeemeloTienda.getInstance().crearTiendaNueva(ctx(), duenio.getToken(), nombre, "Calle 1", ubicacion,
				"Santiago", "RM", "Chile");
	}

	/** A photo of the user's, a small PNG, uploaded with its category and store as the app uploads it. */
	static void publicar(UsuarioDeemelo autor, String categoria, String tienda) throws Exception {
		File foto = File.createTempFile("foto", ".png");
		// An 8 by 8 image filled with one color is enough for a valid picture file.
		Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.rgb(30, 120, 200));
		// try-with-resources closes the stream before the upload reads the file.
		try (OutputStream out = new FileOutputStream(foto)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		WSDeemeloTienda.getInstance().subirFotoProducto(ctx(), autor.getToken(), autor.getEmail(), categoria, tienda, foto);
	}

	/** The main menu as after signing in, past the first-run tutorial. */
	static MenuPrincipalActivity menuPrincipal() throws Exception {
		// Marks the tutorial as seen first, so the menu opens without it.
		Util.getInstance().guardarMuestraTutorial(ctx());
		// setup() runs the activity through create, start, resume and visible, as a real launch
		// would.
		return Robolectric.buildActivity(MenuPrincipalActivity.class).setup().get();
	}

	/**
	 * Waits until no AsyncTask of the app is left running or queued and their results are in, so
	 * that none ends inside the next test.
	 */
	static void quieto() throws InterruptedException {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		// A task can be neither active nor queued and still have onPostExecute waiting on the main
		// thread, so the looper is idled once more afterwards.
		esperar(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
		ShadowLooper.idleMainLooper();
	}

	/** Whether a progress dialog is showing. */
	static boolean cargando() {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			// Only DeemeloLoadDialog counts; other shown dialogs, such as alerts, do not.
			if (d instanceof DeemeloLoadDialog && d.isShowing()) {
				return true;
			}
		}
		return false;
	}

	/** Runs the main looper until the condition holds: AsyncTasks work on their own thread. */
	static void esperar(BooleanSupplier condicion) throws InterruptedException {
		// Deadline 15000 milliseconds from now.
		long fin = System.currentTimeMillis() + 15000;
		while (true) {
			// Idling first runs posted results, such as onPostExecute, before the condition is
			// tested.
			ShadowLooper.idleMainLooper();
			if (condicion.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > fin) {
				throw new AssertionError("la condición no se cumplió a tiempo");
			}
			// A short pause lets the background threads progress between checks.
			Thread.sleep(20);
		}
	}
}
