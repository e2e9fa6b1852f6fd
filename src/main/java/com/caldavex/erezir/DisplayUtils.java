package com.caldavex.erezir;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Scales layouts designed for 320x533 to the real view size. Factors stay 1.0 until initialize
 * runs, so X, Y and F return their input unchanged before then.
 */
public class DisplayUtils
{
	// singleton implementation
	private static DisplayUtils mInstance = null;

	private double m_Xfactor = 1.0d;
	private double m_Yfactor = 1.0d;

	private int m_Height = 0;
	private int m_Width = 0;
	private boolean m_isInitialized = false;
	private boolean m_ads = true;

	private Context m_context;

	protected DisplayUtils(Context context)
	{
		m_context = context;
	}

	public static DisplayUtils getInstance(Context context)
	{
		if (mInstance == null)
		{
			mInstance = new DisplayUtils(context);
		}
		return mInstance;
	}

	public int X(int x)
	{
		return (int) (x * m_Xfactor);
	}

	public int Y(int y)
	{
		return (int) (y * m_Yfactor);
	}

	/**
	 * Font sizes follow the width factor only.
	 */
	public int F(int f)
	{
		return (int) (f * m_Xfactor);
	}

	/**
	 * Call after layout, because getWidth and getHeight are 0 before it. A 480x800 view gives
	 * Xfactor 1.5 and Yfactor about 1.5. Both factors are capped at 1.8, so a 720-wide view gives
	 * 2.25, capped to 1.8. Views under 400 px tall add a fixed amount to Yfactor, and m_ads stays
	 * false once cleared.
	 */
	public void initialize(View view)
	{
		m_isInitialized = true;

		m_Height = view.getHeight();
		m_Width = view.getWidth();

		// The float literal avoids integer division, which would make 300/320 equal 0.
		m_Xfactor = m_Width / 320.f;
		m_Yfactor = m_Height / 533.f;

		/***** SINGLE VIEW FOR ADS OR NO***/
		if (m_Height < 400)
		{
			m_ads = false;
		}

		if (!m_ads)
			m_Yfactor += 0.11257035285234451d;

		if (m_Yfactor > 1.8d)
			m_Yfactor = 1.8d;

		if (m_Xfactor > 1.8d)
			m_Xfactor = 1.8d;

	}

	/**
	 * The parent must be a LinearLayout or RelativeLayout, or param stays null. Children must
	 * already be laid out. Each call scales sizes and margins again, compounding the result.
	 */
	public void updateChildren(Activity activity, int parentId)
	{
		ViewGroup parent = (ViewGroup) activity.findViewById(parentId);
		for (int i = 0; i < parent.getChildCount(); i++)
		{
			View v = parent.getChildAt(i);
			int height = -3;
			int width = -3;
			ViewGroup.MarginLayoutParams param = null;
			if (parent instanceof LinearLayout)
			{
				param = (LinearLayout.LayoutParams) v.getLayoutParams();
			}
			else if (parent instanceof RelativeLayout)
			{
				param = (android.widget.RelativeLayout.LayoutParams) v.getLayoutParams();
			}

			height = v.getHeight();
			width = v.getWidth();

			if (height >= 0)
			{

				param.height = Y(height);
			}

			if (width >= 0)
				param.width = X(width);

			int left = param.leftMargin;
			int right = param.rightMargin;
			int top = param.topMargin;
			int bottom = param.bottomMargin;
			param.setMargins(X(left), Y(top), X(right), Y(bottom));

			v.setLayoutParams(param);
		}
	}

	/**
	 * Recurses into nested layouts and skips the ad container and zero-sized views. Each call
	 * compounds the scaling, so run it once per layout.
	 */
	public void updateLayout(View parent)
	{
		for (int i = 0; i < ((ViewGroup) parent).getChildCount(); i++)
		{
			View v = ((ViewGroup) parent).getChildAt(i);
			int id = v.getId();
			if (id == R.id.adlayout_main)
				continue;

			if (v instanceof LinearLayout || v instanceof RelativeLayout)
			{
				updateLayout(v);
			}

			ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
			if (param == null)
				continue;

			if (parent instanceof LinearLayout || parent instanceof RelativeLayout)
			{

				int height = v.getHeight();
				int width = v.getWidth();

				if (height == 0 || width == 0)
					continue;

				// WRAP_CONTENT and MATCH_PARENT are kept so that they are not replaced by fixed
				// sizes.
				if (height >= 0 && param.height != ViewGroup.LayoutParams.WRAP_CONTENT
						&& param.height != ViewGroup.LayoutParams.FILL_PARENT
						&& param.height != ViewGroup.LayoutParams.MATCH_PARENT)
				{
					param.height = Y(height);
				}

				if (width >= 0 && param.width != ViewGroup.LayoutParams.WRAP_CONTENT
						&& param.width != ViewGroup.LayoutParams.FILL_PARENT
						&& param.width != ViewGroup.LayoutParams.MATCH_PARENT)
					param.width = X(width);

				int left = param.leftMargin;
				int right = param.rightMargin;
				int top = param.topMargin;
				int bottom = param.bottomMargin;
				param.setMargins(X(left), Y(top), X(right), Y(bottom));

				v.setLayoutParams(param);
				v.invalidate();

			}
		}

		parent.invalidate();
	}

	/**
	 * A negative height or width leaves that dimension unchanged; other values are design units.
	 * The view's parent must be a LinearLayout.
	 */
	public void updateLinear(Activity activity, int viewId, int height,
			int width, boolean updateMargin, int left, int top, int right,
			int bottom)
	{
		View view = activity.findViewById(viewId);
		LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) view.getLayoutParams();

		if (height >= 0)
			param.height = Y(height);

		if (width >= 0)
			param.width = X(width);

		if (updateMargin)
			param.setMargins(X(left), Y(top), X(right), Y(bottom));

		view.setLayoutParams(param);
		view.requestLayout();
	}

	/**
	 * A negative height or width leaves that dimension unchanged. The view's parent must be a
	 * RelativeLayout.
	 */
	public void updateRelative(Activity activity, int viewId, int height,
			int width, boolean updateMargin, int left, int top, int right,
			int bottom)
	{
		View view = activity.findViewById(viewId);
		android.widget.RelativeLayout.LayoutParams param = (android.widget.RelativeLayout.LayoutParams) view.getLayoutParams();

		if (height >= 0)
			param.height = Y(height);

		if (width >= 0)
			param.width = X(width);

		if (updateMargin)
			param.setMargins(X(left), Y(top), X(right), Y(bottom));

		view.setLayoutParams(param);
		view.requestLayout();
	}

	/**
	 * Use this method to dynamically assign maximum text size which will fit
	 * the screen width. Text will be scaled to largest possible font size
	 * which fits the screen width in a single line.
	 * 
	 * @param context
	 *            - application context
	 * @param currentTextView
	 *            - TextView where this text should be placed
	 * @param maxFontSize
	 *            - max possible font size for the text in this TextView
	 * @param minFontSize
	 *            - min possible font size for the text in this TextView
	 * @return - maximum possible text size to fit the screen width
	 */

	public static float getTextSizeToFitFullWidth(Context context, TextView currentTextView, float maxFontSize, float minFontSize)
	{

		// Uses the shorter screen side so the result is the same in either orientation, less 4 px.
		int fullWidth = Math.min(context.getResources().getDisplayMetrics().widthPixels, context.getResources().getDisplayMetrics().heightPixels);
		CharSequence fullText = currentTextView.getText();
		float currentFontSize = maxFontSize;
		currentTextView.setTextSize(maxFontSize);
		// ellipsize returns the same instance when the text fits, so a reference comparison
		// detects a fit.
		while (fullText != TextUtils.ellipsize(fullText, currentTextView.getPaint(), (float) fullWidth - 4, TextUtils.TruncateAt.END))
		{
			currentFontSize -= 1f;
			if (currentFontSize < minFontSize)
			{
				// The returned size can differ from the last size set on the view, which stays at
				// or above minFontSize.
				currentFontSize = minFontSize;
				break;
			}
			currentTextView.setTextSize(currentFontSize);
		}
		return currentFontSize;
	}

	/**
	 * Use this method to shrink the text size of the view until the text fits
	 * the screen width in a single line, but not below the minimum size.
	 * 
	 * @param context
	 *            - application context
	 * @param currentTextView
	 *            - TextView where this text should be placed
	 * @param maxFontSize
	 *            - max possible font size for the text in this TextView
	 * @param minFontSize
	 *            - min possible font size for the text in this TextView
	 */

	public static void shrinkTextToFitFullWidth(Context context, TextView currentTextView, float maxFontSize, float minFontSize)
	{

		int fullWidth = Math.min(context.getResources().getDisplayMetrics().widthPixels, context.getResources().getDisplayMetrics().heightPixels);
		CharSequence fullText = currentTextView.getText();
		float currentFontSize = maxFontSize;
		currentTextView.setTextSize(maxFontSize);

		while (fullText != TextUtils.ellipsize(fullText, currentTextView.getPaint(), (float) fullWidth - 4, TextUtils.TruncateAt.END))
		{
			currentFontSize -= 1f;
			// Stops without setting the size, so the view keeps the smallest size not below
			// minFontSize.
			if (currentFontSize < minFontSize)
			{
				break;
			}
			currentTextView.setTextSize(currentFontSize);
		}

	}

	/**
	 * Use this method to dynamically assign maximum text size which will fit
	 * into the allowed width.
	 * 
	 * @param context
	 *            - application context
	 * @param allowedWidth
	 *            - the width that is allowed to the line
	 * @param currentTextView
	 *            - TextView where this text should be placed
	 * @param maxFontSize
	 *            - max possible font size for the text in this TextView
	 * @param minFontSize
	 *            - min possible font size for the text in this TextView
	 */

	public static void shrinkTextToFit(Context context, float allowedWidth, TextView currentTextView, float maxFontSize, float minFontSize)
	{

		CharSequence fullText = currentTextView.getText();
		float currentFontSize = maxFontSize;
		currentTextView.setTextSize(maxFontSize);

		while (fullText != TextUtils.ellipsize(fullText, currentTextView.getPaint(), allowedWidth, TextUtils.TruncateAt.END))
		{
			currentFontSize -= 1f;
			if (currentFontSize < minFontSize)
			{
				break;
			}
			currentTextView.setTextSize(currentFontSize);
		}

	}

	/**
	 * Use this method check if a single line can be contained in the width
	 * received.
	 * 
	 * @param context
	 *            - application context
	 * @param currentTextView
	 *            - TextView whose text is checked
	 * @param maxFontSize
	 *            - font size (dip) set on the TextView
	 * @param widthPercent
	 *            - fraction of the screen width allowed for the line
	 * @return - true if the text fits in a single line
	 */

	public static boolean isFitLine(Context context, TextView currentTextView, float maxFontSize, float widthPercent)
	{

		int fullWidth = Math.min(context.getResources().getDisplayMetrics().widthPixels, context.getResources().getDisplayMetrics().heightPixels);
		CharSequence fullText = currentTextView.getText();
		// Unlike the shrink methods, the size here is set in dip.
		currentTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, maxFontSize);

		// widthPercent is a fraction. For example, 0.5 on a 720 px short side allows 356 px.
		if (fullText == TextUtils.ellipsize(fullText, currentTextView.getPaint(), fullWidth * widthPercent - 4, TextUtils.TruncateAt.END))
			return true;

		return false;

	}
}
