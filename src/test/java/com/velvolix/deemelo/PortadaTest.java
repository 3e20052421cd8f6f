/*
 * Robolectric tests drive MenuPrincipalActivity through its bottom tabs, the front page's sub-tabs
 * (populares, cercanos, siguiendo), its popup menu, the search dialog, notifications, the
 * tutorial, state restore, and runs with no session or no network. Each test first prepares users,
 * stores, posts and follows through Escenario and WSDeemelo, then opens the activity and checks
 * what the screens show. Inner screens are reached through helpers: portada finds the front-page
 * fragment by tag, and encima finds the screen stacked in its child manager. Loading happens
 * outside the test thread, so grilla, lista and buscar poll with Escenario.esperar until adapters
 * or screens are ready. terminar runs Escenario.quieto after every test.
 */
package com.velvolix.deemelo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TabHost;
import android.widget.TextView;

import com.etsy.android.grid.StaggeredGridView;
import com.symevo.guidepage.library.IndicatorView;
import com.velvolix.deemelo.dto.Listado;
import com.velvolix.deemelo.dto.UsuarioDeemelo;
import com.velvolix.deemelo.utils.Util;
import com.velvolix.deemelo.view.DeemeloLoadDialog;
import com.velvolix.deemelo.ws.WSDeemelo;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/** The main menu and the front page, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PortadaTest {

	/** No task of this test may end inside the next one. */
	@After
	public void terminar() throws Exception {
		Escenario.quieto();
	}

	/** The main menu as after signing in, the tutorial already seen, on the front page. */
	private static MenuPrincipalActivity abrir() throws Exception {
		MenuPrincipalActivity a = Escenario.menuPrincipal();
		// the current tab is static: the front page's own tab sets it back
		pestanias(a).getTabWidget().getChildAt(0).performClick();
		return a;
	}

	private static TabHost pestanias(MenuPrincipalActivity a) {
		return (TabHost) a.findViewById(R.id.tabHostMenuPrincipal);
	}

	private static Fragment portada(MenuPrincipalActivity a) {
		return a.getSupportFragmentManager().findFragmentByTag("portada");
	}

	/** The screen stacked over the front page (cambiaFragmentBackStack), if any. */
	private static Fragment encima(MenuPrincipalActivity a) {
		// Looks the child manager up by container id, so it returns whatever was last put into
		// R.id.tabcontentdeemelo. It gives null while only the sub-tabs are shown, and it throws
		// if the front-page fragment itself is absent.
		return portada(a).getChildFragmentManager().findFragmentById(R.id.tabcontentdeemelo);
	}

	/** The grid of a front-page sub-tab once it holds at least n posts. */
	private static StaggeredGridView grilla(MenuPrincipalActivity a, String tab, int n) throws Exception {
		// A one-element array carries the grid out of the lambda, because a lambda cannot assign a
		// local variable.
		StaggeredGridView[] g = new StaggeredGridView[1];
		Escenario.esperar(() -> {
			Fragment f = portada(a).getChildFragmentManager().findFragmentByTag(tab);
			g[0] = f == null || f.getView() == null ? null : (StaggeredGridView) f.getView().findViewById(R.id.grid_view);
			// Re-evaluated on each poll. A missing fragment or view yields false. With n = 0 it
			// waits only for an adapter to be set and for Escenario.cargando to turn false.
			return g[0] != null && g[0].getAdapter() != null && g[0].getAdapter().getCount() >= n && !Escenario.cargando();
		});
		return g[0];
	}


	/** The list of the stacked screen once it shows at least n rows. */
	private static ListView lista(MenuPrincipalActivity a, int id, int n) throws Exception {
		Escenario.esperar(() -> {
			View v = encima(a) == null ? null : encima(a).getView();
			ListView l = v == null ? null : (ListView) v.findViewById(id);
			// This counts laid-out child rows, not adapter items, so n rows must actually be on
			// screen. With n = 0 it waits only for an adapter.
			return l != null && l.getAdapter() != null && l.getChildCount() >= n;
		});
		// Looked up again because the lambda returns only a boolean. encima is non-null here
		// because the condition held.
		return (ListView) encima(a).getView().findViewById(id);
	}

	/** Taps the front page's menu button and then one of its items. */
	private static void menu(MenuPrincipalActivity a, int item) {
		a.findViewById(R.id.btnBuscarContenido).performClick();
		// The popup is not clicked through the toolkit. The latest popup recorded by
		// ShadowPopupMenu is taken and its listener is called directly, so this must come right
		// after the button click that built it.
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
	}

	/** Searches the word as the chosen type and waits for the screen it opens. */
	private static void buscar(MenuPrincipalActivity a, int tipo, String palabra, Class<?> pantalla) throws Exception {
		menu(a, R.id.buscar);
		Dialog d = ShadowDialog.getLatestDialog();
		// tipo is the id of a radio button in the search dialog, such as R.id.rbtnPrenda or
		// R.id.rbtnPersona. Clicking it selects the kind of search before the word is typed.
		d.findViewById(tipo).performClick();
		((EditText) d.findViewById(R.id.txtBusqueda)).setText(palabra);
		d.findViewById(R.id.aceptar).performClick();
		Escenario.esperar(() -> pantalla.isInstance(encima(a)));
		// The dialog must have closed itself once the search screen was stacked.
		assertFalse(d.isShowing());
	}

	/** The latest dialog built on confirm_deemelo_dialog. */
	private static Dialog confirmacion() {
		// Walks the shown dialogs from newest to oldest and returns the first that holds
		// R.id.mensaje. This way a later dialog, such as the load dialog, does not hide the
		// confirmation. Returns null if none was shown.
		for (int i = ShadowDialog.getShownDialogs().size() - 1; i >= 0; i--) {
			Dialog d = ShadowDialog.getShownDialogs().get(i);
			if (d.findViewById(R.id.mensaje) != null) {
				return d;
			}
		}
		return null;
	}

	private static void atras(MenuPrincipalActivity a) {
		a.onBackPressed();
		// The back press can queue a fragment pop or a dialog. Idling the main looper runs that
		// work before the caller checks encima or confirmacion.
		ShadowLooper.idleMainLooper();
	}

	private static Object campo(Object o, String nombre) throws Exception {
		// getDeclaredField searches only the object's own class, so a field declared in a
		// superclass would throw NoSuchFieldException.
		Field f = o.getClass().getDeclaredField(nombre);
		f.setAccessible(true);
		return f.get(o);
	}

	private static String primerPost(UsuarioDeemelo u) throws Exception {
		// Asks the server directly for page 0 of the user's photo list and takes the id of element
		// 0; it throws if the list is empty. Tests call it right after publishing to learn the id
		// they then look for on screen.
		return WSDeemelo.getInstance().listarFotos_Y_LoQuiero(Escenario.ctx(), u.getToken(), u.getEmail(),
				WSDeemelo.LISTADO_FOTOS_LOQUIERO.LISTADO_FOTOS, 0).get(0).getId();
	}

	@Test
	public void menuPrincipal() throws Exception {
		Escenario.sesion("Menu Uno");
		MenuPrincipalActivity a = abrir();
		TabHost host = pestanias(a);
		String[] tags = { "portada", "vitrinea", "camara", "tienda", "perfil" };
		// Index 2 is null because the camera tab starts an activity instead of showing a fragment.
		// The loop below never visits it.
		Class<?>[] pantallas = { FragmentPortada.class, FragmentVitrinea.class, null, FragmentListadoDeTiendas.class, FragmentPerfil.class };
		// The order ends on tab 0, so the steps after the loop find the front page current.
		for (int i : new int[] { 1, 3, 4, 0 }) {
			host.getTabWidget().getChildAt(i).performClick();
			Escenario.quieto();
			assertEquals(i, host.getCurrentTab());
			assertEquals(tags[i], MenuPrincipalActivity.getTabActual());
			Fragment f = a.getSupportFragmentManager().findFragmentByTag(tags[i]);
			assertTrue(pantallas[i].isInstance(f) && f.isVisible());
		}

		host.getTabWidget().getChildAt(2).performClick();
		// The camera tab only launches CamaraActivity for a result. The current tab stays on the
		// front page.
		assertEquals(CamaraActivity.class.getName(), shadowOf(a).getNextStartedActivityForResult().intent.getComponent().getClassName());
		assertEquals(0, host.getCurrentTab());

		// Waiting for the populares adapter (n = 0) lets the front page finish its first load
		// before notifications are opened.
		grilla(a, "populares", 0);
		a.findViewById(R.id.layoutNotificaciones).performClick();
		lista(a, R.id.lsNotificaciones, 0);
		atras(a);
		assertNull(encima(a));
		// Back from a stacked screen only pops it; no exit confirmation is shown.
		assertNull(confirmacion());
		// left before the notifications arrive
		a.findViewById(R.id.layoutNotificaciones).performClick();
		// Runs the pending add so the notifications screen exists, then pops it at once, before
		// its list can arrive.
		portada(a).getChildFragmentManager().executePendingTransactions();
		portada(a).getChildFragmentManager().popBackStackImmediate();
		Escenario.quieto();
		assertNull(encima(a));

		// With nothing stacked, back asks for confirmation, and accepting it finishes the
		// activity.
		atras(a);
		Dialog d = confirmacion();
		assertEquals("¿ya te vas?", ((TextView) d.findViewById(R.id.mensaje)).getText().toString());
		d.findViewById(R.id.aceptar).performClick();
		assertTrue(a.isFinishing());
	}

	/** Populares, Siguiendo (paged) and Cercanos fill from the server; a tap opens that post. */
	@Test
	public void grillasDeLaPortada() throws Exception {
		UsuarioDeemelo yo = Escenario.sesion("Grilla Yo");
		UsuarioDeemelo autor = Escenario.registrar("Grilla Autor");
		// The store sits at 12.5, 34.5, the same place as the GPS fix set below, so cercanos finds
		// the post that names it.
		Escenario.tienda(autor, "Tienda de la Grilla", 12.5, 34.5);
		// 25 posts are published; only i = 0 names the store, so cercanos can match just that one.
		for (int i = 0; i < 25; i++) {
			Escenario.publicar(autor, "polera", i == 0 ? "Tienda de la Grilla" : "");
		}
		// Following the author is what puts all 25 posts into siguiendo.
		WSDeemelo.getInstance().seguirPerfilNoSeguir(Escenario.ctx(), yo.getToken(), yo.getEmail(), autor.getEmail(), true);
		LocationManager lm = (LocationManager) Escenario.ctx().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location aqui = new Location(LocationManager.GPS_PROVIDER);
		aqui.setLatitude(12.5);
		aqui.setLongitude(34.5);
		aqui.setTime(System.currentTimeMillis());
		// GPS is enabled with a last known location at the store's coordinates, stamped with the
		// current time.
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, aqui);
		MenuPrincipalActivity a = abrir();

		StaggeredGridView populares = grilla(a, "populares", 20);
		// at the end the same list comes again, and nothing is repeated
		populares.setSelection(19);
		Escenario.quieto();
		// Scrolling to position 19, the last of 20, must not grow the grid past 20.
		assertEquals(20, populares.getAdapter().getCount());
		TabHost sub = (TabHost) portada(a).getView().findViewById(R.id.tabhostPortada);
		sub.getTabWidget().getChildAt(2).performClick();
		StaggeredGridView siguiendo = grilla(a, "siguiendo", 25);
		assertEquals(25, siguiendo.getAdapter().getCount());
		// Item 24, the last of the 25, must still come from the followed author.
		assertEquals(autor.getEmail(), ((Listado) siguiendo.getAdapter().getItem(24)).getEmailfriend());

		sub.getTabWidget().getChildAt(1).performClick();
		StaggeredGridView cercanos = grilla(a, "cercanos", 1);
		Listado cerca = (Listado) cercanos.getAdapter().getItem(0);
		// only the first post names a store, the one at this very place
		assertEquals(autor.getEmail(), cerca.getEmailfriend());
		// Tapping the first cell stacks FragmentProductoDetalle, whose private field id must hold
		// that post's id.
		cercanos.performItemClick(cercanos.getChildAt(0), 0, 0);
		ShadowLooper.idleMainLooper();
		assertTrue(encima(a) instanceof FragmentProductoDetalle);
		assertEquals(cerca.getId(), campo(encima(a), "id"));
	}

	/** Columns are applied and kept; actualizar reloads, with the progress dialog while it runs. */
	@Test
	public void menuDeLaPortada() throws Exception {
		UsuarioDeemelo yo = Escenario.sesion("Columnas Yo");
		Escenario.publicar(yo, "gorro", "");
		MenuPrincipalActivity a = abrir();
		StaggeredGridView g = grilla(a, "populares", 1);
		menu(a, R.id.col1);
		ShadowLooper.idleMainLooper();
		// Width of a column while the grid has one column, kept for comparison after switching to
		// three.
		int unaColumna = g.getColumnWidth();
		assertEquals(1, Util.getInstance().getColumnasListado(a));
		menu(a, R.id.col3);
		ShadowLooper.idleMainLooper();
		// With three columns each one must be narrower than half the single width. For example,
		// 300 at one column gives about 100 at three, and 300 > 200.
		assertTrue(unaColumna > 2 * g.getColumnWidth());
		// The chosen count is also stored, as read back through Util.getColumnasListado.
		assertEquals(3, Util.getInstance().getColumnasListado(a));

		Escenario.publicar(yo, "bufanda", "");
		String nuevo = primerPost(yo);
		// Keeps the current adapter so the wait can tell when actualizar has set a new one.
		ListAdapter antes = g.getAdapter();
		menu(a, R.id.actualizar);
		Dialog carga = ShadowDialog.getLatestDialog();
		assertTrue(carga instanceof DeemeloLoadDialog && carga.isShowing());
		// The load dialog must be showing and animating its R.id.imgAnimation view while the
		// reload runs.
		assertNotNull(carga.findViewById(R.id.imgAnimation).getAnimation());
		Escenario.esperar(() -> g.getAdapter() != antes && g.getAdapter().getCount() > 0);
		assertFalse(carga.isShowing());
		boolean esta = false;
		// Every item is scanned because only the new post's presence is checked, not its position.
		for (int i = 0; i < g.getAdapter().getCount(); i++) {
			esta |= nuevo.equals(((Listado) g.getAdapter().getItem(i)).getId());
		}
		assertTrue(esta);
	}

	@Test
	public void cercanosSinUbicacion() throws Exception {
		Escenario.sesion("Sin Lugar");
		LocationManager lm = (LocationManager) Escenario.ctx().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		// Both providers are off, so selecting cercanos shows the alert and never sets an adapter
		// on its grid.
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		MenuPrincipalActivity a = abrir();
		((TabHost) portada(a).getView().findViewById(R.id.tabhostPortada)).getTabWidget().getChildAt(1).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("ubicación no está activa"));
		Fragment cercanos = portada(a).getChildFragmentManager().findFragmentByTag("cercanos");
		assertNull(((StaggeredGridView) cercanos.getView().findViewById(R.id.grid_view)).getAdapter());
	}

	@Test
	public void busqueda() throws Exception {
		Escenario.sesion("Busca Yo");
		UsuarioDeemelo zoila = Escenario.registrar("Zoila Buscada");
		Escenario.tienda(zoila, "Tienda Buscada", 1, 1);
		Escenario.publicar(zoila, "chalequito", "");
		MenuPrincipalActivity a = abrir();
		grilla(a, "populares", 1);

		menu(a, R.id.buscar);
		Dialog d = ShadowDialog.getLatestDialog();
		// Accepting with an empty word shows a toast, keeps the dialog open and stacks nothing.
		d.findViewById(R.id.aceptar).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("Debe ingresar una palabra para buscar", ShadowToast.getTextOfLatestToast());
		assertTrue(d.isShowing());
		assertNull(encima(a));
		d.findViewById(R.id.cancelar).performClick();

		// The word differs in case from the published "chalequito", yet exactly one result is
		// expected.
		buscar(a, R.id.rbtnPrenda, "Chalequito", FragmentBusquedaDePrendas.class);
		Escenario.esperar(() -> {
			StaggeredGridView g = (StaggeredGridView) encima(a).getView().findViewById(R.id.grid_view);
			return g.getAdapter() != null && g.getAdapter().getCount() == 1 && !Escenario.cargando();
		});
		StaggeredGridView prendas = (StaggeredGridView) encima(a).getView().findViewById(R.id.grid_view);
		// performItemClick with a null view still reaches the grid's item listener for position 0.
		prendas.performItemClick(null, 0, 0);
		ShadowLooper.idleMainLooper();
		// The detail is stacked in the search screen's own child manager, not in the front page's.
		Fragment detalle = encima(a).getChildFragmentManager().findFragmentById(R.id.tabcontentdeemelo);
		Escenario.esperar(() -> "chalequito".equals(((TextView) detalle.getView().findViewById(R.id.txtCategoria)).getText().toString()));
		Escenario.quieto();
		// Two back presses: the first pops the detail, the second pops the search screen.
		atras(a);
		atras(a);

		// left before the people found arrive
		FragmentBusquedaDeTiendasPersonas dejada = new FragmentBusquedaDeTiendasPersonas();
		dejada.setBusqueda("zoila buscada", "persona");
		// Stacks the people search directly through cambiaFragmentBackStack, bypassing the dialog,
		// so it can be popped before its results come.
		MenuPrincipalActivity.cambiaFragmentBackStack(dejada, portada(a).getChildFragmentManager(), true);
		portada(a).getChildFragmentManager().executePendingTransactions();
		portada(a).getChildFragmentManager().popBackStackImmediate();
		Escenario.quieto();
		assertNull(encima(a));

		buscar(a, R.id.rbtnPersona, "zoila buscada", FragmentBusquedaDeTiendasPersonas.class);
		ListView personas = lista(a, R.id.lsQuienSigo, 1);
		assertEquals("Zoila Buscada", ((TextView) personas.getChildAt(0).findViewById(R.id.txtNombrePersonaTienda)).getText().toString());
		personas.getChildAt(0).performClick();
		ShadowLooper.idleMainLooper();
		// Tapping the found person opens FragmentPerfil for that user's email.
		assertEquals(zoila.getEmail(), ((FragmentPerfil) encima(a)).getEmail());
		Escenario.quieto();
		// After the profile's work settles, nothing may still count as loading.
		assertFalse(Escenario.cargando());
		atras(a);
		atras(a);

		buscar(a, R.id.rbtnTienda, "tienda buscada", FragmentBusquedaDeTiendasPersonas.class);
		ListView tiendas = lista(a, R.id.lsQuienSigo, 1);
		tiendas.getChildAt(0).performClick();
		ShadowLooper.idleMainLooper();
		// Tapping the found store opens FragmentTienda with that store's name.
		assertEquals("Tienda Buscada", ((FragmentTienda) encima(a)).getNombreTienda());
		Escenario.quieto();
		assertFalse(Escenario.cargando());
		atras(a);
		atras(a);

		// no one found, then the screen is shown again after another tab
		buscar(a, R.id.rbtnPersona, "nadie tiene este nombre", FragmentBusquedaDeTiendasPersonas.class);
		Escenario.quieto();
		pestanias(a).getTabWidget().getChildAt(1).performClick();
		Escenario.quieto();
		pestanias(a).getTabWidget().getChildAt(0).performClick();
		// An empty result must still show an empty list after the front page is left and shown
		// again.
		assertEquals(0, lista(a, R.id.lsQuienSigo, 0).getCount());
	}

	@Test
	public void notificaciones() throws Exception {
		UsuarioDeemelo yo = Escenario.sesion("Avisos Yo");
		UsuarioDeemelo otro = Escenario.registrar("Avisos Otro");
		Escenario.publicar(yo, "falda", "");
		String post = primerPost(yo);
		Context ctx = Escenario.ctx();
		WSDeemelo ws = WSDeemelo.getInstance();
		ws.enviarMeGustaNoMeGustaProducto(ctx, otro.getToken(), otro.getEmail(), post, WSDeemelo.OPCION_MEGUSTA.LO_QUIERO);
		ws.EnviarComentarioProducto(ctx, otro.getToken(), post, otro.getNombre(), otro.getEmail(), "linda");
		ws.EnviarRespuestaComentarioProducto(ctx, otro.getToken(), post, otro.getNombre(), otro.getEmail(), yo.getEmail(), "gracias");
		// Four actions by the other user (lo quiero, a comment, a reply and a follow) give four
		// notifications, so the counter below must reach "4".
		ws.seguirPerfilNoSeguir(ctx, otro.getToken(), otro.getEmail(), yo.getEmail(), true);
		MenuPrincipalActivity a = abrir();
		TextView total = (TextView) a.findViewById(R.id.txtNotificaciones);
		Escenario.esperar(() -> "4".equals(total.getText().toString()));

		a.findViewById(R.id.layoutNotificaciones).performClick();
		ListView avisos = lista(a, R.id.lsNotificaciones, 4);
		// Rows come in the reverse of the order the actions were sent, the follow first.
		String[] mensajes = { "te esta siguiendo", "respondio tu comentario", "comento tu prenda", "quiere tu prenda" };
		for (int i = 0; i < 4; i++) {
			View fila = avisos.getChildAt(i);
			assertEquals("Avisos Otro", ((TextView) fila.findViewById(R.id.txtNombrePersona)).getText().toString());
			assertEquals(mensajes[i], ((TextView) fila.findViewById(R.id.txtMensajeNotificacion)).getText().toString());
		}
		// Row 3 is the lo quiero notice. Opening it shows the post and leaves 3 on the server
		// counter, so opening marks that notice as read.
		avisos.getChildAt(3).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(encima(a) instanceof FragmentProductoDetalle);
		assertEquals(post, campo(encima(a), "id"));
		Escenario.quieto();
		assertEquals("3", ws.obtenerTotalNotificaciones(ctx, yo.getToken()));

		atras(a);
		avisos = lista(a, R.id.lsNotificaciones, 4);
		// Back on the list, the read row is painted 0xffd2d2d2 while unread row 0 stays white.
		assertEquals(0xffd2d2d2, ((ColorDrawable) avisos.getChildAt(3).getBackground()).getColor());
		assertEquals(Color.WHITE, ((ColorDrawable) avisos.getChildAt(0).getBackground()).getColor());
		avisos.getChildAt(0).performClick();
		ShadowLooper.idleMainLooper();
		// A follow notice opens the profile of the user who followed.
		assertEquals(otro.getEmail(), ((FragmentPerfil) encima(a)).getEmail());
	}

	/** The first front page opens the tutorial, whose last page goes to the menu; then never again. */
	@Test
	public void tutorialUnaVez() throws Exception {
		Escenario.sesion("Tutorial Uno");
		// No tutorial-seen mark is stored yet, so building the menu starts Demo.
		MenuPrincipalActivity a = Robolectric.buildActivity(MenuPrincipalActivity.class).setup().get();
		Intent intent = shadowOf(a).getNextStartedActivity();
		assertEquals(Demo.class.getName(), intent.getComponent().getClassName());

		ActivityController<Demo> control = Robolectric.buildActivity(Demo.class, intent).setup();
		((ViewPager) control.get().findViewById(R.id.guide_pager)).setCurrentItem(3, false);
		ShadowLooper.idleMainLooper();
		// Turned on the last page: its pages are made again.
		Demo demo = control.recreate().get();
		ViewPager pager = (ViewPager) demo.findViewById(R.id.guide_pager);
		assertEquals(4, pager.getAdapter().getCount());
		assertEquals(4, ((IndicatorView) demo.findViewById(R.id.indicator_view)).getIndicatorCount());
		pager.setCurrentItem(3, false);
		ShadowLooper.idleMainLooper();
		View ultima = demo.findViewById(R.id.iv_detail);
		assertNotNull(((ImageView) ultima).getDrawable());
		((ViewGroup) ultima.getParent()).getChildAt(1).performClick();
		assertEquals(MenuPrincipalActivity.class.getName(), shadowOf(demo).getNextStartedActivity().getComponent().getClassName());
		assertTrue(demo.isFinishing());

		MenuPrincipalActivity otra = Robolectric.buildActivity(MenuPrincipalActivity.class).setup().get();
		// A second menu starts nothing, because finishing the tutorial marked it as seen.
		assertNull(shadowOf(otra).getNextStartedActivity());
	}

	/** Rebuilt from its saved state, as after the process was ended, each grid shows the posts it held. */
	@Test
	public void portadaRestaurada() throws Exception {
		UsuarioDeemelo yo = Escenario.sesion("Vuelta Yo");
		UsuarioDeemelo autor = Escenario.registrar("Vuelta Autor");
		Escenario.publicar(autor, "gorrito", "");
		WSDeemelo.getInstance().seguirPerfilNoSeguir(Escenario.ctx(), yo.getToken(), yo.getEmail(), autor.getEmail(), true);
		// Marks the tutorial as seen so building the menu does not start Demo.
		Util.getInstance().guardarMuestraTutorial(Escenario.ctx());
		ActivityController<MenuPrincipalActivity> c = Robolectric.buildActivity(MenuPrincipalActivity.class).setup();
		MenuPrincipalActivity a = c.get();
		pestanias(a).getTabWidget().getChildAt(0).performClick();
		((TabHost) portada(a).getView().findViewById(R.id.tabhostPortada)).getTabWidget().getChildAt(2).performClick();
		grilla(a, "siguiendo", 1);
		buscar(a, R.id.rbtnPrenda, "gorrito", FragmentBusquedaDePrendas.class);
		Escenario.esperar(() -> ((StaggeredGridView) encima(a).getView().findViewById(R.id.grid_view)).getAdapter() != null && !Escenario.cargando());
		Bundle estado = new Bundle();
		// Pausing, saving into the bundle and stopping stands for the process being ended while
		// the search screen is stacked.
		c.pause().saveInstanceState(estado).stop();

		// A new activity is built from the saved bundle alone. The stacked search and the
		// siguiendo grid must come back with one post each.
		MenuPrincipalActivity b = Robolectric.buildActivity(MenuPrincipalActivity.class).setup(estado).get();
		Escenario.quieto();
		assertEquals(1, ((StaggeredGridView) encima(b).getView().findViewById(R.id.grid_view)).getAdapter().getCount());
		// Back pops the restored search screen, which uncovers the siguiendo grid.
		atras(b);
		assertEquals(1, grilla(b, "siguiendo", 1).getAdapter().getCount());
	}

	/** Without a session the front page asks to sign in again, and its column menu still works. */
	@Test
	public void portadaSinSesion() throws Exception {
		Escenario.servidor();
		// Signing out before the menu opens makes the front page show the expired-session alert.
		Util.getInstance().cerrarSesion(Escenario.ctx());
		MenuPrincipalActivity a = abrir();
		assertEquals("Su sesión ha expirado, inicie sesión nuevamente", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		((TabHost) portada(a).getView().findViewById(R.id.tabhostPortada)).getTabWidget().getChildAt(1).performClick();
		ShadowLooper.idleMainLooper();
		// The column choice is stored even though no grid has loaded.
		menu(a, R.id.col2);
		assertEquals(2, Util.getInstance().getColumnasListado(a));
	}

	/** Without a connection no grid loads, and the column menu still works on each of them. */
	@Test
	public void portadaSinConexion() throws Exception {
		Escenario.sesion("Sin Red");
		// A null active network means no grid is ever given an adapter.
		shadowOf((ConnectivityManager) Escenario.ctx().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		MenuPrincipalActivity a = abrir();
		TabHost sub = (TabHost) portada(a).getView().findViewById(R.id.tabhostPortada);
		sub.getTabWidget().getChildAt(1).performClick();
		ShadowLooper.idleMainLooper();
		sub.getTabWidget().getChildAt(2).performClick();
		ShadowLooper.idleMainLooper();
		menu(a, R.id.col3);
		assertEquals(3, Util.getInstance().getColumnasListado(a));
		// Even after the columns change, the siguiendo grid still has no adapter.
		assertNull(((StaggeredGridView) portada(a).getChildFragmentManager().findFragmentByTag("siguiendo").getView().findViewById(R.id.grid_view)).getAdapter());
	}
}
