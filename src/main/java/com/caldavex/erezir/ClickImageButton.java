/*
 * Image button that tints itself while touched and accepts touches up to mPadding pixels outside
 * its bounds. When the finger moves out of that enlarged area, the tint is cleared. It can also
 * toggle between a normal and a pressed image resource, tinting the normal one lightly. The
 * padding defaults to 20 and is taken from android:padding when that attribute is set in XML.
 */
package com.caldavex.erezir;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageButton;

public class ClickImageButton extends ImageButton
{
	private Drawable photo;
	private boolean mRoundedCornersEnabled;

	private Bitmap image;
	// This flag is used to control whether or not the button dims it self when
	// it is disable. (In some cases, like when using bitmaps, we want to block
	// this behavior)
	boolean mDimOnDisable = true;

	private int mPadding = 20;

	/**
	 * FULL_CLICK_MODE tints with half-transparent black on touch, FRAME_CLICK_MODE with opaque
	 * black.
	 */
	public static int FRAME_CLICK_MODE = 1;
	public static int FULL_CLICK_MODE = 2;

	private int m_clickMode = FULL_CLICK_MODE;

	private boolean m_isPressed = false;

	private int m_resIdNormal, m_resIdPressed;

	public void setClickMode(int mode) {
		m_clickMode = mode;
	}

	/**
	 * Tests a point in view coordinates against the bounds grown by mPadding on every side. With
	 * width 100 and padding 20, x from -20 to 119 counts as inside.
	 */
	private boolean contains(int x, int y) {
		if (x >= 0 - mPadding && x < getWidth() + mPadding && y >= 0 - mPadding
				&& y < getHeight() + mPadding)
			return true;
		else
			return false;
	}

	/**
	 * Keeps the default padding of 20, since no attributes are read.
	 */
	public ClickImageButton(Context context, boolean rounded) {
		super(context);

		mRoundedCornersEnabled = rounded;
		setBackgroundColor(Color.TRANSPARENT);
	}

	public void setState(boolean isPressed) {
		m_isPressed = isPressed;
		updateImage();
	}

	/**
	 * Flips the toggle state, swaps the image to match and returns the new state.
	 */
	public boolean inverseState() {
		m_isPressed = !m_isPressed;
		updateImage();
		return m_isPressed;
	}

	@Override
	public void getHitRect(Rect outRect) {
		// Reports the bounds in parent coordinates, grown by mPadding on each side to match
		// contains.
		outRect.set(getLeft() - mPadding, getTop() - mPadding, getRight()
				+ mPadding, getBottom() + mPadding);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}

	public ClickImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ClickImageButton,
				0, 0);

		mRoundedCornersEnabled = a.getBoolean(R.styleable.ClickImageButton_rounded, false);

		photo = a.getDrawable(R.styleable.ClickImageButton_photo);
		// mPadding is replaced only when android:padding is present, converted to pixels by
		// ViewUtils.getPixels.
		if (attrs.getAttributeValue("http://schemas.android.com/apk/res/android",
				"padding") != null) {
			mPadding = ViewUtils.getPixels(
					attrs.getAttributeValue(
							"http://schemas.android.com/apk/res/android",
							"padding"), context);
		}
		int[] attributes = new int[] { android.R.attr.background };
		m_isPressed = false;

		TypedArray backgroundArray = context.obtainStyledAttributes(attrs, attributes);

		// Without a background attribute the button is transparent instead of using the default
		// button background.
		if (!backgroundArray.hasValue(0)) {
			setBackgroundColor(Color.TRANSPARENT);
		} else {
			setBackgroundDrawable(backgroundArray.getDrawable(0));
		}

		a.recycle();
		backgroundArray.recycle();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int x = (int) event.getX();
		int y = (int) event.getY();
		int action = event.getAction();

		if (this.isEnabled()) {
			switch (action & MotionEvent.ACTION_MASK) {
			// SRC_ATOP paints only over the image's drawn pixels. Alpha 0x7f darkens them by about
			// half in full mode, and alpha 0xff blacks them out in frame mode.
			case MotionEvent.ACTION_DOWN:
				// finger touches the screen
				if (m_clickMode == FULL_CLICK_MODE)
					setColorFilter(0x7f000000, PorterDuff.Mode.SRC_ATOP);

				if (m_clickMode == FRAME_CLICK_MODE)
					setColorFilter(0xff000000, PorterDuff.Mode.SRC_ATOP);

				break;

			// Falls through to ACTION_MOVE, so an extra finger changes nothing.
			case MotionEvent.ACTION_POINTER_DOWN:

			case MotionEvent.ACTION_MOVE:
				// finger moves on the screen

				break;

			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:

				setColorFilter(null);
				// finger leaves the screen

				break;
			}
		}

		// Compares the raw action, not the masked one, and runs even when disabled. Sliding out of
		// the padded area drops the tint while the touch continues.
		if (action == MotionEvent.ACTION_MOVE) {

			if (!contains(x, y)) {
				setColorFilter(null);

			}
		}

		// Click and press handling is still left to ImageButton.
		return super.onTouchEvent(event);
	}

	public void setDimOnDisable(boolean dimOnDisable) {
		mDimOnDisable = dimOnDisable;
	}

	public void setDrawable(Drawable d) {
		photo = d;
	}

	@Override
	public void setEnabled(boolean enable) {
		super.setEnabled(enable);
		// With mDimOnDisable false, disabling keeps whatever filter is currently set. Enabling
		// always clears the filter, including a pressed tint.
		if (!enable) {
			if (mDimOnDisable)
				setColorFilter(R.drawable.bt_help1, PorterDuff.Mode.SRC_ATOP);
		} else
			setColorFilter(null);
	}

	/**
	 * The unpressed image is multiplied by a light tint. The pressed image is shown without a
	 * filter.
	 */
	private void updateImage() {
		if (!m_isPressed) {
			super.setImageResource(m_resIdNormal);
			setColorFilter(0x40FFFFFF, PorterDuff.Mode.MULTIPLY);
		} else {
			super.setImageResource(m_resIdPressed);
			setColorFilter(null);

		}
	}

	/**
	 * Shows the matching image immediately for the current toggle state.
	 */
	public void setImageResources(int resIdNormal, int resIdPressed) {
		m_resIdNormal = resIdNormal;
		m_resIdPressed = resIdPressed;

		updateImage();
	}

	public boolean getIsPressed() {
		return m_isPressed;
	}
}
