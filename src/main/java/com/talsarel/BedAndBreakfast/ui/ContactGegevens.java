/*
 * Contact screen for the POI held in AnwbList.currentPoi, with call, website and e-mail actions.
 * setContent hides each action's row and separator when the POI has no value for it, so only
 * usable actions appear. The public View handlers doBel, doWebsite and doEmail each read their
 * value again from the content database at tap time instead of keeping it from setContent. A PIMS
 * session is opened in onStart and closed in onStop. Both the back key and toPrevious end the
 * activity.
 */
package com.talsarel.BedAndBreakfast.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.talsarel.BedAndBreakfast.R;
import com.talsarel.BedAndBreakfast.db.ContentDatabaseHelper;
import com.talsarel.BedAndBreakfast.model.PoiValue;
import com.talsarel.BedAndBreakfast.utils.Utils;
import com.talsarel.framework.activity.GpsRegisteringActivity;
import com.talsarel.framework.utils.MpwDialogs;
import com.talsarel.framework.utils.MpwStringUtils;
import com.talsarel.pims.EventLogger;
import com.talsarel.pims.PIMS;

public class ContactGegevens extends GpsRegisteringActivity {

	@Override
    public void onCreate(Bundle savedInstanceState) {
        
		super.onCreate(savedInstanceState);
		
		// Window features must be requested before any content view is set, which is why this
		// comes before setContent.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
        setContent();

		
	}//onCreate
	
	
	@Override
	protected void onDestroy() {
	    super.onDestroy();
	    
	}

	

	@Override
	protected void onStart() {
	    super.onStart();
	    // Opens a PIMS session under a fixed key each time the screen becomes visible; onStop ends
	    // it before calling super, so each visible period forms one session.
	    PIMS.onStartSession(this, "BENBAPP_2014", true);
	}

	@Override
	protected void onStop() {
		PIMS.onEndSession(this);
	    super.onStop();
	}

	
	private void setContent(){
		
		this.setContentView(R.layout.campings_contact);
		
		
		// A missing row and an empty value are both treated as having no phone. The call row and
		// its separator are set to GONE so they leave no gap. Key 3030 is the one doBel dials.
		PoiValue phone=PoiValue.fromDatabase(ContentDatabaseHelper.getInstance(this), AnwbList.currentPoi.id, 3030);
		
		if (phone==null || MpwStringUtils.isNullOrEmpty(phone.value)) {
			
			findViewById(R.id.belLayout).setVisibility(View.GONE);
			findViewById(R.id.belSeperatorImage).setVisibility(View.GONE);
		}
		
		 
		// Same rule for the value under key 3010, which doWebsite opens.
		PoiValue website= PoiValue.fromDatabase(ContentDatabaseHelper.getInstance(this), AnwbList.currentPoi.id, 3010);
		if (website==null || MpwStringUtils.isNullOrEmpty(website.value)) {
			findViewById(R.id.websiteLayout).setVisibility(View.GONE);
			findViewById(R.id.websiteSeperatorImage).setVisibility(View.GONE);
		}
		
		// Same rule for the value under key 3020, which doEmail addresses.
		PoiValue email= PoiValue.fromDatabase(ContentDatabaseHelper.getInstance(this), AnwbList.currentPoi.id, 3020);
		
		if (email==null || MpwStringUtils.isNullOrEmpty(email.value)) {
			findViewById(R.id.emailLayout).setVisibility(View.GONE);
			findViewById(R.id.emailSeperatorImage).setVisibility(View.GONE);
		}
	}
	
    public void doBel(View v)
    {  
    	
    	// Final so the dialog's positive-button listener can read it after this method returns.
    	final PoiValue phone=PoiValue.fromDatabase(ContentDatabaseHelper.getInstance(this), AnwbList.currentPoi.id, 3030);
    	    
        if (phone!=null&&!MpwStringUtils.isNullOrEmpty(phone.value)){
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // The dialog shows the number and cannot be dismissed by touching outside it, so
                // the user must choose Annuleer or Bel.
                builder.setMessage(phone.value)
               		.setCancelable(false)
                   	.setNegativeButton("Annuleer", new DialogInterface.OnClickListener() {
                   		public void onClick(DialogInterface dialog, int id) {
                   			dialog.cancel();
                   		}
                          })
                          .setPositiveButton("Bel", new DialogInterface.OnClickListener() {
                        	  public void onClick(DialogInterface dialog, int id) {
                                   // The call event is logged only when the user confirms, not
                                   // when the dialog opens.
                                   EventLogger.logEvent(ContactGegevens.this, "poi.call", AnwbList.currentPoi.id);
                        	  	   Utils.doPhoneCall(ContactGegevens.this, phone.value);
                        	  }
                          });
                AlertDialog alert = builder.create();
                alert.show();
        }
	}


    public void doWebsite(View v)
    {	
    	// When data traffic is not allowed, only a warning appears; no lookup is made and no
    	// browser is opened.
    	if (!Utils.isDataInternetTrafficAllowed(this)) {
    		MpwDialogs.Message(this, R.string.menu_offline_warning_message,
					R.string.menu_offline_warning_title,
					R.string.menu_offline_warning_ok, null);
		} else {
    	
	    	PoiValue website= PoiValue.fromDatabase(ContentDatabaseHelper.getInstance(this), AnwbList.currentPoi.id, 3010);

	    if (website!=null&&!MpwStringUtils.isNullOrEmpty(website.value)){        
	        Utils.openLinkInBrowser(this, website.value);
	        }
    	}
	}

    public void doEmail(View v)
    {
    	
    	PoiValue email= PoiValue.fromDatabase(ContentDatabaseHelper.getInstance(this), AnwbList.currentPoi.id, 3020);
	    if (email!=null&&!MpwStringUtils.isNullOrEmpty(email.value)){
	    	
	        // The subject is built from the app's name and the body is empty; the mail event is
	        // logged before the compose screen opens.
	        String appName= getText(R.string.app_name).toString();
	        
	        EventLogger.logEvent(this, "poi.mail", AnwbList.currentPoi.id);
	        Utils.doCreateEmail(this, email.value,"Informatie aanvraag uit de "+appName, "");
	        
	        }
	    
	}

	//LAYOUT
	//----------------------------------------------------------------------------
	public void toPrevious(View v){
		// The header's back button ends the activity, the same way the back key does.
		goHome();
	}

	//EVENT FUNCTIONS 
	//----------------------------------------------------------------------------------
	private void goHome(){
		
		this.finish();
	}
	
	@Override
    public void onBackPressed() {
    	
    	goBack();
        
    }
    
    protected void goBack(){
    	
    	this.finish();
    	
    	super.onBackPressed();

    }
    
	
}
