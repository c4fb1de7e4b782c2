package com.talsarel.BedAndBreakfast.uiparts;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Button that makes its own pressed and disabled look from its background, so no selector
 * drawables are needed: the background is darkened while pressed and half transparent while
 * disabled.
 */
public class SAutoBgButton extends Button {

	private static final int PRESSED_FILTER_COLOR = Color.GRAY;
	private static final int ENABLED_ALPHA = 255;
	private static final int DISABLED_ALPHA = 128;

	public SAutoBgButton(Context context) {
		super(context);
	}

	public SAutoBgButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SAutoBgButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();

		Drawable background = getBackground();
		if (background != null) {
			// mutate, so other views using the same background resource keep their look
			background = background.mutate();

			if (isPressed()) {
				background.setColorFilter(PRESSED_FILTER_COLOR, PorterDuff.Mode.MULTIPLY);
			} else {
				background.clearColorFilter();
			}
			background.setAlpha(isEnabled() ? ENABLED_ALPHA : DISABLED_ALPHA);
		}
	}
}
