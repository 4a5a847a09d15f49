package com.selretec.travelloadv3.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RadioButton;

import com.dalrotia.cmt.R;

/**
 * RadioButton that draws its button drawable (android:button, or the theme's radio button) in the
 * middle of the view instead of at the start, with the text drawn over it.
 */
public class RadioButtonCenter extends RadioButton {

	private Drawable buttonDrawable;

	public RadioButtonCenter(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CompoundButton,
				android.R.attr.radioButtonStyle, 0);
		buttonDrawable = a.getDrawable(R.styleable.CompoundButton_android_button);
		a.recycle();
		// The platform no longer draws the button at the start, nor reserves room for it.
		setButtonDrawable(android.R.color.transparent);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (buttonDrawable != null) {
			buttonDrawable.setState(getDrawableState());
			// A drawable without its own size (a colour or shape) fills the view.
			int width = buttonDrawable.getIntrinsicWidth() < 0 ? getWidth() : buttonDrawable.getIntrinsicWidth();
			int height = buttonDrawable.getIntrinsicHeight() < 0 ? getHeight() : buttonDrawable.getIntrinsicHeight();
			int left = (getWidth() - width) / 2;
			int top = (getHeight() - height) / 2;
			buttonDrawable.setBounds(left, top, left + width, top + height);
			buttonDrawable.draw(canvas);
		}
		super.onDraw(canvas);
	}
}
