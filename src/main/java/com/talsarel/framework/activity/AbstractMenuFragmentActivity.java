package com.talsarel.framework.activity;

import android.view.KeyEvent;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.talsarel.framework.R;

/**
 * Extend your main activity from this activity. Use this activity as base for your app as it implements a sliding
 * menu.
 * 
 */
public class AbstractMenuFragmentActivity extends GpsRegisteringFragmentActivity {

	/**
	 * The sliding menu.
	 */
	protected SlidingMenu menu;

	/**
	 * Initialize the sliding menu (uses some defaults).
	 */
	@SuppressWarnings("deprecation")
	public void initMenu(int menuLayout) {
		// Each overload replaces any earlier menu. One of them must run before the first back
		// press or menu key, because both handlers read menu without a null check.
		menu = new SlidingMenu(this);
		menu.setMode(SlidingMenu.LEFT);
		menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		menu.setShadowWidthRes(R.dimen.shadow_width);
		menu.setShadowDrawable(R.drawable.shadow);
		menu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		menu.setFadeDegree(0.35f);
		menu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
		menu.setMenu(menuLayout);
	}

	/**
	 * Initialize the sliding menu with custom content width.
	 */
	@SuppressWarnings("deprecation")
	public void initMenu(int menuOffset, int menuLayout) {
		menu = new SlidingMenu(this);
		menu.setMode(SlidingMenu.LEFT);
		menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		menu.setShadowWidthRes(R.dimen.shadow_width);
		menu.setShadowDrawable(R.drawable.shadow);
		// menuOffset is a dimension resource id, because it is passed to setBehindOffsetRes.
		menu.setBehindOffsetRes(menuOffset);
		menu.setFadeDegree(0.35f);
		menu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
		menu.setMenu(menuLayout);
	}

	/**
	 * Initialize the sliding menu with custom background styling.
	 */
	@SuppressWarnings("deprecation")
	public void initMenu(int shadowWidth, int shadowDrawable, int menuOffset, int menuLayout) {
		menu = new SlidingMenu(this);
		menu.setMode(SlidingMenu.LEFT);
		menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		// shadowWidth and shadowDrawable are resource ids, not a width or a drawable.
		menu.setShadowWidthRes(shadowWidth);
		menu.setShadowDrawable(shadowDrawable);
		menu.setBehindOffsetRes(menuOffset);
		menu.setFadeDegree(0.35f);
		menu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
		menu.setMenu(menuLayout);
	}

	@Override
	public void onBackPressed() {
		// While the menu is open, back closes it with animation and the activity stays.
		if (menu.isMenuShowing()) {
			menu.toggle(true);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// The menu key is always consumed here (returns true) and toggles the menu. All other keys
		// go to the superclass.
		boolean result = true;
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			menu.toggle(true);
		} else {
			result = super.onKeyUp(keyCode, event);
		}
		return result;
	}

}
