/*
 * Drives the web-service clients WSDeemelo and WSDeemeloTient through whole user flows under
 * Robolectric: accounts and log-ins, posts and their listings, wants and comments, following and
 * ranking, stores and maps, notifications, and served images. Each test builds its own users,
 * stores and posts through Escenario, then checks what the clients return. The service keeps its
 * data between tests, so values are made unique with a shared counter, and assertions only look at
 * the test's own rows or at relative order. The private helpers at the end turn answers into id or
 * e-mail lists, so equality checks compare order as well as content.
 */
package com.velvolix.deemelo;

import static com.velvolix.deemelo.Escenario.ctx;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.velvolix.deemelo.dto.ComentariosProducto;
import com.velvolix.deemelo.dto.InformacionPerfilMenuTabs;
import com.velvolix.deemelo.dto.Listado;
import com.velvolix.deemelo.dto.MeGusta;
import com.velvolix.deemelo.dto.NotificacionesDeemelo;
import com.velvolix.deemelo.dto.PostImagen;
import com.velvolix.deemelo.dto.QuienSigo;
import com.velvolix.deemelo.dto.Tienda;
import com.velvolix.deemelo.dto.TiendaPersona;
import com.velvolix.deemelo.dto.UbicacionDeemelo;
import com.velvolix.deemelo.dto.UsuarioDeemelo;
import com.velvolix.deemelo.exception.NoAutentificadoException;
import com.velvolix.deemelo.utils.StringURL;
import com.velvolix.deemelo.ws.WSDeemelo;
import com.velvolix.deemelo.ws.WSDeemelo.LISTADO_FOTOS_LOQUIERO;
import com.velvolix.deemelo.ws.WSDeemelo.LISTADO_SEGUIDOR;
import com.velvolix.deemelo.ws.WSDeemelo.OPCION_MEGUSTA;
import com.velvolix.deemelo.ws.WSDeemeloTienda;
import com.velvolix.deemelo.ws.WSDeemeloTienda.LISTADO_TIENDAS_PERSONAS;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The stand-in web service through WSDeemelo and WSDeemeloTienda, called as the screens call them. */
@RunWith(RobolectricTestRunner.class)
public class WSDeemeloTest {

	/**
	 * Both clients come from getInstance, so every test shares the same two instances.
	 */
	private final WSDeemelo ws = WSDeemelo.getInstance();
	private final WSDeemeloTienda wst = WSDeemeloTienda.getInstance();
	/**
	 * Static counter appended to e-mails, aliases and names. It is static and only grows, so
	 * values stay distinct across all tests in the run even though the service keeps earlier rows.
	 */
	private static int unico;

	@Test
	public void cuentas() throws Exception {
		UsuarioDeemelo ana = Escenario.registrar("Ana Cuenta");
		// Registering an e-mail that already exists answers with an empty token rather than an
		// exception.
		assertEquals("", ws.registrarUsuario(ctx(), ana.getEmail(), "otra", "Ana").getToken());

		// Escenario.registrar signs users up with the password "clave1", which the log-ins below
		// rely on.
		UsuarioDeemelo porCorreo = ws.validaUsuarioLogin(ctx(), ana.getEmail(), "clave1");
		assertEquals(ana.getId(), porCorreo.getId());
		// A log-in issues a fresh token. The registration token stays valid, as the profile update
		// below still uses ana.getToken().
		assertNotEquals(ana.getToken(), porCorreo.getToken());
		// The user name works as a log-in key as well as the e-mail.
		assertEquals(ana.getId(), ws.validaUsuarioLogin(ctx(), ana.getUserName(), "clave1").getId());

		String alias = "anita" + (++unico);
		// The edit is made with the registration token and then read back with the log-in token.
		// This shows both tokens stay valid at once.
		UsuarioDeemelo editado = wst.actualizaDatosPerfil(ctx(), ana.getToken(), ana.getEmail(), alias, "Ana Pérez", "F", "http://ana.cl");
		assertEquals(alias, editado.getUserName());
		assertEquals("Ana Pérez", ws.obtenerInformacionPerfil(ctx(), porCorreo.getToken(), ana.getEmail()).getNombre());
		assertEquals("ok", wst.actualizaClavePerfil(ctx(), ana.getToken(), ana.getEmail(), "nueva2"));
		// After the password change, the old password fails even through the new alias, and the
		// new one succeeds.
		assertEquals("", ws.validaUsuarioLogin(ctx(), alias, "clave1").getToken());
		assertEquals(ana.getId(), ws.validaUsuarioLogin(ctx(), alias, "nueva2").getId());

		// Facebook: the first sign-in creates the account, the next finds it; an e-mail already registered finds that account.
		String correo = "fb" + (++unico) + "@deemelo.test";
		UsuarioDeemelo fb = ws.validaUsuarioLoginFacebook(ctx(), correo, "Fede Libro", "", "http://fb/img.png", "M", "fb" + unico, "tk");
		assertTrue(fb.getToken().length() > 0);
		assertEquals("Fede Libro", fb.getNombre());
		assertEquals("http://fb/img.png", fb.getRutaThumbnail());
		// A second Facebook sign-in with different name and picture returns the same id, so the
		// account is found by e-mail rather than created again.
		assertEquals(fb.getId(), ws.validaUsuarioLoginFacebook(ctx(), correo, "Fede", "", "", "M", "fb" + unico, "tk").getId());
		assertEquals(ana.getId(), ws.validaUsuarioLoginFacebook(ctx(), ana.getEmail(), "Ana", "", "", "F", "fbana" + unico, "tk").getId());
	}

	@Test
	public void claveErradaNoDaToken() throws Exception {
		UsuarioDeemelo bea = Escenario.registrar("Bea Clave");
		// A wrong password and an unknown e-mail fail in the same way, with an empty token and no
		// exception. The right password still works afterwards, so the failures did not lock the
		// account.
		assertEquals("", ws.validaUsuarioLogin(ctx(), bea.getEmail(), "clave2").getToken());
		assertEquals("", ws.validaUsuarioLogin(ctx(), "nadie" + (++unico) + "@deemelo.test", "clave1").getToken());
		assertTrue(ws.validaUsuarioLogin(ctx(), bea.getEmail(), "clave1").getToken().length() > 0);
	}

	/** Signs and spaces in the password reach the service as typed. */
	@Test
	public void claveConSignos() throws Exception {
		Escenario.servidor();
		// "a&b=c d" holds characters that would split or alter a form-encoded parameter if sent
		// raw.
		String correo = "signos" + (++unico) + "@deemelo.test", clave = "a&b=c d";
		assertTrue(ws.registrarUsuario(ctx(), correo, clave, "Sara Signos").getToken().length() > 0);
		assertTrue(ws.validaUsuarioLogin(ctx(), correo, clave).getToken().length() > 0);
		// Logging in with "a" fails, so the service stored the whole typed password and not a
		// truncated prefix.
		assertEquals("", ws.validaUsuarioLogin(ctx(), correo, "a").getToken());
	}

	/** With the service out of reach, a password change comes back as null, which the screen reads as failure. */
	@Test
	public void servicioCaidoDaNull() throws Exception {
		// Wraps the test context so every resource string looked up through it is a loopback
		// address on port 1. Any service URL the client builds from resources therefore cannot
		// connect.
		Context caido = new ContextWrapper(ctx()) {
			@Override
			public Resources getResources() {
				Resources r = super.getResources();
				return new Resources(r.getAssets(), r.getDisplayMetrics(), r.getConfiguration()) {
					@Override
					public String getString(int id) {
						return "http://127.0.0.1:1/ws?v=1";
					}
				};
			}
		};
		// The token and e-mail are never checked here, because the call fails before any answer
		// comes back.
		assertNull(wst.actualizaClavePerfil(caido, "t", "x@deemelo.test", "nueva"));
	}

	@Test
	public void tokenAjenoLanzaNoAutentificado() throws Exception {
		// "no-emitido" is a token the service never issued. Every listed call must throw rather
		// than return an empty result.
		UbicacionDeemelo aqui = ubicacion(0, 0);
		assertThrows(NoAutentificadoException.class, () -> ws.listarMasPopulares(ctx(), "no-emitido"));
		assertThrows(NoAutentificadoException.class, () -> ws.listarCercanos(ctx(), "no-emitido", aqui, 0));
		assertThrows(NoAutentificadoException.class, () -> ws.obtenerTotalNotificaciones(ctx(), "no-emitido"));
		assertThrows(NoAutentificadoException.class, () -> ws.obtenerPostImagen(ctx(), "no-emitido", "1"));
		assertThrows(NoAutentificadoException.class, () -> ws.denunciarPostImagen(ctx(), "no-emitido", "1", new StringURL("x"), "x"));
		assertThrows(NoAutentificadoException.class, () -> wst.listarTiendasCercanas(ctx(), "no-emitido", aqui));
		assertThrows(NoAutentificadoException.class, () -> wst.obtenerDatosTienda(ctx(), "no-emitido", "1"));
		// Clients that read "status" first get the answer's status back instead.
		assertEquals("error", wst.crearTiendaNueva(ctx(), "no-emitido", "Ws Ajena", "Calle", aqui, "A", "B", "C"));
	}

	@Test
	public void publicaciones() throws Exception {
		// Three posts go to one store: one shoe and two shirts with the same garment name, so
		// listings can be checked for both filters.
		UsuarioDeemelo duenia = Escenario.registrar("Dora Posts");
		String tienda = "Tienda Posts " + (++unico), polera = "polera" + unico;
		Escenario.tienda(duenia, tienda, -33.45, -70.66);
		Escenario.publicar(duenia, "Zapato" + unico, tienda);
		Escenario.publicar(duenia, "Polera" + unico, tienda);
		Escenario.publicar(duenia, "Polera" + unico, tienda);
		List<Listado> fotos = fotos(duenia);
		// The user's own listing comes newest first, so index 0 is the second "Polera" post.
		assertEquals(3, fotos.size());
		Listado ultima = fotos.get(0);
		assertEquals(duenia.getEmail(), ultima.getEmailfriend());

		PostImagen detalle = ws.obtenerPostImagen(ctx(), duenia.getToken(), ultima.getId());
		// The garment category comes back as the lower-case form of the published name, "Polera" +
		// unico giving "polera" + unico.
		assertEquals(polera, detalle.getCategoriaPrenda());
		assertEquals(tienda, detalle.getCategoriaTienda());
		// The store id is found through a store search by name, which assumes the name is unique.
		// The counter in the name ensures that.
		assertEquals(idTienda(duenia, tienda), detalle.getIdTienda());
		assertEquals(ultima.getImages(), detalle.getImagesUrl());

		// Filtering by the shirt category keeps only the two newest posts, in the same
		// newest-first order, across the three shirt listings.
		assertEquals(ids(fotos.subList(0, 2)), ids(ws.listarFotosVitrineaCategoria(ctx(), duenia.getToken(), polera, 0)));
		assertEquals(ids(fotos.subList(0, 2)), ids(wst.listarPrendasVitrinea(ctx(), duenia.getToken(), polera, 0)));
		// The store catalogue and the owner's look book hold all three posts.
		assertEquals(ids(fotos), ids(wst.listarCatalogoComunidad(ctx(), duenia.getToken(), tienda, 0)));
		assertEquals(ids(fotos), ids(wst.listarLookBookTienda(ctx(), duenia.getToken(), duenia.getEmail(), 0)));
		assertEquals(ids(fotos.subList(0, 2)), ids(wst.listarPrendasTienda(ctx(), duenia.getToken(), polera, 0, Integer.parseInt(detalle.getIdTienda()))));
		// The detail screen sends the store name with its spaces as %20.
		assertEquals(2, ws.obtenerOtrosProductosTienda(ctx(), duenia.getToken(), ultima.getId(), tienda.replace(" ", "%20")).size());

		UsuarioDeemelo otro = Escenario.registrar("Oto Posts");
		// Any user may report a post, but only its owner may delete it. The failed delete leaves
		// the post in place for the owner's delete that follows.
		assertEquals("OK", ws.denunciarPostImagen(ctx(), otro.getToken(), ultima.getId(), new StringURL("no es ropa"), otro.getEmail()));
		assertEquals("fail", ws.eliminarPostImagen(ctx(), otro.getToken(), ultima.getId(), otro.getEmail()));
		assertEquals("ok", ws.eliminarPostImagen(ctx(), duenia.getToken(), ultima.getId(), duenia.getEmail()));
		// After deleting index 0, the listing equals the two older posts, in their original order.
		assertEquals(ids(fotos.subList(1, 3)), ids(fotos(duenia)));

		// Nearby: posts of the stores nearest lat/lng first (far from the other tests' places).
		UsuarioDeemelo lejos = Escenario.registrar("Lia Lejos");
		String cerca = "Tienda Cerca " + unico, masLejos = "Tienda Lejos " + unico;
		// The farther store is created first and its post published second. Listing order
		// therefore differs from distance order, and the check can tell the two apart.
		Escenario.tienda(lejos, masLejos, 60.5, 100.5);
		Escenario.tienda(lejos, cerca, 60.1, 100.1);
		Escenario.publicar(lejos, "Gorro", cerca);
		Escenario.publicar(lejos, "Gorro", masLejos);
		// suyas is newest first: index 0 is the post in the farther store, index 1 the post in the
		// nearer one.
		List<Listado> suyas = fotos(lejos);
		// From (60, 100) the nearer store at (60.1, 100.1) ranks first. Only the first two entries
		// are compared because other tests' posts may follow them.
		assertEquals(List.of(suyas.get(1).getId(), suyas.get(0).getId()), ids(ws.listarCercanos(ctx(), lejos.getToken(), ubicacion(60, 100), 0).subList(0, 2)));
	}

	@Test
	public void quieroYComentarios() throws Exception {
		UsuarioDeemelo autor = Escenario.registrar("Alba Quiero"), fan = Escenario.registrar("Fani Quiero"), otra = Escenario.registrar("Olga Quiero");
		// An empty store name publishes without a store.
		Escenario.publicar(autor, "Falda", "");
		Escenario.publicar(autor, "Falda", "");
		List<Listado> fotos = fotos(autor);
		// Index 0 is the newer post, since listings come newest first.
		String nueva = fotos.get(0).getId(), vieja = fotos.get(1).getId();
		assertEquals("ok", ws.enviarMeGustaNoMeGustaProducto(ctx(), fan.getToken(), fan.getEmail(), vieja, OPCION_MEGUSTA.LO_QUIERO));
		ws.enviarMeGustaNoMeGustaProducto(ctx(), otra.getToken(), otra.getEmail(), vieja, OPCION_MEGUSTA.LO_QUIERO);
		ws.enviarMeGustaNoMeGustaProducto(ctx(), otra.getToken(), otra.getEmail(), nueva, OPCION_MEGUSTA.LO_QUIERO);
		// For vieja, fan asks: getMeGusta is fan's own want (1) and getWant the total from fan and
		// otra (2). For nueva fan has not asked, so getMeGusta is 0.
		MeGusta megusta = ws.obtenerMeGustaLoQuieroProducto(ctx(), fan.getToken(), vieja, fan.getEmail());
		assertEquals(1, megusta.getMeGusta());
		assertEquals(2, megusta.getWant());
		assertEquals(0, ws.obtenerMeGustaLoQuieroProducto(ctx(), fan.getToken(), nueva, fan.getEmail()).getMeGusta());
		// otra wanted vieja before nueva, and the wants list comes back with nueva first, the most
		// recent want first.
		assertEquals(List.of(nueva, vieja), ids(ws.listarFotos_Y_LoQuiero(ctx(), otra.getToken(), otra.getEmail(), LISTADO_FOTOS_LOQUIERO.LISTADO_LOQUIERO, 0)));

		List<String> populares = ids(ws.listarMasPopulares(ctx(), fan.getToken()));
		// vieja, with 2 wants, must rank before nueva, with 1. Only relative position is checked
		// because other tests' posts share the list.
		assertTrue(populares.indexOf(vieja) >= 0 && populares.indexOf(vieja) < populares.indexOf(nueva));

		// Withdrawing fan's want drops fan's flag to 0 and the total from 2 to 1.
		assertEquals("ok", ws.enviarMeGustaNoMeGustaProducto(ctx(), fan.getToken(), fan.getEmail(), vieja, OPCION_MEGUSTA.NO_LO_QUIERO));
		megusta = ws.obtenerMeGustaLoQuieroProducto(ctx(), fan.getToken(), vieja, fan.getEmail());
		assertEquals(0, megusta.getMeGusta());
		assertEquals(1, megusta.getWant());

		// A comment is sent already encoded by the screen; a reply is encoded by the client.
		String texto = "¡Qué linda falda!";
		// The comment id is kept to match the listing entry and to delete it later.
		String idComentario = ws.EnviarComentarioProducto(ctx(), fan.getToken(), nueva, fan.getNombre(), autor.getEmail(), StringURL.getEncodingUTF8(texto));
		String idRespuesta = ws.EnviarRespuestaComentarioProducto(ctx(), autor.getToken(), nueva, autor.getNombre(), autor.getEmail(), fan.getEmail(), "Gracias, está en oferta");
		List<ComentariosProducto> comentarios = ws.obtenerComentariosProducto(ctx(), otra.getToken(), nueva);
		assertEquals(2, comentarios.size());
		assertEquals(idComentario, comentarios.get(0).getComentarioId());
		// The text comes back decoded, equal to what was typed, so the service decodes the comment
		// once.
		assertEquals(texto, comentarios.get(0).getContenidoComentario());
		assertEquals(fan.getEmail(), comentarios.get(0).getEmailAutorComentario());
		// A plain comment has an empty recipient. A reply carries the e-mail and name of the user
		// it answers.
		assertEquals("", comentarios.get(0).getEmailDestinatario());
		assertEquals("Gracias, está en oferta", comentarios.get(1).getContenidoComentario());
		assertEquals(fan.getEmail(), comentarios.get(1).getEmailDestinatario());
		assertEquals(fan.getNombre(), comentarios.get(1).getNombreDestinatario());

		// Only the comment's author can delete it. After the delete, the reply alone remains and
		// moves to index 0.
		assertEquals("fail", ws.EliminarComentarioProducto(ctx(), otra.getToken(), idComentario));
		assertEquals("ok", ws.EliminarComentarioProducto(ctx(), fan.getToken(), idComentario));
		assertEquals(idRespuesta, ws.obtenerComentariosProducto(ctx(), otra.getToken(), nueva).get(0).getComentarioId());
		assertEquals(1, ws.obtenerComentariosProducto(ctx(), otra.getToken(), nueva).size());
	}

	@Test
	public void personas() throws Exception {
		UsuarioDeemelo yo = Escenario.registrar("Ines Sigue"), ella = Escenario.registrar("Eva Seguida"), el = Escenario.registrar("Elio Sigue");
		Escenario.publicar(ella, "Blusa", "");
		// Following is one-way: Ines follows Eva, but Eva is not reported as following Ines.
		assertEquals("ok", ws.seguirPerfilNoSeguir(ctx(), yo.getToken(), yo.getEmail(), ella.getEmail(), true));
		ws.seguirPerfilNoSeguir(ctx(), el.getToken(), el.getEmail(), ella.getEmail(), true);
		assertTrue(ws.validaSeguirPerfil(ctx(), yo.getToken(), yo.getEmail(), ella.getEmail()));
		assertFalse(ws.validaSeguirPerfil(ctx(), ella.getToken(), ella.getEmail(), yo.getEmail()));
		assertEquals(List.of(ella.getEmail()), correos(ws.obtenerListado_QuienSigo_QuienesMeSiguen(ctx(), yo.getToken(), yo.getEmail(), LISTADO_SEGUIDOR.QUIEN_SIGO)));
		// Eva's followers come back with Elio before Ines, although Ines followed first.
		assertEquals(List.of(el.getEmail(), yo.getEmail()), correos(ws.obtenerListado_QuienSigo_QuienesMeSiguen(ctx(), yo.getToken(), ella.getEmail(), LISTADO_SEGUIDOR.QUIENES_ME_SIGUEN)));
		// The following feed holds exactly the posts of the one followed user.
		assertEquals(ids(fotos(ella)), ids(ws.listarProductosSiguiendo(ctx(), yo.getToken(), yo.getEmail(), 0)));

		// Ranking: 10 a post, 5 a want received, 3 a follower, 1 a comment written.
		String post = fotos(ella).get(0).getId();
		ws.enviarMeGustaNoMeGustaProducto(ctx(), yo.getToken(), yo.getEmail(), post, OPCION_MEGUSTA.LO_QUIERO);
		// Eva comments on her own post, which counts toward her ranking as a comment written.
		ws.EnviarComentarioProducto(ctx(), ella.getToken(), post, ella.getNombre(), ella.getEmail(), "hola");
		InformacionPerfilMenuTabs cuenta = ws.obtenerInformacionPerfilTabs(ctx(), yo.getToken(), ella.getEmail());
		// Eva's tabs read 1 post, 1 want received, 0 following and 2 followers. Ines's own tabs
		// show the 1 want she gave.
		assertEquals(List.of("1", "1", "0", "2"), List.of(cuenta.getPostUser(), cuenta.getLikes(), cuenta.getSiguiendo(), cuenta.getSeguidores()));
		assertEquals("1", ws.obtenerInformacionPerfilTabs(ctx(), yo.getToken(), yo.getEmail()).getWant());
		// 22 = 1 post × 10 + 1 want × 5 + 2 followers × 3 + 1 comment × 1 = 10 + 5 + 6 + 1.
		assertEquals("22", ws.obtenerRanking(ctx(), yo.getToken(), ella.getEmail()));

		assertEquals("ok", ws.seguirPerfilNoSeguir(ctx(), yo.getToken(), yo.getEmail(), ella.getEmail(), false));
		assertFalse(ws.validaSeguirPerfil(ctx(), yo.getToken(), yo.getEmail(), ella.getEmail()));
		// After unfollowing, the following feed is empty, since Eva was the only user followed.
		assertEquals(0, ws.listarProductosSiguiendo(ctx(), yo.getToken(), yo.getEmail(), 0).size());

		// Search, paged by offset (20 a page).
		String raro = "Quirziano" + (++unico);
		// 21 people share the unusual name, one more than a page, so the second page must hold
		// exactly one.
		for (int i = 0; i < 21; i++) {
			Escenario.registrar(raro + " N" + i);
		}
		// The offset is passed as a string. Results come in registration order, so N0 opens the
		// first page and N20 the second.
		List<TiendaPersona> pagina = wst.obtenerListadoTiendasPersonas(ctx(), yo.getToken(), raro, LISTADO_TIENDAS_PERSONAS.PERSONAS, "0");
		assertEquals(20, pagina.size());
		assertEquals(raro + " N0", pagina.get(0).getNombre());
		List<TiendaPersona> resto = wst.obtenerListadoTiendasPersonas(ctx(), yo.getToken(), raro, LISTADO_TIENDAS_PERSONAS.PERSONAS, "20");
		assertEquals(1, resto.size());
		assertEquals(raro + " N20", resto.get(0).getNombre());
	}

	@Test
	public void tiendas() throws Exception {
		UsuarioDeemelo duenio = Escenario.registrar("Tito Tienda");
		String norte = "Ws Norte " + (++unico), sur = "Ws Sur " + unico;
		// The south store is created first so that nearest-first order differs from creation
		// order.
		Escenario.tienda(duenio, sur, -54.9, -67.9);
		Escenario.tienda(duenio, norte, -54.5, -67.5);
		// A second store with an existing name is refused with "fail", whatever its address and
		// location.
		assertEquals("fail", wst.crearTiendaNueva(ctx(), duenio.getToken(), norte, "Otra", ubicacion(0, 0), "A", "B", "C"));

		// From (-54.4, -67.4) the north store at (-54.5, -67.5) is nearer than the south one at
		// (-54.9, -67.9).
		List<Tienda> cercanas = wst.listarTiendasCercanas(ctx(), duenio.getToken(), ubicacion(-54.4, -67.4));
		assertEquals(List.of(norte, sur), List.of(cercanas.get(0).getNombreTienda(), cercanas.get(1).getNombreTienda()));
		Tienda una = wst.obtenerDatosTienda(ctx(), duenio.getToken(), cercanas.get(1).getId());
		assertEquals(sur, una.getNombreTienda());
		assertEquals(duenio.getEmail(), una.getEmailTienda());
		assertEquals(-54.9, Double.parseDouble(una.getLatitud()), 1e-9);
		// Escenario.tienda gives its stores the address "Calle 1".
		assertEquals("Calle 1", una.getDirección());

		// The lower-case query finds "Ws Sur …", so store search ignores case.
		List<TiendaPersona> halladas = wst.obtenerListadoTiendasPersonas(ctx(), duenio.getToken(), "ws sur " + unico, LISTADO_TIENDAS_PERSONAS.TIENDAS, "0");
		assertEquals(1, halladas.size());
		assertEquals(una.getId(), halladas.get(0).getId());
		assertEquals(duenio.getEmail(), halladas.get(0).getUsuarioEmail());

		// On the map: the stores holding that garment, nearest first.
		String cartera = "Cartera" + unico;
		Escenario.publicar(duenio, cartera, sur);
		Escenario.publicar(duenio, "Gorro", norte);
		// Only the south store holds the bag. The north store is left out even though it is nearer
		// and holds a post.
		List<Tienda> conCartera = wst.buscarPrendaTiendasCercanas(ctx(), duenio.getToken(), cartera, ubicacion(-54.4, -67.4));
		assertEquals(1, conCartera.size());
		assertEquals(una.getId(), conCartera.get(0).getId());
	}

	@Test
	public void notificaciones() throws Exception {
		UsuarioDeemelo autor = Escenario.registrar("Nora Notif"), fan = Escenario.registrar("Fito Notif");
		Escenario.publicar(autor, "Vestido", "");
		String post = fotos(autor).get(0).getId();
		// A user's own want on their own post adds no notification, so the count stays "0".
		ws.enviarMeGustaNoMeGustaProducto(ctx(), autor.getToken(), autor.getEmail(), post, OPCION_MEGUSTA.LO_QUIERO);
		assertEquals("0", ws.obtenerTotalNotificaciones(ctx(), autor.getToken()));

		ws.enviarMeGustaNoMeGustaProducto(ctx(), fan.getToken(), fan.getEmail(), post, OPCION_MEGUSTA.LO_QUIERO);
		ws.EnviarComentarioProducto(ctx(), fan.getToken(), post, fan.getNombre(), autor.getEmail(), "bonito");
		// The reply goes to fan, not to autor, so autor gets three notifications: the want, the
		// comment and the follow.
		ws.EnviarRespuestaComentarioProducto(ctx(), autor.getToken(), post, autor.getNombre(), autor.getEmail(), fan.getEmail(), "gracias");
		ws.seguirPerfilNoSeguir(ctx(), fan.getToken(), fan.getEmail(), autor.getEmail(), true);

		assertEquals("3", ws.obtenerTotalNotificaciones(ctx(), autor.getToken()));
		List<NotificacionesDeemelo> suyas = ws.obtenerListadoNotificaciones(ctx(), autor.getToken(), autor.getEmail());
		List<String> tipos = new ArrayList<>();
		for (NotificacionesDeemelo n : suyas) {
			tipos.add(n.getType());
			assertEquals(fan.getEmail(), n.getCallerEmail());
			assertEquals("0", n.getRead());
		}
		// Types come newest first, so the last entry is the want, whose target is the post.
		assertEquals(List.of("21", "12", "11"), tipos);
		assertEquals(post, suyas.get(2).getTargetId());

		// Only the recipient can mark a notification read. Marking one of three leaves an unread
		// count of "2", and the list keeps its order with the marked entry now "1".
		assertEquals("ok", ws.marcarNotificacionLeida(ctx(), autor.getToken(), suyas.get(1).getId()));
		assertEquals("fail", ws.marcarNotificacionLeida(ctx(), fan.getToken(), suyas.get(0).getId()));
		assertEquals("2", ws.obtenerTotalNotificaciones(ctx(), autor.getToken()));
		assertEquals("1", ws.obtenerListadoNotificaciones(ctx(), autor.getToken(), autor.getEmail()).get(1).getRead());

		// The reply appears as fan's newest notification, pointing at the same post.
		NotificacionesDeemelo respuesta = ws.obtenerListadoNotificaciones(ctx(), fan.getToken(), fan.getEmail()).get(0);
		assertEquals("13", respuesta.getType());
		assertEquals(post, respuesta.getTargetId());
	}

	@Test
	public void imagenesServidas() throws Exception {
		UsuarioDeemelo yo = Escenario.registrar("Ivo Imagen");
		File avatar = File.createTempFile("avatar", ".png");
		// A 5×3 bitmap, a size distinct from the published image's 8×8, so the two served files
		// cannot be confused.
		Bitmap rojo = Bitmap.createBitmap(5, 3, Bitmap.Config.ARGB_8888);
		try (java.io.OutputStream out = Files.newOutputStream(avatar.toPath())) {
			rojo.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		wst.subirFotoPerfil(ctx(), yo.getToken(), yo.getEmail(), avatar);
		String rutaAvatar = ws.obtenerInformacionPerfil(ctx(), yo.getToken(), yo.getEmail()).getRutaThumbnail();
		// The served avatar equals the uploaded file byte for byte, so it is stored without
		// re-encoding. A later log-in returns the same path.
		assertArrayEquals(Files.readAllBytes(avatar.toPath()), bajar(rutaAvatar));
		assertEquals(rutaAvatar, ws.validaUsuarioLogin(ctx(), yo.getEmail(), "clave1").getRutaThumbnail());

		Escenario.publicar(yo, "Polera", "");
		Listado foto = fotos(yo).get(0);
		byte[] png = bajar(foto.getImages());
		Bitmap leido = BitmapFactory.decodeByteArray(png, 0, png.length);
		// Escenario.publicar uploads an 8×8 PNG, which the served bytes decode back to.
		assertEquals(8, leido.getWidth());
		assertEquals(8, leido.getHeight());

		ws.eliminarPostImagen(ctx(), yo.getToken(), foto.getId(), yo.getEmail());
		// After the post is deleted, its image URL no longer answers 200.
		assertNull(bajar(foto.getImages()));
	}

	// ---- steps ----

	private List<Listado> fotos(UsuarioDeemelo u) throws Exception {
		// The user's own posts, first page (offset 0), newest first.
		return ws.listarFotos_Y_LoQuiero(ctx(), u.getToken(), u.getEmail(), LISTADO_FOTOS_LOQUIERO.LISTADO_FOTOS, 0);
	}

	private String idTienda(UsuarioDeemelo u, String nombre) throws Exception {
		// Takes the first search hit, so it relies on the store name being unique.
		return wst.obtenerListadoTiendasPersonas(ctx(), u.getToken(), nombre, LISTADO_TIENDAS_PERSONAS.TIENDAS, "0").get(0).getId();
	}

	/**
	 * Keeps the list order, so comparing two results with equals also checks their order.
	 */
	private static List<String> ids(List<Listado> l) {
		List<String> r = new ArrayList<>();
		for (Listado x : l) {
			r.add(x.getId());
		}
		return r;
	}

	private static List<String> correos(List<QuienSigo> l) {
		List<String> r = new ArrayList<>();
		for (QuienSigo x : l) {
			r.add(x.getEmail());
		}
		return r;
	}

	private static UbicacionDeemelo ubicacion(double lat, double lng) {
		UbicacionDeemelo u = new UbicacionDeemelo();
		u.setLatitud(lat);
		u.setLongitud(lng);
		return u;
	}

	/** The bytes served at url, or null when it answers other than 200. */
	private static byte[] bajar(String url) throws Exception {
		// The response code is read before the body, so a missing file gives null instead of the
		// exception getInputStream raises on error codes.
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		if (c.getResponseCode() != 200) {
			return null;
		}
		try (InputStream in = c.getInputStream()) {
			return in.readAllBytes();
		}
	}
}
