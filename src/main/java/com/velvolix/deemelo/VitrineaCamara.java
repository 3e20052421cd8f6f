/*
 * Shows clothing categories as a list of image rows and narrows the list to the categories whose
 * names start with the text typed in the search box. Tapping a row stores the chosen category name
 * and opens a yes/no dialog. "SI" opens the store list for a result, passing the category and the
 * photo path. "NO" uploads the photo under that category in a background task. When either the
 * store list returns RESULT_OK or the upload returns a non-null response, this activity sets
 * RESULT_OK and finishes. The fields token, email, categoria and imagenPath are filled in onCreate
 * and the click handler, then read later by the dialog and the upload task.
 */
package com.velvolix.deemelo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velvolix.deemelo.exception.NoAutentificadoException;
import com.velvolix.deemelo.utils.Util;
import com.velvolix.deemelo.utils.UtilPerfil;
import com.velvolix.deemelo.view.DeemeloLoadDialog;
import com.velvolix.deemelo.ws.WSDeemeloTienda;

import java.io.File;
import java.util.ArrayList;

public class VitrineaCamara extends FragmentActivity {
	//	Context
	private Context ctx;

	private Activity instance;
	private ListView lvCategorias;

	//	Dialogos
	private Dialog customDialog;
	private DeemeloLoadDialog progreso;

	//	Datos
	private String imagenPath = "";
	private String token;
	private String email;
	private String categoria;

	//	Recurso
	private EditText edit_buscador;

	/**
	 * Parallel with image: the name at index i belongs to the drawable at index i. Both arrays
	 * must keep the same order and length, because the click handler and the filter look them up
	 * by the same index.
	 */
	private final String[] text = new String[]{
			"Abrigo", "Anillo", "Aros", "Bikini", "Billetera", "Blazers", "Blusa",
			"Boina", "Bolso", "Booties", "Botas", "Botines", "Brazalete", "Bufanda", "Calcetines",
			"Calzas", "Camisa", "Capri", "Caprice", "Carcazas", "Cardigan", "Cartera", "Chal",
			"Chaleco", "Chaqueta", "Cinturon", "Collar", "Corbata", "Corpino", "CropTops",
			"Falda", "Flats", "Gorra", "Guantes", "Impermeable", "Jeans", "Leggings",
			"Lentes-de-Sol", "Maletin", "Medias", "Minifalda", "Mocasines", "Mochila",
			"Pantalón", "Pañuelo", "Panties", "Pendientes", "Plataformas", "Polera",
			"Polo", "Poleron", "Pulsera", "Reloj", "Sandalias", "Shorts", "Sombrero",
			"Sosten", "Sudadera", "Sueter", "Tacos", "Traje", "Vestido", "Wedges",
			"Zapatillas", "Zapatos"};

	private final int[] image = new int[]{
			R.drawable.btn_abrigo_grande, R.drawable.btn_anillo_grande, R.drawable.btn_aros_grande,
			R.drawable.btn_bikini_grande, R.drawable.btn_billetera_grande, R.drawable.btn_blazers_grnade,
			R.drawable.btn_blusa_grande, R.drawable.btn_boina_grande, R.drawable.btn_bolso_grande,
			R.drawable.btnbooties, R.drawable.btn_botas_grande, R.drawable.btn_botines_grande,
			R.drawable.btn_brazalete_grande, R.drawable.btn_bufanda_grande,
			R.drawable.btn_calcetines_grande, R.drawable.btn_calzas_grande,
			R.drawable.btn_camsa_grande, R.drawable.btn_capri_grande, R.drawable.btncaprice,
			R.drawable.btn_carcasa_grande, R.drawable.btn_cardigan_grande, R.drawable.btn_cartera_grande,
			R.drawable.btnchal, R.drawable.btn_chaleco_grande, R.drawable.btn_chaqueta,
			R.drawable.btn_cinturon_grande, R.drawable.btncollar, R.drawable.btn_corbata_grande,
			R.drawable.btncorpino, R.drawable.btn_crp_tops_grnade, R.drawable.btn_falda_grande,
			R.drawable.btn_flats_grande, R.drawable.btn_gorros_grande, R.drawable.btn_guantes_grande,
			R.drawable.btn_impermeable_grande, R.drawable.btn_jeans_grande,
			R.drawable.btn_leggins_grande, R.drawable.btn_lentes_de_sol_grande,
			R.drawable.btn_maletin_grande, R.drawable.btn_medias_grande,
			R.drawable.btn_minifalda_grande, R.drawable.btn_mocasines_grande,
			R.drawable.btn_mochila_grande, R.drawable.btn_pantalon_grande,
			R.drawable.btn_panuelo_grande, R.drawable.btn_paties_grande, R.drawable.btnpendientes,
			R.drawable.btnplataformas, R.drawable.btn_polera_grande,
			R.drawable.btn_polo_grande, R.drawable.btnpoleron, R.drawable.btn_pulsera_grande,
			R.drawable.btn_reloj_grande, R.drawable.btn_sandalias_grande,
			R.drawable.btn_short_grande, R.drawable.btn_sombrero_grande,
			R.drawable.btn_sosten_grande, R.drawable.btnsudadera, R.drawable.btn_sweater_grande,
			R.drawable.btn_tacos_grande, R.drawable.btn_traje_grande, R.drawable.btn_vestido_grande,
			R.drawable.btn_wedges, R.drawable.btnzapatillas, R.drawable.btn_zapatos_grande};


	//	Si hay un origen del intent, se pide escoger una categoria
	private static String origenIntent;
	/**
	 * True when the last search matched at least one category. In that case, list positions index
	 * into text_sort instead of text.
	 */
	private boolean filtro = false;
	private int textlength = 0;
	/**
	 * Filled in step with image_sort on every keystroke, so index i of both lists describes the
	 * same row.
	 */
	private ArrayList<String> text_sort = new ArrayList<String>();
	private ArrayList<Integer> image_sort = new ArrayList<Integer>();
	private boolean mostrarSinVitrinea = false;


	//	Sesion
	private boolean isAutentificado = true;


	@Override
	public void onCreate(Bundle saveStateInstance) {
		super.onCreate(saveStateInstance);
		setContentView(R.layout.fragment_vitrinea);
		instance = this;
		ctx = this;

		// This path is forwarded unchanged both to the store list and to the upload.
		imagenPath = getIntent().getStringExtra("foto");

		// Without a connection, only the no-internet window is shown. The list, the search box and
		// both listeners are never set up.
		if (!Util.getInstance().verificaConexion(ctx))
			Util.getInstance().ventanaInformacionSinInternet(this);
		else {

			//	Recupera los datos basicos
			token = Util.getInstance().getToken(ctx);
			email = Util.getInstance().getEmail(ctx);


			//	Instancia el EditText
			edit_buscador = (EditText) findViewById(R.id.txtEnviarComentarioDetalle);
			edit_buscador.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icono_lupa_peq, 0, 0, 0);

			// When the static origenIntent is set, the search hint asks the user to pick a
			// category.
			if (origenIntent != null) {
				mostrarSinVitrinea = true;
				edit_buscador.setHint("Escoge una categoria");
			} else
				mostrarSinVitrinea = false;


			// Instancia la lista de categorias
			lvCategorias = (ListView) findViewById(R.id.listViewVitrinea);

			// Setea el CustomAdapter a la Vista
			lvCategorias.setAdapter(new MyCustomAdapter(text, image));

			// A position is resolved against the list the adapter was built from. For example,
			// after typing "bo" the visible rows are Boina, Bolso, Booties, Botas and Botines, so
			// position 1 gives Bolso rather than text[1].
			lvCategorias.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> l, View v, int position, long id) {
					if (!filtro) {
						categoria = text[position];
					} else {
						categoria = text_sort.get(position);
					}
					mostrarConfirmDialog();

				}
			});
			edit_buscador.addTextChangedListener(new TextWatcher() {
				@Override
				public void afterTextChanged(Editable s) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
											  int count, int after) {

				}

				@Override
				public void onTextChanged(CharSequence s, int start,
										  int before, int count) {
					// Rebuilds the filtered lists from scratch on each change. An empty box gives
					// length 0, so every name matches the empty prefix and filtro is true with the
					// full list. With no match, filtro stays false and the empty list has nothing
					// to click.
					textlength = edit_buscador.getText().length();
					text_sort.clear();
					image_sort.clear();
					filtro = false;
					for (int i = 0; i < text.length; i++)
						if (textlength <= text[i].length() && edit_buscador.getText().toString().equalsIgnoreCase((String) text[i].subSequence(0, textlength))) {
							filtro = true;
							text_sort.add(text[i]);
							image_sort.add(image[i]);
						}

					// A new adapter is built on every keystroke; its constructor copies the lists
					// into arrays.
					lvCategorias.setAdapter(new MyCustomAdapter(text_sort, image_sort));
				}
			});
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 1818 is the request code used when opening the store list from the dialog. Only
		// RESULT_OK closes this screen and passes OK upward. Any other result leaves it open with
		// RESULT_CANCELED preset.
		if (requestCode == 1818) {
			if (resultCode == RESULT_OK) {
				setResult(RESULT_OK);
				finish();
			} else
				setResult(RESULT_CANCELED);
		}
	}

	/* CLASE ADAPTADORA PARA LA CREACION DE LA LISTA */
	class MyCustomAdapter extends BaseAdapter {

		String[] data_text;
		int[] data_image;

		/**
		 * Keeps references to the given arrays without copying them.
		 */
		MyCustomAdapter(String[] text, int[] image) {
			data_text = text;
			data_image = image;
		}

		/**
		 * Copies the lists into arrays sized by each list. The loop reads image by text's indexes,
		 * so image must hold at least as many entries as text.
		 */
		MyCustomAdapter(ArrayList<String> text, ArrayList<Integer> image) {
			data_text = new String[text.size()];
			data_image = new int[image.size()];
			for (int i = 0; i < text.size(); i++) {
				data_text[i] = text.get(i);
				data_image[i] = image.get(i);
			}
		}


		@Override
		public int getCount() {
			return data_text.length;
		}

		@Override
		public String getItem(int position) {
			// Rows are never looked up through the adapter; the click handler reads names straight
			// from text or text_sort.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses recycled rows through the ViewHolder stored in the tag, so the ImageView is
		 * looked up only when a row is first inflated. Each row shows only its drawable, set as
		 * the background.
		 */
		@SuppressLint("NewApi")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = instance.getLayoutInflater();

			ViewHolder vh;
			if (convertView == null) {

				// CREO EL ITEM
				convertView = inflater.inflate(R.layout.custom_fila_vitrinea, parent, false);

				// CREO EL VIEWHOLDER
				vh = new ViewHolder();

				vh.imageview = (ImageView) convertView.findViewById(R.id.imageView1);

				// GUARDO EL VIEWHOLDER
				convertView.setTag(vh);
			} else {
				// RECUPERO EL VIEWHOLDER
				vh = (ViewHolder) convertView.getTag();
			}

			/* SETEO VALORES */
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				vh.imageview.setBackground(ctx.getResources().getDrawable(data_image[position]));
			} else {
				vh.imageview.setBackgroundDrawable(ctx.getResources().getDrawable(data_image[position]));
			}

			return convertView;
		}
	}
	/**
	 * Builds a new dialog on each call. It relies on categoria having been set by the click
	 * handler just before.
	 */
	private void mostrarConfirmDialog() {

		customDialog = new Dialog(instance, R.style.Theme_Dialog_Translucent);
		customDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		customDialog.setCancelable(true);
		customDialog.setContentView(R.layout.confirm_deemelo_dialog);

		TextView titulo = (TextView) customDialog.findViewById(R.id.titulo);
		titulo.setText("Deemelo");
		TextView mensaje = (TextView) customDialog.findViewById(R.id.mensaje);

		String texto = "\n¿Estas en una Tienda?\n";
		mensaje.setText(texto);

		Button aceptar = (Button) customDialog.findViewById(R.id.aceptar);
		aceptar.setText("SI");
		aceptar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The dialog is dismissed before leaving, so it does not stay attached when the
				// store list opens or the upload begins.
				customDialog.dismiss();
				Intent i = new Intent(instance, ActivityListadoDeTiendas.class);
				i.putExtra("categoria", categoria);
				i.putExtra("foto", imagenPath);
				// The request code must match the one checked in onActivityResult, or the store
				// list's result is ignored.
				startActivityForResult(i, 1818);

			}
		});


		Button cancelar = (Button) customDialog.findViewById(R.id.cancelar);
		cancelar.setText("NO");
		cancelar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				customDialog.dismiss();

				new SubirNuevoProducto().execute();

			}
		});


		customDialog.show();


	}
	/**
	 * Caches the row's child views so getView avoids a findViewById call on recycled rows.
	 */
	static class ViewHolder {
		ImageView imageview;
		TextView textview;
	}

	/**
	 * Sube la foto del producto al servidor
	 */
	private class SubirNuevoProducto extends AsyncTask<Void, Void, String> {
		@Override
		protected void onPreExecute() {
			// Non-cancelable, so the user cannot leave or tap again while the upload runs.
			progreso = new DeemeloLoadDialog(instance);
			progreso.requestWindowFeature(Window.FEATURE_NO_TITLE);
			progreso.setContentView(R.layout.progress_load_deemelo);
			progreso.setCancelable(false);
			progreso.show();
		}

		@Override
		protected String doInBackground(Void... arg0) {

			String json = null;
			try {
				// Runs off the UI thread. The category goes with the photo file and an empty
				// string as the fifth argument.
				json = WSDeemeloTienda.getInstance().subirFotoProducto(ctx, token, email, categoria,"", new File(imagenPath));

			} catch (NoAutentificadoException e) {
				// Only records the failure here; the session is closed later in onPostExecute on
				// the UI thread.
				isAutentificado = false;
				e.printStackTrace();
			}


			return json;
		}

		@Override
		protected void onPostExecute(String result) {
			// A lost session ends the session. A null response leaves the screen open without any
			// message.
			progreso.dismiss();
			if (!isAutentificado) {
				Util.getInstance().cerrarSesion(ctx, instance);
			} else {

				if (result != null) {
					// Flags the profile and its tab to refresh before this screen reports success
					// and finishes.
					UtilPerfil.getInstance().setUpdate(true);
					UtilPerfil.getInstance().setUpdateTab(true);
					setResult(RESULT_OK);
					finish();
				}

			}
		}
	}
}
