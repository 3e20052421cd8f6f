/*
 * Draws a row of indicator dots with one shown selected. The constructors load dots from the
 * default layout. setIndicators replaces them with a given number of new dots, and
 * updateIndicatorState moves the selection by swapping the drawables of two dots.
 */
package com.symevo.guidepage.library;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class IndicatorView extends LinearLayout {

    private int totalCount = 0;
    private ImageView[] indicators;
    private int normalResourceId = R.drawable.default_indicator_normal;
    private int selectedResourceId = R.drawable.default_indicator_selected;
    private int padding;

    /**
     * Index of the dot currently drawn selected; updateIndicatorState resets this dot to the
     * normal drawable.
     */
    private int previousIndex = 0;
    
    public IndicatorView(Context context) {
        super(context);
        this.setOrientation(LinearLayout.HORIZONTAL);
        initDefaultView();
    }

    public IndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initDefaultView();
    }

    @SuppressLint("NewApi")
    public IndicatorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initDefaultView();
    }

    /**
     * Takes the ImageView children of the inflated layout's first child as the dots; the casts
     * need that child to be a LinearLayout that holds only ImageViews.
     */
    private void initDefaultView() {
        LayoutInflater li= (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(R.layout.default_indicator_layout, this);
        LinearLayout indicatorParent = (LinearLayout) getChildAt(0);
        indicators = new ImageView[indicatorParent.getChildCount()];
        for (int i = 0; i < indicators.length; i++) {
            indicators[i] = (ImageView) indicatorParent.getChildAt(i);
        }
    }

    private void initView() {
        // Drops the default children so only the new dots show; the first new dot starts selected.
        removeAllViewsInLayout();
        indicators = new ImageView[totalCount];
        for (int i = 0; i < indicators.length; i++) {
            indicators[i] = new ImageView(getContext());
            indicators[i].setImageResource(i == 0 ? selectedResourceId : normalResourceId);
            indicators[i].setPadding(padding, padding, padding, padding);
            addView(indicators[i]);
        }
    }

    /**
     * The padding is in pixels and applies to all four sides.
     */
    public void setIndicators(int total, int normalResId, int selectedResId, int padding) {
        totalCount = total;
        normalResourceId = normalResId;
        selectedResourceId = selectedResId;
        this.padding = padding;
        initView();
    }

    /**
     * index and previousIndex must both lie inside the array. Example: previousIndex 0 and index 2
     * set dot 0 to normal and dot 2 to selected, and previousIndex becomes 2; a repeat call with 2
     * does nothing.
     */
    public void updateIndicatorState(int index) {
        if(index != previousIndex) {
            indicators[previousIndex].setImageResource(normalResourceId);
            indicators[index].setImageResource(selectedResourceId);
            previousIndex = index;
        }
    }
    
    public int getIndicatorCount() {
    	// Returns 0, after logging this view, when no array exists.
    	if(indicators == null) {
    		Log.d("IndicatorView", this.toString() + " indicator is null");
    		return 0;
    	}
    	return indicators.length;
    }
}
