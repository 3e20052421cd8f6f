/*
 * A menu tab view. Both constructors inflate the same tab layout into this view and keep its icon.
 * setIcon then applies a drawable resource either as the icon image or as the background of the
 * tab's inner container.
 */
package com.velvolix.deemelo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.velvolix.deemelo.R;

public class MenuPrincipalTab extends LinearLayout {

	private ImageView icon;
	private LinearLayout layoutContent;
	
	public MenuPrincipalTab(Context context) {
		super(context);
		
		LayoutInflater inflater = (LayoutInflater) (context.getSystemService( Context.LAYOUT_INFLATER_SERVICE ));
		LinearLayout view = (LinearLayout) inflater.inflate(R.layout.tab_deemelo_menu, this);
		
		icon = (ImageView) view.findViewById(R.id.icon);
	}
	
	public MenuPrincipalTab(Context context, AttributeSet attr) {
		super(context, attr);
		LayoutInflater inflater = (LayoutInflater) (context.getSystemService( Context.LAYOUT_INFLATER_SERVICE ));
		LinearLayout view = (LinearLayout) inflater.inflate(R.layout.tab_deemelo_menu, this);
		
		icon = (ImageView) view.findViewById(R.id.icon);
	}
	
	public void setIcon(int id, boolean isBackgraund) {
		if(isBackgraund) {
			// The container is looked up on each background call rather than in the constructors;
			// it lives inside the layout they inflated.
			layoutContent = (LinearLayout) findViewById(R.id.layout_tab_deemelo);
			layoutContent.setBackgroundResource(id);
		} else {
			icon.setImageResource(id);
		}
	}
}
