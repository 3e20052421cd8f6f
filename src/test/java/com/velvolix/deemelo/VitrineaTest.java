package com.velvolix.deemelo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
import com.velvolix.deemelo.dto.UsuarioDeemelo;
import com.velvolix.deemelo.utils.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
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

	private static View tab(MenuPrincipalActivity menu, int i) {
		return ((TabHost) menu.findViewById(R.id.tabHostMenuPrincipal)).getTabWidget().getChildAt(i);
	}

	private static MenuPrincipalActivity menu() {
		Util.getInstance().guardarMuestraTutorial(Escenario.ctx());
		MenuPrincipalActivity menu = Robolectric.buildActivity(MenuPrincipalActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
		return menu;
	}
}
