/*
 * Shows the HTML text stored under key 3110 for the POI whose id arrives as the intent extra "id".
 * The text is rendered with Html.fromHtml into the description view, using the antsanor font.
 */
package com.talsarel.BedAndBreakfast.ui;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.talsarel.BedAndBreakfast.R;
import com.talsarel.BedAndBreakfast.applicationActivity.AbstractActionBarActivity;
import com.talsarel.BedAndBreakfast.db.ContentDatabaseHelper;
import com.talsarel.BedAndBreakfast.model.PoiValue;

public class VoorzieningenGegevens extends AbstractActionBarActivity{
	private Typeface antsanor;
	
	/**
	 * 0 doubles as "not read yet". A missing extra, or an id of 0, makes getPoiId read the intent
	 * again on each call.
	 */
	private int _poiId = 0;

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContent();
	}
	
	private void setContent(){
		setContentView(R.layout.campings_detail_cke);
		
		SQLiteDatabase db = ContentDatabaseHelper.getInstance(this);
		// The empty default means fromHtml gets "" rather than null when no value is stored.
		String voorzieningen = "";
		PoiValue value =  PoiValue.fromDatabase(db, getPoiId(), 3110);
		if (value!=null) {
			voorzieningen = value.value;
		}
		
		antsanor = Typeface.createFromAsset(getAssets(), "fonts/antsanor.ttf");
		
		TextView description = (TextView)findViewById(R.id.description);
		description.setText(Html.fromHtml(voorzieningen));
		description.setTypeface(antsanor);
		
	}
	
	private int getPoiId() {
		if (_poiId == 0)
			_poiId = getIntent().getIntExtra("id", 0);

		return _poiId;
	}
	
	/**
	 * This is the button handler; it only finishes the activity.
	 */
	public void toPrevious(View view){
		goHome();
	}
	
	private void goHome(){
		this.finish();
	}
	
	@Override
	public void onBackPressed() {
		goBack();
	}
	
	protected void goBack() {
		finish();
		super.onBackPressed();
	}
}
