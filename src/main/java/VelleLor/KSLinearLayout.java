/*
 * A LinearLayout that rescales its child tree from its designed size to the real screen the first
 * time it is drawn. onFinishInflate records the content's measured size. The first draw call hands
 * the tree to KSViewUtil.scaleView, which applies the KSScreenMetrics factors, and then sets
 * alreadyScaled so that every later draw paints normally.
 */
package VelleLor;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class KSLinearLayout extends LinearLayout {
	int baseWidth;
	int baseHeight;
	Context m_context;
	boolean alreadyScaled;
	float scale;
	int expectedWidth;
	int expectedHeight;
	
	public KSLinearLayout(Context context) {
		super(context);
		m_context = context;
		alreadyScaled = false;
		
	}

	public KSLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		alreadyScaled = false;
	}
	
	@Override
	public void onFinishInflate(){
		measure(320,533);
		// The size measured at inflation is kept as the unscaled reference size.
		baseWidth = this.getMeasuredWidth();
		baseHeight = this.getMeasuredHeight();
	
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
		
		// The first pass scales the views instead of painting them, so one frame is not drawn;
		// expectedWidth and expectedHeight keep the size seen at that point.
		if (!alreadyScaled) {
			xScale = (float)w / (float)baseWidth;
			if (alreadyScaled) {
				if (w != expectedWidth) {
					xScale = (float)w / (float)expectedWidth;
				}
			}
			
			yScale = (float)h / (float)baseHeight;
			if (alreadyScaled) {
				if (h != expectedHeight) {
					yScale = (float)h / (float)expectedHeight;
				}
			}

			
			scale = Math.min(xScale, yScale);
			KSViewUtil.scaleView((Activity)m_context,this);
			alreadyScaled = true;
			expectedWidth = w;
			expectedHeight = h;
		} else {
			super.draw(canvas);
		}
		
		
	}
	

}
