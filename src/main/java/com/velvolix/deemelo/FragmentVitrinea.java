/*
 * Shows a searchable list of clothing and accessory categories, each row drawn as an image, and
 * opens a category listing when a row is tapped. The parallel arrays text and image feed
 * MyCustomAdapter. Typing in the search field rebuilds text_sort and image_sort from the names
 * that start with the typed text, and swaps in a new adapter over them. The filtro flag tells the
 * click handler which of the two lists a tapped position refers to. All setup happens in
 * onActivityCreated, and only when a connection is available.
 */
package com.velvolix.deemelo;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velvolix.deemelo.utils.Util;

import java.util.ArrayList;

public class FragmentVitrinea extends BaseFragmentDeemelo {

	private EditText edit_buscador;
	private ListView lvCategorias;
	private Context ctx;
	/**
	 * Category names are matched to image by index. Entry i is drawn with drawable i, so both
	 * arrays must keep the same order and length.
	 */
	private final String[] text = {"Abrigo","Anillo","Aros","Bikini","Billetera","Blazers","Blusa","Boina","Bolso","Booties","Botas","Botines","Brazalete","Bufanda",
			"Calcetines","Calzas","Camisa","Capri","Caprice","Carcazas","Cardigan","Cartera","Chal","Chaleco","Chaqueta","Cinturon",
			"Collar","Corbata","Corpino","CropTops","Falda","Flats","Gorra","Guantes","Impermeable","Jeans","Leggings","Lentes-de-Sol",
			"Maletin","Medias","Minifalda","Mocasines","Mochila","Pantalón","Pañuelo","Panties","Pendientes","Plataformas","Polera","Polo",
			"Poleron","Pulsera","Reloj","Sandalias","Shorts","Sombrero","Sosten","Sudadera","Sueter","Tacos","Traje","Vestido","Wedges",
			"Zapatillas","Zapatos"
	};
	private final int[] image = {R.drawable.btn_abrigo_grande,R.drawable.btn_anillo_grande,R.drawable.btn_aros_grande,R.drawable.btn_bikini_grande,
			R.drawable.btn_billetera_grande,R.drawable.btn_blazers_grnade,R.drawable.btn_blusa_grande,R.drawable.btn_boina_grande,R.drawable.btn_bolso_grande,
			R.drawable.btnbooties,R.drawable.btn_botas_grande,R.drawable.btn_botines_grande,R.drawable.btn_brazalete_grande,R.drawable.btn_bufanda_grande,
			R.drawable.btn_calcetines_grande,R.drawable.btn_calzas_grande,R.drawable.btn_camsa_grande,R.drawable.btn_capri_grande,R.drawable.btncaprice,
			R.drawable.btn_carcasa_grande,R.drawable.btn_cardigan_grande,R.drawable.btn_cartera_grande,R.drawable.btnchal,R.drawable.btn_chaleco_grande,
			R.drawable.btn_chaqueta,R.drawable.btn_cinturon_grande,R.drawable.btncollar,R.drawable.btn_corbata_grande,R.drawable.btncorpino,R.drawable.btn_crp_tops_grnade,
			R.drawable.btn_falda_grande,R.drawable.btn_flats_grande,R.drawable.btn_gorros_grande,R.drawable.btn_guantes_grande,R.drawable.btn_impermeable_grande,
			R.drawable.btn_jeans_grande,R.drawable.btn_leggins_grande,R.drawable.btn_lentes_de_sol_grande,R.drawable.btn_maletin_grande,R.drawable.btn_medias_grande,
			R.drawable.btn_minifalda_grande,R.drawable.btn_mocasines_grande,R.drawable.btn_mochila_grande,R.drawable.btn_pantalon_grande,R.drawable.btn_panuelo_grande,
			R.drawable.btn_paties_grande,R.drawable.btnpendientes,R.drawable.btnplataformas,R.drawable.btn_polera_grande,R.drawable.btn_polo_grande,
			R.drawable.btnpoleron,R.drawable.btn_pulsera_grande,R.drawable.btn_reloj_grande,R.drawable.btn_sandalias_grande,R.drawable.btn_short_grande,
			R.drawable.btn_sombrero_grande,R.drawable.btn_sosten_grande,R.drawable.btnsudadera,R.drawable.btn_sweater_grande,R.drawable.btn_tacos_grande,
			R.drawable.btn_traje_grande,R.drawable.btn_vestido_grande,R.drawable.btn_wedges,R.drawable.btnzapatillas,R.drawable.btn_zapatos_grande
	};
	/**
	 * True when the last search kept at least one name. Click positions then index text_sort
	 * instead of text.
	 */
	private boolean filtro=false;
	private int textlength=0;
	/**
	 * Filtered names and drawables are added in pairs by the search, so index i in one list
	 * matches index i in the other.
	 */
	private ArrayList<String> text_sort=new ArrayList<String>();
	private ArrayList<Integer> image_sort=new ArrayList<Integer>();

	public FragmentVitrinea() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		View v = LayoutInflater.from(getActivity()).inflate(
				R.layout.fragment_vitrinea, null);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The adapter loads drawables through ctx, so it must be set before the list draws any
		// row.
		ctx = getActivity();
		// Without a connection only the notice is shown. The search field and list get no adapter
		// or listeners.
		if (!Util.getInstance().verificaConexion(ctx)) {
			Util.getInstance().ventanaInformacionSinInternet(getActivity());
		} else {

			edit_buscador=(EditText)getView().findViewById(R.id.txtEnviarComentarioDetalle);
			edit_buscador.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icono_lupa_peq, 0, 0, 0);

			lvCategorias = (ListView) getView().findViewById(R.id.listViewVitrinea);
			// The first adapter wraps the full arrays, so positions match text until a search
			// runs.
			MyCustomAdapter adapter = new MyCustomAdapter(text, image);
			lvCategorias.setAdapter(adapter);

			lvCategorias.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			    // Creamos el OnItemClickListener
			    public void onItemClick(AdapterView<?> arg0, View v, int posicion, long arg3) {
			
			    	String parametro = "";
			    	// Picks the source that matches what the list shows. For example, after typing
			    	// "bo" the list holds Boina, Bolso, Booties, Botas and Botines, so position 2
			    	// passes "Booties".
			    	if(!filtro)
			    		parametro = text[posicion];
			    	else
			    		parametro = text_sort.get(posicion);
			    	
			    	// The chosen name is the only parameter the category listing receives. It is
			    	// pushed through cambiaFragmentBackStack on this fragment's child fragment
			    	// manager.
			    	FragmentListarPorCategoria f = new FragmentListarPorCategoria();
					f.setParams(parametro);
			        MenuPrincipalActivity.cambiaFragmentBackStack(f, getChildFragmentManager(), true);
			    }
			});
			
		    edit_buscador.addTextChangedListener(new TextWatcher() {

				@Override
				public void afterTextChanged(Editable s) {					
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,
						int after) {					
				}
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before,
						int count) {
					// Each change rebuilds the filtered lists from scratch, so deleting characters
					// widens the result again.
					textlength = edit_buscador.getText().length();
					text_sort.clear();
					image_sort.clear();
					filtro = false;
					for (int i = 0; i < text.length; i++) {
						// Names shorter than the typed text are skipped, so subSequence never runs
						// past their end.
						if (textlength <= text[i].length())
						{
							// This is a case-insensitive prefix test. For "bo", textlength is 2:
							// "Botas" gives "Bo" and matches, while "Blusa" gives "Bl" and does
							// not. An empty field has textlength 0, so every name matches and
							// filtro becomes true.
							if(edit_buscador.getText().toString().equalsIgnoreCase(
								(String)text[i].subSequence(0, textlength))) {
								filtro=true;
								text_sort.add(text[i]);
								image_sort.add(image[i]);
							}
						}
					}
					// A new adapter is set on every change. If nothing matched, the list is empty
					// and filtro stays false.
					lvCategorias.setAdapter(new MyCustomAdapter(text_sort, image_sort));
				}
				
		    });


		}
	}

	@Override
	public void reloadFragment() {
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Forwards the selection to every child fragment and returns true whatever they do.
		FragmentManager fm = getChildFragmentManager();
		for (Fragment f : fm.getFragments()) {
			f.onOptionsItemSelected(item);
		}
		return true;
	}
	
	@Override
	public void onCreateOptionsMenu (Menu menu, MenuInflater inflater) {
        // Clears the items already in the menu before the superclass call, so earlier items do not
        // carry over.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
	}

   class MyCustomAdapter extends BaseAdapter {

        String [] data_text;
        int [] data_image;

        MyCustomAdapter(String[] text,int [] image){
        	this.data_text=text;
        	this.data_image=image;
        }
      
        /**
         * Copies the filtered lists into arrays and reads image at the positions of text, so both
         * lists must be the same size.
         */
        MyCustomAdapter(ArrayList<String> text,ArrayList<Integer> image){
        	data_text=new String[text.size()];
        	data_image=new int[image.size()];
        	for (int i=0;i<text.size();i++){
        		data_text[i]=text.get(i);
        		data_image[i]=image.get(i);
        	}
        	
        }

        @Override
        public int getCount() {
             return data_text.length;
        }

        @Override
        public String getItem(int position) {
             return null;
        }

        @Override
        public long getItemId(int position) {
             return position;
        }

        @SuppressLint("NewApi") @Override
        public View getView(int position, View convertView, ViewGroup parent) {
             LayoutInflater inflater = getActivity().getLayoutInflater();
             ViewHolder vh;

             // Rows are recycled. A row is inflated only when convertView is null, and its
             // ImageView is cached in the tag so reused rows skip the lookup.
             if (convertView == null) {
                  convertView = inflater.inflate(R.layout.custom_fila_vitrinea, parent, false);
                  vh = new ViewHolder();

                  vh.imageview = (ImageView)convertView.findViewById(R.id.imageView1);
                  convertView.setTag( vh );
             } else {
                  vh = (ViewHolder) convertView.getTag();
             }

             // setBackground exists from API 16, so older versions use setBackgroundDrawable. The
             // drawable becomes the view's background, not its image content.
             if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
               vh.imageview.setBackground(ctx.getResources().getDrawable(data_image[position]));
             else
                 vh.imageview.setBackgroundDrawable(ctx.getResources().getDrawable(data_image[position]));

             return convertView;
        }   
   }

   static class ViewHolder {
        TextView textview;
        ImageView imageview;
   }

}
