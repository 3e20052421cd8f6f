/*
 * Wraps the app's remote web service: each public method builds a GET URL by appending a token, an
 * op name and query parameters to the web_service_deemelo string resource, fetches it through
 * leerServicioRest, and maps the JSON reply onto DTOs, lists, strings or a boolean. Every request
 * blocks the calling thread and opens and closes its own HTTP client, so no connection state is
 * shared; the only shared state is the lazily created singleton. Network failures and non-200
 * replies come back from leerServicioRest as plain text that fails JSON parsing, so callers then
 * get the method's default value rather than an exception. Most token-taking methods raise
 * NoAutentificadoException, carrying the reply's desc text, when a reply they cannot map carries
 * status "error".
 */
package com.velvolix.deemelo.ws;

import android.content.Context;

import com.velvolix.deemelo.R;
import com.velvolix.deemelo.dto.ComentariosProducto;
import com.velvolix.deemelo.dto.InformacionPerfil;
import com.velvolix.deemelo.dto.InformacionPerfilMenuTabs;
import com.velvolix.deemelo.dto.Listado;
import com.velvolix.deemelo.dto.MeGusta;
import com.velvolix.deemelo.dto.NotificacionesDeemelo;
import com.velvolix.deemelo.dto.PostImagen;
import com.velvolix.deemelo.dto.ProductosTienda;
import com.velvolix.deemelo.dto.QuienSigo;
import com.velvolix.deemelo.dto.UbicacionDeemelo;
import com.velvolix.deemelo.dto.UsuarioDeemelo;
import com.velvolix.deemelo.exception.NoAutentificadoException;
import com.velvolix.deemelo.utils.StringURL;

import java.io.BufferedReader;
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
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WSDeemelo {

	/**
	 * The only field; it holds no request data, so one instance serves every call and each result
	 * depends only on that method's arguments.
	 */
	private static WSDeemelo instance;

	/**
	 * Creates the instance on the first call and returns that same object on every later call.
	 */
	public static WSDeemelo getInstance() {
		if (instance == null) {
			instance = new WSDeemelo();
		}
		return instance;
	}
	
	/**
	 * Requests op=maspopulares with no paging parameter and turns each array element into a
	 * Listado, keeping only entries whose images string is longer than five characters.
	 */
	public ArrayList<Listado> listarMasPopulares(Context ctx, String tokenValue) throws NoAutentificadoException {
		ArrayList<Listado> values = new ArrayList<Listado>();
		String urlService = ctx.getResources().getString(R.string.web_service_deemelo);
		String token = "token=" + tokenValue;
		String metodo = "op=maspopulares";
		// Each parameter is joined with '&' straight onto the resource string and no '?' is added
		// here, so the query must continue whatever that resource already ends with.
		String post = urlService + "&" + token + "&"
				+ metodo;
		String respuesta = leerServicioRest(post);
		try {
			// A reply that is not a JSON array throws here and jumps to the fallback below; this
			// includes the plain-text failure strings from leerServicioRest.
			JSONArray respuestaJson = new JSONArray(respuesta);
			for (int i = 0; i < respuestaJson.length(); i++) {
				// An element that is not an object makes getJSONObject throw JSONException, which
				// leaves the loop, so the entries collected before it are what gets returned.
				JSONObject jsonObj = respuestaJson.getJSONObject(i);
				Listado valueAux = new Listado();
				try {
					// A missing key aborts only this entry, because the inner catch takes over and
					// the loop moves on to the next element.
					valueAux.setId(jsonObj.getString("id"));
					valueAux.setAuthor(jsonObj.getString("author"));
					valueAux.setEmailfriend(jsonObj.getString("emailfriend"));
					valueAux.setImages(jsonObj.getString("images"));
					valueAux.setRuta_tumbnail(jsonObj.getString("ruta_thumbnail"));
					
					// The length test drops short image values: a 5-character images string is
					// skipped, a 6-character one is kept.
					if(valueAux.getImages().length()>5)
					{
						values.add(valueAux);
					}
					
				} catch (Exception e) {
					// optString gives an empty string when status is absent, so an ordinary
					// incomplete item is logged and skipped. An element whose status is "error"
					// instead raises NoAutentificadoException with its desc text.
					if (jsonObj.optString("status").equals("error")) {
						throw new NoAutentificadoException(jsonObj.getString("desc"));
					}					
					e.printStackTrace();
				}
			}
			return values;
		} catch (JSONException e) {
			try {
				// Unlike the other listing methods, this one re-reads a non-array reply as a
				// single object, so a top-level status "error" becomes NoAutentificadoException.
				// Any other reply that is not an array returns the empty list.
				JSONObject jsonObj = new JSONObject(respuesta);
				if (jsonObj.getString("status").equals("error")) {
					throw new NoAutentificadoException(jsonObj.getString("desc"));
				}	
				e.printStackTrace();
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			e.printStackTrace();
		}
		return values;
	}
	
	
	/**
	 * Sends op=getpostlistimageamigos with the given email and offset, then applies the same
	 * mapping, image-length filter and per-item error check as listarMasPopulares.
	 */
	public ArrayList<Listado> listarProductosSiguiendo(Context ctx, String tokenValue,
			String email, int offset) throws NoAutentificadoException {
		ArrayList<Listado> values = new ArrayList<Listado>();
		String urlService = ctx
				.getResources()
				.getString(R.string.web_service_deemelo);
		String token = "token=" + tokenValue;
		String metodo = "op=getpostlistimageamigos";
		String emailParam = "email="+email;
		String offsetParam = "offset="+offset;
		String post = urlService + "&" + token + "&"
				+ metodo + "&"+emailParam+"&"+offsetParam;
		String respuesta = leerServicioRest(post);
		try {
			// A reply that is one error object rather than an array is not re-read here. Its
			// JSONException is only logged, so such a reply yields an empty list instead of
			// NoAutentificadoException.
			JSONArray respuestaJson = new JSONArray(respuesta);
			for (int i = 0; i < respuestaJson.length(); i++) {
				JSONObject jsonObj = respuestaJson.getJSONObject(i);
				Listado valueAux = new Listado();
				try {
					valueAux.setId(jsonObj.getString("id"));
					valueAux.setAuthor(jsonObj.getString("author"));
					valueAux.setEmailfriend(jsonObj.getString("emailfriend"));
					valueAux.setImages(jsonObj.getString("images"));
					valueAux.setRuta_tumbnail(jsonObj.getString("ruta_thumbnail"));
					
					if(valueAux.getImages().length()>5)
					{
						values.add(valueAux);
					}
					
				} catch (Exception e) {
					
					if (jsonObj.optString("status").equals("error")) {
						throw new NoAutentificadoException(jsonObj.getString("desc"));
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
	 * ubicacion must be non-null; its latitude and longitude go into lat and lng through plain
	 * string concatenation, followed by the offset.
	 */
	public ArrayList<Listado> listarCercanos(Context ctx, String tokenValue, UbicacionDeemelo ubicacion, int offset) throws NoAutentificadoException {
		ArrayList<Listado> values = new ArrayList<Listado>();
		String urlService = ctx
				.getResources()
				.getString(R.string.web_service_deemelo);
		String token = "token=" + tokenValue;
		String metodo = "op=prendascercanas";
		String latitud = "lat="+ubicacion.getLatitud();
		String longitud = "lng="+ubicacion.getLongitud();
		String offSetParam = "offset="+offset;
		String post = urlService + "&" + token + "&"
				+ metodo+"&"+latitud+"&"+longitud+"&"+offSetParam;
		String respuesta = leerServicioRest(post);
		try {
			JSONArray respuestaJson = new JSONArray(respuesta);
			for (int i = 0; i < respuestaJson.length(); i++) {
				JSONObject jsonObj = respuestaJson.getJSONObject(i);
				Listado valueAux = new Listado();
				try {
					valueAux.setId(jsonObj.getString("id"));
					valueAux.setAuthor(jsonObj.getString("author"));
					valueAux.setEmailfriend(jsonObj.getString("emailfriend"));
					valueAux.setImages(jsonObj.getString("images"));
					valueAux.setRuta_tumbnail(jsonObj.getString("ruta_thumbnail"));
					// Same filter as the other listings: an images value must be at least six
					// characters long to be kept.
					if(valueAux.getImages().length()>5)
					{
						values.add(valueAux);
					}
					
				} catch (Exception e) {					
					if (jsonObj.optString("status").equals("error")) {
						throw new NoAutentificadoException(jsonObj.getString("desc"));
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
	 * Chooses which op listarFotos_Y_LoQuiero sends; both values share one request shape and one
	 * parser.
	 */
	public enum LISTADO_FOTOS_LOQUIERO{
		LISTADO_FOTOS, LISTADO_LOQUIERO
	}
	
	/**
	 * Fetches one page of either listing for the given email, depending on the enum value. Items
	 * are mapped and filtered exactly as in listarMasPopulares, and offset is passed through
	 * unchanged.
	 */
	public ArrayList<Listado> listarFotos_Y_LoQuiero(Context ctx, String tokenValue, String email,LISTADO_FOTOS_LOQUIERO listado, int offset) throws NoAutentificadoException{
		ArrayList<Listado> values = new ArrayList<Listado>();
		String urlService = ctx.getResources().getString(R.string.web_service_deemelo);
		String token = "token=" + tokenValue;
		String metodo = "";
		// Any value other than LISTADO_FOTOS, including null, falls into the else branch and
		// requests op=getloquiero.
		if(listado==LISTADO_FOTOS_LOQUIERO.LISTADO_FOTOS)
		{
			metodo = "op=getpostlistimage";
		}else{			
			metodo = "op=getloquiero";
		}		
		String emailParam = "email="+email;
		String paramPagina = "offset="+offset;
		String post = urlService + "&" + token + "&"
				+ metodo+"&"+emailParam+"&"+paramPagina;
		String respuesta = leerServicioRest(post);
		try {
			JSONArray respuestaJson = new JSONArray(respuesta);
			for (int i = 0; i < respuestaJson.length(); i++) {
				JSONObject jsonObj = respuestaJson.getJSONObject(i);
				Listado valueAux = new Listado();
				try {
					valueAux.setId(jsonObj.getString("id"));
					valueAux.setAuthor(jsonObj.getString("author"));
					valueAux.setEmailfriend(jsonObj.getString("emailfriend"));
					valueAux.setImages(jsonObj.getString("images"));
					valueAux.setRuta_tumbnail(jsonObj.getString("ruta_thumbnail"));
					// Validando imagenes con menos de 6 caracteres
					if(valueAux.getImages().length()>5)
					{
						values.add(valueAux);
					}					
					
				} catch (Exception e) {					
					if (jsonObj.optString("status").equals("error")) {
						throw new NoAutentificadoException(jsonObj.getString("desc"));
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
	 * Searches with terms appended exactly as given, plus the offset, and tax is always fixed to
	 * prenda. Results pass through the same per-item mapping and six-character images filter.
	 */
	public ArrayList<Listado> listarFotosVitrineaCategoria(Context ctx, String tokenValue, String terms, int offset) throws NoAutentificadoException{
		ArrayList<Listado> values = new ArrayList<Listado>();
		String urlService = ctx.getResources().getString(R.string.web_service_deemelo);
		String token = "token=" + tokenValue;
		String metodo = "op=getresultvitrinea";
		String termsParam = "terms="+terms;
		String paramPagina = "offset="+offset;
		String tax = "tax=prenda";
		String post = urlService + "&" + token + "&"
				+ metodo+"&"+termsParam+"&"+paramPagina+"&"+tax;
		String respuesta = leerServicioRest(post);
		try {
			JSONArray respuestaJson = new JSONArray(respuesta);
			for (int i = 0; i < respuestaJson.length(); i++) {
				JSONObject jsonObj = respuestaJson.getJSONObject(i);
				Listado valueAux = new Listado();
				try {
					valueAux.setId(jsonObj.getString("id"));
					valueAux.setAuthor(jsonObj.getString("author"));
					valueAux.setEmailfriend(jsonObj.getString("emailfriend"));
					valueAux.setImages(jsonObj.getString("images"));
					valueAux.setRuta_tumbnail(jsonObj.getString("ruta_thumbnail"));
					// Validando imagenes con menos de 6 caracteres
					if(valueAux.getImages().length()>5)
					{
						values.add(valueAux);
					}					
					
				} catch (Exception e) {
					// Here the stack trace is printed before the status check, so error elements
					// are logged too; the outcome otherwise matches the other listings.
					e.printStackTrace();
					if (jsonObj.optString("status").equals("error")) {
						throw new NoAutentificadoException(jsonObj.getString("desc"));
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
	 * Fills one PostImagen from a single JSON object by reading its fields in order. A missing key
	 * stops the reading there, so every field after it keeps whatever value the new PostImagen
	 * started with.
	 */
	public PostImagen obtenerPostImagen(Context ctx, String tokenValue, String id) throws NoAutentificadoException{
		PostImagen values = new PostImagen();		
		String urlService = ctx.getResources().getString(R.string.web_service_deemelo);
		String token = "token=" + tokenValue;
		String metodo = "op=getpostimage";
		String param = "id="+id;
		String post = urlService + "&" + token + "&"
				+ metodo+"&"+param;
		String respuesta = leerServicioRest(post);
				try {
					JSONObject jsonObj = new JSONObject(respuesta);
					try {
						values.setRole(jsonObj.getString("role"));
						values.setDireccion(jsonObj.getString("direccion"));
						values.setIdTienda(jsonObj.getString("ID_tienda"));
						values.setCiudad(jsonObj.getString("ciudad"));
						values.setEmail(jsonObj.getString("emailfriend"));
						values.setCountPost(jsonObj.getString("post_author"));
						values.setNombre(jsonObj.getString("nombre"));
						values.setCategoriaPrenda(jsonObj.getString("prendacat"));
						values.setCategoriaTienda(jsonObj.getString("tiendacat"));
						values.setCountComment(jsonObj.getString("comment_count"));
						values.setImagesUrl(jsonObj.getString("images"));
						values.setImagesThumbnail(jsonObj.getString("ruta_thumbnail"));
					} catch (Exception e) {
						e.printStackTrace();
						// getString is used instead of optString here: when status is absent it
						// throws JSONException, which the outer catch logs, and the partly filled
						// PostImagen is still returned.
						if (jsonObj.getString("status").equals("error")) {
							throw new NoAutentificadoException(jsonObj.getString("desc"));
						}	
					}
			} catch (JSONException e) {
				e.printStackTrace();
		    }
		return values;
	}
	
	/**
	 * Returns the reply's status string. A status of "error" is read successfully and handed back
	 * as the text "error". A reply that is not an object, or that has no status, gives null.
	 */
	public String eliminarPostImagen(Context ctx, String tokenValue, String id, String email) throws NoAutentificadoException{
		String values = null;
		String urlService = ctx.getResources().getString(R.string.web_service_deemelo);
		String token = "token=" + tokenValue;
		String metodo = "op=eliminarpost";
		String param = "post_id="+id;
		String emailParam = "email="+email;
		String post = urlService + "&" + token + "&"
				+ metodo+"&"+param+"&"+emailParam;
		String respuesta = leerServicioRest(post);
				try {
					JSONObject jsonObj = new JSONObject(respuesta);
					try {
						values = jsonObj.getString("status");
					} catch (Exception e) {
						e.printStackTrace();
						if (jsonObj.getString("status").equals("error")) {
							throw new NoAutentificadoException(jsonObj.getString("desc"));
						}	
					}
			} catch (JSONException e) {
				e.printStackTrace();
		    }
		return values;
	}

	/**
	 * An empty reply body counts as success and yields "OK". A non-empty body is parsed as an
	 * object: status "error" ends in NoAutentificadoException, and any other reply leaves the
	 * result null.
	 */
	public String denunciarPostImagen(Context ctx, String tokenValue, String id, StringURL motivo, String email) throws NoAutentificadoException{
		String values = null;
		String urlService = ctx.getResources().getString(R.string.web_service_deemelo);
		String token = "token=" + tokenValue;
		String metodo = "op=denunciarimagen";
		String param = "post_id="+id;
		String motivoParam = "motivo="+motivo.getValue();
		String emailParam = "email=" + email;
		String post = urlService + "&" + token + "&"
				+ metodo+"&"+param+"&"+motivoParam+"&"+emailParam;
		String respuesta = leerServicioRest(post);
				try {
					if(respuesta.equals(""))
					{
						//Denuncia exitosa						
						values ="OK";
					}else{
						JSONObject jsonObj = new JSONObject(respuesta);
						try {
							// If this throw is caught by the handler below, that handler repeats
							// the same check, so an error reply still ends in
							// NoAutentificadoException. A missing status makes both getString
							// calls fail, and the outer catch then returns null.
							if (jsonObj.getString("status").equals("error")) {
								throw new NoAutentificadoException(jsonObj.getString("desc"));
							}	
						} catch (Exception e) {
							e.printStackTrace();
							if (jsonObj.getString("status").equals("error")) {
								throw new NoAutentificadoException(jsonObj.getString("desc"));
							}	
						}
						
					}					
			} catch (JSONException e) {
				e.printStackTrace();
		    }
		return values;
	}	
	
	/**
	 * Lists other products for the given id and tienda. Each element becomes a ProductosTienda
	 * built from images, author and post_id, and incomplete elements are skipped.
	 */
	public ArrayList<ProductosTienda> obtenerOtrosProductosTienda(Context ctx, String tokenValue, String id, String tienda) throws NoAutentificadoException{
		ArrayList<ProductosTienda> values = new  ArrayList<ProductosTienda>();
		String urlService = ctx.getResources().getString(R.string.web_service_deemelo);
		String token = "token=" + tokenValue;
		String metodo = "op=otrosprotienda";
		String param = "id="+id;
		String paramTienda = "tienda="+tienda;		
		String post = urlService + "&" + token + "&"
				+ metodo+"&"+param+"&"+paramTienda;
		String respuesta = leerServicioRest(post);
				try {
					JSONArray respuestaJson = new JSONArray(respuesta);
					for (int i = 0; i < respuestaJson.length(); i++) {
						JSONObject jsonObj = respuestaJson.getJSONObject(i);
						try {
							ProductosTienda aux = new ProductosTienda();
							aux.setImagesURL(jsonObj.getString("images"));
							// The author field feeds setNombre.
							aux.setNombre(jsonObj.getString("author"));
							// post_id is read with getInt, so an item whose post_id cannot be
							// converted to an int is skipped like any other incomplete item.
							aux.setPostId(jsonObj.getInt("post_id"));
							values.add(aux);
						} catch (Exception e) {
							e.printStackTrace();
							if (jsonObj.optString("status").equals("error")) {
								throw new NoAutentificadoException(jsonObj.getString("desc"));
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
	 * Reads the megusta and want counts as ints. If want is missing, the megusta value already
	 * stored remains. If status is then also absent, the outer catch returns this partly filled
	 * MeGusta.
	 */
	public MeGusta obtenerMeGustaLoQuieroProducto(Context ctx, String tokenValue, String id, String email) throws NoAutentificadoException{
		MeGusta value = new MeGusta();
		String urlService = ctx.getResources().getString(R.string.web_service_deemelo);
		String token = "token=" + tokenValue;
		String metodo = "op=megustaloquiero";
		String param = "post_id="+id;
		String paramEmail = "email="+email;
		String post = urlService + "&" + token + "&"
				+ metodo+"&"+param+"&"+paramEmail;
		String respuesta = leerServicioRest(post);
				try {
					JSONObject jsonObj = new JSONObject(respuesta);
					try {
						value.setMeGusta(jsonObj.getInt("megusta"));
						value.setWant(jsonObj.getInt("want"));
					} catch (Exception e) {
						e.printStackTrace();
						if (jsonObj.getString("status").equals("error")) {
							throw new NoAutentificadoException(jsonObj.getString("desc"));
						}	
					}
			} catch (JSONException e) {
				e.printStackTrace();
		    }
		return value;
	}
	
	/**
	 * Chooses between op=loquiero and op=noloquiero in enviarMeGustaNoMeGustaProducto.
	 */
	public enum OPCION_MEGUSTA{
		LO_QUIERO, NO_LO_QUIERO
	}
	
	/**
	 * Returns the reply's status string, which starts as an empty string rather than null, so an
	 * unparseable reply gives "". A status of "error" is returned as text rather than thrown.
	 */
	public String enviarMeGustaNoMeGustaProducto(Context ctx, String tokenValue,String email, String postId, OPCION_MEGUSTA opcion) throws NoAutentificadoException{
		String value = "";
		String urlService = ctx.getResources().getString(R.string.web_service_deemelo);
		String token = "token=" + tokenValue;
		String metodo = "";
		if(opcion==OPCION_MEGUSTA.LO_QUIERO)
		{
			metodo	= "op=loquiero";
		}else{
			// NO_LO_QUIERO and a null opcion both land here.
			metodo = "op=noloquiero";
		}		
		String param = "post_id="+postId;
		String paramEmail = "email="+email;
		String post = urlService + "&" + token + "&"
				+ metodo+"&"+paramEmail+"&"+param;
		String respuesta = leerServicioRest(post);
				try {
					JSONObject jsonObj = new JSONObject(respuesta);
					try {
						value = jsonObj.getString("status");						
					} catch (Exception e) {
						e.printStackTrace();
						if (jsonObj.getString("status").equals("error")) {
							throw new NoAutentificadoException(jsonObj.getString("desc"));
						}	
					}
			} catch (JSONException e) {
				e.printStackTrace();
		    }
		return value;
	}
	
	/**
	 * Maps each comment element into a ComentariosProducto using eight keys. An element missing
	 * any key is dropped, unless it carries status "error", which raises NoAutentificadoException.
	 */
	public ArrayList<ComentariosProducto> obtenerComentariosProducto(Context ctx, String tokenValue, String id) throws NoAutentificadoException{
		ArrayList<ComentariosProducto> values = new  ArrayList<ComentariosProducto>();
		String urlService = ctx.getResources().getString(R.string.web_service_deemelo);
		String token = "token=" + tokenValue;
		String metodo = "op=getcomentario";
		String param = "post_id="+id;
		String post = urlService + "&" + token + "&"
				+ metodo+"&"+param;
		String respuesta = leerServicioRest(post);
				try {
					JSONArray respuestaJson = new JSONArray(respuesta);
					for (int i = 0; i < respuestaJson.length(); i++) {
						JSONObject jsonObj = respuestaJson.getJSONObject(i);
						try {
							ComentariosProducto aux = new ComentariosProducto();
							aux.setComentarioAutor(jsonObj.getString("comment_author"));
							aux.setContenidoComentario(jsonObj.getString("comment_content"));
							aux.setEmailAutorComentario(jsonObj.getString("comment_author_email"));
							aux.setEmailDestinatario(jsonObj.getString("destinatary_email"));
							aux.setImageThumbnail(jsonObj.getString("ruta_thumbnail"));
							aux.setNombreDestinatario(jsonObj.getString("destinatary_name"));
							aux.setUserId(jsonObj.getString("comment_user_ID"));
							aux.setComentarioId(jsonObj.getString("comment_ID"));						
							values.add(aux);
						} catch (Exception e) {
							e.printStackTrace();
							if (jsonObj.optString("status").equals("error")) {
								throw new NoAutentificadoException(jsonObj.getString("desc"));
							}	
						}
					}
					return values;
			} catch (JSONException e) {
				e.printStackTrace();
		    }
		return values;
	}
	
	public enum LISTADO_SEGUIDOR{
		QUIEN_SIGO, QUIENES_ME_SIGUEN
	}
	
	/**
	 * Picks the op from tipoSeguidor. Any value other than QUIEN_SIGO, null included, requests
	 * op=quienesmesiguen.
	 */
	public ArrayList<QuienSigo> obtenerListado_QuienSigo_QuienesMeSiguen(Context ctx, String tokenValue, String email, LISTADO_SEGUIDOR tipoSeguidor) throws NoAutentificadoException{
		ArrayList<QuienSigo> values = new  ArrayList<QuienSigo>();
		String urlService = ctx.getResources().getString(R.string.web_service_deemelo);
		String token = "token=" + tokenValue;
		String metodo = "";
		if(tipoSeguidor==LISTADO_SEGUIDOR.QUIEN_SIGO)
		{
			metodo = "op=quienessigo";
		}else{
			metodo = "op=quienesmesiguen";
		}		
		String param = "email="+email;
		String post = urlService + "&" + token + "&"
				+ metodo+"&"+param+"&offset=0";
		String respuesta = leerServicioRest(post);
				try {
					JSONArray respuestaJson = new JSONArray(respuesta);
					for (int i = 0; i < respuestaJson.length(); i++) {
						JSONObject jsonObj = respuestaJson.getJSONObject(i);
						try {
							QuienSigo aux = new QuienSigo();
							aux.setFacebookId(jsonObj.getString("facebook_id"));
							aux.setEmail(jsonObj.getString("email"));
							// id is read with getInt, while the other fields are read as strings.
							aux.setId(jsonObj.getInt("id"));
							aux.setNombre(jsonObj.getString("nombre"));
							aux.setRutaThubnail(jsonObj.getString("ruta_thumbnail"));							
							values.add(aux);
						} catch (Exception e) {
							e.printStackTrace();
							if (jsonObj.optString("status").equals("error")) {
								throw new NoAutentificadoException(jsonObj.getString("desc"));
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
	 * Reads five counters with getString, which returns numeric JSON values as text. A missing key
	 * leaves the later fields unset. A missing status after that is logged by the outer catch, and
	 * the partial object is returned.
	 */
	public InformacionPerfilMenuTabs obtenerInformacionPerfilTabs(Context ctx, String token, String email) throws NoAutentificadoException{
		InformacionPerfilMenuTabs value = new  InformacionPerfilMenuTabs();
		String urlService = ctx.getResources().getString(R.string.web_service_deemelo);
		String tokenParam = "token=" + token;
		String metodo = "op=count";
		String param = "email="+email;
		String post = urlService + "&" + tokenParam + "&"
				+ metodo+"&"+param;
		String respuesta = leerServicioRest(post);
				try {
					JSONObject jsonObj = new JSONObject(respuesta);
					try {
						value.setLikes(jsonObj.getString("likes"));
						value.setWant(jsonObj.getString("want"));
						value.setSiguiendo(jsonObj.getString("siguiendo"));
						value.setSeguidores(jsonObj.getString("seguidores"));
						value.setPostUser(jsonObj.getString("post_user"));
					} catch (Exception e) {
						e.printStackTrace();
						if (jsonObj.getString("status").equals("error")) {
							throw new NoAutentificadoException(jsonObj.getString("desc"));
						}	
					}
			} catch (JSONException e) {
				e.printStackTrace();
		    }
		return value;
	}	
	
	/**
	 * Reads the profile for email from op=getinfoperfil. id goes through getInt, so a non-numeric
	 * id aborts the mapping at that point. The remaining fields and the error handling follow the
	 * same pattern as obtenerInformacionPerfilTabs.
	 */
	public InformacionPerfil obtenerInformacionPerfil(Context ctx, String token, String email) throws NoAutentificadoException{
		InformacionPerfil value = new  InformacionPerfil();
		String urlService = ctx.getResources().getString(R.string.web_service_deemelo);
		String tokenParam = "token=" + token;
		String metodo = "op=getinfoperfil";
		String param = "email="+email;
		String post = urlService + "&" + tokenParam + "&"
				+ metodo+"&"+param;
		String respuesta = leerServicioRest(post);
				try {
					JSONObject jsonObj = new JSONObject(respuesta);
					try {
						value.setTipoUsuario(jsonObj.getString("tipo_usuario"));
						value.setId(jsonObj.getInt("id"));
						value.setUserName(jsonObj.getString("username"));
						value.setCorreo(jsonObj.getString("correo"));
						value.setNombre(jsonObj.getString("nombre"));
						value.setUrl(jsonObj.getString("url"));
						value.setDescripcion(jsonObj.getString("descripcion"));
						value.setRutaThumbnail(jsonObj.getString("ruta_thumbnail"));
					} catch (Exception e) {
						e.printStackTrace();
						if (jsonObj.getString("status").equals("error")) {
							throw new NoAutentificadoException(jsonObj.getString("desc"));
						}	
					}
			} catch (JSONException e) {
				e.printStackTrace();
		    }
		return value;
	}
	
	/**
	 * Starts from "." and overwrites it with the count as text, so a count of 7 gives "7". A reply
	 * that is not an object leaves ".". A reply without count gives "...", unless its status is
	 * "error", which raises NoAutentificadoException. No email is sent; only the token identifies
	 * the request.
	 */
	public String obtenerTotalNotificaciones(Context ctx, String token) throws NoAutentificadoException{
		String value = ".";
		String urlService = ctx.getResources().getString(R.string.web_service_deemelo);
		String tokenParam = "token=" + token;
		String metodo = "op=contarnotificaciones";
		String post = urlService + "&" + tokenParam + "&"
				+ metodo;
		String respuesta = leerServicioRest(post);
				try {
					JSONObject jsonObj = new JSONObject(respuesta);
					try {
						value = ""+jsonObj.getInt("count") ;							
					} catch (Exception e) {
						e.printStackTrace();
						value = "...";
						if (jsonObj.getString("status").equals("error")) {
							throw new NoAutentificadoException(jsonObj.getString("desc"));
						}	
					}
			} catch (JSONException e) {
				e.printStackTrace();
		    }
		return value;
	}
	
	/**
	 * Maps each notification element into a NotificacionesDeemelo from seven string keys.
	 * Incomplete elements are skipped, and elements with status "error" raise
	 * NoAutentificadoException.
	 */
	public ArrayList<NotificacionesDeemelo> obtenerListadoNotificaciones(Context ctx, String tokenValue, String email) throws NoAutentificadoException{
		ArrayList<NotificacionesDeemelo> values = new  ArrayList<NotificacionesDeemelo>();
		String urlService = ctx.getResources().getString(R.string.web_service_deemelo);
		String token = "token=" + tokenValue;
		String metodo = "op=getnotificaciones";
		String param = "email="+email;
		String post = urlService + "&" + token + "&"
				+ metodo+"&"+param;
		String respuesta = leerServicioRest(post);
				try {
					JSONArray respuestaJson = new JSONArray(respuesta);
					for (int i = 0; i < respuestaJson.length(); i++) {
						JSONObject jsonObj = respuestaJson.getJSONObject(i);
						try {
							NotificacionesDeemelo aux = new NotificacionesDeemelo();
							aux.setId(jsonObj.getString("id"));
							aux.setRead(jsonObj.getString("read"));
							aux.setType(jsonObj.getString("type"));
							aux.setTargetId(jsonObj.getString("target_id"));
							aux.setCallerName(jsonObj.getString("caller_name"));
							aux.setCallerThmbnail(jsonObj.getString("caller_thumbnail"));
							aux.setCallerEmail(jsonObj.getString("caller_email"));							
							values.add(aux);
						} catch (Exception e) {
							e.printStackTrace();
							if (jsonObj.optString("status").equals("error")) {
								throw new NoAutentificadoException(jsonObj.getString("desc"));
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
	 * Returns the status string for marking the given notification id. A status of "error" comes
	 * back as text, and null means the reply could not be read or had no status.
	 */
	public String marcarNotificacionLeida(Context ctx, String token, String idNotificacion) throws NoAutentificadoException{
		String value = null;
		String urlService = ctx.getResources().getString(R.string.web_service_deemelo);
		String tokenParam = "token=" + token;
		String metodo = "op=marcanotificacionleida";
		String paramId = "id="+idNotificacion;
		String post = urlService + "&" + tokenParam + "&"
				+ metodo+"&"+paramId;
		String respuesta = leerServicioRest(post);
				try {
					JSONObject jsonObj = new JSONObject(respuesta);
					try {
						value = jsonObj.getString("status");							
					} catch (Exception e) {
						e.printStackTrace();
						if (jsonObj.getString("status").equals("error")) {
							throw new NoAutentificadoException(jsonObj.getString("desc"));
						}	
					}
			} catch (JSONException e) {
				e.printStackTrace();
		    }
		return value;
	}
	
	/**
	 * Posts a comment through op=newcomentario and returns the comment_ID from the reply. The
	 * result is null when the reply lacks that key and has no status, or when it is not JSON. Of
	 * the text parameters, only usuario goes through getEncodingUTF8.
	 */
	public String EnviarComentarioProducto(Context ctx, String token, String id, String usuario, String email, String comentario) throws NoAutentificadoException{
		String value = null;
		String urlService = ctx.getResources().getString(R.string.web_service_deemelo);
		String tokenParam = "token=" + token;
		String metodo = "op=newcomentario";
		String postId = "post_id="+id;
		String user = "user="+StringURL.getEncodingUTF8(usuario);
		String emailParam = "email="+email;
		String comentarioParam = "content="+comentario;
		String post = urlService + "&" + tokenParam + "&"
				+ metodo+"&"+comentarioParam+"&"+postId+"&"+user+"&"+emailParam;
		String respuesta = leerServicioRest(post);
				try {
					JSONObject jsonObj = new JSONObject(respuesta);
					try {
						value = jsonObj.getString("comment_ID");							
					} catch (Exception e) {
						e.printStackTrace();
						if (jsonObj.getString("status").equals("error")) {
							throw new NoAutentificadoException(jsonObj.getString("desc"));
						}	
					}
			} catch (JSONException e) {
				e.printStackTrace();
		    }
		return value;
	}
	
	/**
	 * Uses the same op as EnviarComentarioProducto, but also sends dest_email and passes usuario,
	 * email, emailDest and comentario through getEncodingUTF8. It returns the new comment_ID, or
	 * null under the same conditions.
	 */
	public String EnviarRespuestaComentarioProducto(Context ctx, String token, String id, String usuario, String email, String emailDest, String comentario) throws NoAutentificadoException{
		String value = null;
		String urlService = ctx.getResources().getString(R.string.web_service_deemelo);
		String tokenParam = "token=" + token;
		String metodo = "op=newcomentario";
		String postId = "post_id="+id;
		String user = "user="+StringURL.getEncodingUTF8(usuario);
		String emailParam = "email="+StringURL.getEncodingUTF8(email);
		String emailDestParam = "dest_email="+StringURL.getEncodingUTF8(emailDest);
		String comentarioParam = "content="+StringURL.getEncodingUTF8(comentario);
		String post = urlService + "&" + tokenParam + "&"
				+ metodo+"&"+comentarioParam+"&"+postId+"&"+emailDestParam+"&"+user+"&"+emailParam;
		String respuesta = leerServicioRest(post);
				try {
					JSONObject jsonObj = new JSONObject(respuesta);
					try {
						value = jsonObj.getString("comment_ID");							
					} catch (Exception e) {
						e.printStackTrace();
						if (jsonObj.getString("status").equals("error")) {
							throw new NoAutentificadoException(jsonObj.getString("desc"));
						}	
					}
			} catch (JSONException e) {
				e.printStackTrace();
		    }
		return value;
	}
	
	/**
	 * Deletes a comment by comment_id and returns the reply's status string, with "error" returned
	 * as text. It returns null when the reply is unreadable or has no status.
	 */
	public String EliminarComentarioProducto(Context ctx, String token, String comentId) throws NoAutentificadoException{
		String value = null;
		String urlService = ctx.getResources().getString(R.string.web_service_deemelo);
		String tokenParam = "token=" + token;
		String metodo = "op=delcomentario";
		String postId = "comment_id="+comentId;		
		String post = urlService + "&" + tokenParam + "&"
				+ metodo+"&"+postId;
		String respuesta = leerServicioRest(post);
				try {
					JSONObject jsonObj = new JSONObject(respuesta);
					try {
						value = jsonObj.getString("status");							
					} catch (Exception e) {
						e.printStackTrace();
						if (jsonObj.getString("status").equals("error")) {							
							throw new NoAutentificadoException(jsonObj.getString("desc"));
						}	
					}
			} catch (JSONException e) {
				e.printStackTrace();
		    }
		return value;
	}
	
	
	/**
	 * Sends no token, since this call is what obtains one, and encodes both username and pass. Any
	 * missing key blanks email, id, token and nombre, even if some of them had been read. url,
	 * rutaThumbnail and userName keep whatever was set before the failure. A reply that is not an
	 * object leaves the object as constructed, and this method never raises
	 * NoAutentificadoException.
	 */
	public UsuarioDeemelo validaUsuarioLogin(Context ctx, String username, String pass){
		UsuarioDeemelo value = new  UsuarioDeemelo();
		String urlService = ctx.getResources().getString(R.string.web_service_deemelo);
		String metodo = "op=iniciarsesion";
		String user = "username="+StringURL.getEncodingUTF8(username);
		String passParam = "pass="+StringURL.getEncodingUTF8(pass);
		String post = urlService + "&" + metodo+"&"+user+"&"+passParam;
		String respuesta = leerServicioRest(post);
				try {
					JSONObject jsonObj = new JSONObject(respuesta);
					try {
						value.setEmail(jsonObj.getString("correo"));
						value.setId(jsonObj.getString("id"));
						value.setToken(jsonObj.getString("token"));
						value.setNombre(jsonObj.getString("nombre"));
						value.setUrl(jsonObj.getString("url"));
						value.setRutaThumbnail(jsonObj.getString("ruta_thumbnail"));
						value.setUserName(jsonObj.getString("username"));
					} catch (Exception e) {
						value.setEmail("");
						value.setId("");
						value.setToken("");
						value.setNombre("");
					}
			} catch (JSONException e) {
				e.printStackTrace();
		    }
		return value;
	}	
	
	/**
	 * Uses the same op as obtenerInformacionPerfil but sends no token and adds the Facebook
	 * profile fields. Only nombres is encoded, and desc is a fixed, already-escaped value. A reply
	 * is mapped and blanked on failure exactly as in validaUsuarioLogin.
	 */
	public UsuarioDeemelo validaUsuarioLoginFacebook(Context ctx, String email, String nombres, String url, String img, String sexo, String facebookId, String facebookToken){
		UsuarioDeemelo value = new  UsuarioDeemelo();
		String urlService = ctx.getResources().getString(R.string.web_service_deemelo);
		String metodo = "op=getinfoperfil";
		String emailParam = "email="+email;
		String nombresParam = "nombres="+StringURL.getEncodingUTF8(nombres);
		String urlParam = "url="+url;
		String imgParam = "img="+img;
		String sexoParam = "sexo="+sexo;
		String descParam = "desc=User%20Facebook";
		String fb_id = "facebook_id="+facebookId;
		String fb_token = "fb_token="+facebookToken;
		String post = urlService + "&" + metodo+"&"+emailParam+"&"+nombresParam+"&"+urlParam+"&"+imgParam+"&"+sexoParam+"&"+descParam+"&"+fb_id+"&"+fb_token;
		String respuesta = leerServicioRest(post);
				try {
					JSONObject jsonObj = new JSONObject(respuesta);
					try {
						value.setEmail(jsonObj.getString("correo"));
						value.setId(jsonObj.getString("id"));
						value.setToken(jsonObj.getString("token"));
						value.setNombre(jsonObj.getString("nombre"));
						value.setUrl(jsonObj.getString("url"));
						value.setRutaThumbnail(jsonObj.getString("ruta_thumbnail"));
						value.setUserName(jsonObj.getString("username"));
					} catch (Exception e) {
						value.setEmail("");
						value.setId("");
						value.setToken("");
						value.setNombre("");
					}
			} catch (JSONException e) {
				e.printStackTrace();
		    }
		return value;
	}
	
	
	/**
	 * Encodes email, pass and nombre before sending. On success rutaThumbnail and url are set to
	 * "" because the reply is not read for them. On a missing key only email, id and token are
	 * blanked, so nombre keeps any value already read.
	 */
	public UsuarioDeemelo registrarUsuario(Context ctx, String email, String pass, String nombre){
		UsuarioDeemelo value = new  UsuarioDeemelo();
		String urlService = ctx.getResources().getString(R.string.web_service_deemelo);
		String metodo = "op=registro";
		String emailParam = "email="+StringURL.getEncodingUTF8(email);
		String passParam = "pass="+StringURL.getEncodingUTF8(pass);
		String nombreParam = "nombre="+StringURL.getEncodingUTF8(nombre);
		String post = urlService + "&" + metodo+"&"+emailParam+"&"+passParam+"&"+nombreParam;
		String respuesta = leerServicioRest(post);
				try {
					JSONObject jsonObj = new JSONObject(respuesta);
					try {
						value.setEmail(jsonObj.getString("correo"));
						value.setId(jsonObj.getString("id"));
						value.setToken(jsonObj.getString("token"));
						value.setUserName(jsonObj.getString("username"));
						value.setRutaThumbnail("");
						value.setNombre(jsonObj.getString("nombre"));
						value.setUrl("");						
					} catch (Exception e) {
						value.setEmail("");
						value.setId("");
						value.setToken("");						
					}
			} catch (JSONException e) {
				e.printStackTrace();
		    }	
		return value;
	}	
	
	/**
	 * Expects a JSON array and inspects only its first element. It returns true only when that
	 * element has facebook_id and has no status key. Every other case returns false: an empty
	 * array, a non-array reply, a missing facebook_id, or a status present.
	 */
	public boolean validaSeguirPerfil(Context ctx, String token, String email, String emailFriend) {
		boolean value = false;
		String urlService = ctx.getResources().getString(R.string.web_service_deemelo);
		String tokenParam = "token=" + token;
		String metodo = "op=sigoamigo";
		String emailParam = "email="+email;
		String emailFriendParam = "emailfriend="+emailFriend;
		
		String post = urlService + "&" + tokenParam + "&"
				+ metodo+"&"+emailParam+"&"+emailFriendParam;
		String respuesta = leerServicioRest(post);
		
		try {
			JSONArray respuestaJson = new JSONArray(respuesta);
				// An empty array makes getJSONObject(0) throw JSONException, and the outer catch
				// then returns false.
				JSONObject jsonObj = respuestaJson.getJSONObject(0);
				
				try {
					// The value is discarded; this call only tests whether facebook_id is present.
					jsonObj.getString("facebook_id");
				} catch (Exception e) {
					e.printStackTrace();
					return false;
				}

				
				try {
					// A status key on the first element means false, whatever its value; its
					// absence is what produces true.
					jsonObj.getString("status");
					return value;
				} catch (Exception e) {					
					return true;
				}
					
		} catch (JSONException e) {
			e.printStackTrace();
			return value;
		}
	
	}
	
	/**
	 * Sends op=seguirfriend when seguirAmigo is true and op=noseguirfriend otherwise, and the
	 * user's email goes in u_email here, not email.
	 */
	public String seguirPerfilNoSeguir(Context ctx, String token, String email, String emailFriend, boolean seguirAmigo) {
		String value = null;
		String urlService = ctx.getResources().getString(R.string.web_service_deemelo);
		String tokenParam = "token=" + token;
		String metodo;
		if(seguirAmigo)
		{
			metodo = "op=seguirfriend";
		}else{
			metodo = "op=noseguirfriend";
		}
		String emailParam = "u_email="+email;
		String emailFriendParam = "emailfriend="+emailFriend;
		
		String post = urlService + "&" + tokenParam + "&"
				+ metodo+"&"+emailParam+"&"+emailFriendParam;
		String respuesta = leerServicioRest(post);
		
		try {
			JSONObject jsonObj = new JSONObject(respuesta);
			
			try {
				value =  jsonObj.getString("status");
				// Any status other than "ok" becomes null, so a non-null result is always exactly
				// "ok".
				value = (value.equals("ok"))?value:null;
			} catch (Exception e) {
				e.printStackTrace();
				value = null;
			}			
			 		
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return value;		
	}
	
	/**
	 * Returns the puntos value as text, which getString also produces from a JSON number. It
	 * returns null when the reply is not an object or has no puntos, and this method never raises
	 * NoAutentificadoException.
	 */
	public String obtenerRanking(Context ctx, String token, String email) {
		String value = null;
		String urlService = ctx.getResources().getString(R.string.web_service_deemelo);
		String tokenParam = "token=" + token;
		String metodo = "op=ranking";
		String emailParam = "email="+email;		
		
		String post = urlService + "&" + tokenParam + "&"
				+ metodo+"&"+emailParam;
		String respuesta = leerServicioRest(post);
		
		try {
			JSONObject jsonObj = new JSONObject(respuesta);
			
			try {
				value =  jsonObj.getString("puntos");				
			} catch (Exception e) {
				e.printStackTrace();
				value = null;
			}			
			 		
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return value;		
	}
	
	
	/**
	 * Performs a blocking GET on the full URL and returns the body text. On a non-200 status or an
	 * I/O failure it returns a message string instead. Callers tell the two apart only because the
	 * message is not valid JSON, and denunciarPostImagen reads an empty body as success.
	 */
	private String leerServicioRest(String post) {
		StringBuilder stringBuilder = new StringBuilder();
		// A new client is built on every call, and the finally block shuts down its connection
		// manager, so nothing is pooled between requests.
		HttpClient client = new DefaultHttpClient();
		HttpGet httGet = new HttpGet(post);

		try {
			HttpResponse response = client.execute(httGet);
			StatusLine statusLine = response.getStatusLine();
			int statusCode = statusLine.getStatusCode();
			// Only 200 counts as success. Any other status, other 2xx codes included, returns a
			// fixed message that every caller's JSON parsing rejects.
			if (statusCode == 200) {
				HttpEntity entity = response.getEntity();
				InputStream content = entity.getContent();
				// InputStreamReader without a charset argument decodes with the platform default
				// charset.
				BufferedReader reader = new BufferedReader(new InputStreamReader(
						content));
				String line;
				while ((line = reader.readLine()) != null) {
					// readLine strips line terminators, so the lines are joined with nothing
					// between them. Valid JSON survives this, because its line breaks can only
					// fall between tokens.
					stringBuilder.append(line);
				}
			} else {
				return "Fallo la descarga del archivo JSON";
			}
		} catch (ClientProtocolException cp) {
			// The exception message is returned as if it were a body; it is not JSON, so each
			// caller falls back to its default value.
			return cp.getMessage();
		} catch (IOException ie) {
			return ie.getMessage();
		} finally {
			// Runs on every path, including the early returns for a bad status or an exception.
			client.getConnectionManager().shutdown();
		}
		return stringBuilder.toString();

	}

	
}
