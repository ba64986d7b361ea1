/*
 * Decides whether a view counts as seen. isViewVisibleEnough runs quick state checks, then
 * measures how much of the view lies on the display, then looks for views drawn above it that hide
 * too much of it, and finally asks whether the screen is on. isCoveredByParentSiblings climbs the
 * parents, isCoveredByChildren descends into each later sibling, and isCoveredByOpaqueView
 * compares areas using hasEnoughVisibleArea and intersectionArea.
 */
package com.sdk.utils.internal;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.sdk.utils.Logger;

/** Class with various static methods to check the visibility of a view:
 * whether it is shown, not covered by views drawn above it, far enough
 * on the display, and whether the screen is on.
 */
public final class ViewVisibilityChecker {
	/**
	 * Returns true when at least percentVisibleThreshold percent of the view is visible to the user
	 * and the screen is on.
	 */
	public static boolean isViewVisibleEnough(Context context, final View view, int percentVisibleThreshold){	
		// Any exception in the checks below makes the view count as not visible.
		try 
		{
			if(view == null ){
				Logger.warn();
				return false;
			}	
					
			// A view with no parent is not attached to a hierarchy, so it is treated as not
			// visible.
			if(view.getParent() == null){
				Logger.warn();
				return false;
			}
			
			if(view.getWindowVisibility() != View.VISIBLE){
				Logger.warn();
				return false;
			}
			
			if(view.getVisibility() != View.VISIBLE){ 
				Logger.warn();
				return false;
			}

			// A measured size of 0 or less means the view takes no space yet.
			if(view.getMeasuredWidth() <= 0 || view.getMeasuredHeight() <= 0 ){
				new StringBuilder("adView has invisible dimensions (w=").append(view.getMeasuredWidth())
						.append(", h=").append(view.getMeasuredHeight());
				Logger.warn();
				return false;
			}
				
				
			// View.getAlpha exists only from API 11, so older devices skip this test.
			if(Build.VERSION.SDK_INT >= 11)
			{

				if(view.getAlpha() < 0.9f){
					Logger.warn();
					return false;
				}
			}
		
			Rect currentRect = new Rect();
			// This rectangle is clipped by the ancestors, unlike the full width and height used
			// below.
			view.getGlobalVisibleRect(currentRect);		
			//Now, check to see if anything drawn above the view in our Parent's hierarchy is overlapping
			if(isCoveredByParentSiblings(currentRect, view, percentVisibleThreshold)){
				Logger.warn();
				return false;
			}
	
			int visibleWidth = view.getWidth();
			int visibleHeight = view.getHeight();
			int [] location = new int[2];
			try 
			{
				//Get current location on the screen
				view.getLocationOnScreen(location);
			} catch (Exception e) {
					Logger.warn();
					return false;
			}
		
			DisplayMetrics sysMetrics = context.getResources().getDisplayMetrics();
			final Rect screenRect = new Rect(0, 0,  sysMetrics.widthPixels, sysMetrics.heightPixels);
			final Rect viewRect = new Rect(location[0], location[1], location[0] +  visibleWidth, location[1] + visibleHeight);
	
			if(location[0] + visibleWidth <= 0 || location[1] + visibleHeight <= 0 ||
					screenRect.right <= location[0] || 
					screenRect.bottom <= location[1] 
						){
				return false;
			}
		
			int area = intersectionArea(screenRect, viewRect);
			
			// The threshold uses the full, unclipped size: a 300x250 view at 50 percent needs
			// 37500 pixels on screen.
			double threshold = (double) (visibleHeight*visibleWidth) * percentVisibleThreshold / 100.0;	
			
			//Enough of the ad isn't on screen.
			if(area < threshold ){
				return false;
			}
	
			// The clipped rectangle must also overlap the display and meet the same threshold. If
			// the 300x250 view is clipped to 300x100, its 30000 pixels fall short of 37500.
			if(currentRect.left < screenRect.right && 
					currentRect.right > screenRect.left && 
					currentRect.top < screenRect.bottom && 
					currentRect.bottom > screenRect.top &&
					intersectionArea(screenRect, currentRect) >= threshold){
					//The view is on screen now, test if screen is ON.
					return isScreenOn(context);
			}

			Logger.warn();
			return false;
		
		} catch (Exception e) {
			return false;
		} 
	}

	/**
	 * Returns true when the part of shadowView not overlapped by fatherView is larger than
	 * percentGap percent of shadowView's area.
	 */
	private static boolean hasEnoughVisibleArea(Rect fatherView, Rect shadowView, int percentGap) {
		// Example: a 100x100 ad overlapped by 6000 pixels keeps 4000 visible. At 50 percent the
		// bar is 5000, so this returns false. The comparison is strict, so exactly 5000 visible
		// pixels also fails.
		int hiddenArea = intersectionArea(fatherView, shadowView);
		int fullArea = shadowView.width() * shadowView.height();
		int visibleArea = fullArea - hiddenArea;
		return visibleArea>(int)((double) fullArea * percentGap / 100.0);
	}

	private static boolean isCoveredByParentSiblings(Rect currentRect, View view, int percentVisibleThreshold) {
		boolean result = false;
		
		if (currentRect == null || view == null || view.getParent() == null || !(view.getParent() instanceof ViewGroup) ) {
			return result;
		}
		
		ViewParent parent = view.getParent();
		ViewGroup parentGroup = (ViewGroup) parent;
		// Children after this index are drawn later, so only they can lie on top of the view.
		int myIndex = parentGroup.indexOfChild(view);
	
		for (int i = myIndex + 1; i < parentGroup.getChildCount(); i++) {
			View sibling = parentGroup.getChildAt(i);
			if (isCoveredByChildren(currentRect, sibling, percentVisibleThreshold)) {
				return true;
			}
		}
		
		// Moves one level up, so siblings drawn above each ancestor are checked too. The climb
		// ends once a view's parent is missing or is not a ViewGroup.
		result = isCoveredByParentSiblings(currentRect, (View)parent, percentVisibleThreshold);
		return result;
	}

	@TargetApi(11)
	private static boolean isCoveredByChildren(Rect currentRect, View view, int percentVisibleThreshold) {

		if (currentRect == null || view == null ) {
			return false;
		}

		if(view.isShown()==false){
			return false;
		}

		if (Build.VERSION.SDK_INT >= 11) {
			if (view.getAlpha() <= 0) {
				return false;
			}
		}
		if(view.getVisibility() == View.VISIBLE){
			if(isCoveredByOpaqueView(currentRect, view, percentVisibleThreshold)){
				return true;
			}
		}
		if(!(view instanceof ViewGroup)){
			return false;
		}

		for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
			View child = ((ViewGroup) view).getChildAt(i);
			if (isCoveredByChildren(currentRect, child, percentVisibleThreshold)) {
				return true;
			}
		}

		return false;
	}

	private static boolean isCoveredByOpaqueView(Rect adRect, View view, int percentVisibleThreshold)
	{
		boolean result = false;

		if (adRect == null || view == null) {
			return result;
		}
		
		// Both branches apply the same test. A view without a background never counts as covering.
		if(!(view instanceof ViewGroup)) {

			if(view.getBackground()==null) {
				return false;
			}
			else {
				Rect viewRect = new Rect();
				view.getGlobalVisibleRect(viewRect);	
				
				// The comparisons are strict, so rectangles that only share an edge do not
				// overlap.
				if (adRect.left < viewRect.right && 
						adRect.right > viewRect.left && 
						adRect.top < viewRect.bottom && 
						adRect.bottom > viewRect.top ) {

					int [] location = new int[2];
					//Get current location on the screen
					view.getLocationOnScreen(location);
					int visibleWidth = view.getWidth();
					int visibleHeight = view.getHeight();
					if(location[0] + visibleWidth <= 0 || location[1] + visibleHeight <= 0 ||
							adRect.right <= location[0] || 
							adRect.bottom <= location[1] 
							){
						return false;
					}

					// The view covers the ad when the part of the ad outside this view is not more
					// than the threshold percent.
					result = !hasEnoughVisibleArea(viewRect, adRect, percentVisibleThreshold);
					if (result) {
						//a mostly transparent background does not hide the ad
						if (Build.VERSION.SDK_INT>19 && view.getBackground().getAlpha()<=255*0.9) {
							return false;
						}                     
						else if (Build.VERSION.SDK_INT>=11 && Build.VERSION.SDK_INT<=19) {
							if (view.getBackground() instanceof ColorDrawable) {
							int viewColor = ((ColorDrawable)view.getBackground()).getColor();
							// Shifting the ARGB color right by 24 bits keeps only the alpha byte.
							// For 0x80FF0000 that gives 128, which is at most 229.5, so the view
							// is not treated as covering. Other drawables on these versions, and
							// any drawable below API 11, keep the covering result.
							viewColor = viewColor>>>24;

							if (viewColor<=255*0.9) {
								return false;
							}
							}
						}
					}
				}
			}
		}
		else {
			if(view.getBackground()==null){
				return false;
			}
			else {
				Rect viewRect = new Rect();
				view.getGlobalVisibleRect(viewRect);

				if (adRect.left < viewRect.right && 
						adRect.right > viewRect.left && 
						adRect.top < viewRect.bottom && 
						adRect.bottom > viewRect.top ) {

					int [] location = new int[2];
					//Get current location on the screen
					view.getLocationOnScreen(location);
					int visibleWidth = view.getWidth();
					int visibleHeight = view.getHeight();
					if(location[0] + visibleWidth <= 0 || location[1] + visibleHeight <= 0 ||
							adRect.right <= location[0] || 
							adRect.bottom <= location[1] 
							){
						return false;
					}

					result = !hasEnoughVisibleArea(viewRect, adRect, percentVisibleThreshold);
					if (result) {
						//a mostly transparent background does not hide the ad
						if (Build.VERSION.SDK_INT>19 && view.getBackground().getAlpha()<=255*0.9) {
							return false;
						}                     
						else if (Build.VERSION.SDK_INT>=11 && Build.VERSION.SDK_INT<=19) {
							if (view.getBackground() instanceof ColorDrawable) {
							int viewColor = ((ColorDrawable)view.getBackground()).getColor();
							viewColor = viewColor>>>24;
	
							if (viewColor<=255*0.9) {
								return false;
							}
							}
						}
					}
				}
			}
		}
		
		return result;
	}

	/**
	 * Any exception, including a missing PowerManager, is reported as screen off.
	 */
	public static boolean isScreenOn(Context context)
	{
		try {
			PowerManager powerMgr = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			if(powerMgr.isScreenOn()==false){
				return false;
			}

		} catch (Exception e) {
			new StringBuilder("adView exception:").append(e.getMessage());
			Logger.warn();
			e.printStackTrace();
			return false;
		} 
		
		return true;
	}

	/**
	 * Gives the overlap area of two rectangles when they overlap, which every caller checks first.
	 * Example: display (0,0,1080,1920) and view (0,1800,300,2050) give a height of |1800-1920| =
	 * 120 and a width of 300-0 = 300, so 36000.
	 */
	private static int intersectionArea(Rect containerRect, Rect intersectedRect) {
		int area = 0;
		
		area = Math.abs((Math.max(containerRect.top, intersectedRect.top) - Math.min(containerRect.bottom, intersectedRect.bottom)))*
		(Math.min(containerRect.right, intersectedRect.right) - Math.max(containerRect.left, intersectedRect.left));
		
		return area;
	}
}
