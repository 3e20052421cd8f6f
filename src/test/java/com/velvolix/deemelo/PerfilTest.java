/*
 * Robolectric tests of the profile tab of MenuPrincipalActivity. They cover the user's own profile
 * with its four counted tabs, another user's profile with follow and unfollow, a profile the
 * server does not know, the settings menu and the profile settings form. Each test prepares users
 * and data through Escenario, WSDeemelo and WSDeemeloTienda, opens the main menu and walks the
 * screens with the private steps at the end. Every screen opened from the profile is stacked in
 * its child fragment manager under the same tag, "perfil", so the steps tell the top screen apart
 * by its type. Results are checked on screen, in the session kept by Util and by asking the server
 * again.
 */
package com.velvolix.deemelo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.velvolix.deemelo.dto.Listado;
import com.velvolix.deemelo.dto.NotificacionesDeemelo;
import com.velvolix.deemelo.dto.UsuarioDeemelo;
import com.velvolix.deemelo.utils.Util;
import com.velvolix.deemelo.view.DeemeloFragmentTabHost;
import com.velvolix.deemelo.ws.WSDeemelo;
import com.velvolix.deemelo.ws.WSDeemeloTienda;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PerfilTest {

	/** No task of this test may end inside the next one. */
	@After
	public void terminar() throws Exception {
		Escenario.quieto();
	}

	/** My profile: name, url, avatar, ranking and the four tabs with the server's counts and lists; a row opens that profile. */
	@Test
	public void miPerfilMuestraDatosYPestanias() throws Exception {
		UsuarioDeemelo ana = Escenario.sesion("Ana Perfil");
		UsuarioDeemelo beto = Escenario.registrar("Beto Perfil");
		UsuarioDeemelo carla = Escenario.registrar("Carla Perfil");
		// Sets name, sex and site on the server, so the profile has a site link to tap.
		WSDeemeloTienda.getInstance().actualizaDatosPerfil(Escenario.ctx(), ana.getToken(), ana.getEmail(), ana.getUserName(),
				"Ana Perfil", "Mujer", "http://ana.example");
		// A 40 by 30 image; its width later identifies it as the avatar shown.
		WSDeemeloTienda.getInstance().subirFotoPerfil(Escenario.ctx(), ana.getToken(), ana.getEmail(), jpeg(40, 30));
		Escenario.publicar(ana, "blusa", "");
		Escenario.publicar(ana, "falda", "");
		Escenario.publicar(beto, "jeans", "");
		Listado deBeto = WSDeemelo.getInstance().listarFotos_Y_LoQuiero(Escenario.ctx(), ana.getToken(), beto.getEmail(),
				WSDeemelo.LISTADO_FOTOS_LOQUIERO.LISTADO_FOTOS, 0).get(0);
		// Ana likes Beto's post, follows Beto and is followed by Carla, so each of the last three
		// tabs has one entry.
		WSDeemelo.getInstance().enviarMeGustaNoMeGustaProducto(Escenario.ctx(), ana.getToken(), ana.getEmail(), deBeto.getId(),
				WSDeemelo.OPCION_MEGUSTA.LO_QUIERO);
		WSDeemelo.getInstance().seguirPerfilNoSeguir(Escenario.ctx(), ana.getToken(), ana.getEmail(), beto.getEmail(), true);
		WSDeemelo.getInstance().seguirPerfilNoSeguir(Escenario.ctx(), carla.getToken(), carla.getEmail(), ana.getEmail(), true);

		MenuPrincipalActivity activity = Escenario.menuPrincipal();
		Fragment perfil = abrirPerfil(activity);
		View v = perfil.getView();
		Escenario.esperar(() -> texto(v, R.id.txtNombreAvatarProductoDetalle).equals("Ana Perfil"));
		// 10 points per post and 3 per follower
		Escenario.esperar(() -> texto(v, R.id.txtLikesPerfil).equals("23") && "2".equals(contador(v, 0)));
		assertEquals("1", contador(v, 1));
		assertEquals("1", contador(v, 2));
		assertEquals("1", contador(v, 3));
		// On one's own profile the follow button is GONE.
		assertEquals(View.GONE, v.findViewById(R.id.btnSeguirPersona).getVisibility());
		// the counts after a like or follow: each on its own tab
		((DeemeloFragmentTabHost) v.findViewById(R.id.tabhostPerfilDeemelo)).setUpdateDatosPerfilTab(5, 7);
		// setUpdateDatosPerfilTab(5, 7) writes its first argument to tab 1 and its second to tab
		// 2.
		assertEquals("5", contador(v, 1));
		assertEquals("7", contador(v, 2));
		// A width of 40 proves the uploaded image is the one shown.
		Escenario.esperar(() -> anchoImagen((ImageView) v.findViewById(R.id.avatarPerfil)) == 40);
		Escenario.esperar(() -> filas(perfil, "Fotos", R.id.grid_view) == 2);

		v.findViewById(R.id.txtUrlPerfil).performClick();
		// The site opens in the app's own web view activity, with the address in the "url" extra;
		// building that activity checks that it loads the page.
		Intent web = shadowOf(activity).getNextStartedActivity();
		assertEquals(WebViewDeemeloActivity.class.getName(), web.getComponent().getClassName());
		assertEquals("http://ana.example", web.getStringExtra("url"));
		WebView pagina = Robolectric.buildActivity(WebViewDeemeloActivity.class, web).setup().get().findViewById(R.id.webViewDeemelo);
		assertEquals("http://ana.example", shadowOf(pagina).getLastLoadedUrl());

		pestania(v, 1);
		Escenario.esperar(() -> filas(perfil, "Me Gusta", R.id.grid_view) == 1);
		// Reads the grid's first item, so the check is that it is Beto's post and not only that
		// there is one.
		Listado quiero = (Listado) ((AbsListView) perfil.getChildFragmentManager().findFragmentByTag("Me Gusta").getView()
				.findViewById(R.id.grid_view)).getAdapter().getItem(0);
		assertEquals(deBeto.getId(), quiero.getId());
		// The tab's loads, spinner included, must be over before the next tab opens.
		Escenario.quieto();
		assertFalse(Escenario.cargando());
		pestania(v, 2);
		Escenario.esperar(() -> filas(perfil, "Siguiendo", R.id.lsQuienSigo) == 1);
		assertEquals("Beto Perfil", fila(perfil, "Siguiendo", R.id.lsQuienSigo));
		pestania(v, 3);
		// Tab 3 lives under the tag "Lo Quiero" and lists followers in lsSeguidores.
		Escenario.esperar(() -> filas(perfil, "Lo Quiero", R.id.lsSeguidores) == 1);
		assertEquals("Carla Perfil", fila(perfil, "Lo Quiero", R.id.lsSeguidores));

		((ListView) perfil.getChildFragmentManager().findFragmentByTag("Lo Quiero").getView().findViewById(R.id.lsSeguidores))
				.getChildAt(0).performClick();
		// Tapping a follower row stacks that person's FragmentPerfil over this one.
		FragmentPerfil deCarla = perfilAbierto(perfil);
		Escenario.esperar(() -> deCarla.getView() != null
				&& texto(deCarla.getView(), R.id.txtNombreAvatarProductoDetalle).equals("Carla Perfil"));
	}

	/** Another person's profile: the follow button shows whether I follow them; taps follow and unfollow, they get notified. */
	@Test
	public void perfilAjenoSeguirYDejarDeSeguir() throws Exception {
		UsuarioDeemelo ana = Escenario.sesion("Ana Sigue");
		UsuarioDeemelo beto = Escenario.registrar("Beto Seguido");
		Escenario.publicar(beto, "polera", "");
		// Beto follows Ana, so he can be reached from her followers tab and his Siguiendo count is
		// 1.
		WSDeemelo.getInstance().seguirPerfilNoSeguir(Escenario.ctx(), beto.getToken(), beto.getEmail(), ana.getEmail(), true);

		MenuPrincipalActivity activity = Escenario.menuPrincipal();
		Fragment perfil = abrirPerfil(activity);
		pestania(perfil.getView(), 3);
		Escenario.esperar(() -> filas(perfil, "Lo Quiero", R.id.lsSeguidores) == 1);
		((ListView) perfil.getChildFragmentManager().findFragmentByTag("Lo Quiero").getView().findViewById(R.id.lsSeguidores))
				.getChildAt(0).performClick();
		FragmentPerfil deBeto = perfilAbierto(perfil);
		Escenario.esperar(() -> deBeto.getView() != null && "1".equals(contador(deBeto.getView(), 0))
				&& texto(deBeto.getView(), R.id.txtNombreAvatarProductoDetalle).equals("Beto Seguido"));
		View v = deBeto.getView();
		View seguir = v.findViewById(R.id.btnSeguirPersona);
		assertEquals(View.VISIBLE, seguir.getVisibility());
		// On someone else's profile the follow button shows, and settings are hidden but still
		// take up space.
		assertEquals(View.INVISIBLE, v.findViewById(R.id.btnAjustes).getVisibility());
		// boton_no_seguir is the look while Ana doesn't follow him. The wait also requires a click
		// listener, so that the tap below has an effect.
		Escenario.esperar(() -> fondo(seguir) == R.drawable.boton_no_seguir && seguir.hasOnClickListeners());
		assertEquals("1", contador(v, 2));

		seguir.performClick();
		Escenario.esperar(() -> fondo(seguir) == R.drawable.boton_seguir);
		// After the tap the server counts one follower for Beto and one followed profile for Ana;
		// contadores asks with the first user's token about the second's email.
		assertEquals("1", contadores(ana, beto).getSeguidores());
		assertEquals("1", contadores(ana, ana).getSiguiendo());
		List<NotificacionesDeemelo> avisos = WSDeemelo.getInstance().obtenerListadoNotificaciones(Escenario.ctx(), beto.getToken(),
				beto.getEmail());
		// Beto's first notification names Ana as the caller.
		assertEquals(ana.getEmail(), avisos.get(0).getCallerEmail());

		seguir.performClick();
		Escenario.esperar(() -> fondo(seguir) == R.drawable.boton_no_seguir);
		// A second tap unfollows: the look reverts and the follower count drops back to 0.
		assertEquals("0", contadores(ana, beto).getSeguidores());
	}

	/** A profile the server fails to give (an address it does not know): the screen stays, with what it showed. */
	@Test
	public void perfilQueElServidorNoDaSeQuedaEnPantalla() throws Exception {
		Escenario.sesion("Ana Falla");
		MenuPrincipalActivity activity = Escenario.menuPrincipal();
		Fragment perfil = abrirPerfil(activity);
		Escenario.quieto();
		FragmentPerfil nadie = new FragmentPerfil();
		// nanoTime makes the address new on every run, so the server never has a profile for it.
		nadie.setEmail("nadie" + System.nanoTime() + "@deemelo.test");
		// Stacked over the open profile the way a row tap would stack it.
		MenuPrincipalActivity.cambiaFragmentBackStack(nadie, perfil.getChildFragmentManager(), true);
		Escenario.esperar(() -> nadie.getView() != null);
		Escenario.quieto();
		// The screen keeps its initial values, a likes count of "0" and a visible follow button,
		// and the activity doesn't finish.
		assertEquals("0", texto(nadie.getView(), R.id.txtLikesPerfil));
		assertEquals(View.VISIBLE, nadie.getView().findViewById(R.id.btnSeguirPersona).getVisibility());
		assertFalse(activity.isFinishing());
	}

	/** Settings: each item opens what the code says; Cerrar Sesión asks, then clears the session and leaves the menu. */
	@Test
	public void menuAjustesAbreCadaOpcionYCierraSesion() throws Exception {
		Escenario.sesion("Ana Ajustes");
		MenuPrincipalActivity activity = Escenario.menuPrincipal();
		Fragment perfil = abrirPerfil(activity);
		GridView grid = abrirAjustes(perfil);
		// Eleven entries. Item 0, profile settings, is covered by the form tests, so the loop
		// starts at 1.
		assertEquals(11, grid.getAdapter().getCount());

		// Expected address for each item. A null marks items 3 and 4, which leave the app with
		// ACTION_VIEW instead of the in-app web view; slot 0 is unused.
		String[] web = { null, "https://www.facebook.com/exampleapp", "https://twitter.com/exampleapp", null, null,
				"http://www.pinterest.com/exampleapp/blog/", "http://www.instagram.com/exampleapp" };
		for (int i = 1; i <= 6; i++) {
			tocar(grid, i);
			Intent intent = shadowOf(activity).getNextStartedActivity();
			if (web[i] != null) {
				assertEquals(WebViewDeemeloActivity.class.getName(), intent.getComponent().getClassName());
				assertEquals(web[i], intent.getStringExtra("url"));
			} else {
				assertEquals(Intent.ACTION_VIEW, intent.getAction());
				// Items 3 and 4 each have their own address.
				assertEquals(i == 3 ? "http://www.shopapp.example" : "http://www.shopapp-blog.example", intent.getDataString());
			}
		}
		tocar(grid, 7);
		// Sharing and contact both go through a chooser, so the real intent is read from its
		// EXTRA_INTENT.
		Intent compartir = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("text/plain", compartir.getType());
		// The shared text ends with the store link.
		assertTrue(compartir.getStringExtra(Intent.EXTRA_TEXT).endsWith(activity.getString(R.string.url_playstore_app)));
		tocar(grid, 8);
		Intent contacto = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("info@shopapp.example", contacto.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		tocar(grid, 9);
		Intent tutorial = shadowOf(activity).getNextStartedActivity();
		assertEquals(DemoTutorial.class.getName(), tutorial.getComponent().getClassName());
		// recreate destroys and rebuilds the tutorial; the test fails if either step throws.
		Robolectric.buildActivity(DemoTutorial.class, tutorial).setup().recreate();

		tocar(grid, 10);
		// Cancel leaves the session token in place.
		ShadowDialog.getLatestDialog().findViewById(R.id.cancelar).performClick();
		assertTrue(Util.getInstance().getToken(activity).length() > 0);
		tocar(grid, 10);
		ShadowDialog.getLatestDialog().findViewById(R.id.aceptar).performClick();
		// Accept empties the token, starts MainActivity with FLAG_ACTIVITY_CLEAR_TASK and finishes
		// the menu.
		assertEquals("", Util.getInstance().getToken(activity));
		Intent salida = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), salida.getComponent().getClassName());
		assertTrue((salida.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
		assertTrue(activity.isFinishing());
	}

	/** Profile settings: name, user name, site and sex saved on the server and in the session; a new password twice. */
	@Test
	public void ajustePerfilGuardaDatosYClave() throws Exception {
		UsuarioDeemelo ana = Escenario.sesion("Ana Datos");
		MenuPrincipalActivity activity = Escenario.menuPrincipal();
		View v = abrirAjustePerfil(abrirPerfil(activity)).getView();
		assertEquals("Ana Datos", texto(v, R.id.txtNombrePerfilAjustes));
		assertEquals(ana.getUserName(), texto(v, R.id.txtUserNameAjustePerfil));

		// Adding the user id keeps the new user name distinct from other users'.
		String usuario = "ana_nueva" + ana.getId();
		((TextView) v.findViewById(R.id.txtNombrePerfilAjustes)).setText("Ana Cambiada");
		((TextView) v.findViewById(R.id.txtUserNameAjustePerfil)).setText(usuario);
		((TextView) v.findViewById(R.id.txtSitioPerfilAjustes)).setText("http://ana.example/blog");
		// Both sex buttons are tapped; the later tap, Mujer, is the one that gets saved.
		v.findViewById(R.id.btnHombrePerfilAjustes).performClick();
		v.findViewById(R.id.btnMujerPerfilAjustes).performClick();
		v.findViewById(R.id.btnAceptarCambiosPerfilAjustes).performClick();
		// Waits for the name in the session, then checks that the site and user name were kept
		// there too.
		Escenario.esperar(() -> "Ana Cambiada".equals(Util.getInstance().getUsuario(activity)));
		assertEquals("http://ana.example/blog", Util.getInstance().getUrl(activity));
		assertEquals(usuario, Util.getInstance().getUserName(activity));
		// Reads the raw getinfoperfil reply from the web service address in the resources, so the
		// stored values are checked on the server's own text.
		String perfil = leer(activity.getString(R.string.web_service_deemelo) + "&token=" + ana.getToken()
				+ "&op=getinfoperfil&email=" + ana.getEmail());
		assertTrue(perfil, perfil.contains("\"nombre\":\"Ana Cambiada\"") && perfil.contains("\"sexo\":\"Mujer\"")
				&& perfil.contains("\"url\":\"http://ana.example/blog\""));
		// Logging in with the new user name and the password "clave1" must resolve to Ana's email.
		assertEquals(ana.getEmail(), WSDeemelo.getInstance().validaUsuarioLogin(activity, usuario, "clave1").getEmail());

		((TextView) v.findViewById(R.id.txtNuevaContrasenaPerfilAjuste)).setText("nueva1");
		((TextView) v.findViewById(R.id.txtRENuevaContrasenaPerfilAjuste)).setText("nueva2");
		v.findViewById(R.id.btnAceptarCambiosPerfilAjustes).performClick();
		// Mismatched passwords are refused with an alert.
		assertEquals("Debe reingresar las mismas claves con un minimo de 3 letras",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		((TextView) v.findViewById(R.id.txtRENuevaContrasenaPerfilAjuste)).setText("nueva1");
		v.findViewById(R.id.btnAceptarCambiosPerfilAjustes).performClick();
		// The new password now logs in, and the old one gets an empty token.
		Escenario.esperar(() -> WSDeemelo.getInstance().validaUsuarioLogin(activity, ana.getEmail(), "nueva1").getToken().length() > 0);
		assertEquals("", WSDeemelo.getInstance().validaUsuarioLogin(activity, ana.getEmail(), "clave1").getToken());
	}

	/** Only the name changed, no sex picked: the sex the server has stays. */
	@Test
	public void ajustePerfilSinSexoElegidoGuardaElQueHabia() throws Exception {
		UsuarioDeemelo beto = Escenario.sesion("Beto Datos");
		// The server starts with "Hombre", and neither sex button is tapped below.
		WSDeemeloTienda.getInstance().actualizaDatosPerfil(Escenario.ctx(), beto.getToken(), beto.getEmail(), beto.getUserName(),
				"Beto Datos", "Hombre", "");
		MenuPrincipalActivity activity = Escenario.menuPrincipal();
		View v = abrirAjustePerfil(abrirPerfil(activity)).getView();
		((TextView) v.findViewById(R.id.txtNombrePerfilAjustes)).setText("Beto Cambiado");
		v.findViewById(R.id.btnAceptarCambiosPerfilAjustes).performClick();
		Escenario.esperar(() -> "Beto Cambiado".equals(Util.getInstance().getUsuario(activity)));
		String perfil = leer(activity.getString(R.string.web_service_deemelo) + "&token=" + beto.getToken()
				+ "&op=getinfoperfil&email=" + beto.getEmail());
		// The name changed and the stored sex was kept.
		assertTrue(perfil, perfil.contains("\"nombre\":\"Beto Cambiado\"") && perfil.contains("\"sexo\":\"Hombre\""));
	}

	/** Name and password changed once the session has expired: the password fails, it says so, and no spinner stays. */
	@Test
	public void ajustePerfilClaveQueFallaNoDejaCargando() throws Exception {
		UsuarioDeemelo ana = Escenario.sesion("Ana Vencida");
		MenuPrincipalActivity activity = Escenario.menuPrincipal();
		Fragment perfil = abrirPerfil(activity);
		// Lets the profile finish loading with the valid token before that token is replaced.
		Escenario.quieto();
		// Overwrites the stored token with "vencido" but keeps the rest of the session, so the
		// calls that follow use a token the server refuses.
		Util.getInstance().guardarTokenSesion(activity, "vencido", ana.getId(), ana.getEmail(), ana.getNombre(), "", "",
				ana.getUserName(), Util.TIPO_USUARIO.USUARIO_NORMAL);
		View v = abrirAjustePerfil(perfil).getView();
		((TextView) v.findViewById(R.id.txtNombrePerfilAjustes)).setText("Ana Otra");
		((TextView) v.findViewById(R.id.txtNuevaContrasenaPerfilAjuste)).setText("nueva1");
		((TextView) v.findViewById(R.id.txtRENuevaContrasenaPerfilAjuste)).setText("nueva1");
		v.findViewById(R.id.btnAceptarCambiosPerfilAjustes).performClick();
		// Once all work has ended, the loading indicator must be off and the failure message
		// shown.
		Escenario.quieto();
		assertFalse(Escenario.cargando());
		assertEquals("No se pudieron modificar los datos, intente nuevamente", mensaje());
	}

	/**
	 * A new avatar from the gallery (2308) and from the camera (2309) goes up through cambiarimagen and shows on the
	 * profile, whose photos, reloaded, page on as before.
	 */
	@Test
	public void ajustePerfilCambiaAvatar() throws Exception {
		UsuarioDeemelo ana = Escenario.sesion("Ana Avatar");
		// 21 posts: one more than the first page of 20, so paginarFotos has a second page to load.
		for (int i = 0; i < 21; i++) {
			Escenario.publicar(ana, "blusa", "");
		}
		MenuPrincipalActivity activity = Escenario.menuPrincipal();
		Fragment perfil = abrirPerfil(activity);
		// Pages once before any avatar change, so the same paging can be checked again afterwards.
		paginarFotos(perfil);
		View v = abrirAjustePerfil(perfil).getView();

		v.findViewById(R.id.imgAvatarPerfilAjustes).performClick();
		// The avatar tap starts a document picker for a result, and receiveResult answers it with
		// a 30 by 20 image file.
		Intent galeria = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, galeria.getAction());
		shadowOf(activity).receiveResult(galeria, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpeg(30, 20))));
		// The upload is done once the stored thumbnail path points to a server image, and the
		// server reports the same path.
		Escenario.esperar(() -> Util.getInstance().getRutaThumbnail(activity).contains("/img/"));
		String primera = Util.getInstance().getRutaThumbnail(activity);
		assertEquals(primera, WSDeemelo.getInstance().obtenerInformacionPerfil(activity, ana.getToken(), ana.getEmail()).getRutaThumbnail());

		// 2309 (ACTION_PICK, started below API 19): a photo of the media store, whose DATA column names its file
		ContentValues fila = new ContentValues();
		fila.put(MediaStore.Images.Media.DISPLAY_NAME, "camara.jpg");
		fila.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		// Inserting into the external images table gives a content uri; Util.getPath turns it into
		// the file path of its DATA column.
		Uri foto = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, fila);
		File archivo = new File(Util.getPath(activity, foto));
		// The 50 by 40 image is moved to that path so that the row points to a real file; its
		// folders may not exist yet.
		archivo.getParentFile().mkdirs();
		assertTrue(jpeg(50, 40).renameTo(archivo));
		// Delivered straight to the activity's onActivityResult with REQUEST_HONEYCOMB.
		activity.onActivityResult(FragmentAjustePerfil.REQUEST_HONEYCOMB, Activity.RESULT_OK, new Intent().setData(foto));
		// Waits for a thumbnail path different from the first one, together with the success
		// alert.
		Escenario.esperar(() -> !primera.equals(Util.getInstance().getRutaThumbnail(activity))
				&& "Imagen cargada con éxito".equals(mensaje()));

		// After the alert is closed, the profile must show the 50-pixel-wide avatar, and its
		// photos must page as before.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Escenario.esperar(() -> anchoImagen((ImageView) perfil.getView().findViewById(R.id.avatarPerfil)) == 50);
		paginarFotos(perfil);
	}

	/** A Facebook user cannot change the photo or the password. */
	@Test
	public void ajustePerfilDeUsuarioFacebook() throws Exception {
		UsuarioDeemelo ana = Escenario.registrar("Ana Facebook");
		// Same account, saved with the Facebook session type.
		Util.getInstance().guardarTokenSesion(Escenario.ctx(), ana.getToken(), ana.getId(), ana.getEmail(), ana.getNombre(), "",
				"", ana.getUserName(), Util.TIPO_USUARIO.USUARIO_FACEBOOK);
		MenuPrincipalActivity activity = Escenario.menuPrincipal();
		View v = abrirAjustePerfil(abrirPerfil(activity)).getView();
		assertEquals(View.INVISIBLE, v.findViewById(R.id.imgCambiarFoto).getVisibility());
		assertFalse(v.findViewById(R.id.txtNuevaContrasenaPerfilAjuste).isEnabled());
		assertFalse(v.findViewById(R.id.txtRENuevaContrasenaPerfilAjuste).isEnabled());
		v.findViewById(R.id.imgAvatarPerfilAjustes).performClick();
		// The avatar tap starts nothing.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	// ---- steps ----

	private static Fragment abrirPerfil(MenuPrincipalActivity activity) throws Exception {
		((TabHost) activity.findViewById(R.id.tabHostMenuPrincipal)).getTabWidget().getChildAt(4).performClick();
		// Tab 4 of the main tab widget opens the profile; the wait covers both the fragment and
		// its view.
		Escenario.esperar(() -> activity.getSupportFragmentManager().findFragmentByTag("perfil") != null
				&& activity.getSupportFragmentManager().findFragmentByTag("perfil").getView() != null);
		return activity.getSupportFragmentManager().findFragmentByTag("perfil");
	}

	/** The profile opened over this one (from a row), once it is in place. */
	private static FragmentPerfil perfilAbierto(Fragment perfil) throws Exception {
		// The child manager reuses "perfil" for every stacked screen, so the type check is what
		// tells a profile apart.
		Escenario.esperar(() -> perfil.getChildFragmentManager().findFragmentByTag("perfil") instanceof FragmentPerfil);
		return (FragmentPerfil) perfil.getChildFragmentManager().findFragmentByTag("perfil");
	}

	private static GridView abrirAjustes(Fragment perfil) throws Exception {
		perfil.getView().findViewById(R.id.btnAjustes).performClick();
		// btnAjustes stacks FragmentMenuAjustes, whose grid is guide_view.
		Escenario.esperar(() -> perfil.getChildFragmentManager().findFragmentByTag("perfil") instanceof FragmentMenuAjustes
				&& perfil.getChildFragmentManager().findFragmentByTag("perfil").getView() != null);
		return (GridView) perfil.getChildFragmentManager().findFragmentByTag("perfil").getView().findViewById(R.id.guide_view);
	}

	private static Fragment abrirAjustePerfil(Fragment perfil) throws Exception {
		// Item 0 of the menu opens FragmentAjustePerfil under the same tag.
		tocar(abrirAjustes(perfil), 0);
		Escenario.esperar(() -> perfil.getChildFragmentManager().findFragmentByTag("perfil") instanceof FragmentAjustePerfil
				&& perfil.getChildFragmentManager().findFragmentByTag("perfil").getView() != null);
		return perfil.getChildFragmentManager().findFragmentByTag("perfil");
	}

	/** The profile's 21 photos: a first page of 20, the last once the grid is scrolled to its end. */
	private static void paginarFotos(Fragment perfil) throws Exception {
		// Waits for the first page of at least 20 and lets pending work end. It then selects row
		// 19, the last of that page, which brings in the 21st photo.
		Escenario.esperar(() -> filas(perfil, "Fotos", R.id.grid_view) >= 20);
		Escenario.quieto();
		((AbsListView) perfil.getChildFragmentManager().findFragmentByTag("Fotos").getView().findViewById(R.id.grid_view))
				.setSelection(19);
		Escenario.esperar(() -> filas(perfil, "Fotos", R.id.grid_view) == 21);
	}

	private static void tocar(GridView grid, int posicion) {
		// The item view is built from the adapter, so the click carries a real view; the position
		// is also passed as the id.
		grid.performItemClick(grid.getAdapter().getView(posicion, null, grid), posicion, posicion);
	}

	private static void pestania(View perfil, int indice) {
		((TabHost) perfil.findViewById(R.id.tabhostPerfil)).getTabWidget().getChildTabViewAt(indice).performClick();
		// Runs posted work, so the tab's fragment is attached before its lists are queried.
		org.robolectric.shadows.ShadowLooper.idleMainLooper();
	}

	private static String texto(View raiz, int id) {
		return ((TextView) raiz.findViewById(id)).getText().toString();
	}

	/** The count shown on the profile tab at that index (Fotos, Me Gusta, Siguiendo, Seguidores). */
	private static String contador(View perfil, int tab) {
		TabHost tabs = (TabHost) perfil.findViewById(R.id.tabhostPerfil);
		// The count sits in the txtCountCategoria of each tab's indicator view.
		return texto(tabs.getTabWidget().getChildTabViewAt(tab), R.id.txtCountCategoria);
	}

	/** How many items the list of the profile's tab holds. */
	private static int filas(Fragment perfil, String tab, int lista) {
		Fragment f = perfil.getChildFragmentManager().findFragmentByTag(tab);
		// Returns -1 while the tab's fragment or view doesn't exist and 0 while it has no adapter,
		// so a wait can't mistake a missing list for an empty one.
		if (f == null || f.getView() == null) {
			return -1;
		}
		AbsListView l = (AbsListView) f.getView().findViewById(lista);
		return l.getAdapter() == null ? 0 : l.getAdapter().getCount();
	}

	private static String fila(Fragment perfil, String tab, int lista) {
		ListView l = (ListView) perfil.getChildFragmentManager().findFragmentByTag(tab).getView().findViewById(lista);
		// Reads the first laid-out row, so the list must already have been laid out.
		return texto(l.getChildAt(0), R.id.txtNombrePersona);
	}

	private static com.velvolix.deemelo.dto.InformacionPerfilMenuTabs contadores(UsuarioDeemelo yo, UsuarioDeemelo de)
			throws Exception {
		// Counts as the first user sees them for the second user's profile.
		return WSDeemelo.getInstance().obtenerInformacionPerfilTabs(Escenario.ctx(), yo.getToken(), de.getEmail());
	}

	private static int fondo(View v) {
		// The resource id the current background was loaded from.
		return shadowOf(v.getBackground()).getCreatedFromResId();
	}

	private static int anchoImagen(ImageView v) {
		Drawable d = v.getDrawable();
		// Returns -1 for any drawable that is not a bitmap.
		return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap().getWidth() : -1;
	}

	private static String mensaje() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Returns null when no alert has been shown; a shown alert without a message gives the
		// text "null".
		return d == null ? null : String.valueOf(shadowOf(d).getMessage());
	}

	private static File jpeg(int ancho, int alto) throws Exception {
		File f = File.createTempFile("avatar", ".jpg");
		Bitmap b = Bitmap.createBitmap(ancho, alto, Bitmap.Config.ARGB_8888);
		// One solid colour; only the width and height matter, since anchoImagen tells images apart
		// by width.
		b.eraseColor(Color.rgb(200, 60, 90));
		try (OutputStream out = new FileOutputStream(f)) {
			// JPEG at quality 90, keeping the given width and height.
			b.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return f;
	}

	private static String leer(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			// The whole body is decoded as UTF-8; readAllBytes needs Java 9 or later.
			return new String(in.readAllBytes(), "UTF-8");
		}
	}
}
