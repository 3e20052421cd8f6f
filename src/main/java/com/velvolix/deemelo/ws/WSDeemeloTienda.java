/*
 * Wraps the app's HTTP web service. Each public method builds a GET or multipart POST URL from the
 * base address in R.string.web_service_deemelo, adding an op code, the token and URL-encoded
 * arguments. It sends that URL through leerServicioRest or leerServicioRestImage and maps the JSON
 * reply into Tienda, Listado, TiendaPersona or UsuarioDeemelo objects. The two private helpers
 * return the body text only on status 200 and null otherwise, and most methods pass that null
 * straight back. Records that fail to parse are logged and skipped, except when the failing object
 * carries status "error", which becomes a NoAutentificadoException carrying the server's desc
 * text.
 */
package com.velvolix.deemelo.ws;

import android.content.Context;

import com.velvolix.deemelo.R;
import com.velvolix.deemelo.dto.Listado;
import com.velvolix.deemelo.dto.Tienda;
import com.velvolix.deemelo.dto.TiendaPersona;
import com.velvolix.deemelo.dto.UbicacionDeemelo;
import com.velvolix.deemelo.dto.UsuarioDeemelo;
import com.velvolix.deemelo.exception.NoAutentificadoException;
import com.velvolix.deemelo.utils.StringURL;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WSDeemeloTienda {

	/**
	 * Picks both the op sent by obtenerListadoTiendasPersonas (buscartiendas or buscarpersonas)
	 * and which JSON fields it reads for each row.
	 */
	public enum LISTADO_TIENDAS_PERSONAS {
		TIENDAS, PERSONAS
	};

	/**
	 * Lazily created shared instance; the class holds no per-instance state, so it only saves
	 * allocations.
	 */
	private static WSDeemeloTienda instance;

	public WSDeemeloTienda() {
	}

	/**
	 * Checks and creates without locking, so two threads racing here could each build an instance;
	 * since instances carry no fields, either one serves the same calls.
	 */
	public static WSDeemeloTienda getInstance() {
		if (instance == null)
			instance = new WSDeemeloTienda();
		return instance;
	}

	/**
	 * Returns stores near ubicacion, one Tienda per array element: null when the request fails,
	 * otherwise the records that parsed, possibly none.
	 */
	public ArrayList<Tienda> listarTiendasCercanas(Context ctx,
			String tokenValue, UbicacionDeemelo ubicacion)
					throws NoAutentificadoException {
		ArrayList<Tienda> values = new ArrayList<Tienda>();
		String urlService = ctx.getResources().getString(
				R.string.web_service_deemelo);
		// Every parameter, the first included, is joined with "&", so the base URL from the
		// resource must already hold a query part for these to read as parameters; latitude and
		// longitude go in unencoded as their string forms.
		String token = "token=" + tokenValue;
		String metodo = "op=gettienda";
		String lat = "lat=" + ubicacion.getLatitud();
		String lng = "lng=" + ubicacion.getLongitud();
		String post = urlService + "&" + token + "&" + metodo + "&" + lat + "&"
				+ lng;
		String respuesta = leerServicioRest(post);
		if (respuesta == null)
			return null;

		try {
			// A reply that is not a JSON array, such as a single error object, fails here and the
			// outer catch returns the empty list.
			JSONArray respuestaJson = new JSONArray(respuesta);
			for (int i = 0; i < respuestaJson.length(); i++) {
				// getJSONObject sits outside the inner try, so a non-object element ends the loop
				// in the outer catch, returning the rows gathered so far.
				JSONObject jsonObj = respuestaJson.getJSONObject(i);
				Tienda valueAux = new Tienda();

				try {
					valueAux.setId(jsonObj.getString("ID"));
					valueAux.setNombreTienda(jsonObj.getString("display_name"));
					valueAux.setLatitud(jsonObj.getString("latitud"));
					valueAux.setLongitud(jsonObj.getString("longitud"));
					valueAux.setDirección(jsonObj.getString("direccion"));
					valueAux.setDisString(jsonObj.getString("distancia_km"));
					valueAux.setUrl(jsonObj.getString("url"));
					values.add(valueAux);
				} catch (Exception e) {
					// A record missing any field lands here; optString gives "" when status is
					// absent, so such a record is just logged and skipped and the loop goes on,
					// while status "error" aborts the whole call with desc as the exception
					// message.
					if (jsonObj.optString("status").equals("error")) {
						throw new NoAutentificadoException(
								jsonObj.getString("desc"));
					}
					e.printStackTrace();
				}
			}
			return values;
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return values;
	}

	/**
	 * Same flow as listarTiendasCercanas but against op buscarprendamapa, with the prenda text
	 * URL-encoded and the store id and name read from tienda_id and nombre.
	 */
	public ArrayList<Tienda> buscarPrendaTiendasCercanas(Context ctx,
			String tokenValue, String prenda, UbicacionDeemelo ubicacion)
					throws NoAutentificadoException {
		ArrayList<Tienda> values = new ArrayList<Tienda>();
		String urlService = ctx.getResources().getString(
				R.string.web_service_deemelo);
		String token = "token=" + tokenValue;
		String metodo = "op=buscarprendamapa";
		String prendaParam = "prenda=" + StringURL.getEncodingUTF8(prenda);
		String lat = "lat=" + ubicacion.getLatitud();
		String lng = "lng=" + ubicacion.getLongitud();

		String post = urlService + "&" + token + "&" + metodo + "&"
				+ prendaParam + "&" + lat + "&" + lng;
		String respuesta = leerServicioRest(post);
		if (respuesta == null)
			return null;

		try {
			JSONArray respuestaJson = new JSONArray(respuesta);
			for (int i = 0; i < respuestaJson.length(); i++) {
				JSONObject jsonObj = respuestaJson.getJSONObject(i);
				Tienda valueAux = new Tienda();

				try {
					valueAux.setId(jsonObj.getString("tienda_id"));
					valueAux.setNombreTienda(jsonObj.getString("nombre"));
					valueAux.setLatitud(jsonObj.getString("latitud"));
					valueAux.setLongitud(jsonObj.getString("longitud"));
					valueAux.setDirección(jsonObj.getString("direccion"));
					valueAux.setDisString(jsonObj.getString("distancia_km"));
					// This reply carries no url field, so an empty string is stored instead of
					// leaving it unset.
					valueAux.setUrl("");
					values.add(valueAux);
				} catch (Exception e) {
					if (jsonObj.optString("status").equals("error")) {
						throw new NoAutentificadoException(
								jsonObj.getString("desc"));
					}
					e.printStackTrace();
				}
			}
			return values;
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return values;
	}

	/**
	 * Pages through community catalogue posts for displayName; offset is sent as given, so paging
	 * depends on the caller passing the next value. Each element becomes a Listado built from id,
	 * author, emailfriend, images and ruta_thumbnail.
	 */
	public ArrayList<Listado> listarCatalogoComunidad(Context ctx,
			String tokenValue, String displayName, int offset)
					throws NoAutentificadoException {

		ArrayList<Listado> values = new ArrayList<Listado>();
		String urlService = ctx.getResources().getString(
				R.string.web_service_deemelo);
		String token = "token=" + tokenValue;
		String metodo = "op=catalogocomunidad";
		String display = "display_name="
				+ StringURL.getEncodingUTF8(displayName);
		String offSetParam = "offset=" + offset;

		String post = urlService + "&" + token + "&" + metodo + "&" + display
				+ "&" + offSetParam;
		String respuesta = leerServicioRest(post);
		if (respuesta == null)
			return null;

		try {
			JSONArray respuestaJson = new JSONArray(respuesta);
			for (int i = 0; i < respuestaJson.length(); i++) {
				JSONObject jsonObj = respuestaJson.getJSONObject(i);
				Listado valueAux = new Listado();

				try {
					valueAux.setId((jsonObj.getString("id")));
					valueAux.setAuthor(jsonObj.getString("author"));
					valueAux.setEmailfriend(jsonObj.getString("emailfriend"));
					valueAux.setImages(jsonObj.getString("images"));
					valueAux.setRuta_tumbnail(jsonObj
							.getString("ruta_thumbnail"));
					values.add(valueAux);
				} catch (Exception e) {
					if (jsonObj.optString("status").equals("error")) {
						throw new NoAutentificadoException(
								jsonObj.getString("desc"));
					}
					e.printStackTrace();
				}
			}
			return values;
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return values;
	}

	/**
	 * Fetches one store by id through the same op gettienda used for nearby stores, but reads the
	 * reply as a single JSON object rather than an array.
	 */
	public Tienda obtenerDatosTienda(Context ctx, String tokenValue, String id)
			throws NoAutentificadoException {
		Tienda values = new Tienda();
		String urlService = ctx.getResources().getString(
				R.string.web_service_deemelo);
		String token = "token=" + tokenValue;
		String metodo = "op=gettienda";
		String param = "idtienda=" + StringURL.getEncodingUTF8(id);

		String post = urlService + "&" + token + "&" + metodo + "&" + param;
		String respuesta = leerServicioRest(post);
		if (respuesta == null)
			return null;

		try {
			// If the body is not an object, the outer catch logs it and an empty Tienda, not null,
			// comes back.
			JSONObject jsonObj = new JSONObject(respuesta);
			try {
				values.setId(jsonObj.getString("ID"));
				values.setEmailTienda(jsonObj.getString("email_tienda"));
				values.setNombreTienda(jsonObj.getString("display_name"));
				values.setRutaThumbnail(jsonObj.getString("ruta_thumbnail"));
				values.setLatitud(jsonObj.getString("latitud"));
				values.setLongitud(jsonObj.getString("longitud"));
				values.setDirección(jsonObj.getString("direccion"));
				values.setUrl(jsonObj.getString("url"));
			} catch (Exception e) {
				e.printStackTrace();
				// Unlike the list methods this uses getString, so a failing reply without status
				// throws JSONException into the outer catch and the method returns the partly
				// filled Tienda. For example, a reply lacking only url keeps the seven fields set
				// before it.
				if (jsonObj.getString("status").equals("error")) {
					throw new NoAutentificadoException(
							jsonObj.getString("desc"));
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return values;
	}

	/**
	 * Lists a store's lookbook images by its email through op getpostlistimage, paged by offset,
	 * with the same row mapping and error handling as listarCatalogoComunidad.
	 */
	public ArrayList<Listado> listarLookBookTienda(Context ctx,
			String tokenValue, String email, int offset)
					throws NoAutentificadoException {
		ArrayList<Listado> values = new ArrayList<Listado>();
		String urlService = ctx.getResources().getString(
				R.string.web_service_deemelo);
		String token = "token=" + tokenValue;
		String metodo = "op=getpostlistimage";
		String emailParam = "email=" + StringURL.getEncodingUTF8(email);
		String offSetParam = "offset=" + offset;

		String post = urlService + "&" + token + "&" + metodo + "&"
				+ emailParam + "&" + offSetParam;
		String respuesta = leerServicioRest(post);
		if (respuesta == null)
			return null;

		try {
			JSONArray respuestaJson = new JSONArray(respuesta);
			for (int i = 0; i < respuestaJson.length(); i++) {
				JSONObject jsonObj = respuestaJson.getJSONObject(i);
				Listado valueAux = new Listado();

				try {
					valueAux.setId((jsonObj.getString("id")));
					valueAux.setAuthor(jsonObj.getString("author"));
					valueAux.setEmailfriend((jsonObj.getString("emailfriend")));
					valueAux.setImages(jsonObj.getString("images"));
					valueAux.setRuta_tumbnail(jsonObj
							.getString("ruta_thumbnail"));
					values.add(valueAux);
				} catch (Exception e) {
					if (jsonObj.optString("status").equals("error")) {
						throw new NoAutentificadoException(
								jsonObj.getString("desc"));
					}
					e.printStackTrace();
				}
			}
			return values;
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return values;
	}

	/**
	 * Searches showcase garments by terms; tax, tipo and the coordinates are fixed in every
	 * request, so only terms and offset vary between calls.
	 */
	public ArrayList<Listado> listarPrendasVitrinea(Context ctx,
			String tokenValue, String terms, int offset)
					throws NoAutentificadoException {
		ArrayList<Listado> values = new ArrayList<Listado>();
		String urlService = ctx.getResources().getString(
				R.string.web_service_deemelo);
		String token = "token=" + tokenValue;
		String metodo = "op=getresultvitrinea";
		String termsParam = "terms=" + StringURL.getEncodingUTF8(terms);
		String tax = "tax=prenda";
		String tipo = "tipo=popular";
		String lat = "lat=0.000000";
		String lng = "lng=0.000000";

		String offSetParam = "offset=" + offset;

		String post = urlService + "&" + token + "&" + metodo + "&"
				+ termsParam + "&" + tax + "&" + tipo + "&" + lat + "&" + lng
				+ "&" + offSetParam;

		String respuesta = leerServicioRest(post);
		// Lista vacia ante un fallo: quien la llama no revisa null
		if (respuesta == null)
			return values;

		try {
			JSONArray respuestaJson = new JSONArray(respuesta);
			for (int i = 0; i < respuestaJson.length(); i++) {
				JSONObject jsonObj = respuestaJson.getJSONObject(i);
				Listado valueAux = new Listado();

				try {
					valueAux.setId((jsonObj.getString("id")));
					valueAux.setAuthor(jsonObj.getString("author"));
					valueAux.setEmailfriend((jsonObj.getString("emailfriend")));
					valueAux.setImages(jsonObj.getString("images"));
					valueAux.setRuta_tumbnail(jsonObj
							.getString("ruta_thumbnail"));
					values.add(valueAux);
				} catch (Exception e) {
					if (jsonObj.optString("status").equals("error")) {
						throw new NoAutentificadoException(
								jsonObj.getString("desc"));
					}
					e.printStackTrace();
				}
			}
			return values;
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return values;
	}

	/**
	 * Lists a store's garments for one category; tiendaId and offset are appended as plain
	 * integers, and each row's id comes from post_id rather than id.
	 */
	public ArrayList<Listado> listarPrendasTienda(Context ctx,
			String tokenValue, String prenda, int offset, int tiendaId)
					throws NoAutentificadoException {
		ArrayList<Listado> values = new ArrayList<Listado>();
		String urlService = ctx.getResources().getString(
				R.string.web_service_deemelo);
		String token = "token=" + tokenValue;
		String metodo = "op=getpostprendatienda";
		String prenda_param = "prenda=" + StringURL.getEncodingUTF8(prenda);
		String tienda_id = "tienda_id=" + tiendaId;

		String offSetParam = "offset=" + offset;

		String post = urlService + "&" + token + "&" + metodo + "&"
				+ prenda_param + "&" + offSetParam + "&" + tienda_id;

		String respuesta = leerServicioRest(post);
		if (respuesta == null)
			return null;

		try {
			JSONArray respuestaJson = new JSONArray(respuesta);
			for (int i = 0; i < respuestaJson.length(); i++) {
				JSONObject jsonObj = respuestaJson.getJSONObject(i);
				Listado valueAux = new Listado();

				try {
					valueAux.setId((jsonObj.getString("post_id")));
					valueAux.setAuthor(jsonObj.getString("author"));
					valueAux.setEmailfriend((jsonObj.getString("emailfriend")));
					valueAux.setImages(jsonObj.getString("images"));
					valueAux.setRuta_tumbnail(jsonObj
							.getString("ruta_thumbnail"));
					values.add(valueAux);
				} catch (Exception e) {
					if (jsonObj.optString("status").equals("error")) {
						throw new NoAutentificadoException(
								jsonObj.getString("desc"));
					}
					e.printStackTrace();
				}
			}
			return values;
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return values;
	}

	/**
	 * Searches stores or people depending on tipoBusqueda; offset arrives as a String and goes
	 * into the URL unencoded, so it has to be URL-safe text such as "20".
	 */
	public ArrayList<TiendaPersona> obtenerListadoTiendasPersonas(
			Context ctx, String tokenValue, String search,
			LISTADO_TIENDAS_PERSONAS tipoBusqueda, String offset)
					throws NoAutentificadoException {
		ArrayList<TiendaPersona> values = new ArrayList<TiendaPersona>();
		String urlService = ctx.getResources().getString(
				R.string.web_service_deemelo);
		String token = "token=" + tokenValue;
		String metodo;
		if (tipoBusqueda == LISTADO_TIENDAS_PERSONAS.TIENDAS) {
			metodo = "op=buscartiendas";
		} else {
			metodo = "op=buscarpersonas";
		}
		String param = "search=" + StringURL.getEncodingUTF8(search);
		String paramOffset = "offset=" + offset;
		String post = urlService + "&" + token + "&" + metodo + "&" + param
				+ "&" + paramOffset;
		String respuesta = leerServicioRest(post);
		if (respuesta == null)
			return null;

		try {
			JSONArray respuestaJson = new JSONArray(respuesta);
			for (int i = 0; i < respuestaJson.length(); i++) {
				JSONObject jsonObj = respuestaJson.getJSONObject(i);

				try {
					TiendaPersona aux = new TiendaPersona();
					// Store rows use ID and get an empty thumbnail; person rows take their id from
					// facebook_id and also read ruta_thumbnail, so a person row without that field
					// is skipped.
					if (tipoBusqueda == LISTADO_TIENDAS_PERSONAS.TIENDAS) {
						aux.setId(jsonObj.getString("ID"));
						aux.setUsuarioEmail(jsonObj.getString("user_email"));
						aux.setNombre(jsonObj.getString("display_name"));
						aux.setRutaThumbnail("");
					} else {
						aux.setId(jsonObj.getString("facebook_id"));
						aux.setUsuarioEmail(jsonObj.getString("user_email"));
						aux.setNombre(jsonObj.getString("display_name"));
						aux.setRutaThumbnail(jsonObj
								.getString("ruta_thumbnail"));
					}
					values.add(aux);
				} catch (Exception e) {
					// Here the stack trace is printed before the status check, so even rows that
					// end in NoAutentificadoException are logged.
					e.printStackTrace();
					if (jsonObj.optString("status").equals("error")) {
						throw new NoAutentificadoException(
								jsonObj.getString("desc"));
					}
				}

			}

			return values;
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return values;
	}

	/**
	 * Sends profile changes via op updateperfil and maps the reply into a UsuarioDeemelo, taking
	 * the email from the correo field.
	 */
	public UsuarioDeemelo actualizaDatosPerfil(Context ctx,
			String tokenValue, String email, String userName, String nombre,
			String sexo, String url) throws NoAutentificadoException {
		UsuarioDeemelo values = new UsuarioDeemelo();
		String urlService = ctx.getResources().getString(
				R.string.web_service_deemelo);
		String token = "token=" + tokenValue;
		String metodo = "op=updateperfil";
		String emailParam = "email=" + StringURL.getEncodingUTF8(email);
		String userNameParam = "username="
				+ StringURL.getEncodingUTF8(userName);
		String nombreParam = "nombre=" + StringURL.getEncodingUTF8(nombre);
		String sexoParam = "sexo=" + StringURL.getEncodingUTF8(sexo);
		String urlParam = "url=" + StringURL.getEncodingUTF8(url);
		String post = urlService + "&" + token + "&" + metodo + "&"
				+ emailParam + "&" + userNameParam + "&" + nombreParam + "&"
				+ nombreParam + "&" + sexoParam + "&" + urlParam;
		// The try also spans the request, but leerServicioRest turns its own failures into null,
		// so only JSON parsing reaches the catch below. The result is null on a failed request, or
		// an empty or partly filled UsuarioDeemelo when the reply is unreadable or short of
		// fields.
		try {
			String respuesta = leerServicioRest(post);
			if (respuesta == null)
				return null;
			JSONObject jsonObj = new JSONObject(respuesta);
			try {
				values.setUserName(jsonObj.getString("username"));
				values.setNombre(jsonObj.getString("nombre"));
				values.setUrl(jsonObj.getString("url"));
				values.setEmail(jsonObj.getString("correo"));
			} catch (Exception e) {
				e.printStackTrace();
				// As in obtenerDatosTienda, a reply missing status throws again here into the
				// outer catch, and the partly filled user is returned.
				if (jsonObj.getString("status").equals("error")) {
					throw new NoAutentificadoException(
							jsonObj.getString("desc"));
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return values;
	}

	/**
	 * Changes the password through op updatepassword and returns the reply's status text: null on
	 * a failed request, and "" when the body is not a JSON object or lacks status.
	 */
	public String actualizaClavePerfil(Context ctx, String tokenValue,
			String email, String newClave) throws NoAutentificadoException {
		String values = "";
		String urlService = ctx.getResources().getString(
				R.string.web_service_deemelo);
		String token = "token=" + tokenValue;
		String metodo = "op=updatepassword";
		String emailParam = "email=" + StringURL.getEncodingUTF8(email);
		String newpass = "newpass=" + StringURL.getEncodingUTF8(newClave);
		String post = urlService + "&" + token + "&" + metodo + "&"
				+ emailParam + "&" + newpass;
		String respuesta = leerServicioRest(post);
		if (respuesta == null)
			return null;
		try {
			JSONObject jsonObj = new JSONObject(respuesta);
			try {
				// A reply such as {"status":"error","desc":"x"} does not raise here, because
				// getString succeeds and "error" is returned as the value, so callers must test
				// the string. The catch below is reached only when status is missing, and then its
				// own getString fails into the outer catch.
				values = jsonObj.getString("status");
			} catch (Exception e) {
				e.printStackTrace();
				if (jsonObj.getString("status").equals("error")) {
					throw new NoAutentificadoException(
							jsonObj.getString("desc"));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return values;
	}

	/**
	 * Uploads a profile picture as a multipart POST through op cambiarimagen and returns the raw
	 * reply body unparsed, so no JSON error is turned into an exception here.
	 */
	public String subirFotoPerfil(Context ctx, String tokenValue,
			String email, File imagen) throws NoAutentificadoException {

		String urlService = ctx.getResources().getString(
				R.string.web_service_deemelo);
		String token = "token=" + tokenValue;
		String metodo = "op=cambiarimagen";
		String emailParam = "email=" + StringURL.getEncodingUTF8(email);
		// "file=" has an empty value in the query; the image itself travels in the multipart part
		// named file that leerServicioRestImage builds.
		String file = "file=";

		String post = urlService + "&" + token + "&" + metodo + "&"
				+ emailParam + "&" + file;

		String respuesta = leerServicioRestImage(post, imagen);
		// "" ante un fallo: quien la llama solo cierra su espera con un valor
		if (respuesta == null)
			return "";

		return respuesta;
	}

	/**
	 * Uploads a product photo through op upload, tagged with the owner's email, a lowercased
	 * category and the store. It returns the reply's status text, with the same status handling as
	 * actualizaClavePerfil.
	 */
	public String subirFotoProducto(Context ctx, String tokenValue,
			String email, String categoria, String tienda, File imagen)
					throws NoAutentificadoException {

		String values = "";
		// The upload reads from a new File built from imagen's absolute path, so a relative imagen
		// is resolved against the working directory at this point.
		File aux = new File(imagen.getAbsolutePath());

		String urlService = ctx.getResources().getString(
				R.string.web_service_deemelo);
		String token = "token=" + tokenValue;
		String metodo = "op=upload";
		String emailParam = "email=" + StringURL.getEncodingUTF8(email);
		// Lowercasing happens before encoding, so for example "Zapatos" is sent as prenda=zapatos.
		String prendaParam = "prenda="
				+ StringURL.getEncodingUTF8(categoria.toLowerCase());
		String tiendaParam = "tienda=" + StringURL.getEncodingUTF8(tienda);
		String file = "file=";

		String post = urlService + "&" + token + "&" + metodo + "&"
				+ emailParam + "&" + prendaParam + "&" + tiendaParam + "&"
				+ file;

		String respuesta = leerServicioRestImage(post, aux);
		// "" ante un fallo, como ante una respuesta ilegible
		if (respuesta == null)
			return values;
		try {
			JSONObject jsonObj = new JSONObject(respuesta);
			try {
				values = jsonObj.getString("status");
			} catch (Exception e) {
				e.printStackTrace();
				if (jsonObj.getString("status").equals("error")) {
					throw new NoAutentificadoException(
							jsonObj.getString("desc"));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return values;

	}

	/**
	 * Registers a new store through op ingresartienda. The coordinates go under lat and lon, not
	 * lng as elsewhere, and are unencoded, while the text fields are URL-encoded; the status
	 * string is returned as in actualizaClavePerfil.
	 */
	public String crearTiendaNueva(Context ctx, String tokenValue,
			String nombreTienda, String direccion, UbicacionDeemelo ubicacion,
			String ciudad, String region, String pais)
					throws NoAutentificadoException {
		String values = "";
		String urlService = ctx.getResources().getString(
				R.string.web_service_deemelo);
		String token = "token=" + tokenValue;
		String metodo = "op=ingresartienda";
		String nomTienda = "nom=" + StringURL.getEncodingUTF8(nombreTienda);
		String dirParam = "dir=" + StringURL.getEncodingUTF8(direccion);
		String lat = "lat=" + ubicacion.getLatitud();
		String lng = "lon=" + ubicacion.getLongitud();
		String ciu = "ciu=" + StringURL.getEncodingUTF8(ciudad);
		String pro = "pro=" + StringURL.getEncodingUTF8(ciudad);
		String reg = "reg=" + StringURL.getEncodingUTF8(region);
		String paisParam = "pais=" + StringURL.getEncodingUTF8(pais);

		String post = urlService + "&" + token + "&" + metodo + "&" + nomTienda
				+ "&" + dirParam + "&" + lat + "&" + lng + "&" + ciu + "&"
				+ pro + "&" + reg + "&" + paisParam;

		String respuesta = leerServicioRest(post);
		// "" ante un fallo, como ante una respuesta ilegible
		if (respuesta == null)
			return values;
		try {
			JSONObject jsonObj = new JSONObject(respuesta);
			try {
				values = jsonObj.getString("status");
			} catch (Exception e) {
				e.printStackTrace();
				if (jsonObj.getString("status").equals("error")) {
					throw new NoAutentificadoException(
							jsonObj.getString("desc"));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return values;
	}

	/**
	 * Performs a blocking GET with a fresh DefaultHttpClient per call and returns the body only
	 * for status exactly 200. For example, a 204 or 500 reply yields null just like a network
	 * error.
	 */
	private String leerServicioRest(String post) {
		StringBuilder stringBuilder = new StringBuilder();
		HttpClient client = new DefaultHttpClient();
		HttpGet httGet = new HttpGet(post);

		try {
			// This is a blocking network call; on Android it has to run off the main thread.
			HttpResponse response = client.execute(httGet);
			StatusLine statusLine = response.getStatusLine();
			int statusCode = statusLine.getStatusCode();
			if (statusCode == 200) {
				HttpEntity entity = response.getEntity();
				InputStream content = entity.getContent();
				// No charset is passed, so InputStreamReader decodes with the platform default.
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(content));

				String line;
				// readLine strips line breaks and they are not re-added, so a multi-line body
				// comes back as one joined line; JSON parses the same without them.
				while ((line = reader.readLine()) != null) {
					stringBuilder.append(line);
				}

			} else {
				// Un estado distinto de 200 o un error de red da null, no un texto a leer como JSON
				return null;
			}
		} catch (ClientProtocolException cp) {
			return null;
		} catch (IOException ie) {
			return null;
		} finally {
			// Runs on every path, including the early null returns, and only after the body has
			// been fully read, so the connection is released once the string is built.
			client.getConnectionManager().shutdown();
		}
		return stringBuilder.toString();
	}

	/**
	 * Same pattern as leerServicioRest but as a multipart POST that carries image in a part named
	 * file, with the query parameters still in the URL.
	 */
	private String leerServicioRestImage(String post, File image) {
		HttpClient client = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(post);
		StringBuilder stringBuilder = new StringBuilder();
		// resultado starts as "" but every path that reaches the final return sets it to null, so
		// callers see either the body or null.
		String resultado = "";

		try {
			MultipartEntity entity = new MultipartEntity(
					HttpMultipartMode.BROWSER_COMPATIBLE);

			// Declares the part as image/jpg whatever the file holds. The file is read when
			// execute sends the entity, so a missing file surfaces as an IOException and therefore
			// as null.
			ContentBody contentBody = new FileBody(image, "image/jpg");
			entity.addPart("file", contentBody);
			httpPost.setEntity(entity);
			HttpResponse response = client.execute(httpPost);

			StatusLine statusLine = response.getStatusLine();
			int statusCode = statusLine.getStatusCode();

			if (statusCode == 200) {
				HttpEntity entityAux = response.getEntity();
				InputStream content = entityAux.getContent();
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(content));

				String line;
				while ((line = reader.readLine()) != null) {
					stringBuilder.append(line);
				}
				// Returning inside the try still passes through finally, so the client is shut
				// down after the body is read.
				return stringBuilder.toString();
			} else {
				resultado = null;
			}
		} catch (ClientProtocolException cp) {
			resultado = null;
		} catch (IOException ie) {
			resultado = null;
		} finally {
			client.getConnectionManager().shutdown();
		}

		return resultado;
	}
}
