/*
 * Robolectric tests of MainActivity, the entry screen. With no stored session it shows the login
 * choices, and the first choice opens IniciarSesionActivity. With a session saved through Util it
 * starts MenuPrincipalActivity and finishes.
 */
package com.velvolix.deemelo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.velvolix.deemelo.utils.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * Native graphics for the whole class, so that drawing the window into a bitmap renders real
 * pixels.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

	/** Starts as the launcher does, shows the login choices and leaves a PNG of the screen. */
	@Test
	public void launcherShowsLoginChoices() throws Exception {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		// setup runs create, start and resume; try-with-resources closes the controller at the
		// end.
		try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcher).setup()) {
			ShadowLooper.idleMainLooper();
			MainActivity activity = controller.get();
			assertTrue(activity.findViewById(R.id.button2).isShown());
			assertTrue(activity.findViewById(R.id.imageButton1).isShown());
			assertTrue(activity.findViewById(R.id.btnLoginFacebook).isShown());

			View decor = activity.getWindow().getDecorView();
			// Sized from the decor view after layout; a zero width or height would make
			// createBitmap throw.
			Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
			decor.draw(new Canvas(bitmap));
			// The target directory under the working directory must already exist, or
			// FileOutputStream throws.
			File png = new File(System.getProperty("user.dir"), "target/main_activity.png");
			try (OutputStream out = new FileOutputStream(png)) {
				assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, out));
			}

			activity.findViewById(R.id.button2).performClick();
			assertEquals(IniciarSesionActivity.class.getName(),
					shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void storedSessionOpensMainMenu() {
		// This first activity is only created, not started; it serves as the context for saving
		// the session before the second instance starts.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).get();
		Util.getInstance().guardarTokenSesion(activity, "t1", "1", "a@b.c", "Ana", "", "", "ana",
				Util.TIPO_USUARIO.USUARIO_NORMAL);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		Intent next = shadowOf(controller.get()).getNextStartedActivity();
		assertNotNull(next);
		assertEquals(MenuPrincipalActivity.class.getName(), next.getComponent().getClassName());
		// The stored token is enough: the second instance starts the menu and finishes itself.
		assertTrue(controller.get().isFinishing());
	}
}
