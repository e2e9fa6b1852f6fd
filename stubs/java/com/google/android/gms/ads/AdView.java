// A stand-in for the ad library's AdView, so the project's code runs; not the real library.
// A plain banner-sized view: a grey bar of the ad size in place of an ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

public class AdView extends View {
	private AdSize m_adSize;
	private String m_adUnitId;

	public AdView(Context context) {
		super(context);
		setBackgroundColor(Color.LTGRAY);
	}

	public void setAdSize(AdSize adSize) {
		m_adSize = adSize;
		requestLayout();
	}

	public void setAdUnitId(String adUnitId) {
		m_adUnitId = adUnitId;
	}

	// No ad is fetched: the bar shows once a request is made.
	public void loadAd(AdRequest request) {
		setVisibility(VISIBLE);
	}

	public void pause() {
	}

	public void resume() {
	}

	public void destroy() {
		setVisibility(GONE);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (m_adSize == null) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
		float density = getResources().getDisplayMetrics().density;
		setMeasuredDimension(
				resolveSize((int) (m_adSize.getWidth() * density), widthMeasureSpec),
				resolveSize((int) (m_adSize.getHeight() * density), heightMeasureSpec));
	}
}
