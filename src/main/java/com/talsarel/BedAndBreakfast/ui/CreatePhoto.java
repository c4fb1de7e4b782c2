/*
 * Lets the user attach a photo to the current POI and send it. The photo comes from the camera,
 * which writes to a freshly named file in the settings directory, or from the gallery.
 * onActivityResult decodes it into a preview, records the file in DBM's static fields and enables
 * the save button. sendPhoto copies the file into the pending-images directory, then either
 * reports it as kept for later when data traffic is off, or sends pending images on a background
 * task behind a busy dialog. The camera path and POI id are kept through recreation via the saved
 * instance state.
 */
package com.talsarel.BedAndBreakfast.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.talsarel.BedAndBreakfast.R;
import com.talsarel.BedAndBreakfast.applicationActivity.AbstractActionBarActivity;
import com.talsarel.BedAndBreakfast.db.DBM;
import com.talsarel.BedAndBreakfast.utils.Utils;
import com.talsarel.framework.draw.MpwDrawingUtils;
import com.talsarel.framework.utils.MpwDialogs;
import com.talsarel.framework.utils.MpwFileUtils;
import com.talsarel.framework.utils.MpwStringUtils;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Calendar;

public class CreatePhoto extends AbstractActionBarActivity {
	
	
	private static final String LOG_TAG = CreatePhoto.class.toString();
	
	/**
	 * Request codes for startActivityForResult; onActivityResult uses them to tell a camera result
	 * from a gallery result.
	 */
	private static final int TAKE_PICTURE = 1;
	private static final int OPEN_PICTURE = 2;
	private static final String IMAGE_FILE_NAME_POI_TEMP = "ImageFileNameTemp";
	private static final String JPG = ".jpg";
	/**
	 * Shown by postSendImageData when sending did not succeed; the copy in the pending directory
	 * stays for a later send.
	 */
	private static final String DE_FOTO_WORD_BEWAARD_EN_VERZONDEN_WANNEER_U_EEN_VERBINDING_NAAR_HET_INTERNET_HEBT = "De foto word bewaard en verzonden wanneer u een verbinding naar het internet hebt.";
	private static final String VERZENDEN_NIET_MOGELIJK = "Verzenden niet mogelijk";

	/**
	 * Taken from AnwbList.currentPoi on first creation and restored from saved state afterwards,
	 * so after recreation the id no longer depends on the static field.
	 */
	private int poiId;
	private ImageView preview_image;
	private Bitmap bitmap;
	private String fileName;
	/**
	 * Path handed to the camera app. It is saved in onSaveInstanceState so onActivityResult can
	 * still find the file if the activity was recreated while the camera was open.
	 */
	private String cameraFileName;
	
	private String currentImageFilename;
	private Button button_opslaan;

	/**
	 * Busy dialog shown while sending; onPostExecute, postSendImageData, goHome and goBack all
	 * dismiss it if it is showing.
	 */
	protected ProgressDialog m_ProgressDialog; 
	
	
	 	
		@Override
		public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        
	        setContentView(R.layout.activity_image_picker);
	        

    	    // The save button starts disabled and grey; only a successfully decoded photo enables
    	    // it.
    	    if(button_opslaan==null)
    	    	button_opslaan=(Button)findViewById(R.id.buttonOpslaan);
    	    
        	button_opslaan.setEnabled(false);
    		button_opslaan.setTextColor(Color.LTGRAY);
    		button_opslaan.setText("Toevoegen");
    		
    		button_opslaan.setOnClickListener(new View.OnClickListener() {
    			
    			@Override
    			public void onClick(View v) {
    				
    				sendPhoto(v);
    				
    			}

    	    });
    	    
    		
    	    // On recreation, the camera path and POI id come from the bundle instead of the static
    	    // current POI.
    	    if (savedInstanceState != null) {
    	    	cameraFileName = savedInstanceState.getString("cameraFileName");
    	    	poiId = savedInstanceState.getInt("poiId");
    	    	
    	    }
    	    else{
    	    	
    	    	poiId=AnwbList.currentPoi.id;
    	    	
    	    }
    		// Reset on every creation; it becomes true only after a photo decodes in
    		// onActivityResult.
    		DBM.pictureTaken = false;
    	    
	        setPoiView();
	        
		}

		//DISPLAY FUNCTIONS
		//------------ -----------------------------------------
		private void setPoiView() {
			
			
			// Shows the file DBM last recorded, if it still exists, so a photo chosen earlier
			// stays visible when the activity is rebuilt.
			if (DBM.currentCampingImageFile!=null&&DBM.currentCampingImageFile.exists())
				((ImageView)findViewById(R.id.beoordeling_image)).setImageURI(Uri.fromFile(DBM.currentCampingImageFile));
			
		}
		
		//UI EVENTS
		//-----------------------------------------------------------------
		public void saveEigenPoiFoto(View view) {

			Log.e(CreatePhoto.LOG_TAG, "saveEigenPoiFoto: ");
			// Only closes the screen; nothing is copied or sent from here.
			goBack();
			
		}
		
		public void toAddImageDialog(View view){

			// Opens an image picker; its result arrives in onActivityResult under OPEN_PICTURE.
			Intent intent = new Intent(Intent.ACTION_PICK);
			intent.setType("image/*"); 
			startActivityForResult(intent, OPEN_PICTURE);
				
		}

		public void toTakePicture(View view){

			startCameraView(view);
				
		}
		public void startCameraView(View view) {
			
			// Stored in the field before the camera starts, because the result handler reads the
			// path from here.
			cameraFileName = getUniqueFilename();
		
			Uri outputFileUri = Uri.fromFile(new File(cameraFileName));

			Intent _myIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			
			// With EXTRA_OUTPUT, the camera writes the image to this file, so the TAKE_PICTURE
			// branch ignores the returned intent and reads the file instead.
			_myIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
			startActivityForResult(_myIntent, TAKE_PICTURE);
			
		}

	    
		private String getUniqueFilename(){
			
			// Adds a random number from 0 to 99999 to the fixed prefix, for example
			// ImageFileNameTemp42137.jpg. The loop draws again while a file with that name already
			// exists in the settings directory.
			fileName=IMAGE_FILE_NAME_POI_TEMP+(int)(Math.random()*100000)+JPG;
			File root = new File(Utils.getSettingsDir(this));
			File poiImageFile = new File(root, fileName);
			
			while(poiImageFile.exists()){
				
				fileName=IMAGE_FILE_NAME_POI_TEMP+(int)(Math.random()*100000)+JPG;
				poiImageFile = new File(root, fileName);
				
			}
			
			String s = null;
			
			try {
				// Returns the canonical path of the new file; if resolving it throws, the stack
				// trace is printed and null is returned.
				s = poiImageFile.getCanonicalPath();
				
			} catch (IOException e) {
				
				e.printStackTrace();
				
			}
			
			return s;
		
			
		}
		

	    //******************************************************************************************
	    
	    
	    @Override
	    protected void onSaveInstanceState(Bundle outState) {
	        super.onSaveInstanceState(outState);
	        outState.putString("cameraFileName", cameraFileName);
	        outState.putInt("poiId", poiId);
	    }

	    //******************************************************************************************
	    
	    @Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			// handle result of pick image chooser
			switch (requestCode) {
	        case TAKE_PICTURE:
	            if (resultCode == RESULT_OK) {
	            	// Without a remembered path there is no file to read, so nothing changes.
	            	if (!MpwStringUtils.isNullOrEmpty(cameraFileName)) {
	                    
	            		Uri outputFileUri = Uri.fromFile(new File(cameraFileName));
	            		Log.e(LOG_TAG, "Source cameraFile; outputFileUri: " + outputFileUri);

	            		bitmap = null;
	            		File imageFile = null;
	            		try {
							// The file Uri is converted into a java.net.URI to build a File; a
							// syntax error leaves imageFile null and the branch does nothing.
							imageFile = new File(new URI(outputFileUri.toString()));
						} catch (URISyntaxException e) {
							e.printStackTrace();
						}

	    				if (imageFile != null && imageFile.exists()) {
	    					// Decodes a reduced preview bitmap; if decoding fails the preview and
	    					// the button stay as they were.
	    					bitmap = MpwDrawingUtils.decodeFile(imageFile, 150, true);  
	    					preview_image = (ImageView)findViewById(R.id.beoordeling_image);
	    					
	    					if (bitmap != null) {
	    						preview_image.setImageBitmap(bitmap);
	    						// These static fields record the chosen file; sendPhoto copies
	    						// from currentImageFilename.
	    						DBM.currentImageFilename=imageFile.getAbsolutePath();
	    						DBM.currentCampingImageFile = imageFile;
	    						
	    			    	    if(button_opslaan==null)
	    			    	    	button_opslaan=(Button)findViewById(R.id.buttonOpslaan);
	    			    			button_opslaan.setEnabled(true);
	    			    			
	    			        	   	button_opslaan.setTextColor(Color.WHITE);
	    			        	   	DBM.pictureTaken = true; 
	    			
		    					}// bitmap not null
		    				}// ImageFile found  
	    			

		    			}// OK   
		    		}// Take picture
		    		break;
	        case OPEN_PICTURE:
	            if (resultCode == RESULT_OK) {
	                // The gallery returns a content Uri, which getRealPathFromURI turns into a
	                // file path; the steps after that mirror the camera branch.
	                Uri imageUri = data.getData();
	                Log.i(LOG_TAG, "Image Uri = " + imageUri.toString());
	                File imageFile;
					String imagePath = MpwDrawingUtils.getRealPathFromURI(this, imageUri);
					imageFile = new File(imagePath);
										
					if (imageFile.exists()) {
						bitmap = MpwDrawingUtils.decodeFile(imageFile, 150, true);  

						if (bitmap != null) {
							((ImageView) findViewById(R.id.beoordeling_image)).setImageBitmap(bitmap);
							DBM.currentImageFilename=imagePath;
							DBM.currentCampingImageFile=new File(imagePath);
			    	    	if(button_opslaan==null)
			    	    		button_opslaan=(Button)findViewById(R.id.buttonOpslaan);
			    			button_opslaan.setEnabled(true);
			        	   	button_opslaan.setTextColor(Color.WHITE);
			

			        	   	DBM.pictureTaken = true; 
	    				}// bitmap not null
								
					}
	            }
	            break;
	        }
	    }

	    
	    public void sendPhoto(View v){
	        
	    	/* Copy current image to the pending images folder and send it. 
	    	   If no data connection is allowed only the copy is kept */
	    	String dir;
	    	File dest = null;
	    	try {
	    		dir = Utils.getPendingImagesDir(this);

	    		// The destination name is the POI id and the current time in milliseconds, for
	    		// example POI 123 at 987654321 ms gives 123-987654321.jpg, so repeated sends for
	    		// one POI do not overwrite each other.
	    		dest = new File(dir, new StringBuilder(Integer.toString(poiId))
	    		.append("-")
	    		.append(Long.toString(Calendar.getInstance().getTimeInMillis()))
	    		.append(".jpg").toString());
	    		
	    		// Requires a photo to have been chosen already; the button that calls this is
	    		// enabled only after one was.
	    		File src = new File(DBM.currentImageFilename);
	    		
	    		MpwFileUtils.copyFile(src, dest);
	    	
	        	// The copy is made before the connectivity check, so the photo is kept in the
	        	// pending directory even when it cannot be sent now.
	        	if (!Utils.isDataInternetTrafficAllowed(this)) {
	        		postSendImageData(false);
	        	} else {
	        		m_ProgressDialog=MpwDialogs.Busy(this, "Foto aan het verzenden. Even geduld a.u.b...", false);
	        		
	        		 // The send runs off the UI thread. onPostExecute runs back on the UI thread,
	        		 // clears the dialog and passes the result to postSendImageData.
	        		 new AsyncTask<Void, Void, Boolean>(){

	 					@Override
	 					protected Boolean doInBackground(Void... params) {
	 						return DBM.sendPendingImages(CreatePhoto.this,
	 								null);
	 					}
	 					@Override
	 					protected void onPostExecute(Boolean result) {
	 						if (m_ProgressDialog != null) {
	 							m_ProgressDialog.dismiss();
	 							m_ProgressDialog = null;
	 						}
	 						
	 						postSendImageData(result);
	 					}
	 				}.execute();


	        	}
	        		           		
	        } catch (IOException e) {
	        	// An IOException from the directory lookup or the copy shows an error and skips
	        	// sending.
	        	MpwDialogs.Error(this, "Fout tijdens opslaan van de foto. Probeer het later nogmaals.");
	        }
	    }
	    
	 	private void postSendImageData(boolean sent) {
	 		// Guards the case where the dialog is still up, for example when called from the
	 		// offline path.
	 		if ((m_ProgressDialog != null) && m_ProgressDialog.isShowing()) {
    			m_ProgressDialog.dismiss();
	 		}
	 		
	 		if (!sent) {
	 			new AlertDialog.Builder(this)
	 			.setTitle(VERZENDEN_NIET_MOGELIJK)
	 			.setMessage(DE_FOTO_WORD_BEWAARD_EN_VERZONDEN_WANNEER_U_EEN_VERBINDING_NAAR_HET_INTERNET_HEBT)
	 			.setNeutralButton("Gereed", new DialogInterface.OnClickListener() {
	 				public void onClick(DialogInterface dialog, int which) {
	 					goBack();
	 				}
	 			})
	 			.show();
	 			
	 		} else {
	 			new AlertDialog.Builder(this)
	 			.setTitle("Foto verzonden")
	 			.setMessage("Uw foto is toegevoegd aan deze camping en wordt gedeeld met andere gebruikers.")
	 			.setNeutralButton("Gereed", new DialogInterface.OnClickListener() {
	 				// Closes the screen, then resets the preview to the placeholder image.
	 				public void onClick(DialogInterface dialog, int which) {
	 					
	 					goBack();

	 					
						
							preview_image = (ImageView)findViewById(R.id.beoordeling_image);
	 						preview_image.setImageResource(R.drawable.no_photo);
	 						preview_image.setVisibility(View.VISIBLE);
	 						preview_image.invalidate();
							
	 	 				}
	 				})
	 				.show();
	 			 			
	 		}
	 	}
	    
	    

		//----------------------------------------------------------------------------------
	 // Button Header Action
		public void toPrevious(View v){
			goHome();
		}
	//EVENT FUNCTIONS 
	//----------------------------------------------------------------------------------
		private void goHome(){
			
			// The busy dialog is dismissed before finishing so it does not outlive the activity's
			// window.
			if ((m_ProgressDialog != null) && m_ProgressDialog.isShowing())
				m_ProgressDialog.dismiss();
			
			this.finish();
		}
		@Override
	    public void onBackPressed() {
	    	
	    	goBack();
	        
	    }
	    
	    protected void goBack(){
	    	
			if ((m_ProgressDialog != null) && m_ProgressDialog.isShowing())
				m_ProgressDialog.dismiss();
			
	    	this.finish();
	    	
	    	super.onBackPressed();

	    }
	    
		
	}
