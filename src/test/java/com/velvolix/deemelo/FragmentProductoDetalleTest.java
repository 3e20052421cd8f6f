/*
 * Robolectric tests of FragmentProductoDetalle, the screen that shows one post with its photo,
 * author, likes, comments, report, delete and share actions. Each test builds its data on the
 * server through Escenario and the WSDeemelo services and signs in as a user. It then calls
 * abrirDesdeGrilla, which opens the main menu, finds the author's post in the front page grid and
 * stores the opened detail in the detalle field. The helpers vista and texto read views through
 * that field, so they only work after abrirDesdeGrilla, or after detalle is set by hand as
 * postBorradoEnOtroLado does. Results are checked both on screen and by asking the server again.
 */
package com.velvolix.deemelo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.etsy.android.grid.StaggeredGridView;
import com.velvolix.deemelo.dto.Listado;
import com.velvolix.deemelo.dto.NotificacionesDeemelo;
import com.velvolix.deemelo.dto.UsuarioDeemelo;
import com.velvolix.deemelo.view.ComentarioDeemeloView;
import com.velvolix.deemelo.view.OtrosProductosDeemeloView;
import com.velvolix.deemelo.ws.WSDeemelo;
import com.velvolix.deemelo.ws.WSDeemeloTienda;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/** The post detail, opened from the front page grid of the main menu. */
@RunWith(RobolectricTestRunner.class)
public class FragmentProductoDetalleTest {

	/** No task of this test may end inside the next one. */
	@After
	public void terminar() throws Exception {
		Escenario.quieto();
	}

	/**
	 * Set by abrirDesdeGrilla; compartirCon and instalar use it to reach the shadow package
	 * manager and the started activities.
	 */
	private MenuPrincipalActivity activity;
	/**
	 * Child fragment manager of the "portada" tab. The detail, the store and the profile screens
	 * are all stacked in it, and abierto reads it.
	 */
	private FragmentManager portada;
	/**
	 * The detail under test. Every view lookup goes through it, so a test that opens a new detail
	 * must reassign it.
	 */
	private FragmentProductoDetalle detalle;

	@Test
	public void muestraElPostYOtrosCuatroDeSuTienda() throws Exception {
		UsuarioDeemelo ana = Escenario.registrar("Ana Autora");
		Escenario.tienda(ana, "Tienda Ana", -33.4, -70.6);
		// Six posts of one store: the opened one plus five others, enough to fill the fourth slot
		// of the other-products strip.
		for (int i = 0; i < 6; i++) {
			Escenario.publicar(ana, "vestido", "Tienda Ana");
		}
		Escenario.sesion("Bea Visita");
		abrirDesdeGrilla(ana);
		ImageView foto = (ImageView) vista(R.id.imgLayoutFoto);
		// Waits for three things at once: the photo decoded, the strip of other products added as
		// the only child of layoutContent, and the latest dialog no longer showing.
		Escenario.esperar(() -> foto.getDrawable() != null && ((ViewGroup) vista(R.id.layoutContent)).getChildCount() == 1
				&& !ShadowDialog.getLatestDialog().isShowing());
		assertEquals("Ana Autora", texto(R.id.txtNombreAvatarProductoDetalle));
		assertTrue(vista(R.id.imgAvatarProductoDetalle).isShown());
		assertEquals("vestido", texto(R.id.txtCategoria));
		assertEquals("Tienda Ana", texto(R.id.txtDireccion));
		// With a store attached, the address line shows the store name while its icon stays
		// INVISIBLE.
		assertEquals(View.INVISIBLE, vista(R.id.imgDireccion).getVisibility());
		OtrosProductosDeemeloView otros = (OtrosProductosDeemeloView) ((ViewGroup) vista(R.id.layoutContent)).getChildAt(0);
		assertEquals(View.VISIBLE, otros.getOtroProductoTienda4().getVisibility());
		// Tapping a neighbour post's slot opens the store screen, not another detail; abierto
		// finds it on top of the portada stack.
		otros.getOtroProductoTienda2().performClick();
		FragmentTienda tienda = (FragmentTienda) abierto();
		assertEquals("Tienda Ana", tienda.getNombreTienda());
		assertTrue(tienda.getIdTienda().length() > 0);
	}

	@Test
	public void loQuieroSigueAlServidorYAvisaAlAutor() throws Exception {
		UsuarioDeemelo ana = Escenario.registrar("Ana Quiero");
		Escenario.publicar(ana, "blusa", "");
		UsuarioDeemelo bea = Escenario.sesion("Bea Quiero");
		// idPost takes the first entry of the author's photo list; the post published just above
		// is her only one.
		String id = idPost(ana);
		// The like is recorded before the screen opens, so the button must start in its liked
		// state.
		WSDeemelo.getInstance().enviarMeGustaNoMeGustaProducto(Escenario.ctx(), bea.getToken(), bea.getEmail(), id,
				WSDeemelo.OPCION_MEGUSTA.LO_QUIERO);
		abrirDesdeGrilla(ana);
		View boton = vista(R.id.btnLoquiero);
		// boton_no_lo_quiero_act is the background while the viewer already likes the post. The
		// first tap switches it to boton_lo_quiero_act, and the server then reports 0.
		Escenario.esperar(() -> fondo(boton) == R.drawable.boton_no_lo_quiero_act);

		boton.performClick();
		Escenario.esperar(() -> fondo(boton) == R.drawable.boton_lo_quiero_act);
		assertEquals(0, WSDeemelo.getInstance().obtenerMeGustaLoQuieroProducto(Escenario.ctx(), bea.getToken(), id, bea.getEmail()).getMeGusta());

		boton.performClick();
		Escenario.esperar(() -> fondo(boton) == R.drawable.boton_no_lo_quiero_act);
		assertEquals(1, WSDeemelo.getInstance().obtenerMeGustaLoQuieroProducto(Escenario.ctx(), bea.getToken(), id, bea.getEmail()).getMeGusta());
		// Two notifications of type "11" reach the author: one from the like sent through the
		// service before opening, and one from the second tap. The tap that withdrew the like adds
		// none.
		assertEquals(2, avisos(ana, "11"));
	}

	@Test
	public void comentarioSeEnviaYSuAutoraLoBorra() throws Exception {
		UsuarioDeemelo ana = Escenario.registrar("Ana Comenta");
		Escenario.publicar(ana, "falda", "");
		UsuarioDeemelo carla = Escenario.registrar("Carla Comenta");
		// Carla's comment is sent straight through the service, so the list has one entry before
		// the viewer, Bea, opens the post.
		WSDeemelo.getInstance().EnviarComentarioProducto(Escenario.ctx(), carla.getToken(), idPost(ana), "Carla", carla.getEmail(), "Linda");
		Escenario.sesion("Bea Comenta");
		abrirDesdeGrilla(ana);
		ViewGroup lista = (ViewGroup) vista(R.id.layoutComentarios);
		Escenario.esperar(() -> lista.getChildCount() == 1);
		ComentarioDeemeloView deCarla = (ComentarioDeemeloView) lista.getChildAt(0);
		// On someone else's comment the viewer may reply but not delete.
		assertEquals(View.VISIBLE, deCarla.getTxtResponderComentario().getVisibility());
		assertEquals(View.GONE, deCarla.getTxtBorrarComentario().getVisibility());

		EditText caja = (EditText) vista(R.id.txtContenidoComentario);
		// Text of only spaces counts as empty: the toast shows and nothing is sent.
		caja.setText("   ");
		vista(R.id.btnEnviarComentario).performClick();
		assertEquals("Ingrese comentario!", ShadowToast.getTextOfLatestToast());

		// Builds exactly 300 'a' characters by replacing the NULs of a fresh char array. A length
		// of 300 is already refused, so an accepted comment must be shorter.
		caja.setText(new String(new char[300]).replace('\0', 'a'));
		vista(R.id.btnEnviarComentario).performClick();
		assertEquals("Comantario no puede tener más de 300 caracteres.", ShadowToast.getTextOfLatestToast());

		caja.setText("Me encanta");
		vista(R.id.btnEnviarComentario).performClick();
		Escenario.esperar(() -> lista.getChildCount() == 2);
		// A sent comment clears the input box and is appended as the second row.
		assertEquals("", caja.getText().toString());
		ComentarioDeemeloView mio = (ComentarioDeemeloView) lista.getChildAt(1);
		assertEquals("Me encanta", ((TextView) mio.findViewById(R.id.txtComentarioUsuario)).getText().toString());
		// The post's author gets one type "12" notification per comment: Carla's and this one.
		assertEquals(2, avisos(ana, "12"));

		// The viewer's own comment offers delete. The positive button of the confirmation removes
		// it on screen and on the server, leaving only Carla's.
		mio.getTxtBorrarComentario().performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Escenario.esperar(() -> lista.getChildCount() == 1);
		assertEquals(1, WSDeemelo.getInstance().obtenerComentariosProducto(Escenario.ctx(), ana.getToken(), idPost(ana)).size());
	}

	@Test
	public void respuestaVaAlAutorDelComentario() throws Exception {
		UsuarioDeemelo ana = Escenario.registrar("Ana Responde");
		Escenario.publicar(ana, "polera", "");
		UsuarioDeemelo carla = Escenario.registrar("Carla Responde");
		WSDeemelo.getInstance().EnviarComentarioProducto(Escenario.ctx(), carla.getToken(), idPost(ana), "Carla", carla.getEmail(), "Hola");
		Escenario.sesion("Bea Responde");
		abrirDesdeGrilla(ana);
		ViewGroup lista = (ViewGroup) vista(R.id.layoutComentarios);
		Escenario.esperar(() -> lista.getChildCount() == 1);

		((ComentarioDeemeloView) lista.getChildAt(0)).getTxtResponderComentario().performClick();
		// The reply prompt uses the commenter's registered name, "Carla Responde", not the "Carla"
		// passed as the name when the comment was sent.
		AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Ingrese respuesta a @Carla Responde", shadowOf(dialogo).getMessage().toString());
		((EditText) shadowOf(dialogo).getView()).setText("Gracias");
		dialogo.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Escenario.esperar(() -> lista.getChildCount() == 2);
		// The reply is posted as a new comment, prefixed with the mention.
		assertEquals("@Carla Responde Gracias", ((TextView) lista.getChildAt(1).findViewById(R.id.txtComentarioUsuario)).getText().toString());
		// The type "13" notification goes to the commenter, not to the post's author.
		assertEquals(1, avisos(carla, "13"));
	}

	@Test
	public void denunciaPideMotivo() throws Exception {
		UsuarioDeemelo ana = Escenario.registrar("Ana Denunciada");
		Escenario.publicar(ana, "bikini", "");
		Escenario.sesion("Bea Denuncia");
		abrirDesdeGrilla(ana);
		View denuncia = vista(R.id.btnDenuncia);
		// A viewer of another user's post sees report and not delete;
		// suAutoraEliminaElPostTrasConfirmar checks the reverse.
		assertTrue(denuncia.isShown());
		assertFalse(vista(R.id.btnEliminarPost).isShown());

		denuncia.performClick();
		// Accepting with an empty reason posts a toast, so the main looper is run before the toast
		// is read.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("Debe ingresar un comentario", ShadowToast.getTextOfLatestToast());

		denuncia.performClick();
		AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialogo).getView()).setText("No es ropa");
		dialogo.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// With a reason the report is sent and success is announced by a toast, which esperar
		// waits for.
		Escenario.esperar(() -> "Mensaje enviado con éxito".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void suAutoraEliminaElPostTrasConfirmar() throws Exception {
		// Here the session user is the author herself, so the screen shows her own-post controls.
		UsuarioDeemelo ana = Escenario.sesion("Ana Elimina");
		Escenario.publicar(ana, "jeans", "");
		abrirDesdeGrilla(ana);
		// Her own post can be neither liked nor reported.
		assertFalse(vista(R.id.btnLoquiero).isEnabled());
		assertFalse(vista(R.id.btnDenuncia).isShown());
		vista(R.id.btnEliminarPost).performClick();
		Dialog confirma = ShadowDialog.getLatestDialog();
		// Cancel in the custom confirm dialog must leave the post on the server: her photo list
		// still has one entry.
		confirma.findViewById(R.id.cancelar).performClick();
		assertEquals(1, WSDeemelo.getInstance().listarFotos_Y_LoQuiero(Escenario.ctx(), ana.getToken(), ana.getEmail(),
				WSDeemelo.LISTADO_FOTOS_LOQUIERO.LISTADO_FOTOS, 0).size());

		vista(R.id.btnEliminarPost).performClick();
		// aceptar deletes the post. After the success toast the list is empty and the main menu
		// has switched to the "perfil" tab.
		ShadowDialog.getLatestDialog().findViewById(R.id.aceptar).performClick();
		Escenario.esperar(() -> "Foto eliminada correctamente".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, WSDeemelo.getInstance().listarFotos_Y_LoQuiero(Escenario.ctx(), ana.getToken(), ana.getEmail(),
				WSDeemelo.LISTADO_FOTOS_LOQUIERO.LISTADO_FOTOS, 0).size());
		assertEquals("perfil", MenuPrincipalActivity.getTabActual());
	}

	@Test
	public void compartirSegunLaAppInstalada() throws Exception {
		UsuarioDeemelo ana = Escenario.registrar("Ana Comparte");
		Escenario.tienda(ana, "Tienda Comparte", -33.4, -70.6);
		Escenario.publicar(ana, "abrigo", "Tienda Comparte");
		Escenario.sesion("Bea Comparte");
		abrirDesdeGrilla(ana);
		ImageView foto = (ImageView) vista(R.id.imgLayoutFoto);
		// The photo is waited for before any share tap; the Twitter intent below must carry it as
		// a stream.
		Escenario.esperar(() -> foto.getDrawable() != null);
		String url = activity.getString(R.string.url_playstore_app);
		// The text every share entry sends: a hashtag for the category, one for the app and one
		// for the store name with its space kept, then the store link.
		String cuerpo = "#abrigo #deemelo #Tienda Comparte " + url;

		compartirCon(R.id.facebook);
		// Without the Facebook package only a toast shows and no activity starts.
		// getNextStartedActivity consumes each intent it returns, so later checks see only newer
		// starts.
		assertEquals("Debe instalar Facebook para utilizar esta opción", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());

		// instalar registers the package with the shadow package manager, which the fragment's
		// installed-app check then finds.
		instalar("com.facebook.katana");
		compartirCon(R.id.facebook);
		Intent facebook = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.facebook.katana", facebook.getPackage());
		assertEquals("Deemelo", facebook.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(url, facebook.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals(cuerpo, facebook.getStringExtra("description"));
		// The picture extra is a server image path.
		assertTrue(facebook.getStringExtra("picture").contains("/img/"));

		instalar("com.twitter.android");
		compartirCon(R.id.twiter);
		Intent twitter = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, twitter.getAction());
		assertEquals("com.twitter.android", twitter.getPackage());
		assertEquals(cuerpo, twitter.getStringExtra(Intent.EXTRA_TEXT));
		assertNotNull(twitter.getParcelableExtra(Intent.EXTRA_STREAM));

		// Twitter is installed by now but Instagram is not, so each entry checks its own package.
		compartirCon(R.id.instagram);
		assertEquals("Debe instalar Instagram para utilizar esta opción", ShadowToast.getTextOfLatestToast());

		// The generic entry wraps the same text in a chooser instead of targeting a package.
		compartirCon(R.id.allshare);
		Intent selector = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, selector.getAction());
		assertEquals(cuerpo, ((Intent) selector.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void autorYTiendaAbrenSusPantallas() throws Exception {
		UsuarioDeemelo ana = Escenario.registrar("Ana Navega");
		Escenario.tienda(ana, "Tienda Navega", -33.4, -70.6);
		Escenario.publicar(ana, "gorro", "Tienda Navega");
		Escenario.publicar(ana, "gorro", "Tienda Navega");
		Escenario.sesion("Bea Navega");
		abrirDesdeGrilla(ana);
		// Waiting for the store name means the post data has loaded before the links are tapped.
		Escenario.esperar(() -> "Tienda Navega".equals(texto(R.id.txtDireccion)));
		// Kept to prove that going back returns this same instance, not a rebuilt one.
		FragmentProductoDetalle esteDetalle = detalle;

		vista(R.id.txtNombreAvatarProductoDetalle).performClick();
		assertEquals(ana.getEmail(), ((FragmentPerfil) abierto()).getEmail());
		// Lets the profile's pending work end before the back stack is popped.
		Escenario.quieto();

		// popBackStackImmediate removes the profile at once, leaving no pending transaction for
		// abierto to run.
		portada.popBackStackImmediate();
		assertTrue(abierto() == esteDetalle);
		vista(R.id.txtDireccion).performClick();
		assertEquals("Tienda Navega", ((FragmentTienda) abierto()).getNombreTienda());
	}

	/** Only native graphics refuse to decode what is not an image. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void fotoQueNoCargaCierraElSpinner() throws Exception {
		UsuarioDeemelo ana = Escenario.registrar("Ana Sin Foto");
		File noEsFoto = File.createTempFile("foto", ".jpg");
		// A .jpg file that holds plain text, which native graphics fail to decode.
		Files.write(noEsFoto.toPath(), "no es una foto".getBytes());
		// The invalid file is uploaded directly as a product photo.
		WSDeemeloTienda.getInstance().subirFotoProducto(Escenario.ctx(), ana.getToken(), ana.getEmail(), "chaleco", "", noEsFoto);
		Escenario.sesion("Bea Sin Foto");
		abrirDesdeGrilla(ana);
		// Passes once the loading indicator is off, even though the photo never decodes.
		Escenario.esperar(() -> !Escenario.cargando());
	}

	/** The post is deleted from another device while its author looks at it. */
	@Test
	public void postBorradoEnOtroLado() throws Exception {
		UsuarioDeemelo ana = Escenario.sesion("Ana Otro Lado");
		Escenario.publicar(ana, "chaleco", "");
		// The id is read before the deletion, so the detail can be reopened later on a post that
		// no longer exists.
		String id = idPost(ana);
		abrirDesdeGrilla(ana);
		Escenario.esperar(() -> !Escenario.cargando());
		// Deleted through the service while the detail stays open, so the screen still shows the
		// post.
		WSDeemelo.getInstance().eliminarPostImagen(Escenario.ctx(), ana.getToken(), id, ana.getEmail());

		((EditText) vista(R.id.txtContenidoComentario)).setText("Sigue aqui");
		vista(R.id.btnEnviarComentario).performClick();
		// Sending a comment on the vanished post must end without leaving the loading state on.
		Escenario.quieto();
		assertFalse(Escenario.cargando());

		vista(R.id.btnEliminarPost).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.aceptar).performClick();
		Escenario.quieto();
		assertFalse(Escenario.cargando());
		// Neither action shows a toast: the latest toast is still null in this test.
		assertNull(ShadowToast.getTextOfLatestToast());

		// Opened again, as from a grid that still shows it.
		FragmentProductoDetalle otraVez = new FragmentProductoDetalle();
		// Post id, author name and author email, the parameters the detail loads from.
		otraVez.setParamsProductoDetalle(id, "Ana Otro Lado", ana.getEmail());
		// Stacked on the front page's manager, then detalle is switched to it so that vista reads
		// the new screen.
		MenuPrincipalActivity.cambiaFragmentBackStack(otraVez, portada, true);
		detalle = (FragmentProductoDetalle) abierto();
		Escenario.quieto();
		assertFalse(Escenario.cargando());
		// With no post to load, the share button stays disabled.
		assertFalse(vista(R.id.btnCompartir).isEnabled());
	}

	/**
	 * Starts the main menu with the stored session and taps, in the front page grid, the author's
	 * newest post; waits until the detail shows its category.
	 */
	private void abrirDesdeGrilla(UsuarioDeemelo autor) throws Exception {
		activity = Escenario.menuPrincipal();
		// Selects the front page tab before its fragment is looked up by tag.
		activity.onTabChanged("portada");
		portada = activity.getSupportFragmentManager().findFragmentByTag("portada").getChildFragmentManager();
		// grilla returns null until the "populares" fragment and its view exist, so this wait also
		// covers their creation as well as the adapter being set.
		Escenario.esperar(() -> grilla() != null && grilla().getAdapter() != null);
		StaggeredGridView grid = grilla();
		int pos = -1;
		// The loop runs downward and doesn't stop at a match, so pos ends at the lowest index
		// whose Listado belongs to the author. It stays -1, and the assert fails, when the grid
		// has none of her posts.
		for (int i = grid.getAdapter().getCount() - 1; i >= 0; i--) {
			if (autor.getEmail().equals(((Listado) grid.getAdapter().getItem(i)).getEmailfriend())) {
				pos = i;
			}
		}
		assertTrue(pos >= 0);
		((AdapterView.OnItemClickListener) portada.findFragmentByTag("populares")).onItemClick(grid, null, pos, 0);
		detalle = (FragmentProductoDetalle) abierto();
		// An empty category means the detail is still loading its post.
		Escenario.esperar(() -> texto(R.id.txtCategoria).length() > 0);
	}

	private StaggeredGridView grilla() {
		Fragment f = portada.findFragmentByTag("populares");
		// Returns null instead of throwing while the fragment or its view is missing, so it can
		// sit inside an esperar condition.
		return f == null || f.getView() == null ? null : (StaggeredGridView) f.getView().findViewById(R.id.grid_view);
	}

	/** The fragment stacked over the front page. */
	private Fragment abierto() {
		// Commits pending transactions first; otherwise a fragment just added by a click would not
		// yet be in tabcontentdeemelo.
		portada.executePendingTransactions();
		return portada.findFragmentById(R.id.tabcontentdeemelo);
	}

	private View vista(int id) {
		// Throws if detalle is unset or its view has been destroyed.
		return detalle.getView().findViewById(id);
	}

	private String texto(int id) {
		return ((TextView) vista(id)).getText().toString();
	}

	private static int fondo(View v) {
		// The resource id the current background was loaded from, which tells the drawable states
		// apart.
		return shadowOf(v.getBackground()).getCreatedFromResId();
	}

	private static String idPost(UsuarioDeemelo autor) throws Exception {
		// First entry of page 0 of the author's photo list; throws if she has no posts.
		return WSDeemelo.getInstance().listarFotos_Y_LoQuiero(Escenario.ctx(), autor.getToken(), autor.getEmail(),
				WSDeemelo.LISTADO_FOTOS_LOQUIERO.LISTADO_FOTOS, 0).get(0).getId();
	}

	/** How many notifications of that type the user has. */
	private static int avisos(UsuarioDeemelo usuario, String tipo) throws Exception {
		ArrayList<NotificacionesDeemelo> lista = WSDeemelo.getInstance().obtenerListadoNotificaciones(Escenario.ctx(),
				usuario.getToken(), usuario.getEmail());
		int n = 0;
		for (NotificacionesDeemelo aviso : lista) {
			if (tipo.equals(aviso.getType())) {
				n++;
			}
		}
		return n;
	}

	private void instalar(String paquete) {
		PackageInfo info = new PackageInfo();
		// Only the package name is set, which is enough for a lookup of that package by name.
		info.packageName = paquete;
		shadowOf(activity.getPackageManager()).installPackage(info);
	}

	/** Taps share and picks that entry of the menu. */
	private void compartirCon(int item) {
		vista(R.id.btnCompartir).performClick();
		PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
		// The listener is called directly with the found item, so the menu never has to be shown.
		shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
	}
}
