/*
 * A RelativeLayout that scales its child tree to the screen on its first draw and then tells an
 * optional ScaleNotify listener. onFinishInflate measures the content without constraints to get
 * its natural size and caches the screen density. The first draw call runs KSViewUtil.scaleView
 * instead of painting, sets alreadyScaled and stores the drawn size; every later draw paints
 * normally.
 */
package VelleLor;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class KSRelativeLayout extends RelativeLayout {
	
	int baseWidth;
	int baseHeight;
	Context m_context;
	boolean alreadyScaled;
	float scale;
	int expectedWidth;
	int expectedHeight;
	float density;
	ScaleNotify m_notifiedObj;
	
	public KSRelativeLayout(Context context) {
		super(context);
		m_context = context;
		alreadyScaled = false;
		m_notifiedObj = null;
		
	}
	
	public void setScaleNotify(ScaleNotify n) {
		m_notifiedObj = n;
	}

	public KSRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		alreadyScaled = false;
		m_notifiedObj = null;
	}
	
	@Override
	public void onFinishInflate(){

			this.setLayoutParams(new ViewGroup.LayoutParams(0, 0));
			int widthSpec, heightSpec;
			int width = 320;
			int height = 533;
			// UNSPECIFIED lets the children report their natural size, so 320 and 533 act only as
			// hints; baseWidth and baseHeight then hold the unscaled content size.
			widthSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.UNSPECIFIED);
			heightSpec = View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.UNSPECIFIED);

			measure(widthSpec, heightSpec);

			baseWidth = this.getMeasuredWidth();
			baseHeight = this.getMeasuredHeight();
			density = KSScreenMetrics.density();
	
			if (alreadyScaled) {
				KSViewUtil.scaleView((Activity)m_context,this);
			}


	}

	
	@Override
	public void draw(Canvas canvas) {
		int w = this.getWidth();
		int h = this.getHeight();
		float xScale;
		float yScale;
		
		if (!alreadyScaled) {
			
			
			xScale =  (baseWidth==0 ? 1 : (float)w / (float)baseWidth);
			if (alreadyScaled) {
				if (w != expectedWidth) {
					xScale = (float)w / (float)expectedWidth;
				}
			}
			
			yScale =  (baseHeight==0 ? 1 : (float)h / (float)baseHeight);
			if (alreadyScaled) {
				if (h != expectedHeight) {
					yScale = (float)h / (float)expectedHeight;
				}
			}


			KSViewUtil.scaleView((Activity)m_context,this);
			alreadyScaled = true;
			expectedWidth = w;
			expectedHeight = h;
			// The listener is called after the tree's layout params have been rewritten, once for
			// each scaling pass.
			if (m_notifiedObj != null) {
				m_notifiedObj.ScaleFinished();
			}
		} else {
			super.draw(canvas);
		}
		
		
	}
	
}
