/*
 * Shows guide pages above an indicator row, either as views added to a SlidingPageView or as pages
 * of a ViewPager fed by an adapter, as chosen by the PageType given to the constructor. The
 * setters only store pages, adapter and indicator settings, and onCreateView reads them, so they
 * must be called before the view is created. onActivityCreated then attaches a page-change
 * listener to whichever pager was made visible, and that listener moves the indicator selection to
 * the new page.
 */
package com.symevo.guidepage.library;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * WellcomeFragment.java 引导页的fragment
 *
 */
public class WellcomeFragment extends Fragment {
	
	
    // pageview的数组
    private View[] guideArray;
    private IndicatorView indicatorView;
    
    // 切换动画
    private SlidingPageView guideFlipper;
    private ViewPager viewPager;
    private PagerAdapter pagerAdapter;
    
    
    /**
     * Holds the setIndicators arguments in the order total, normalResId, selectedResId, padding
     * until the view exists; while null, the inflated default indicators stay.
     */
    private int[] indicatorArgs;
    /**
     * Fixed by the constructor; the no-argument constructor picks SimpleImageView.
     */
    private PageType mType;
    
    /**
     * 引导页的两种类型
     * simpleImageview：用ViewFlipper做的引导页
     * simpleAdapterview：使用viewpager做的引导页，同时需要设置adapter
     *
     */
    public enum PageType {
        SimpleImageView, SimpleAdapterView
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

	public WellcomeFragment() {
		mType = PageType.SimpleImageView;
	}

	public WellcomeFragment(PageType pagetype) {
		mType = pagetype;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		View view = inflater.inflate(R.layout.wellcome_fragment_layout,
				container, false);

		indicatorView = (IndicatorView) view
				.findViewById(R.id.indicator_view);
		if (indicatorArgs != null) {
			indicatorView.setIndicators(indicatorArgs[0], indicatorArgs[1],
					indicatorArgs[2], indicatorArgs[3]);
		}
		
		// Only the view for mType is looked up and made visible; the other view keeps the
		// visibility set by the layout.
		if (mType == PageType.SimpleImageView) {
			guideFlipper = (SlidingPageView) view.findViewById(R.id.guide_view);
			guideFlipper.setVisibility(View.VISIBLE);

			// Pages are added in array order; a null or empty array adds none.
			if (guideArray != null && guideArray.length > 0) {
				for (int i = 0; i < guideArray.length; i++) {
					guideFlipper.addView(guideArray[i]);
				}
			}
		} else if (mType == PageType.SimpleAdapterView) {
			
			
			viewPager = (ViewPager) view.findViewById(R.id.guide_pager);
			viewPager.setVisibility(View.VISIBLE);

			viewPager.setAdapter(pagerAdapter);
		}

		return view;
	}

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
    	
    	// Change indicator status when pager slide left or right
    	if(mType == PageType.SimpleImageView) {
    		// guideFlipper was set in onCreateView for this type, and the fragment lifecycle runs
    		// onCreateView before this method.
    		guideFlipper.setPageChangedListener(new SlidingPageView.onFlipperPageChangedListener() {

	            @Override
	            public void onPageChanged(int index) {

	                if (indicatorView != null) {
	                    // Pages past the last dot are ignored: with 3 dots, count - 1 is 2, so
	                    // index 3 leaves the selection unchanged.
	                    if (indicatorView.getIndicatorCount() - 1 >= index)
	                        indicatorView.updateIndicatorState(index);
	                }
	            }
        	});
    	} else if(mType == PageType.SimpleAdapterView ) {
    		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

                @Override
                public void onPageScrollStateChanged(int state) {}

                @Override
                public void onPageSelected(int position) {

                    if (indicatorView != null) {
                        // Same bound as the flipper listener; without it updateIndicatorState
                        // would index past the end of the dot array.
                        if (indicatorView.getIndicatorCount() - 1 >= position)
                            indicatorView.updateIndicatorState(position);
                    }
                }
            });
    	}
        
        
    }
    
    /**
     * 设置引导页 
     * @param array 包含pageview的数组
     */
	public void setGuideView(View[] array) {
		// Read only by onCreateView, so a later call does not change a view that already exists.
		guideArray = array;
	}
	
	/** 设置adapter */
	public void setAdapter(PagerAdapter adapter) {
		pagerAdapter = adapter;
	}
	
	/** 设置indicator */
	public void setIndicators(int total, int normalResId, int selectedResId, int padding) {
		// Packs the arguments in the order onCreateView unpacks them.
		indicatorArgs = new int[] { total, normalResId, selectedResId, padding };
	}
}
