package com.velvolix.deemelo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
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
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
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
import com.velvolix.deemelo.dto.Listado;
import com.velvolix.deemelo.dto.Tienda;
import com.velvolix.deemelo.dto.UsuarioDeemelo;
import com.velvolix.deemelo.utils.Util;
import com.velvolix.deemelo.ws.WSDeemeloTienda;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VitrineaTest {

	/** The Vitrinea tab: the search narrows the categories by prefix, one opens its posts and pages on. */
	@Test
	public void categoriaFiltradaMuestraSusFotosYPagina() throws Exception {
		UsuarioDeemelo yo = Escenario.sesion("Vera Vitrina");
		for (int i = 0; i < 21; i++) {
			Escenario.publicar(yo, "Impermeable", "");
		}
		MenuPrincipalActivity menu = menu();
		tab(menu, 1).performClick();
		ShadowLooper.idleMainLooper();
		Fragment vitrinea = menu.getSupportFragmentManager().findFragmentByTag("vitrinea");
		ListView categorias = (ListView) vitrinea.getView().findViewById(R.id.listViewVitrinea);
		assertEquals(65, categorias.getAdapter().getCount());

		EditText buscador = (EditText) vitrinea.getView().findViewById(R.id.txtEnviarComentarioDetalle);
		buscador.setText("BO");
		assertEquals(5, categorias.getAdapter().getCount());
		buscador.setText("imp");
		assertEquals(1, categorias.getAdapter().getCount());
		ShadowLooper.idleMainLooper();
		categorias.performItemClick(categorias.getChildAt(0), 0, 0);
		ShadowLooper.idleMainLooper();

		Fragment categoria = vitrinea.getChildFragmentManager().findFragmentByTag("vitrinea");
		assertTrue(categoria instanceof FragmentListarPorCategoria);
		assertEquals("Impermeable", ((TextView) categoria.getView().findViewById(R.id.txtNombreAvatarProductoDetalle)).getText().toString());
		StaggeredGridView grilla = (StaggeredGridView) categoria.getView().findViewById(R.id.grid_view);
		Escenario.esperar(() -> grilla.getAdapter() != null && grilla.getAdapter().getCount() >= 20);
		grilla.setSelection(grilla.getAdapter().getCount() - 1);
		Escenario.esperar(() -> grilla.getAdapter().getCount() == 21);
		ListAdapter fotos = grilla.getAdapter();
		for (int i = 0; i < 21; i++) {
			assertEquals(yo.getEmail(), ((Listado) fotos.getItem(i)).getEmailfriend());
		}

		categoria.getView().findViewById(R.id.btnMenuPopup).performClick();
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.col1));
		assertEquals(1, Util.getInstance().getColumnasListado(menu));
	}

	/** A gallery photo, through the camera tab, a category and a store nearby, reaches the server and the profile. */
	@Test
	public void fotoDeGaleriaSeSubeALaTiendaCercanaYSaleEnElPerfil() throws Exception {
		String tienda = "Tienda Galeria " + System.nanoTime();
		Escenario.tienda(Escenario.registrar("Dora Duena"), tienda, 12.5, -70.1);
		UsuarioDeemelo yo = Escenario.sesion("Gala Galeria");
		ubicar(12.5, -70.1);
		shadowOf(Escenario.ctx().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		ActivityController<MenuPrincipalActivity> controlador = controladorMenu();
		MenuPrincipalActivity menu = controlador.get();
		tab(menu, 2).performClick();
		IntentForResult aCamara = shadowOf(menu).getNextStartedActivityForResult();
		assertEquals(MenuPrincipalActivity.TAB_COD_CAMERA, aCamara.requestCode);
		controlador.pause();
		CamaraActivity camara = Robolectric.buildActivity(CamaraActivity.class, aCamara.intent).setup().get();

		camara.findViewById(R.id.btnFotoGaleria).performClick();
		IntentForResult galeria = shadowOf(camara).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, galeria.intent.getAction());
		Robolectric.buildContentProvider(Galeria.class).create("galeria");
		File original = foto(Color.rgb(200, 40, 90));
		shadowOf(camara).receiveResult(galeria.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://galeria" + original.getAbsolutePath())));
		IntentForResult aVitrinea = shadowOf(camara).getNextStartedActivityForResult();
		File subida = new File(aVitrinea.intent.getStringExtra("foto"));
		assertTrue(subida.length() > 0);

		VitrineaCamara vitrinea = Robolectric.buildActivity(VitrineaCamara.class, aVitrinea.intent).setup().get();
		((EditText) vitrinea.findViewById(R.id.txtEnviarComentarioDetalle)).setText("bols");
		ListView categorias = (ListView) vitrinea.findViewById(R.id.listViewVitrinea);
		ShadowLooper.idleMainLooper();
		categorias.performItemClick(categorias.getChildAt(0), 0, 0);
		ShadowDialog.getLatestDialog().findViewById(R.id.aceptar).performClick();
		IntentForResult aTiendas = shadowOf(vitrinea).getNextStartedActivityForResult();
		assertEquals("Bolso", aTiendas.intent.getStringExtra("categoria"));

		ActivityListadoDeTiendas tiendas = Robolectric.buildActivity(ActivityListadoDeTiendas.class, aTiendas.intent).setup().get();
		ListView lista = (ListView) tiendas.findViewById(R.id.lsTiendas);
		Escenario.esperar(() -> lista.getAdapter() != null && lista.getChildCount() > 0);
		assertEquals(tienda, ((Tienda) lista.getAdapter().getItem(0)).getNombreTienda());
		lista.getChildAt(0).performClick();
		Escenario.esperar(tiendas::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(tiendas).getResultCode());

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
		Escenario.esperar(() -> grilla.getAdapter() != null && grilla.getAdapter().getCount() == 1);

		ArrayList<Listado> enTienda = WSDeemeloTienda.getInstance().listarCatalogoComunidad(menu, yo.getToken(), tienda, 0);
		assertEquals(1, enTienda.size());
		assertEquals(yo.getEmail(), enTienda.get(0).getEmailfriend());
		assertEquals(enTienda.get(0).getId(), ((Listado) grilla.getAdapter().getItem(0)).getId());
		try (InputStream in = new URL(enTienda.get(0).getImages()).openStream()) {
			assertArrayEquals(Files.readAllBytes(subida.toPath()), in.readAllBytes());
		}
	}

	/** The device's last known place, from its GPS. */
	private static void ubicar(double lat, double lng) {
		LocationManager lm = (LocationManager) Escenario.ctx().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location aqui = new Location(LocationManager.GPS_PROVIDER);
		aqui.setLatitude(lat);
		aqui.setLongitude(lng);
		aqui.setTime(System.currentTimeMillis());
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, aqui);
	}

	/** A JPEG of one colour, as a camera or the gallery leaves it. */
	private static File foto(int color) throws Exception {
		File foto = File.createTempFile("galeria", ".jpg");
		Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		try (OutputStream out = new FileOutputStream(foto)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
		}
		return foto;
	}

	/** The gallery's provider: content://galeria/PATH has PATH as its media DATA column. */
	public static class Galeria extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] columnas, String seleccion, String[] args, String orden) {
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			cursor.addRow(new Object[] { uri.getPath() });
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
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
		return ((TabHost) menu.findViewById(R.id.tabHostMenuPrincipal)).getTabWidget().getChildAt(i);
	}

	private static MenuPrincipalActivity menu() {
		return controladorMenu().get();
	}

	private static ActivityController<MenuPrincipalActivity> controladorMenu() {
		Util.getInstance().guardarMuestraTutorial(Escenario.ctx());
		ActivityController<MenuPrincipalActivity> controlador = Robolectric.buildActivity(MenuPrincipalActivity.class).setup();
		ShadowLooper.idleMainLooper();
		return controlador;
	}
}
