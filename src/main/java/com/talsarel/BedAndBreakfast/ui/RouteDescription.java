/*
 * Shows the address, coordinates and website link of the POI held in the static
 * AnwbList.currentPoi, and starts navigation to it. onCreate builds every view through setContent
 * and opens a Flurry session; onDestroy ends that session. doPlanRoute launches a
 * google.navigation intent for the POI's coordinates and logs the tap both to Flurry and through
 * EventLogger. currentPoi must be set before this activity starts, because every setter reads it.
 */
package com.talsarel.BedAndBreakfast.ui;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.talsarel.BedAndBreakfast.R;
import com.talsarel.BedAndBreakfast.applicationActivity.AbstractActionBarActivity;
import com.talsarel.BedAndBreakfast.db.ContentDatabaseHelper;
import com.talsarel.BedAndBreakfast.model.Poi;
import com.talsarel.BedAndBreakfast.model.PoiValue;
import com.talsarel.BedAndBreakfast.model.flurry.FlurryConsts;
import com.talsarel.framework.utils.MpwStringUtils;
import com.talsarel.pims.EventLogger;

import java.util.Hashtable;

public class RouteDescription extends AbstractActionBarActivity {
	
	private Typeface antsanor;

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContent();
		
		antsanor = Typeface.createFromAsset(getAssets(), "fonts/antsanor.ttf");
		
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}
	
	@Override
    protected void onDestroy() 
    {
       FlurryAgent.onEndSession(this);
       super.onDestroy();
    }
	
	private void setContent(){
		setContentView(R.layout.campings_routedescription);

		// setTitle(Poi) is the private overload below, not Activity.setTitle.
		setTitle(AnwbList.currentPoi);
		
		setAddressInfo(AnwbList.currentPoi);
		setPosition(AnwbList.currentPoi);
		setRouteInfo(AnwbList.currentPoi);
	}
	
	private void setRouteInfo(Poi poi) {
	}

	private void setPosition(Poi poi){
		TextView textViewLat = (TextView)findViewById(R.id.latitude);
		textViewLat.setTypeface(antsanor);
		// The "#Latitude#" placeholder in the string resource is replaced with the number's
		// String.valueOf text; longitude works the same way with "#Longitude#".
		textViewLat.setText(getString(R.string.route_label_lat).replace("#Latitude#", String.valueOf(poi.lat)));
		
		TextView textViewLon = (TextView)findViewById(R.id.longitude);
		textViewLon.setTypeface(antsanor);
		textViewLon.setText(getString(R.string.route_label_lon).replace("#Longitude#", String.valueOf(poi.lon)));
	}
	
	private void setTitle(Poi poi){
		getTitleText(poi);
		TextView textViewTitle = (TextView)findViewById(R.id.title);
		textViewTitle.setTypeface(antsanor);
		textViewTitle.setText(getTitleText(poi));
	}
	
	private String getTitleText(Poi poi) {
		// A non-blank prefix is trimmed and joined to the trimmed name with one space, so prefix "
		// Inn " and name "Oak " give "Inn Oak". Otherwise the result is the trimmed name alone,
		// which must not be null.
		return (poi.prefix!=null&&poi.prefix.trim().length()>0)? new StringBuilder(poi.prefix.trim()).append(" ").append(poi.name.trim()).toString():poi.name.trim();
	}
	
	private void setAddressInfo(Poi poi){
		StringBuilder textAddress = new StringBuilder("");
		StringBuilder textZipCity = new StringBuilder("");
		
		// An address of one character or less is left out. A longer one always ends with ", ".
		if (poi.address!=null && poi.address.length()>1){
			textAddress.append(poi.address).append(", ");
		}
		
		// A non-empty value stored under key 3000 for this POI is put before the city with one
		// space, so value "X" and city "Y" give "X Y".
		PoiValue zipcode = PoiValue.fromDatabase(ContentDatabaseHelper.getInstance(this), poi.id, 3000);
		if (zipcode != null && !MpwStringUtils.isNullOrEmpty(zipcode.value)) {
			textZipCity.append(zipcode.value).append(" ");
		}
		if (poi.city!=null){
			textZipCity.append(poi.city);
		}
		
		
		//Address
		TextView textViewAddress = (TextView)findViewById(R.id.address);
		textViewAddress.setText(textAddress);
		textViewAddress.setTypeface(antsanor);
		
		//Zipcode en city
		TextView address_zip_city = (TextView)findViewById(R.id.address_zip_city);
		// The row is hidden when there is neither a stored value nor a city.
		if(textZipCity.length()>0){
			address_zip_city.setText(textZipCity.toString());
			address_zip_city.setTypeface(antsanor);	
		}
		else{
			address_zip_city.setVisibility(View.GONE);	
		}
		
		TextView textViewCountry = (TextView)findViewById(R.id.country);
		textViewCountry.setText(poi.country);
		textViewCountry.setTypeface(antsanor);

		
		//Website
		TextView textViewWebsite = (TextView)findViewById(R.id.website);
		PoiValue website = PoiValue.fromDatabase(ContentDatabaseHelper.getInstance(this), poi.id, 3010);
		
		// The link is hidden when no value is stored under key 3010 or when the stored value is
		// empty.
		if (website == null) {
			textViewWebsite.setVisibility(View.GONE);
		} else {
			String websiteUrl = website.value;
			if (websiteUrl == null || websiteUrl.length() <= 0) {
				textViewWebsite.setVisibility(View.GONE);
			} else {
				if (!websiteUrl.startsWith("http://") && !websiteUrl.startsWith("https://"))
					websiteUrl = "http://" + websiteUrl;
				textViewWebsite.setText(Html.fromHtml("<br><a href=\""+ websiteUrl +"\">" + getString(R.string.detail_button_go_to_website) +"</a>"));
				textViewWebsite.setTypeface(antsanor);
				// LinkMovementMethod makes the anchor from Html.fromHtml respond to taps. The
				// leading <br> adds a blank line above it.
				textViewWebsite.setMovementMethod(LinkMovementMethod.getInstance());
			}
		}
	}
	
	public void doPlanRoute(View view) {
		Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + AnwbList.currentPoi.lat + "," + AnwbList.currentPoi.lon));
		startActivity(intent);
		FlurryAgent.logEvent("route_button", FlurryConsts.getFlurryParmsForDetail());
		LogEvent("poi.navigate");
	}
	
	private void LogEvent(String eventName) {
		Hashtable<String, String> values = new Hashtable<String, String>();
		// The source comes from AnwbDetail.getCaller_2(). The POI id falls back to 0 when there is
		// no current POI.
		values.put("source", AnwbDetail.getCaller_2());
		int poiId = 0;
		if (AnwbList.currentPoi != null)
			poiId = AnwbList.currentPoi.id;
		
		EventLogger.logEvent(this, eventName, poiId, values);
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
