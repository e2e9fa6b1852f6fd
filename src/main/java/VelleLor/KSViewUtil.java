/*
 * Static helpers that resize, position and restyle views. The central pair, scaleView and
 * scaleSimpleView, walk a tree that has been laid out and rewrite each view's layout params by the
 * KSScreenMetrics factors, so a layout drawn for the design grid fills the real screen; the custom
 * layouts call them on their first draw. The other helpers convert design units to pixels and
 * back, set sizes and margins, and apply typefaces, visibility, tints and case to groups of views.
 */
package VelleLor;

import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class KSViewUtil {
	/**
	 * 	Sets the typeface on each TextView in the given Activity whose id
	 * is in the given list.
	 * @param typeface
	 * @param activity
	 * @param resIds
	 */

	public static void setTypeFace(Typeface typeface, Activity activity, int[] resIds) {
		// Ids that match no view are skipped.
		for (int id : resIds) {
			TextView tv = (TextView) activity.findViewById(id);
			if (tv != null) {
				tv.setTypeface(typeface);
			}
		}
	}
	
	
	public static void setVisibility(int aVisibility , View[] array){
		for (View element : array) {
			element.setVisibility(aVisibility);
		}
	}
	
	
	public static void scaleView(Activity activity, int id) {
		View v =  activity.findViewById(id);
		scaleView(activity,v);
	}

	public static void scaleView(Activity activity, View v) {
		// The view must be a ViewGroup; when its own params carry no margins, neither it nor its
		// children are scaled.
		ViewGroup layoutView = (ViewGroup)v;
		boolean isFrameLayout = (v instanceof FrameLayout);
		if (!(layoutView.getLayoutParams() instanceof ViewGroup.MarginLayoutParams)) {
			return;
		}

		// Children are scaled depth first, from the positions of the last layout pass.
		for (int i=0; i < layoutView.getChildCount(); i++) {
			View child = layoutView.getChildAt(i);
			if (child instanceof ViewGroup) {
				scaleView(activity, child);
			}
			else {
				scaleSimpleView(activity, child);
			}
		}

		if (isFrameLayout) {
			Log.v("GGG","FrameLayout");
		}

		ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)layoutView.getLayoutParams();
		float w = layoutView.getWidth();
		float h = layoutView.getHeight();
		float left = layoutView.getLeft(); 
		float top = layoutView.getTop();
		
		int leftMargin = lp.leftMargin;
		int topMargin = lp.topMargin;

		// Sizes come from the last layout pass, so a view that has not been laid out and has zero
		// size is left alone.
		if (w <= 0 || h<= 0) {
			return;
		}
		
		float fX = KSScreenMetrics.scaleX();
		float fY = KSScreenMetrics.scaleY();
		{
			
			double finalLeft = fX * (left);
			double finalTop =  fY * (top);
			double finalRight = fX * (left + w);
			double finalBottom = fY * (top + h);
			
			// Width is the difference of the rounded edges, so neighbouring views still meet: left
			// 10, width 100 and fX 1.125 give edges 11 and 124, so width 113.
			lp.width = (int)(finalRight + 0.5) - (int)(finalLeft + 0.5);
			lp.height = (int)(finalBottom + 0.5) - (int)(finalTop + 0.5);
			
			// Only the left and top margins are scaled; the right and bottom margins keep their
			// values.
			double finalLeftW = fX * (leftMargin);
			lp.leftMargin = (int)(finalLeftW + 0.5);

			double finalTopW = fY * (topMargin);
			lp.topMargin = (int)(finalTopW + 0.5);
			layoutView.setLayoutParams(lp);

			String lTag = "";
			
			Log.v("YYY","tag=" + lTag + "\n" + 
				" FinalWidth="+Integer.toString(lp.width) + " FinalHeight="+Integer.toString(lp.height) +
				" fX="+Float.toString(fX) + " fY="+Float.toString(fY) +
				" top="+Integer.toString((int)top) + " height="+Integer.toString((int)h) +
				" left="+Integer.toString((int)left) + " width="+Integer.toString((int)w)
					);
		}
	}
		
		
		

	public static void scaleSimpleView(Activity activity, View v) {
		
		Object params = v.getLayoutParams();
		boolean hasMarginLayout = (params instanceof ViewGroup.MarginLayoutParams);
		ViewGroup.LayoutParams lp = (ViewGroup.LayoutParams)v.getLayoutParams();
		float w = v.getWidth();
		float h = v.getHeight();
		if (h > 1200) {
			Log.v("GGG",">1200");
		}
		float left = v.getLeft(); 
		float top = v.getTop();
		float leftMargin = -10;
		float topMargin = -10;
		if (hasMarginLayout) {
			leftMargin = ((ViewGroup.MarginLayoutParams)lp).leftMargin;
			topMargin = ((ViewGroup.MarginLayoutParams)lp).topMargin;
		}

		if (w <= 0 || h<= 0) {
			return;
		}
		
		// Because we're forcing it for width and height to be equal, means if I WANT big letters, I can just increase them!
		
		float fX = KSScreenMetrics.scaleX();
		float fY = KSScreenMetrics.scaleY();
		// Square views use the smaller factor on both axes so that they stay square; for example,
		// factors 1.125 and 1.2 both become 1.125.
		boolean isSquare  = (w == h);
		if (isSquare) {
			fX = Math.min(fX,fY);
			fY = fX;
		}
		
		{
			
			double finalLeft = fX * (left);
			double finalTop =  fY * (top);
			double finalRight = fX * (left + w);
			double finalBottom = fY * (top + h);
			
			lp.width = (int)(finalRight + 0.5) - (int)(finalLeft + 0.5);
			lp.height = (int)(finalBottom + 0.5) - (int)(finalTop + 0.5);
			
			// Margins are rewritten only for params that support them; otherwise the -10 starting
			// values are never read.
			if (hasMarginLayout) {
				((ViewGroup.MarginLayoutParams)lp).leftMargin = (int)(fX * leftMargin + 0.5);
				((ViewGroup.MarginLayoutParams)lp).topMargin = (int)(fY * topMargin + 0.5);
			}

			Object tag = v.getTag();
			
				
			// A tag set on a scaled view must be a String, because it is cast for this log line.
			if (tag != null) {
				Log.v("XXX","tag=" + (String)tag + "\n" + 
					" FinalWidth="+Integer.toString(lp.width) + " FinalHeight="+Integer.toString(lp.height) +
					" fX="+Float.toString(fX) + " fY="+Float.toString(fY) +
					" top="+Integer.toString((int)top) + " height="+Integer.toString((int)h) +
					" left="+Integer.toString((int)left) + " width="+Integer.toString((int)w)
						);
			}
			v.setLayoutParams(lp);

			if ((v instanceof TextView)) {
				TextView tv = (TextView)v;
				
				
				// Text is scaled by the uniform factor: 30 px with scale 1.125 and density 3 gives
				// 11.25 dp, which renders as 33.75 px.
				float tSize = tv.getTextSize();
				float theDensity = KSScreenMetrics.density();
				float scale = KSScreenMetrics.scale();
				tSize = tSize * scale;
				tSize = tSize / theDensity;
				tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP,tSize);
			}

		}
		
		
	}

	
	/**
	 * Returns the factor scaleSimpleView applies to text, already divided by density, for callers
	 * that set sizes in dp.
	 */
	public static float getTextScale() {
	
	float theDensity = KSScreenMetrics.density();
	float scale = KSScreenMetrics.scale();
	return scale / theDensity;
	}


	public static void setFrameForView(Rect frame, View theView) {
		// Layout params must be RelativeLayout ones or absent; a frame with zero width or height
		// changes nothing.
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)theView.getLayoutParams();
		if (frame.width() > 0 && frame.height() > 0) {

			// The frame is in dp, and only density is applied, not the screen scale: at density 2,
			// left 10 and width 50 become margin 20 and width 100.
			float fX = KSScreenMetrics.density();
			float fY = KSScreenMetrics.density();
			
			int left = (int)(fX * (frame.left) + 0.5);
			int top =  (int)(fY * (frame.top) + 0.5);
			int right = (int)(fX * (frame.left + frame.width()) + 0.5);
			int bottom = (int)(fY * (frame.top + frame.height()) + 0.5);
			
			if (lp != null) {
				lp.width = right - left;
				lp.height = bottom - top;
			}
			else {
				lp = new RelativeLayout.LayoutParams(right - left, bottom - top);
			}
			
			if (lp instanceof ViewGroup.MarginLayoutParams) {
				lp.leftMargin = left;
				lp.topMargin = top;
			}
			theView.setLayoutParams(lp);
		}
	}



	public static void setWrittenFont(Activity activity, int[] resIds) {
		
	}



	public static int getPixels(String value, Context context) {
		// A leading @ means the rest is a numeric resource id whose string holds the value; an
		// empty value throws here.
		if (value.charAt(0) == '@') {
			int id = Integer.parseInt(value.substring(1));
			value = context.getResources().getString(id);
		}
        // Every character except digits and dots is dropped, so 12.5dp at density 2 gives 25 after
        // truncation.
        return (int) (Float.parseFloat(removeNonDigits(value)) * context.getResources().getDisplayMetrics().density);
    }	
	   private static String removeNonDigits(final String value) {
	        final int length = value.length();
	        final StringBuffer digits = new StringBuffer(length);
	        for (int i = 0; i < length; ++i) {
	            final char c = value.charAt(i);

	            if (Character.isDigit(c) || c == '.') {
	                digits.append(c);
	            }
	        }

	        return digits.toString();
	    }
	
		public static void setColorFilter(ImageView iv, int color) {
			iv.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
		}

		public static void setWidth(View v, int width) {
			ViewGroup.LayoutParams lp = v.getLayoutParams();
			lp.width = width;
			v.setLayoutParams(lp);
		}


		public static void setWidths(int width, View[] array) {
			for (View element : array) {
				setWidth(element, width);
			}
		}

		public static void setHeight(View v, int height) {
			ViewGroup.LayoutParams lp = v.getLayoutParams();
			// Skips setLayoutParams when the height is unchanged, which avoids a needless layout
			// request.
			if (lp.height != height) {
				lp.height = height;			
				v.setLayoutParams(lp);
			}
		}

		public static void setMarginTop(View v, int marginTop) {
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)v.getLayoutParams();
			// Params must be RelativeLayout ones; the other three margins keep their values.
			layoutParams.setMargins(layoutParams.leftMargin, marginTop, layoutParams.rightMargin, layoutParams.bottomMargin);
			v.setLayoutParams(layoutParams);

		}

		public static View findParentRecursively(View currentView, int ancestorId) {
			// The start view itself counts as a match.
			if (currentView.getId() == ancestorId) {
				return currentView;
			}
			// The top of a hierarchy has a parent that is not a View, which ends the search with
			// null.
			View parent = (currentView.getParent() instanceof View) ? (View)currentView.getParent() : null;
			
			if (parent == null) {
				return null;
			}
			else {
				return findParentRecursively(parent, ancestorId);
			}
			
		}

		
		public static void setToNull(Object[] views) {
			for (int i=0, mx=views.length;i<mx;i++) {
				// Clears the caller's array in place; the views themselves are not changed.
				views[i] = null;
			}
		}

		public static void setTextViewUpperCase(Activity activity,
				int[] resIds) {
			for (int id : resIds) {
				// Unlike setTypeFace, there is no null check, so every id must resolve to a
				// TextView; the case change uses the default locale.
				TextView tv = (TextView) activity.findViewById(id);
				tv.setText(tv.getText().toString().toUpperCase());
			}
			
		}
		
		
		public static KSPoint centerForView(View v) {
			float fX = KSScreenMetrics.scaleX();
			float fY = KSScreenMetrics.scaleY();
			float density = KSScreenMetrics.density();
			
			KSPoint pos = null;
			
			ViewGroup.LayoutParams lp;
			// Reverses the screen scaling to return the centre in design units: margin 100, width
			// 60, density 2 and fX 1.25 give (100+30)/2/1.25 = 52.
			if ((v != null) && (v.getLayoutParams() != null) && ((v.getLayoutParams() instanceof ViewGroup.MarginLayoutParams))) {
				lp = (ViewGroup.LayoutParams)v.getLayoutParams();
				pos = new KSPoint((((ViewGroup.MarginLayoutParams)lp).leftMargin + lp.width/2) / density / fX, (((ViewGroup.MarginLayoutParams)lp).topMargin + lp.height/2) / density / fY);
			}
			else {
				// Without margin params, the view's last layout position is used instead.
				pos = new KSPoint((v.getLeft() + v.getWidth()/2) / density / fX, (v.getTop() + v.getHeight()/2) / density / fY);
			}
			return pos;
		}
	
	}
