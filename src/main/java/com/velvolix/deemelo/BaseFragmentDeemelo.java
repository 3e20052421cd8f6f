/*
 * Base fragment that reports each resume as a screen view to Google Analytics under the concrete
 * subclass's name, and keeps two flags that subclasses or their hosts set and read; subclasses
 * must supply reloadFragment.
 */
package com.velvolix.deemelo;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

/**
 * Clase General para analizar el comportamiento de la pila
 *
 */
public abstract class BaseFragmentDeemelo extends Fragment {

    private boolean saveStatePilaDeemelo = false;
    private Tracker tracker;
    private boolean actualiza;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The tracker is obtained in onCreate, which runs before onResume uses it.
        tracker = EasyTracker.getInstance(getActivity());
        actualiza = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Setting the screen name before sending makes the app-view hit carry the subclass's
        // simple name.
        tracker.set("&cd", getClass().getSimpleName());
        tracker.send(MapBuilder.createAppView().build());
    }

    public abstract void reloadFragment();
    
    public void setStatePilaDeemelo(boolean saveStatePilaDeemelo){
		this.saveStatePilaDeemelo = saveStatePilaDeemelo;
	}
    
    public boolean getStatePilaDeemelo(){
		return this.saveStatePilaDeemelo;
	}
    
    public boolean isActualiza() {
		return actualiza;
	}

	public void setActualiza(boolean actualiza) {
		this.actualiza = actualiza;
	}
}
