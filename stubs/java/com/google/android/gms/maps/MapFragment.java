/* Stand-in for the Google Maps v2 MapFragment: not the real library; a framework android.app.Fragment
 * that shows a plain grey view and holds one GoogleMap stand-in (getMap() never returns null). It
 * works from a layout's <fragment android:name="com.google.android.gms.maps.MapFragment">, found
 * through the activity's getFragmentManager(). */
package com.google.android.gms.maps;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class MapFragment extends Fragment {

	private final GoogleMap map = new GoogleMap();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FrameLayout vista = new FrameLayout(getActivity());
		vista.setBackgroundColor(Color.LTGRAY);
		return vista;
	}

	/**
	 * Always the same object in this stub, while the library's getMap returns null when Google
	 * Play services is unavailable.
	 */
	public final GoogleMap getMap() {
		return map;
	}
}
