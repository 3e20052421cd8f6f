/*
 * Shows up to four other products of a store as image thumbnails. The constructor inflates the
 * four-slot layout, and loadImages reveals one slot per product in list order and loads its image
 * URL through the shared ImageLoader. Each revealed slot opens the store's fragment when tapped,
 * using the store id, name and FragmentManager kept in fields. The getters hand the four image
 * views to callers.
 */
package com.velvolix.deemelo.view;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.velvolix.deemelo.FragmentTienda;
import com.velvolix.deemelo.MenuPrincipalActivity;
import com.velvolix.deemelo.R;
import com.velvolix.deemelo.dto.ProductosTienda;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class OtrosProductosDeemeloView extends LinearLayout {

	private ImageView imgOtroProductoTienda1, imgOtroProductoTienda2, imgOtroProductoTienda3, imgOtroProductoTienda4;
	private ArrayList<ProductosTienda> values;
	private FragmentManager fm;
	private String idTienda, nombreTienda;

	public OtrosProductosDeemeloView(Context context) {
		super(context);
	}

	public OtrosProductosDeemeloView(Context context, AttributeSet attr, ArrayList<ProductosTienda> values, String emailTienda, String idTienda, String nombreTienda, FragmentManager fm) {
		super(context, attr);
		this.values = values;
		LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout vistaCompuesta = (LinearLayout) li.inflate(R.layout.otros_productos_tienda_item, this);
		imgOtroProductoTienda1 = (ImageView) vistaCompuesta.findViewById(R.id.imgOtroProductoTienda1);
		imgOtroProductoTienda2 = (ImageView) vistaCompuesta.findViewById(R.id.imgOtroProductoTienda2);
		imgOtroProductoTienda3 = (ImageView) vistaCompuesta.findViewById(R.id.imgOtroProductoTienda3);
		imgOtroProductoTienda4 = (ImageView) vistaCompuesta.findViewById(R.id.imgOtroProductoTienda4);
		// This runs before the store fields are assigned, which still works because the click
		// handlers read idTienda, nombreTienda and fm only when tapped.
		loadImages(values);
		this.idTienda = idTienda;
		this.nombreTienda = nombreTienda;
		this.fm = fm;
	}
	
	private void loadImages(ArrayList<ProductosTienda> values) {
		// control is the 1-based slot for the current product. With three products, slots 1 to 3
		// become visible and slot 4 keeps its layout visibility. Any product after the fourth
		// matches no case and is skipped.
		int control = 1;
		for(ProductosTienda aux : values) {
			switch (control) {
			case 1:
				imgOtroProductoTienda1.setVisibility(View.VISIBLE);
				// When called from the constructor, this.values and the loop's list are the same
				// list, so get(0) is the product held in aux.
				addEvent(imgOtroProductoTienda1, this.values.get(0));
				ImageLoader.getInstance().displayImage(aux.getImagesURL(),imgOtroProductoTienda1);
				break;
			case 2:
				imgOtroProductoTienda2.setVisibility(View.VISIBLE);
				addEvent(imgOtroProductoTienda2, this.values.get(1));
				ImageLoader.getInstance().displayImage(aux.getImagesURL(),imgOtroProductoTienda2);
				break;
			case 3:
				imgOtroProductoTienda3.setVisibility(View.VISIBLE);
				addEvent(imgOtroProductoTienda3, this.values.get(2));
				ImageLoader.getInstance().displayImage(aux.getImagesURL(),imgOtroProductoTienda3);
				break;
			case 4:
				imgOtroProductoTienda4.setVisibility(View.VISIBLE);
				addEvent(imgOtroProductoTienda4, this.values.get(3));
				ImageLoader.getInstance().displayImage(aux.getImagesURL(),imgOtroProductoTienda4);
				break;
			}
			control++;
		}
	}
	
	private void addEvent(ImageView img, ProductosTienda value) {
		img.setOnClickListener(new OnClickListener(){
			   @Override
			   public void onClick(View v){
			      FragmentTienda fTienda = new FragmentTienda();
			      // Every slot opens the same store fragment with the stored id and name, and
			      // passes the two nulls as the remaining setParams arguments.
			      fTienda.setParams(idTienda, nombreTienda, null, null);
			      MenuPrincipalActivity.cambiaFragmentBackStack(fTienda, fm, true);
			   }
			});
	}

	public ImageView getOtroProductoTienda1() {
		return imgOtroProductoTienda1;
	}

	public ImageView getOtroProductoTienda2() {
		return imgOtroProductoTienda2;
	}

	public ImageView getOtroProductoTienda3() {
		return imgOtroProductoTienda3;
	}

	public ImageView getOtroProductoTienda4() {
		return imgOtroProductoTienda4;
	}
}
