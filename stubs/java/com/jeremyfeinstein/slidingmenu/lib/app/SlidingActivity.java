/*
 * Stand-in for SlidingMenu's SlidingActivity (com.jeremyfeinstein.slidingmenu.lib.app): a plain
 * Activity; its one subclass in this tree uses only Activity members.
 */
package com.jeremyfeinstein.slidingmenu.lib.app;

import android.app.Activity;

public class SlidingActivity extends Activity {
}
