/*
 * Tests the stores tab of MenuPrincipalActivity using stores that each test creates itself. A test
 * registers an owner and creates stores through Escenario around its own latitude lat.
 * abrirTiendas then places the device's last known GPS fix there, opens tab 3 and returns the list
 * fragment. After waiting for the list's adapter, the test compares the list rows, the map markers
 * and the store page by store name. The server keeps every store from earlier tests, so each
 * instance gets its own latitude from the shared counter and its own name suffix.
 */
package com.velvolix.deemelo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.velvolix.deemelo.dto.Listado;
import com.velvolix.deemelo.dto.Tienda;
import com.velvolix.deemelo.dto.UsuarioDeemelo;
import com.velvolix.deemelo.ws.WSDeemeloTienda;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The stores tab: stores near the device on the list and the map, the garment search, a store's page. */
@RunWith(RobolectricTestRunner.class)
public class TiendasTest {

	/** No task of this test may end inside the next one. */
	@After
	public void terminar() throws Exception {
		Escenario.quieto();
	}

	/**
	 * Static so the count carries over from one test instance to the next. JUnit creates a new
	 * instance for each test, so each one gets the next whole degree of latitude: 21, then 22, and
	 * so on.
	 */
	private static final AtomicInteger lugares = new AtomicInteger();

	/** Each test's own place, far from every other test's stores (the server keeps all of them). */
	private final double lat = 20 + lugares.incrementAndGet(), lng = 150;
	/**
	 * The last seven digits of nanoTime. For example, 123456789012 gives " 6789012". This keeps
	 * store names from clashing with those of earlier runs at the same place.
	 */
	private final String sufijo = " " + System.nanoTime() % 10000000;
	/**
	 * Set by abrirTiendas. pestania and the assertions that use the activity read it, so
	 * abrirTiendas must run first.
	 */
	private MenuPrincipalActivity activity;

	@Test
	public void tiendasCercanasEnListaYMapa_elMarcadorLaSubeYLaFilaLaAbre() throws Exception {
		UsuarioDeemelo duenia = Escenario.registrar("Dueña");
		String cerca = "Cerca" + sufijo, medio = "Medio" + sufijo, lejos = "Lejos" + sufijo;
		// The stores are created out of order (0.02, then 0.001, then 0.01 degrees north) to show
		// that the list is ordered by distance, not by when a store was created.
		Escenario.tienda(duenia, lejos, lat + 0.02, lng);
		Escenario.tienda(duenia, cerca, lat + 0.001, lng);
		Escenario.tienda(duenia, medio, lat + 0.01, lng);
		Escenario.sesion("Ana");

		FragmentListadoDeTiendas f = abrirTiendas(true);
		ListView lista = esperarLista(f);
		// Only the first three rows are checked. They must be the three nearest stores, in order
		// of distance.
		assertEquals(Arrays.asList(cerca, medio, lejos), nombres(lista).subList(0, 3));
		GoogleMap mapa = mapa(f);
		// Markers are added in the same order as the rows, so marker i stands for row i. The click
		// on marker 1 further down relies on this.
		assertEquals(nombres(lista), titulos(mapa));
		// The map camera is centred on the device's latitude.
		assertEquals(lat, mapa.getCameraPosition().target.latitude, 1e-9);

		// Back to the tab from another one: the stores are fetched again, each on the map once
		pestania(1).performClick();
		// Leaving for tab 1 and coming back fetches the stores again. Comparing the titles to the
		// rows one for one shows that no store got a second marker.
		pestania(3).performClick();
		ShadowLooper.idleMainLooper();
		lista = esperarLista(f);
		// Waits until no fetch is still running, so no marker is added after the comparison.
		Escenario.quieto();
		assertEquals(nombres(lista), titulos(mapa));

		// Marker 1 is "medio". Clicking it moves that store's row to the top and paints the row
		// grey.
		mapa.clickMarker(mapa.getMarkers().get(1));
		ShadowLooper.idleMainLooper();
		View fila = lista.getChildAt(0);
		assertEquals(medio, texto(fila, R.id.txtNombreTienda));
		assertEquals("Calle 1", texto(fila, R.id.txtDireccionTienda));
		assertEquals(Color.GRAY, ((ColorDrawable) fila.getBackground()).getColor());

		fila.performClick();
		ShadowLooper.idleMainLooper();
		// The store page opens inside the list fragment's own child fragment manager, in the
		// tabcontentdeemelo container.
		FragmentTienda tienda = (FragmentTienda) f.getChildFragmentManager().findFragmentById(R.id.tabcontentdeemelo);
		assertEquals(medio, texto(tienda.getView(), R.id.txtNombreTienda));
	}

	@Test
	public void sinUbicacionPideActivarlaYNoBusca() throws Exception {
		Escenario.sesion("Sin Gps");
		FragmentListadoDeTiendas f = abrirTiendas(false);
		AlertDialog alerta = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Ubicación", shadowOf(alerta).getTitle().toString());
		// With no fix, no search is started, so the list never gets an adapter.
		assertNull(((ListView) f.getView().findViewById(R.id.lsTiendas)).getAdapter());
		alerta.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// The positive button opens the system's location settings.
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

		// A garment searched with no location asks again instead of searching
		((EditText) f.getView().findViewById(R.id.txtBusquedaPrenda)).setText("poncho");
		f.getView().findViewById(R.id.btnBuscarPrendaTienda).performClick();
		// A garment search without a location shows a new alert rather than reusing the first one,
		// and it starts no loading.
		AlertDialog otra = ShadowAlertDialog.getLatestAlertDialog();
		assertNotSame(alerta, otra);
		assertEquals("Ubicación", shadowOf(otra).getTitle().toString());
		Escenario.quieto();
		assertFalse(Escenario.cargando());
	}

	@Test
	public void buscarPrendaDejaSoloLasTiendasQueLaTienen() throws Exception {
		UsuarioDeemelo duenia = Escenario.registrar("Dueña");
		String sinPoncho = "Sin poncho" + sufijo, conPoncho = "Con poncho" + sufijo;
		Escenario.tienda(duenia, sinPoncho, lat + 0.001, lng);
		Escenario.tienda(duenia, conPoncho, lat + 0.01, lng);
		// "falda" goes to the nearer store and "poncho" to the other one, so the search has to
		// skip the nearest store.
		Escenario.publicar(duenia, "falda", sinPoncho);
		Escenario.publicar(duenia, "poncho", conPoncho);
		Escenario.sesion("Bea");

		FragmentListadoDeTiendas f = abrirTiendas(true);
		ListView lista = esperarLista(f);
		EditText texto = (EditText) f.getView().findViewById(R.id.txtBusquedaPrenda);
		View buscar = f.getView().findViewById(R.id.btnBuscarPrendaTienda);
		// A text of only spaces counts as empty: the search is refused with a toast and nothing is
		// sent.
		texto.setText("  ");
		buscar.performClick();
		assertEquals("Ingrese una prenda para buscar!!", ShadowToast.getTextOfLatestToast());

		// The search replaces the adapter, so the nearby stores' adapter is kept here to notice
		// when it changes.
		final ListAdapter cercanas = lista.getAdapter();
		texto.setText("poncho");
		buscar.performClick();
		Escenario.esperar(() -> lista.getAdapter() != cercanas);
		List<String> encontradas = nombres(lista);
		assertEquals(conPoncho, encontradas.get(0));
		assertFalse(encontradas.contains(sinPoncho));
		assertEquals(encontradas, titulos(mapa(f)));
		GoogleMap mapa = mapa(f);
		// As with the nearby stores, clicking the last marker brings the last result to the top
		// row.
		mapa.clickMarker(mapa.getMarkers().get(encontradas.size() - 1));
		ShadowLooper.idleMainLooper();
		assertEquals(encontradas.get(encontradas.size() - 1), texto(lista.getChildAt(0), R.id.txtNombreTienda));

		texto.setText("capa de lluvia" + sufijo);
		buscar.performClick();
		// A garment no store has produces a dialog, and the earlier results stay on the map.
		Escenario.esperar(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("No encontramos esta prenda", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(encontradas, titulos(mapa(f)));
	}

	@Test
	public void paginaDeLaTiendaConSusPestaniasYSuBuscador() throws Exception {
		Context ctx = Escenario.ctx();
		UsuarioDeemelo duenio = Escenario.registrar("Dueño");
		// Gives the owner a profile URL. The store page shows it as its link.
		WSDeemeloTienda.getInstance().actualizaDatosPerfil(ctx, duenio.getToken(), duenio.getEmail(), "dueno",
				duenio.getNombre(), "", "http://moda.test");
		String nombre = "Moda" + sufijo;
		Escenario.tienda(duenio, nombre, lat, lng);
		Escenario.publicar(duenio, "vestido", nombre);
		// A post with an empty store name is not in the store's Comunidad. It is still one of the
		// owner's own posts, so LookBook shows two owner posts while Comunidad shows the client's
		// post and the owner's vestido.
		Escenario.publicar(duenio, "zapatos", "");
		UsuarioDeemelo clienta = Escenario.sesion("Clienta");
		Escenario.publicar(clienta, "falda", nombre);

		FragmentListadoDeTiendas f = abrirTiendas(true);
		ListView lista = esperarLista(f);
		// Back before the store's data arrives: the late answer has no page left to fill
		lista.getChildAt(0).performClick();
		// Executing the pending transaction commits the store page before Back, so Back pops that
		// page rather than some earlier state.
		f.getChildFragmentManager().executePendingTransactions();
		activity.onBackPressed();
		f.getChildFragmentManager().executePendingTransactions();
		Escenario.quieto();
		// The late answer must not leave a loading indicator up.
		assertFalse(Escenario.cargando());

		lista.getChildAt(0).performClick();
		ShadowLooper.idleMainLooper();
		final FragmentTienda tienda = (FragmentTienda) f.getChildFragmentManager().findFragmentById(R.id.tabcontentdeemelo);
		final TextView url = (TextView) tienda.getView().findViewById(R.id.txtUrlPerfilTienda);
		// The URL is filled only when the store's data arrives, so the test waits for that text
		// before checking the other fields.
		Escenario.esperar(() -> url.getText().toString().equals("http://moda.test"));
		assertEquals(nombre, texto(tienda.getView(), R.id.txtNombreTienda));
		assertEquals("Calle 1", texto(tienda.getView(), R.id.txtDireccionTiendaPerfil));
		url.performClick();
		Intent web = shadowOf(activity).getNextStartedActivity();
		assertEquals(WebViewDeemeloActivity.class.getName(), web.getComponent().getClassName());
		assertEquals("http://moda.test", web.getStringExtra("url"));

		// Comunidad: every post uploaded to the store; LookBook: the owner's own posts, newest first
		assertEquals(Arrays.asList(clienta.getEmail(), duenio.getEmail()), autores(tienda, "simple"));
		TabHost pestanias = (TabHost) tienda.getView().findViewById(R.id.tabhostTienda);
		pestanias.getTabWidget().getChildAt(1).performClick();
		// Tab 1, tagged "Cercanos", lists the owner's two posts: vestido and zapatos.
		assertEquals(Arrays.asList(duenio.getEmail(), duenio.getEmail()), autores(tienda, "Cercanos"));

		pestanias.getTabWidget().getChildAt(2).performClick();
		ShadowLooper.idleMainLooper();
		// The map tab uses a framework MapFragment in the activity's own fragment manager, not a
		// support fragment in a child manager.
		Marker marcador = ((MapFragment) activity.getFragmentManager().findFragmentById(R.id.map_tienda)).getMap()
				.getMarkers().get(0);
		assertEquals(nombre, marcador.getOptions().getTitle());
		assertEquals(lat, marcador.getOptions().getPosition().latitude, 1e-9);

		tienda.getView().findViewById(R.id.btnBuscarPrendaTienda).performClick();
		Dialog busqueda = ShadowDialog.getLatestDialog();
		((EditText) busqueda.findViewById(R.id.txtBusqueda)).setText("Vestido");
		busqueda.findViewById(R.id.aceptar).performClick();
		Escenario.esperar(() -> tienda.getChildFragmentManager().findFragmentById(R.id.tabcontentdeemelo) != null);
		Fragment resultado = tienda.getChildFragmentManager().findFragmentById(R.id.tabcontentdeemelo);
		assertEquals(FragmentBusquedaDePrendasTienda.class, resultado.getClass());
		assertEquals(Arrays.asList(duenio.getEmail()), autores(resultado));
		Escenario.quieto();
		assertFalse(Escenario.cargando());

		// Turning the device: the store's page and its tabs come back with the posts they held
		pestanias.getTabWidget().getChildAt(0).performClick();
		Bundle estado = new Bundle();
		// Saves the activity's state through instrumentation and sets up a new menu from that
		// bundle, the way a rotation would.
		InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(activity, estado);
		MenuPrincipalActivity girada = Robolectric.buildActivity(MenuPrincipalActivity.class).setup(estado).get();
		ShadowLooper.idleMainLooper();
		// The restored store page is found the same way as before, inside the "tienda" fragment's
		// child manager.
		FragmentTienda otra = (FragmentTienda) girada.getSupportFragmentManager().findFragmentByTag("tienda")
				.getChildFragmentManager().findFragmentById(R.id.tabcontentdeemelo);
		TabHost otrasPestanias = (TabHost) otra.getView().findViewById(R.id.tabhostTienda);
		assertEquals(Arrays.asList(clienta.getEmail(), duenio.getEmail()), autores(otra, "simple"));
		otrasPestanias.getTabWidget().getChildAt(1).performClick();
		assertEquals(Arrays.asList(duenio.getEmail(), duenio.getEmail()), autores(otra, "Cercanos"));
		assertFalse(girada.isFinishing());
	}

	/** Starts the main menu with the device at this test's place (or with no fix) and opens the stores tab. */
	private FragmentListadoDeTiendas abrirTiendas(boolean conUbicacion) throws Exception {
		// The GPS provider is always enabled; only the last known fix depends on conUbicacion. The
		// fix is stamped with the current time, so its age is close to zero.
		Context ctx = Escenario.ctx();
		LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		if (conUbicacion) {
			Location aqui = new Location(LocationManager.GPS_PROVIDER);
			aqui.setLatitude(lat);
			aqui.setLongitude(lng);
			aqui.setTime(System.currentTimeMillis());
			shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, aqui);
		}
		// activity has to be assigned before pestania is used on the next line.
		activity = Escenario.menuPrincipal();
		pestania(3).performClick();
		ShadowLooper.idleMainLooper();
		// The stores tab's fragment is registered under the tag "tienda".
		return (FragmentListadoDeTiendas) activity.getSupportFragmentManager().findFragmentByTag("tienda");
	}

	private View pestania(int i) {
		return ((FragmentTabHost) activity.findViewById(R.id.tabHostMenuPrincipal)).getTabWidget().getChildAt(i);
	}

	/**
	 * Waits for the adapter, then runs the looper so the rows are laid out and getChildAt returns
	 * them.
	 */
	private static ListView esperarLista(FragmentListadoDeTiendas f) throws InterruptedException {
		final ListView lista = (ListView) f.getView().findViewById(R.id.lsTiendas);
		Escenario.esperar(() -> lista.getAdapter() != null);
		ShadowLooper.idleMainLooper();
		return lista;
	}

	private static GoogleMap mapa(FragmentListadoDeTiendas f) {
		return ((SupportMapFragment) f.getChildFragmentManager().findFragmentById(R.id.map)).getMap();
	}

	/**
	 * Reads every item in the adapter's order, including rows that are not on screen.
	 */
	private static List<String> nombres(ListView lista) {
		List<String> r = new ArrayList<String>();
		for (int i = 0; i < lista.getAdapter().getCount(); i++) {
			r.add(((Tienda) lista.getAdapter().getItem(i)).getNombreTienda());
		}
		return r;
	}

	/**
	 * Returns titles in the order the markers were added.
	 */
	private static List<String> titulos(GoogleMap mapa) {
		List<String> r = new ArrayList<String>();
		for (Marker m : mapa.getMarkers()) {
			r.add(m.getOptions().getTitle());
		}
		return r;
	}

	private static String texto(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** The authors' emails of the posts a tab of the store shows once loaded. */
	private static List<String> autores(FragmentTienda tienda, String pestania) throws InterruptedException {
		// Runs the looper so that a tab switch has committed its fragment before the lookup by
		// tag.
		ShadowLooper.idleMainLooper();
		return autores(tienda.getChildFragmentManager().findFragmentByTag(pestania));
	}

	private static List<String> autores(Fragment f) throws InterruptedException {
		// Every fragment checked here shows its posts in a grid_view. The test waits for that grid
		// to have an adapter before reading it.
		final AbsListView grilla = (AbsListView) f.getView().findViewById(R.id.grid_view);
		Escenario.esperar(() -> grilla.getAdapter() != null);
		ListAdapter adapter = grilla.getAdapter();
		List<String> r = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			r.add(((Listado) adapter.getItem(i)).getEmailfriend());
		}
		return r;
	}
}
