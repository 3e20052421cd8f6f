/*
 * Binds a list of Tienda objects to rows that show each store's name and address, and reuses row
 * views through a ViewHolder kept in each view's tag. A caller marks one row with
 * setPositionSelected, which redraws the list so getView paints that row gray and the others
 * white. Tapping a row builds a FragmentTienda from that row's store and pushes it onto the back
 * stack through the FragmentManager given at construction.
 */
package com.velvolix.deemelo.adapters;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.velvolix.deemelo.FragmentTienda;
import com.velvolix.deemelo.MenuPrincipalActivity;
import com.velvolix.deemelo.R;
import com.velvolix.deemelo.dto.Tienda;
import com.velvolix.deemelo.utils.Util;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.List;

public class TiendasAdapter extends ArrayAdapter<Tienda> {
	/**
	 * Index of the highlighted row; -1 means no selection, and while it stays -1 getView does not
	 * touch row backgrounds.
	 */
	private int positionSelected=-1;
	private Context ctx;
	private String tienda;
	private String categoria;
	private FragmentManager fm;
	private final LayoutInflater mLayoutInflater;
	private ImageLoader loader;
	private DisplayImageOptions options;
	private String token;
	private String email;
	/**
	 * Sets up the inflater, the shared ImageLoader with its default configuration, and display
	 * options. The options show the color_default drawable while loading, for empty URIs and on
	 * failure, and cache in memory and on disk.
	 */
	public TiendasAdapter(Context context, int resource, List<Tienda> objects, FragmentManager fm) {
		super(context, resource, objects);
		mLayoutInflater = LayoutInflater.from(context);
		loader = ImageLoader.getInstance();
		loader.init(ImageLoaderConfiguration.createDefault(context));
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.color_default)
				.showImageForEmptyUri(R.drawable.color_default)
				.showImageOnFail(R.drawable.color_default).cacheInMemory(true)
				.cacheOnDisc(true).considerExifParams(true).build();
		ctx = context;
		this.fm=fm;
	}
	/**
	 * Same setup as the first constructor, plus the category and the token and email that Util
	 * reads for this adapter's context.
	 */
	public TiendasAdapter(Context context, int resource, List<Tienda> objects, String categoria, FragmentManager fm) {
		super(context, resource, objects);
		this.categoria=categoria;
		mLayoutInflater = LayoutInflater.from(context);
		loader = ImageLoader.getInstance();
		loader.init(ImageLoaderConfiguration.createDefault(context));
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.color_default)
				.showImageForEmptyUri(R.drawable.color_default)
				.showImageOnFail(R.drawable.color_default).cacheInMemory(true)
				.cacheOnDisc(true).considerExifParams(true).build();
		token=Util.getInstance().getToken(getContext());
		email=Util.getInstance().getEmail(getContext());
		ctx = context;
		this.fm=fm;
	}
	/**
	 * notifyDataSetChanged makes the list rebind its visible rows, so the new highlight appears
	 * without the caller refreshing anything.
	 */
	public void setPositionSelected(int position){
		this.positionSelected = position;
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewHolder vh;
		// A null convertView means no row is available to reuse, so one is inflated and its two
		// TextViews are looked up once and cached in the tag; reused rows take that holder back
		// instead.
		if (convertView == null) {
			convertView = mLayoutInflater.inflate(R.layout.tiendas_item, parent, false);
			vh = new ViewHolder();
			vh.txtNombreTienda = (TextView) convertView
					.findViewById(R.id.txtNombreTienda);
			vh.txtDireccionTienda = (TextView) convertView
					.findViewById(R.id.txtDireccionTienda);
			convertView.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();
		}
		
		// aux is final so the click listener below keeps this row's store; each bind sets a new
		// listener, replacing the one left on a reused view.
		final Tienda aux = getItem(position);
		vh.txtNombreTienda.setText(aux.getNombreTienda());
		vh.txtDireccionTienda.setText(aux.getDirección());	
		
		// Highlight the selected row once a selection exists
		if(positionSelected!=-1){
			// For example, with positionSelected 2, row 2 turns gray and rows 0, 1 and 3 turn
			// white.
			if(positionSelected==position){
				convertView.setBackgroundColor(Color.GRAY);
			}else{
				convertView.setBackgroundColor(Color.WHITE);
			}
		}
		
		convertView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				FragmentTienda fmTienda=new FragmentTienda();
				fmTienda.setParams(aux.getId(), aux.getNombreTienda(),
						aux.getUrl(), aux.getDirección());
				MenuPrincipalActivity.cambiaFragmentBackStack(fmTienda, fm, true);
			}
		});

		return convertView;
	}
	
	/**
	 * Keeps a row's TextViews so reused rows skip findViewById.
	 */
	static class ViewHolder {
		TextView txtNombreTienda;
		TextView txtDireccionTienda;
	}

}
