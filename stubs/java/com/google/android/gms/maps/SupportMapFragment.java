/* Stand-in for the Google Maps v2 SupportMapFragment: not the real library; a support-v4 Fragment
 * that shows a plain grey view and holds one GoogleMap stand-in (getMap() never returns null). It
 * works from newInstance() and from a layout's
 * <fragment android:name="com.google.android.gms.maps.SupportMapFragment">. */
package com.google.android.gms.maps;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {

	private final GoogleMap map = new GoogleMap();

	public static SupportMapFragment newInstance() {
		return new SupportMapFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FrameLayout vista = new FrameLayout(getActivity());
		vista.setBackgroundColor(Color.LTGRAY);
		return vista;
	}

	public final GoogleMap getMap() {
		return map;
	}
}
