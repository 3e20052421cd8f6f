/*
 * A tab indicator view in two forms. The four-argument constructor inflates a count-plus-label
 * layout and turns on count updates, while the name-only constructor inflates a label-only layout.
 * setCountCategoria writes text only when validaCount is set, so on the label-only form, which has
 * no count view, it does nothing.
 */
package com.velvolix.deemelo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvolix.deemelo.R;

public class TabHostDeemeloView extends LinearLayout {
	
	private TextView txtCountCategoria;
	private TextView txtDesctCategoria;
	/**
	 * True only after the four-argument constructor, the only one that finds txtCountCategoria.
	 */
	private boolean validaCount = false;

	/**
	 * The one-argument constructor inflates no layout, so neither text view is found.
	 */
	public TabHostDeemeloView(Context context) {
		super(context);
	}
	
	public TabHostDeemeloView(Context context, AttributeSet attr, String count, String descripcion) {
		super(context, attr);
		validaCount = true;

		LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout vistaCompuesta = (LinearLayout) li.inflate(R.layout.tab_host_deemelo_view, this);
		txtCountCategoria = (TextView) vistaCompuesta.findViewById(R.id.txtCountCategoria);
		txtDesctCategoria = (TextView) vistaCompuesta.findViewById(R.id.txtDesctCategoria);
		
		setCountCategoria(count);
		setDescripcionCategoria(descripcion);
	}
	
	public TabHostDeemeloView(Context context, String nombre) {
		super(context);
		
		LayoutInflater inflater = (LayoutInflater) (context.getSystemService( Context.LAYOUT_INFLATER_SERVICE ));
		LinearLayout view = (LinearLayout) inflater.inflate(R.layout.tab_host_deemelo_view2, this);
		txtDesctCategoria = (TextView) view.findViewById(R.id.txtDesctCategoria);
		setDescripcionCategoria(nombre);
	}

	public void setCountCategoria(String count) {
		if(validaCount) {
			txtCountCategoria.setText(count);
		}
	}

	public void setDescripcionCategoria(String descripcion) {
		txtDesctCategoria.setText(descripcion);
	}
}
