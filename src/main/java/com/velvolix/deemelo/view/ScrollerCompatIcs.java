/*
 * Returns the scroller's current velocity; Scroller.getCurrVelocity exists from API level 14.
 */
package com.velvolix.deemelo.view;

import android.annotation.TargetApi;
import android.widget.Scroller;

class ScrollerCompatIcs {

    @TargetApi(14)
    public static float getCurrVelocity(Scroller scroller) {
        return scroller.getCurrVelocity();
    }
	
}
