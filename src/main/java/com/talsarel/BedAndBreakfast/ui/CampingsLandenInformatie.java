/*
 * Activity with no behaviour of its own beyond AbstractActionBarActivity.
 */
package com.talsarel.BedAndBreakfast.ui;

import com.talsarel.BedAndBreakfast.applicationActivity.AbstractActionBarActivity;

public class CampingsLandenInformatie extends AbstractActionBarActivity {


}
