/*
 * Drives each way of signing in under Robolectric: a test builds MainActivity, taps one of its
 * buttons, and builds the next activity from the exact intent that was started, so that activity
 * gets the same extras. Each test then checks two things: the session that Util stored (token,
 * email, name, user type) and which activity was started next. Escenario.servidor runs before
 * every test and Escenario.quieto after it. Any step that reaches the server is awaited with
 * Escenario.esperar rather than asserted at once. Results from other screens, such as the terms
 * page or the Facebook login, are handed back with receiveResult, the way the system would deliver
 * them.
 */
package com.velvolix.deemelo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TabHost;

import com.velvolix.deemelo.dto.UsuarioDeemelo;
import com.velvolix.deemelo.utils.Util;
import com.velvolix.deemelo.ws.WSDeemelo;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Signing in, registering, Facebook and an expired session, each from MainActivity against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class SesionTest {

	/** No task of this test may end inside the next one. */
	@After
	public void terminar() throws Exception {
		Escenario.quieto();
	}

	@Before
	public void servidor() throws Exception {
		// Every test here signs in, registers or checks a token through the web service, so this
		// runs before each test rather than once for the class.
		Escenario.servidor();
	}

	@Test
	public void iniciarSesionConCorreoYClaveAbreElMenu() throws Exception {
		// The user already exists on the server. The password typed below, clave1, has to be the
		// one it was registered with, because the next test shows that another password is
		// refused.
		UsuarioDeemelo u = Escenario.registrar("Ines Login");
		// On MainActivity, button2 leads to IniciarSesionActivity. desdeMain asserts this before
		// it builds the login screen.
		IniciarSesionActivity login = desdeMain(R.id.button2, IniciarSesionActivity.class);
		// The login form takes the user's email in the view with this id.
		escribir(login, R.id.txtEnviarComentarioDetalle, u.getEmail());
		escribir(login, R.id.txtContrasenaRegistro, "clave1");
		login.findViewById(R.id.btnEnviarComentario).performClick();
		// Login runs in the background. The screen finishes only after it has started the menu, so
		// the test waits for isFinishing before reading the next started activity.
		Escenario.esperar(login::isFinishing);
		assertEquals(MenuPrincipalActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		// A non-empty token means a session was saved. The email and user type show that it is a
		// normal account, not a Facebook one.
		assertTrue(Util.getInstance().getToken(login).length() > 0);
		assertEquals(u.getEmail(), Util.getInstance().getEmail(login));
		assertEquals(Util.TIPO_USUARIO.USUARIO_NORMAL, Util.getInstance().getTipoUsuario(login));
	}

	@Test
	public void iniciarSesionRechazaCamposVaciosYClaveMalaYVuelveAtras() throws Exception {
		UsuarioDeemelo u = Escenario.registrar("Ines Error");
		IniciarSesionActivity login = desdeMain(R.id.button2, IniciarSesionActivity.class);
		escribir(login, R.id.txtEnviarComentarioDetalle, u.getEmail());
		// Only the email is filled in, so the form refuses before any request is made, and the
		// message can be checked at once without waiting.
		login.findViewById(R.id.btnEnviarComentario).performClick();
		assertEquals("Ingrese Usuario y Clave", mensaje());

		escribir(login, R.id.txtContrasenaRegistro, "otra");
		login.findViewById(R.id.btnEnviarComentario).performClick();
		// The wrong password does reach the server, so the test waits for the dialog to appear.
		// Afterwards the token is still empty, which shows that nothing was saved.
		Escenario.esperar(() -> "Usuario o Pasword incorrectos!".equals(mensaje()));
		assertEquals("", Util.getInstance().getToken(login));

		// Back does not just close the screen: it also starts MainActivity explicitly, as
		// getNextStartedActivity shows.
		login.onBackPressed();
		assertTrue(login.isFinishing());
		assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void olvidasteTuClaveAbreLaPaginaEnElWebView() {
		IniciarSesionActivity login = desdeMain(R.id.button2, IniciarSesionActivity.class);
		// imageButton1 on the login screen is the forgotten-password link.
		login.findViewById(R.id.imageButton1).performClick();
		Intent intent = shadowOf(login).getNextStartedActivity();
		assertEquals(WebViewDeemeloActivity.class.getName(), intent.getComponent().getClassName());
		// Building the web screen from the same intent checks that the WebView loads exactly the
		// "url" extra it was given.
		WebViewDeemeloActivity web = Robolectric.buildActivity(WebViewDeemeloActivity.class, intent).setup().get();
		assertEquals(intent.getStringExtra("url"), shadowOf((WebView) web.findViewById(R.id.webViewDeemelo)).getLastLoadedUrl());
	}

	@Test
	public void registroConCondicionesAceptadasCreaLaCuentaYAbreElMenu() throws Exception {
		// nanoTime gives each run an email address that has not been used before.
		String correo = "rita" + System.nanoTime() + "@deemelo.test";
		RegistroActivity registro = registrarCon(correo, "Aceptar");
		Escenario.esperar(registro::isFinishing);
		assertEquals(MenuPrincipalActivity.class.getName(), shadowOf(registro).getNextStartedActivity().getComponent().getClassName());
		assertEquals(correo, Util.getInstance().getEmail(registro));
		assertEquals("Rita Nueva", Util.getInstance().getUsuario(registro));
		// Logging in through the web service with the typed password proves the account exists on
		// the server. This is checked apart from what the app stored on the device.
		assertTrue(WSDeemelo.getInstance().validaUsuarioLogin(registro, correo, "clave9").getToken().length() > 0);
	}

	@Test
	public void registroConCondicionesCanceladasNoEnviaNada() throws Exception {
		String correo = "rita" + System.nanoTime() + "@deemelo.test";
		RegistroActivity registro = registrarCon(correo, "Cancelar");
		// Running the main looper lets any posted work happen. Nothing should: there is no dialog,
		// no new activity, no saved token, and the server refuses this email with an empty token.
		ShadowLooper.idleMainLooper();
		assertNull(ShadowDialog.getLatestDialog());
		assertNull(shadowOf(registro).getNextStartedActivity());
		assertEquals("", Util.getInstance().getToken(registro));
		assertEquals("", WSDeemelo.getInstance().validaUsuarioLogin(registro, correo, "clave9").getToken());
	}

	@Test
	public void facebookLlevaElPerfilAlServidorYGuardaLaSesion() throws Exception {
		// Facebook login starts with startActivityForResult using the com.facebook.LOGIN action,
		// and its answer comes back through receiveResult.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.btnLoginFacebook).performClick();
		ShadowActivity.IntentForResult login = shadowOf(main).getNextStartedActivityForResult();
		assertEquals("com.facebook.LOGIN", login.intent.getAction());
		String id = "fb" + System.nanoTime();
		// These are the profile extras the app reads from the login result. The id changes on
		// every run, and the email and link are built from it.
		Intent perfil = new Intent().putExtra("access_token", "tok-" + id).putExtra("id", id).putExtra("name", "Flor Face")
				.putExtra("link", "http://facebook.example/" + id).putExtra("email", id + "@deemelo.test").putExtra("gender", "female");
		// Hands back RESULT_OK with the profile, as the login screen would.
		shadowOf(main).receiveResult(login.intent, Activity.RESULT_OK, perfil);
		Escenario.esperar(main::isFinishing);
		assertEquals(MenuPrincipalActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		Util util = Util.getInstance();
		assertEquals(Util.TIPO_USUARIO.USUARIO_FACEBOOK, util.getTipoUsuario(main));
		assertEquals(id + "@deemelo.test", util.getEmail(main));
		assertEquals("Flor Face", util.getUsuario(main));
		assertEquals("http://facebook.example/" + id, util.getUrl(main));
		// The thumbnail path is built from the profile id alone, not from the link extra.
		assertEquals("http://graph.facebook.com/" + id + "/picture", util.getRutaThumbnail(main));
	}

	@Test
	public void facebookCanceladoMuestraElAviso() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.btnLoginFacebook).performClick();
		// A cancelled login comes back with no data. The app shows its notice and saves no token.
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertEquals("Debe aceptar las condiciones de Facebook para poder iniciar sesión", mensaje());
		assertEquals("", Util.getInstance().getToken(main));
	}

	@Test
	public void facebookSinCorreoCierraLaEsperaYAvisa() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.btnLoginFacebook).performClick();
		// This profile has no "email" extra.
		Intent perfil = new Intent().putExtra("access_token", "tok").putExtra("id", "fbsin").putExtra("name", "Sin Correo")
				.putExtra("link", "http://facebook.example/fbsin");
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, perfil);
		// Running the main looper lets the dismissal of the waiting dialog, which is posted, take
		// effect before the check.
		ShadowLooper.idleMainLooper();
		assertEquals("No se logro conectar con Facebook", mensaje());
		// The first dialog shown in this test is the wait. It must be closed by now, so nothing
		// keeps spinning behind the notice.
		assertFalse(ShadowDialog.getShownDialogs().get(0).isShowing());
	}

	@Test
	public void tokenQueElServidorNoConoceCierraLaSesion() throws Exception {
		Util util = Util.getInstance();
		// Marking the tutorial as done, together with a saved token, sends MainActivity straight
		// to the menu. The menu's intent is then taken as the next started activity.
		util.guardarMuestraTutorial(Escenario.ctx());
		// The saved token is one the server never issued; nanoTime keeps it different on every
		// run.
		util.guardarTokenSesion(Escenario.ctx(), "caducado" + System.nanoTime(), "1", "x@deemelo.test", "X", "", "", "x",
				Util.TIPO_USUARIO.USUARIO_NORMAL);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		MenuPrincipalActivity menu = Robolectric.buildActivity(MenuPrincipalActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		// The menu checks the token with the server. When the server does not know it, the menu
		// shows this notice and clears the stored token, which the next line confirms.
		Escenario.esperar(() -> "Su sesión ha expirado, inicie sesión nuevamente".equals(mensaje()));
		assertEquals("", util.getToken(menu));
	}

	/** A menu left on the profile tab and closed: the next one is the menu found, on the first tab. */
	@Test
	public void menuNuevoTrasCerrarElAnterior() throws Exception {
		Escenario.sesion("Mia Menu");
		MenuPrincipalActivity primero = Escenario.menuPrincipal();
		((TabHost) primero.findViewById(R.id.tabHostMenuPrincipal)).getTabWidget().getChildAt(4).performClick();
		primero.cerrarSesion();
		MenuPrincipalActivity segundo = Escenario.menuPrincipal();
		// The static getInstance must point to the new menu, not the closed one, and the static
		// current tab must be back at "portada".
		assertSame(segundo, MenuPrincipalActivity.getInstance());
		assertEquals("portada", MenuPrincipalActivity.getTabActual());
	}

	/**
	 * Uses a fresh MainActivity for each call. It clicks the given button, asserts which class was
	 * started, and sets up that class from the very same intent.
	 */
	private static <T extends Activity> T desdeMain(int boton, Class<T> clase) {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(boton).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(clase.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(clase, intent).setup().get();
	}

	/** Fills the form, taps Registrarse and answers the terms with the button of that text. */
	private static RegistroActivity registrarCon(String correo, String boton) {
		RegistroActivity registro = desdeMain(R.id.imageButton1, RegistroActivity.class);
		escribir(registro, R.id.txtNombreRegistro, "Rita Nueva");
		escribir(registro, R.id.txtCorreoRegistro, correo);
		escribir(registro, R.id.txtContrasenaRegistro, "clave9");
		escribir(registro, R.id.txtContrasenaRegistroRepite, "clave9");
		// Registrarse does not create the account yet. It first opens CondicionesDeemeloActivity
		// for a result.
		registro.findViewById(R.id.btnRegistro).performClick();
		Intent pedido = shadowOf(registro).getNextStartedActivity();
		assertEquals(CondicionesDeemeloActivity.class.getName(), pedido.getComponent().getClassName());
		CondicionesDeemeloActivity condiciones = Robolectric.buildActivity(CondicionesDeemeloActivity.class, pedido).setup().get();
		ArrayList<View> botones = new ArrayList<View>();
		// FIND_VIEWS_WITH_TEXT matches views whose text contains the given words, ignoring case,
		// so get(0) is the first button labelled Aceptar or Cancelar.
		condiciones.getWindow().getDecorView().findViewsWithText(botones, boton, View.FIND_VIEWS_WITH_TEXT);
		botones.get(0).performClick();
		assertTrue(condiciones.isFinishing());
		// Hands the terms screen's result code and intent back to the registration screen, which
		// decides from them whether to send the account to the server.
		shadowOf(registro).receiveResult(pedido, shadowOf(condiciones).getResultCode(), shadowOf(condiciones).getResultIntent());
		return registro;
	}

	private static void escribir(Activity activity, int id, String texto) {
		((EditText) activity.findViewById(id)).setText(texto);
	}

	/**
	 * Returns null while no alert has been shown yet, so the esperar conditions can call it again
	 * and again before the dialog exists.
	 */
	private static String mensaje() {
		AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
		// String.valueOf turns the CharSequence message into a String, so it can be compared with
		// equals against a plain literal.
		return dialogo == null ? null : String.valueOf(shadowOf(dialogo).getMessage());
	}
}
