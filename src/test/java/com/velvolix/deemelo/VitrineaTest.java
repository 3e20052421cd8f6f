/*
 * Follows a photo from the camera tab to the server. CamaraActivity, VitrineaCamara,
 * ActivityListadoDeTiendas and ActivityCrearTienda are each built from the intent the previous
 * screen started for a result. Their result codes are then handed back in reverse order with
 * receiveResult until the menu resumes. Native graphics mode makes JPEG encoding, decoding and the
 * EXIF rotation produce real pixels. GeocoderFijo answers every lookup with an address built from
 * the coordinates and records whether it ran on the main thread. Medios answers the media store
 * queries made by the camera and gallery paths. Each upload is checked by downloading the stored
 * image URL and comparing its bytes with the file that was handed to VitrineaCamara.
 */
package com.velvolix.deemelo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TabHost;
import android.widget.TextView;

import com.etsy.android.grid.StaggeredGridView;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.velvolix.deemelo.dto.Listado;
import com.velvolix.deemelo.dto.Tienda;
import com.velvolix.deemelo.dto.UbicacionDeemelo;
import com.velvolix.deemelo.dto.UsuarioDeemelo;
import com.velvolix.deemelo.utils.Util;
import com.velvolix.deemelo.ws.WSDeemelo;
import com.velvolix.deemelo.ws.WSDeemeloTienda;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = VitrineaTest.GeocoderFijo.class)
public class VitrineaTest {

	/** No task of this test may end inside the next one. */
	@After
	public void terminar() throws Exception {
		Escenario.quieto();
	}

	/** The Vitrinea tab: the search narrows the categories by prefix, one opens its posts and pages on. */
	@Test
	public void categoriaFiltradaMuestraSusFotosYPagina() throws Exception {
		UsuarioDeemelo yo = Escenario.sesion("Vera Vitrina");
		// 21 posts in one category: one more than the first page of 20 that the grid loads, so
		// scrolling has to fetch a second page.
		for (int i = 0; i < 21; i++) {
			Escenario.publicar(yo, "Impermeable", "");
		}
		MenuPrincipalActivity menu = menu();
		tab(menu, 1).performClick();
		ShadowLooper.idleMainLooper();
		Fragment vitrinea = menu.getSupportFragmentManager().findFragmentByTag("vitrinea");
		ListView categorias = (ListView) vitrinea.getView().findViewById(R.id.listViewVitrinea);
		// The full category list has 65 entries before any filter is applied.
		assertEquals(65, categorias.getAdapter().getCount());

		EditText buscador = (EditText) vitrinea.getView().findViewById(R.id.txtEnviarComentarioDetalle);
		buscador.setText("BO");
		// The filter matches the start of a category name and ignores case: "BO" leaves 5
		// categories, and "imp" leaves only Impermeable.
		assertEquals(5, categorias.getAdapter().getCount());
		buscador.setText("imp");
		assertEquals(1, categorias.getAdapter().getCount());
		// Runs the looper so the filtered list is laid out before child 0 is clicked.
		ShadowLooper.idleMainLooper();
		categorias.performItemClick(categorias.getChildAt(0), 0, 0);
		ShadowLooper.idleMainLooper();

		// The category's posts replace the list inside the vitrinea fragment's child manager,
		// under the same tag "vitrinea".
		Fragment categoria = vitrinea.getChildFragmentManager().findFragmentByTag("vitrinea");
		assertTrue(categoria instanceof FragmentListarPorCategoria);
		assertEquals("Impermeable", ((TextView) categoria.getView().findViewById(R.id.txtNombreAvatarProductoDetalle)).getText().toString());
		StaggeredGridView grilla = (StaggeredGridView) categoria.getView().findViewById(R.id.grid_view);
		Escenario.esperar(() -> grilla.getAdapter() != null && grilla.getAdapter().getCount() >= 20);
		// Waits for the first page to be fully loaded before scrolling, so that the second page is
		// the only fetch left to wait for.
		Escenario.quieto();
		assertFalse(Escenario.cargando());
		// Selecting the last item is what starts loading the next page.
		grilla.setSelection(grilla.getAdapter().getCount() - 1);
		Escenario.esperar(() -> grilla.getAdapter().getCount() > 20);
		ListAdapter fotos = grilla.getAdapter();
		// All 21 posts, the first 20 plus the one from page two, belong to this user.
		for (int i = 0; i < 21; i++) {
			assertEquals(yo.getEmail(), ((Listado) fotos.getItem(i)).getEmailfriend());
		}

		categoria.getView().findViewById(R.id.btnMenuPopup).performClick();
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		// Choosing the one-column item stores 1 as the listing's column count.
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.col1));
		assertEquals(1, Util.getInstance().getColumnasListado(menu));
	}

	/** A gallery photo, through the camera tab, a category and a store nearby, reaches the server and the profile. */
	@Test
	public void fotoDeGaleriaSeSubeALaTiendaCercanaYSaleEnElPerfil() throws Exception {
		// The store sits exactly at the device's location, which puts it in row 0 of the list.
		String tienda = "Tienda Galeria " + System.nanoTime();
		Escenario.tienda(Escenario.registrar("Dora Duena"), tienda, 12.5, -70.1);
		UsuarioDeemelo yo = Escenario.sesion("Gala Galeria");
		ubicar(12.5, -70.1);
		// The controller is kept so that the menu can be paused while the camera is on top and
		// resumed once its result arrives.
		ActivityController<MenuPrincipalActivity> controlador = controladorMenu();
		MenuPrincipalActivity menu = controlador.get();
		tab(menu, 2).performClick();
		IntentForResult aCamara = siguiente(menu);
		// The menu asks for the camera with TAB_COD_CAMERA, the request code under which the
		// result is handed back at the end.
		assertEquals(MenuPrincipalActivity.TAB_COD_CAMERA, aCamara.requestCode);
		controlador.pause();
		CamaraActivity camara = abrir(CamaraActivity.class, aCamara);

		camara.findViewById(R.id.btnFotoGaleria).performClick();
		IntentForResult galeria = siguiente(camara);
		assertEquals(Intent.ACTION_PICK, galeria.intent.getAction());
		File original = foto(File.createTempFile("galeria", ".jpg"), 0);
		shadowOf(camara).receiveResult(galeria.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media" + original.getAbsolutePath())));
		IntentForResult aVitrinea = siguiente(camara);
		// The "foto" extra is the file that is uploaded. Its bytes are compared at the end with
		// what the server serves.
		File subida = new File(aVitrinea.intent.getStringExtra("foto"));

		VitrineaCamara vitrinea = abrir(VitrineaCamara.class, aVitrinea);
		// "bols" narrows the list to Bolso. Answering SI leads on to the store list for that
		// category.
		IntentForResult aTiendas = categoria(vitrinea, "bols", R.id.aceptar);
		assertEquals("Bolso", aTiendas.intent.getStringExtra("categoria"));
		ActivityListadoDeTiendas tiendas = abrir(ActivityListadoDeTiendas.class, aTiendas);
		ListView lista = (ListView) tiendas.findViewById(R.id.lsTiendas);
		// Waits for the rows themselves to exist, not just the adapter, so that child 0 can be
		// clicked.
		Escenario.esperar(() -> lista.getAdapter() != null && lista.getChildCount() > 0);
		assertEquals(tienda, ((Tienda) lista.getAdapter().getItem(0)).getNombreTienda());
		assertTrue(((SupportMapFragment) tiendas.getSupportFragmentManager().findFragmentById(R.id.map)).getMap()
				.getMarkers().stream().anyMatch(m -> tienda.equals(m.getOptions().getTitle())));
		// Picking a store uploads the photo there and finishes the list screen with RESULT_OK.
		lista.getChildAt(0).performClick();
		Escenario.esperar(tiendas::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(tiendas).getResultCode());

		// Each screen finishes on RESULT_OK. When the menu resumes, it switches to the profile
		// tab.
		shadowOf(vitrinea).receiveResult(aTiendas.intent, Activity.RESULT_OK, null);
		assertTrue(vitrinea.isFinishing());
		shadowOf(camara).receiveResult(aVitrinea.intent, Activity.RESULT_OK, null);
		assertTrue(camara.isFinishing());
		shadowOf(menu).receiveResult(aCamara.intent, Activity.RESULT_OK, null);
		controlador.resume();
		ShadowLooper.idleMainLooper();
		assertEquals("perfil", ((TabHost) menu.findViewById(R.id.tabHostMenuPrincipal)).getCurrentTabTag());
		Fragment fotos = menu.getSupportFragmentManager().findFragmentByTag("perfil").getChildFragmentManager().findFragmentByTag("Fotos");
		StaggeredGridView grilla = (StaggeredGridView) fotos.getView().findViewById(R.id.grid_view);
		// This user's only post is the new one, so the "Fotos" grid on the profile must hold
		// exactly one item.
		Escenario.esperar(() -> grilla.getAdapter() != null && grilla.getAdapter().getCount() == 1);

		// Page 0 of the store's community catalog holds one post by this user. It has the same id
		// as the one on the profile, and its image bytes equal the uploaded file.
		ArrayList<Listado> enTienda = WSDeemeloTienda.getInstance().listarCatalogoComunidad(menu, yo.getToken(), tienda, 0);
		assertEquals(1, enTienda.size());
		assertEquals(yo.getEmail(), enTienda.get(0).getEmailfriend());
		assertEquals(enTienda.get(0).getId(), ((Listado) grilla.getAdapter().getItem(0)).getId());
		assertArrayEquals(Files.readAllBytes(subida.toPath()), bajar(enTienda.get(0).getImages()));
	}

	/** A camera photo, turned upright, for a store not listed: it is created where the map is tapped, then gets the photo. */
	@Test
	public void fotoDeCamaraCreaLaTiendaYSeSubeAElla() throws Exception {
		String ocupada = "Tienda Ocupada " + System.nanoTime();
		// This store is far from where the photo is taken. Its name is used only to try creating a
		// store that already exists.
		Escenario.tienda(Escenario.registrar("Otro Dueno"), ocupada, 5, 5);
		UsuarioDeemelo yo = Escenario.sesion("Cami Camara");
		// The flag is static and is only ever switched on by |=, so it is cleared before this
		// test's lookups.
		GeocoderFijo.enHiloPrincipal = false;
		ubicar(-20.25, -70.15);
		MenuPrincipalActivity menu = menu();
		tab(menu, 2).performClick();
		CamaraActivity camara = abrir(CamaraActivity.class, siguiente(menu));
		camara.findViewById(R.id.btnSacarFoto).performClick();
		IntentForResult captura = siguiente(camara);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, captura.intent.getAction());
		// Writes the photo where the capture intent's EXTRA_OUTPUT points and tags it as rotated
		// by 90 degrees, as a camera does.
		foto(new File(((Uri) captura.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), ExifInterface.ORIENTATION_ROTATE_90);
		shadowOf(camara).receiveResult(captura.intent, Activity.RESULT_OK, null);
		IntentForResult aVitrinea = siguiente(camara);
		File subida = new File(aVitrinea.intent.getStringExtra("foto"));
		Bitmap derecha = BitmapFactory.decodeFile(subida.getPath());
		// A 40x30 image rotated by 90 degrees becomes 30 wide and 40 high, which shows that it is
		// turned upright before upload.
		assertEquals(30, derecha.getWidth());
		assertEquals(40, derecha.getHeight());

		IntentForResult aTiendas = categoria(abrir(VitrineaCamara.class, aVitrinea), "jea", R.id.aceptar);
		ActivityListadoDeTiendas tiendas = abrir(ActivityListadoDeTiendas.class, aTiendas);
		Escenario.esperar(() -> ((ListView) tiendas.findViewById(R.id.lsTiendas)).getAdapter() != null);
		tiendas.findViewById(R.id.btnCrearNuevaTienda).performClick();
		IntentForResult aCrear = siguiente(tiendas);
		ActivityCrearTienda crear = abrir(ActivityCrearTienda.class, aCrear);
		EditText direccion = (EditText) crear.findViewById(R.id.txtDireccionTienda);
		// The create screen fills in the address from the device's fix through the Geocoder:
		// -20.25 and -70.15 give "Calle -20.25 -70.15".
		Escenario.esperar(() -> direccion.getText().toString().equals("Calle -20.25 -70.15"));
		((SupportMapFragment) crear.getSupportFragmentManager().findFragmentById(R.id.map)).getMap().clickMap(new LatLng(-20.3, -70.2));
		// Tapping the map looks up the address of the tapped point and replaces the one from the
		// fix.
		Escenario.esperar(() -> direccion.getText().toString().equals("Calle -20.3 -70.2"));
		// Neither address lookup ran on the main thread.
		assertFalse(GeocoderFijo.enHiloPrincipal);

		crear.findViewById(R.id.btnAgregarTienda).performClick();
		// An empty name is refused with a toast before any request is made.
		assertEquals("Ingrese nombre de la tienda", ShadowToast.getTextOfLatestToast());
		// A name already taken is refused: the screen says so and stays open
		((EditText) crear.findViewById(R.id.txtNombreTienda)).setText(ocupada);
		// A name already taken is refused by the server after the request.
		crear.findViewById(R.id.btnAgregarTienda).performClick();
		Escenario.quieto();
		assertEquals("No se pudo crear la tienda, intente nuevamente", ShadowToast.getTextOfLatestToast());
		assertFalse(Escenario.cargando());
		assertFalse(crear.isFinishing());
		String tienda = "Tienda Camara " + System.nanoTime();
		((EditText) crear.findViewById(R.id.txtNombreTienda)).setText(tienda);
		crear.findViewById(R.id.btnAgregarTienda).performClick();
		// With a new name, the store is created and the screen finishes with RESULT_OK.
		Escenario.esperar(crear::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(crear).getResultCode());
		shadowOf(tiendas).receiveResult(aCrear.intent, Activity.RESULT_OK, null);
		// On RESULT_OK from the create screen the list screen finishes too, and the photo is
		// uploaded to the new store.
		assertTrue(tiendas.isFinishing());

		UbicacionDeemelo alli = new UbicacionDeemelo();
		alli.setLatitud(-20.3);
		alli.setLongitud(-70.2);
		// The store nearest the tapped point is the new one, with the address geocoded for that
		// point.
		Tienda creada = WSDeemeloTienda.getInstance().listarTiendasCercanas(menu, yo.getToken(), alli).get(0);
		assertEquals(tienda, creada.getNombreTienda());
		assertEquals("Calle -20.3 -70.2", creada.getDirección());
		ArrayList<Listado> enTienda = WSDeemeloTienda.getInstance().listarCatalogoComunidad(menu, yo.getToken(), tienda, 0);
		assertEquals(1, enTienda.size());
		assertArrayEquals(Files.readAllBytes(subida.toPath()), bajar(enTienda.get(0).getImages()));
	}

	/** Backing out of each step, from the camera to the store creation, uploads nothing and leaves the tab as it was. */
	@Test
	public void cancelarEnCadaPasoNoEnviaNada() throws Exception {
		UsuarioDeemelo yo = Escenario.sesion("Nico Nada");
		ubicar(-30.0, -71.0);
		ActivityController<MenuPrincipalActivity> controlador = controladorMenu();
		MenuPrincipalActivity menu = controlador.get();
		tab(menu, 2).performClick();
		IntentForResult aCamara = siguiente(menu);
		controlador.pause();
		CamaraActivity camara = abrir(CamaraActivity.class, aCamara);
		// No folder for the photo can be made: its name leads into a file.
		File carpeta = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Deemelo");
		// The link points to a path inside an ordinary file, so no folder can ever be created
		// behind it.
		Files.createSymbolicLink(carpeta.toPath(), new File(File.createTempFile("archivo", ""), "Deemelo").toPath());
		camara.findViewById(R.id.btnSacarFoto).performClick();
		// The capture fails before any intent is sent: only the toast appears and nothing is
		// started.
		assertEquals("Lo siento! fallo la captura de imagen", ShadowToast.getTextOfLatestToast());
		assertNull(siguiente(camara));
		// Removing the link lets the next capture create its folder.
		Files.delete(carpeta.toPath());
		camara.findViewById(R.id.btnSacarFoto).performClick();
		shadowOf(camara).receiveResult(siguiente(camara).intent, Activity.RESULT_CANCELED, null);
		assertEquals("Foto Cancelada", ShadowToast.getTextOfLatestToast());
		camara.findViewById(R.id.btnFotoGaleria).performClick();
		IntentForResult galeria = siguiente(camara);
		shadowOf(camara).receiveResult(galeria.intent, Activity.RESULT_CANCELED, null);
		// A cancelled gallery pick starts nothing and shows no toast check here.
		assertNull(siguiente(camara));
		File texto = File.createTempFile("notas", ".txt");
		Files.write(texto.toPath(), "no es una foto".getBytes());
		shadowOf(camara).receiveResult(galeria.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media" + texto.getAbsolutePath())));
		// The .txt file is refused by its extension, which the toast repeats.
		assertEquals("Archivo no permitido.\n.txt", ShadowToast.getTextOfLatestToast());
		assertNull(siguiente(camara));
		// A photo only in the cloud whose stream cannot be opened.
		Robolectric.buildContentProvider(Medios.class).create("com.google.android.apps.photos.content");
		shadowOf(camara).receiveResult(galeria.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://com.google.android.apps.photos.content/0/1")));
		assertEquals("No se encontro la imagen seleccionada", ShadowToast.getTextOfLatestToast());
		assertNull(siguiente(camara));

		// With every refusal tested, a real gallery photo lets the flow go on to the later steps.
		File original = foto(File.createTempFile("galeria", ".jpg"), 0);
		shadowOf(camara).receiveResult(galeria.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media" + original.getAbsolutePath())));
		IntentForResult aVitrinea = siguiente(camara);
		VitrineaCamara vitrinea = abrir(VitrineaCamara.class, aVitrinea);
		ListView categorias = (ListView) vitrinea.findViewById(R.id.listViewVitrinea);
		ShadowLooper.idleMainLooper();
		categorias.performItemClick(categorias.getChildAt(0), 0, 0);
		// Back on the SI/NO dialog closes it without starting anything.
		ShadowDialog.getLatestDialog().onBackPressed();
		assertNull(siguiente(vitrinea));

		IntentForResult aTiendas = categoria(vitrinea, "fal", R.id.aceptar);
		ActivityListadoDeTiendas tiendas = abrir(ActivityListadoDeTiendas.class, aTiendas);
		Escenario.esperar(() -> ((ListView) tiendas.findViewById(R.id.lsTiendas)).getAdapter() != null);
		tiendas.findViewById(R.id.btnCrearNuevaTienda).performClick();
		IntentForResult aCrear = siguiente(tiendas);
		ActivityCrearTienda crear = abrir(ActivityCrearTienda.class, aCrear);
		// Each Back returns a code other than RESULT_OK to the screen below. That screen stays
		// open, so only the step the user left closes.
		crear.onBackPressed();
		shadowOf(tiendas).receiveResult(aCrear.intent, shadowOf(crear).getResultCode(), null);
		assertFalse(tiendas.isFinishing());
		tiendas.onBackPressed();
		shadowOf(vitrinea).receiveResult(aTiendas.intent, shadowOf(tiendas).getResultCode(), null);
		assertFalse(vitrinea.isFinishing());
		vitrinea.onBackPressed();
		shadowOf(camara).receiveResult(aVitrinea.intent, shadowOf(vitrinea).getResultCode(), null);
		assertFalse(camara.isFinishing());
		// Only the camera's cancel button finishes it. Its result code then goes back to the menu.
		camara.findViewById(R.id.btnCancelarFoto).performClick();
		assertTrue(camara.isFinishing());
		shadowOf(menu).receiveResult(aCamara.intent, shadowOf(camara).getResultCode(), null);
		controlador.resume();
		ShadowLooper.idleMainLooper();

		// The menu stays on the first tab, and the server lists no photos for this user.
		assertEquals("portada", ((TabHost) menu.findViewById(R.id.tabHostMenuPrincipal)).getCurrentTabTag());
		assertTrue(WSDeemelo.getInstance().listarFotos_Y_LoQuiero(menu, yo.getToken(), yo.getEmail(),
				WSDeemelo.LISTADO_FOTOS_LOQUIERO.LISTADO_FOTOS, 0).isEmpty());
	}

	/** With no location fix the stores for the photo still take typing, and creating one asks for the location. */
	@Test
	public void sinUbicacionLaListaDeTiendasPideActivarla() throws Exception {
		Escenario.sesion("Sara Sin Gps");
		LocationManager lm = (LocationManager) Escenario.ctx().getSystemService(Context.LOCATION_SERVICE);
		// The provider is enabled, but there is no last known fix.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// Built directly, with the category and photo extras that VitrineaCamara would send.
		ActivityListadoDeTiendas tiendas = Robolectric.buildActivity(ActivityListadoDeTiendas.class,
				new Intent(Escenario.ctx(), ActivityListadoDeTiendas.class).putExtra("categoria", "Bolso")
						.putExtra("foto", foto(File.createTempFile("dem_", ".jpg"), 0).getPath())).setup().get();
		((EditText) tiendas.findViewById(R.id.txtBusquedaPrenda)).setText("ca");
		tiendas.findViewById(R.id.btnCrearNuevaTienda).performClick();
		// Without a fix, the create button starts no activity; it asks for the location instead.
		assertNull(siguiente(tiendas));
		assertEquals("Ubicación", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	/** Answering "NO" (not in a store) uploads the photo at once under its category, with no store. */
	@Test
	public void fueraDeUnaTiendaLaFotoSeSubeSinTienda() throws Exception {
		UsuarioDeemelo yo = Escenario.sesion("Olga Otra");
		File foto = foto(File.createTempFile("dem_", ".jpg"), 0);
		VitrineaCamara vitrinea = Robolectric.buildActivity(VitrineaCamara.class,
				new Intent(Escenario.ctx(), VitrineaCamara.class).putExtra("foto", foto.getPath())).setup().get();
		// R.id.cancelar is the NO answer. It starts no activity, so categoria returns null and the
		// upload happens right away.
		assertNull(categoria(vitrinea, "sombrero", R.id.cancelar));
		Escenario.esperar(vitrinea::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(vitrinea).getResultCode());

		ArrayList<Listado> mias = WSDeemelo.getInstance().listarFotos_Y_LoQuiero(vitrinea, yo.getToken(), yo.getEmail(),
				WSDeemelo.LISTADO_FOTOS_LOQUIERO.LISTADO_FOTOS, 0);
		assertEquals(1, mias.size());
		// The post also appears in the Sombrero category, with the same id as in the user's own
		// list.
		assertTrue(WSDeemelo.getInstance().listarFotosVitrineaCategoria(vitrinea, yo.getToken(), "Sombrero", 0).stream()
				.anyMatch(l -> l.getId().equals(mias.get(0).getId())));
		assertArrayEquals(Files.readAllBytes(foto.toPath()), bajar(mias.get(0).getImages()));
	}

	/** The device's last known place, from its GPS. */
	private static void ubicar(double lat, double lng) {
		// Same setup as in TiendasTest: an enabled GPS provider whose last fix is this place,
		// stamped with the current time.
		LocationManager lm = (LocationManager) Escenario.ctx().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location aqui = new Location(LocationManager.GPS_PROVIDER);
		aqui.setLatitude(lat);
		aqui.setLongitude(lng);
		aqui.setTime(System.currentTimeMillis());
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, aqui);
	}

	/** A 40x30 JPEG, as a camera or the gallery leaves it, with that EXIF orientation (0: none). */
	private static File foto(File foto, int orientacion) throws Exception {
		// A 40 by 30 image in one colour, written as JPEG at quality 95. Native graphics mode
		// makes these real bytes.
		Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.rgb(200, 40, 90));
		try (OutputStream out = new FileOutputStream(foto)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
		}
		if (orientacion != 0) {
			// The EXIF tag is written only when an orientation is given; saveAttributes rewrites
			// the JPEG file in place.
			ExifInterface exif = new ExifInterface(foto.getPath());
			exif.setAttribute(ExifInterface.TAG_ORIENTATION, "" + orientacion);
			exif.saveAttributes();
		}
		return foto;
	}

	private static byte[] bajar(String url) throws Exception {
		// Reads the whole response body, so the comparison covers every byte the server stored.
		try (InputStream in = new URL(url).openStream()) {
			return in.readAllBytes();
		}
	}

	/** Narrows VitrineaCamara's categories by prefix, takes the first and answers SI (aceptar) or NO (cancelar). */
	private static IntentForResult categoria(VitrineaCamara vitrinea, String prefijo, int respuesta) {
		((EditText) vitrinea.findViewById(R.id.txtEnviarComentarioDetalle)).setText(prefijo);
		ListView categorias = (ListView) vitrinea.findViewById(R.id.listViewVitrinea);
		// Runs the looper so the filtered list is laid out before child 0 is clicked.
		ShadowLooper.idleMainLooper();
		categorias.performItemClick(categorias.getChildAt(0), 0, 0);
		// The answer button is looked up by id on the latest dialog, the one opened by the item
		// click.
		ShadowDialog.getLatestDialog().findViewById(respuesta).performClick();
		return siguiente(vitrinea);
	}

	private static IntentForResult siguiente(Activity activity) {
		// Takes the oldest activity started for a result that has not been taken yet, or null when
		// there is none. The assertNull checks depend on this.
		return shadowOf(activity).getNextStartedActivityForResult();
	}

	private static <T extends Activity> T abrir(Class<T> clase, IntentForResult pedido) {
		// Building from the original intent keeps its extras; setup runs the activity through
		// create, start and resume.
		return Robolectric.buildActivity(clase, pedido.intent).setup().get();
	}

	/** The Geocoder's answer everywhere: "Calle LAT LNG", Santiago, RM, Chile. */
	@Implements(Geocoder.class)
	public static class GeocoderFijo {
		/** Whether it was asked on the main thread, where a slow network freezes the screen. */
		static volatile boolean enHiloPrincipal;

		@Implementation
		protected List<Address> getFromLocation(double lat, double lng, int max) {
			// |= keeps the flag true once any lookup has run on the main thread, even if later
			// lookups run elsewhere.
			enHiloPrincipal |= Looper.getMainLooper().isCurrentThread();
			Address a = new Address(Locale.getDefault());
			// The first line is built from the doubles as printed. For example, -20.3 and -70.2
			// give "Calle -20.3 -70.2", the text the create-store test waits for.
			a.setAddressLine(0, "Calle " + lat + " " + lng);
			a.setAddressLine(1, "Santiago");
			a.setAddressLine(2, "RM");
			a.setAddressLine(3, "Chile");
			return Collections.singletonList(a);
		}
	}

	/**
	 * The media store: content://media/PATH has PATH as its DATA column; the file scan asked when a
	 * camera intent carries a file Uri answers with that file's Uri. Under another authority (a
	 * photos app's cloud photo) DATA is null, and no provider here opens a stream.
	 */
	public static class Medios extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] columnas, String seleccion, String[] args, String orden) {
			// Every query gets back one row with a single DATA column, whatever columns it asked
			// for.
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			cursor.addRow(new Object[] { MediaStore.AUTHORITY.equals(uri.getAuthority()) ? uri.getPath() : null });
			return cursor;
		}

		@Override
		public Bundle call(String metodo, String ruta, Bundle extras) {
			Bundle escaneo = new Bundle();
			// The answer to a scan request is the Uri of the file at the given path, under
			// EXTRA_STREAM.
			escaneo.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(ruta)));
			return escaneo;
		}

		@Override
		public String getType(Uri uri) {
			// Every Uri reports image/jpeg, the .txt file included. The refusal of that file
			// therefore comes from its name, not from this type.
			return "image/jpeg";
		}

		@Override
		public Uri insert(Uri uri, ContentValues valores) {
			return null;
		}

		@Override
		public int delete(Uri uri, String seleccion, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues valores, String seleccion, String[] args) {
			return 0;
		}
	}

	private static View tab(MenuPrincipalActivity menu, int i) {
		// Tab 1 is Vitrinea, tab 2 the camera and tab 4 the profile.
		return ((TabHost) menu.findViewById(R.id.tabHostMenuPrincipal)).getTabWidget().getChildAt(i);
	}

	private static MenuPrincipalActivity menu() {
		return controladorMenu().get();
	}

	/** The menu, past the first-run tutorial, on a device with a camera and a media store. */
	private static ActivityController<MenuPrincipalActivity> controladorMenu() {
		// Marks the tutorial as done, declares a camera and registers Medios under the media store
		// authority, all before the menu is set up.
		Util.getInstance().guardarMuestraTutorial(Escenario.ctx());
		shadowOf(Escenario.ctx().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		Robolectric.buildContentProvider(Medios.class).create(MediaStore.AUTHORITY);
		ActivityController<MenuPrincipalActivity> controlador = Robolectric.buildActivity(MenuPrincipalActivity.class).setup();
		// Runs the looper so that work posted while the menu was being set up is done before any
		// test taps a tab.
		ShadowLooper.idleMainLooper();
		return controlador;
	}
}
