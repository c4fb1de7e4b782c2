/*
 * Runs the splash-screen start-up sequence. After a short delay it checks for an app update, then
 * optionally a newer content database, then a one-time bulk image archive, then new images for
 * individual items, then promotions, and finally opens the list screen and closes itself. Each
 * step is a private method that decides whether to do its work, often after a background AsyncTask
 * and a yes/no dialog. Most branches end by calling the next step, so the chain runs as a series
 * of callbacks on the UI thread. Periodic checks are limited by stored next-check dates, which are
 * pushed a week ahead whenever a check runs. Task fields hold running downloads and are cleared by
 * their listeners, so a re-entered step can see that a download is already in progress.
 */
package com.talsarel.BedAndBreakfast.ui;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;

import com.flurry.android.FlurryAgent;
import com.talsarel.BedAndBreakfast.R;
import com.talsarel.BedAndBreakfast.db.ContentDatabaseHelper;
import com.talsarel.BedAndBreakfast.db.SettingsDatabaseHelper;
import com.talsarel.BedAndBreakfast.list.PoiListUtils;
import com.talsarel.BedAndBreakfast.model.ApplicationProgressDialog;
import com.talsarel.BedAndBreakfast.model.PromotionsList;
import com.talsarel.BedAndBreakfast.model.Settings;
import com.talsarel.BedAndBreakfast.service.AnwbService;
import com.talsarel.BedAndBreakfast.service.FencingService;
import com.talsarel.BedAndBreakfast.utils.Utils;
import com.talsarel.framework.activity.GpsRegisteringActivity;
import com.talsarel.framework.misc.CheckForAppUpdateResult;
import com.talsarel.framework.misc.DownloadTask;
import com.talsarel.framework.misc.GetDatabaseInfoResult;
import com.talsarel.framework.misc.MiscWebService;
import com.talsarel.framework.misc.MpwEventListener;
import com.talsarel.framework.utils.MpwDialogs;
import com.talsarel.framework.utils.MpwServerUtils;
import com.talsarel.framework.utils.MpwUtils;
import com.talsarel.pims.PIMS;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;

public class AnwbSplash extends GpsRegisteringActivity {
	
	private ProgressDialog m_ProgressDialog;
	private ProgressDialog mDownloadImageProgress;
    protected static final String LOG_TAG = AnwbSplash.class.toString();
	/**
	 * Static, so every instance of this activity shares it; dismissDownloadDialog only dismisses
	 * it when it is non-null and showing.
	 */
	private static ApplicationProgressDialog pDialog = null;
    /**
     * Holds the optional database download while it runs, and each of its three listeners resets
     * it to null. While it is non-null, checkDbAndStartApp skips the server check, and
     * onDetachedFromWindow cancels it.
     */
    private DownloadTask mDownloadDbTask = null;
    /**
     * Holds the new-images download; while non-null, a second Yes in the new-images dialog starts
     * nothing. It is reset in both onPostExecute and onCancelled.
     */
    private AsyncTask<Void, Integer, Boolean> mDownloadImagesTask = null;
	protected boolean isValid;
    /**
     * Set on the first onResume and never cleared in this class, so resuming the activity again
     * does not restart the chain.
     */
    private boolean busy = false;
    /**
     * Holds the bulk archive download; while non-null, downloadImagesAndStartUp only logs and
     * returns without continuing the chain.
     */
    private DownloadTask mDownloadTask = null;
    
    /**
     * Shown during unpacking and updated from onProgressUpdate; onPostExecute dismisses it and
     * sets it back to null.
     */
    private ProgressDialog unzipProgress = null;
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Window features must be requested before setContentView, otherwise Android throws at
        // runtime.
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.wait_screen);
        
        // PIMS and FencingService are started only when PIMS reports that background communication
        // is not allowed.
        if(!PIMS.getAllowBackgoundCommunication(this))  {
            PIMS.startPims(this);
            startService(new Intent(this, FencingService.class));
        }
    }

    @Override
    protected void onResume() {
    	super.onResume();

        // The chain is posted at most once per activity instance, even across repeated resumes.
        if( !busy ) {
            busy = true;

            // Posting on the layout's view runs the runnable 300 ms later on the UI thread, after
            // the wait screen has been set as the content.
            findViewById(R.id.main_bandb_layout).postDelayed(new Runnable() {

                public void run() {
                    //check database, otherwise download a new one
                    ContentDatabaseHelper.getInstance(AnwbSplash.this);
                    // Both database helpers are fetched before any network step, and the returned
                    // instances are discarded.
                    SettingsDatabaseHelper.getInstance(AnwbSplash.this);

                    // If the maps check fails, nothing further runs from here: the chain does not
                    // start and no analytics session begins.
                    if(MpwUtils.checkIfMapsIsOk(AnwbSplash.this)) {
                        checkAndStartApp();
                        // The analytics session started here is ended in onDestroy.
                        FlurryAgent.onStartSession(AnwbSplash.this, "YOUR_FLURRY_API_KEY");
                    }
                }
            }, 300);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        // Only the database download is cancelled here; the image tasks are left running.
        if(mDownloadDbTask != null) {
            mDownloadDbTask.cancel(true);
        }

        super.onDetachedFromWindow();
    }

    /**
     * First step of the chain: queries the update service on a worker thread, then in
     * onPostExecute on the UI thread either offers the update or moves on to checkDbAndStartApp.
     */
    private void checkAndStartApp() {
 		new AsyncTask<Void, Void, CheckForAppUpdateResult>() {

			@Override
			protected CheckForAppUpdateResult doInBackground(Void... params) {
				CheckForAppUpdateResult result = null;
				
				try {
					// Waits half a second on the worker thread before the request. Any exception,
					// including an interrupt, leaves result null, which is handled as "no update".
					Thread.sleep(500);
					Log.e(LOG_TAG, "START GlobalCheckForAppUpdate");					
                    result = MiscWebService.GlobalCheckForAppUpdate(AnwbSplash.this, "BENBAPP_2014");
				} catch (Exception e) {					
					e.printStackTrace();
				}
				
				return result;
			}

			@Override
			protected void onPostExecute(final CheckForAppUpdateResult result) {

				Log.e(LOG_TAG, "#### GlobalCheckForAppUpdate CHECK UPDATE: result: " + result);
				// A null result from a failed request and a result without an update both go on to
				// the database check.
				if(result != null && result.updateAvailable) {

                    final String updatedAppUrl = result.updatedAppUrl;

                    MpwDialogs.YesNo(AnwbSplash.this,
                            result.message,
                            AnwbSplash.this.getText(R.string.app_update_available_title),
                            new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if(which == DialogInterface.BUTTON_POSITIVE) {
								// Accepting opens the update URL in a browser and finishes the
								// splash, so the start-up chain stops here.
								Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(updatedAppUrl));
								AnwbSplash.this.startActivity(browserIntent);
                                AnwbSplash.this.finish();
							} else {
								// Declining a mandatory update closes the activity; declining an
								// optional one continues start-up.
								if(!result.mandatory) {
                                    checkDbAndStartApp();
                                } else {
                                    finish();
                                }
							}
						}
					});
				} else {
					checkDbAndStartApp();
				}
			}

		}.execute();

    	// Runs on the UI thread right after the update task is queued, so it does not wait for the
    	// update check to finish.
    	PoiListUtils.getPoiCKEList(this);
    }

    /**
     * Second step: asks the server whether a newer content database exists. The check runs only
     * when the stored next-check date has passed, data traffic is allowed and auto-update is on;
     * otherwise the method goes straight to downloadImagesAndStartUp.
     */
    private void checkDbAndStartApp() {
        Log.e(LOG_TAG, "START checkDbAndStartApp");

        //database download already started
        if(mDownloadDbTask != null) {
            Log.e(LOG_TAG, "checkDbAndStartApp mDownloadDbTask != null");
            // A database download is already in progress, so the server check is skipped and the
            // chain moves on to the images step.
            downloadImagesAndStartUp();
        } else {
            Calendar nextCheck = ContentDatabaseHelper.getNextDbCheck(this);

            if(Calendar.getInstance().after(nextCheck)
                    && Utils.isDataInternetTrafficAllowed(this)
                    && Settings.getAutoUpdateDb(this)) {
                // The last check is stored as now, and the next one a week later, before the
                // request is sent, so a failed or declined check is not repeated until then.
                // Example: a check on the 1st schedules the next one for the 8th.
                ContentDatabaseHelper.setLastDbCheck(this, Calendar.getInstance());
                nextCheck = Calendar.getInstance();
                nextCheck.add(Calendar.WEEK_OF_YEAR, 1);
                ContentDatabaseHelper.setNextDbCheck(this, nextCheck);

                new AsyncTask<Void, Void, GetDatabaseInfoResult>() {
                    @Override
                    protected GetDatabaseInfoResult doInBackground(Void... params) {
                        GetDatabaseInfoResult result = null;

                        try {
                            Log.e(LOG_TAG, "START GetDatabaseInfo");
                            result = MiscWebService.GetDatabaseInfo(AnwbSplash.this);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        return result;
                    }

                    @Override
                    protected void onPostExecute(final GetDatabaseInfoResult result) {
                        Log.e(LOG_TAG, "GetDatabaseInfo; result: " + result);
                        // The download is offered only when the server's modification time is
                        // greater than the stored database timestamp. A null result, or an equal
                        // or older time, continues to the images step.
                        if(result != null && result.LastModificationDate > ContentDatabaseHelper.getDbTimeStamp(AnwbSplash.this)) {
                            MpwDialogs.YesNo(AnwbSplash.this,
                                    R.string.database_update_ready_download_message,
                                    R.string.database_update_ready_download_title,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                                String dbLocation = result.DatabaseLocation;
                                                String dbName = getResources().getString(R.string.db_name);

                                                // The server time is kept as the "new" timestamp and
                                                // copied to the real one only in the success
                                                // listener, so an interrupted download does not mark
                                                // a version as current.
                                                ContentDatabaseHelper.setNewDbTimeStamp(AnwbSplash.this, result.LastModificationDate);

                                                // Three listeners follow, in the order the image
                                                // download below labels cancel, error and complete.
                                                // Each one first clears mDownloadDbTask so that a
                                                // later checkDbAndStartApp starts afresh.
                                                mDownloadDbTask = new DownloadTask(AnwbSplash.this, getText(R.string.database_update_progress).toString(),
                                                        new MpwEventListener() {
                                                            @Override
                                                            public void onEvent(Object sender) {
                                                                mDownloadDbTask = null;
                                                                downloadImagesAndStartUp();
                                                            }
                                                        }, new MpwEventListener() {
                                                    @Override
                                                    public void onEvent(Object sender) {
                                                        mDownloadDbTask = null;

                                                        MpwDialogs.YesNo(AnwbSplash.this,
                                                                R.string.database_update_error_message,
                                                                R.string.database_update_error_title,
                                                                new DialogInterface.OnClickListener() {
                                                                    @Override
                                                                    public void onClick(DialogInterface dialog, int which) {
                                                                        if (which == DialogInterface.BUTTON_POSITIVE) {
                                                                            // Retry: the next check is set back to the last
                                                                            // check time, which was stored as now just before
                                                                            // the request. That makes
                                                                            // Calendar.getInstance().after(nextCheck) true on
                                                                            // the immediate re-call, so the whole check runs
                                                                            // again.
                                                                            ContentDatabaseHelper.setNextDbCheck(AnwbSplash.this, ContentDatabaseHelper.getLastDbCheck(AnwbSplash.this));
                                                                            checkDbAndStartApp();
                                                                        } else {
                                                                            // Declining the retry keeps the existing database
                                                                            // and continues to the images step.
                                                                            downloadImagesAndStartUp();
                                                                        }
                                                                    }
                                                                });

                                                    }
                                                }, new MpwEventListener() {
                                                    @Override
                                                    public void onEvent(Object sender) {
                                                        mDownloadDbTask = null;
                                                        String dbName = getResources().getString(R.string.db_name);

                                                        //successfull download
                                                        File fileTemp = getDatabasePath(dbName + ".dl");
                                                        File fileDb = getDatabasePath(dbName);

                                                        // The database helper is closed before the files are
                                                        // swapped, so the old file is not held open while it
                                                        // is deleted and replaced.
                                                        ContentDatabaseHelper.closeInstance();

                                                        // The download was written under the ".dl" name, so
                                                        // the working database stays intact until the
                                                        // download finishes. Only then is the old file
                                                        // deleted and the new one renamed into its place.
                                                        if (fileDb.exists()) {
                                                            fileDb.delete();
                                                        }

                                                        fileTemp.renameTo(fileDb);
                                                        // Promotes the timestamp kept before the download,
                                                        // so the next server comparison treats this version
                                                        // as current.
                                                        ContentDatabaseHelper.setDbTimeStamp(AnwbSplash.this,
                                                                ContentDatabaseHelper.getNewDbTimeStamp(AnwbSplash.this));
                                                        // The success message has no listener, and the chain
                                                        // continues at once without waiting for the user to
                                                        // close it.
                                                        MpwDialogs.Message(AnwbSplash.this,
                                                                R.string.database_update_success_message,
                                                                R.string.database_update_success_title,
                                                                null);
                                                        downloadImagesAndStartUp();
                                                    }
                                                });

                                                // The task gets the server location and the
                                                // temporary ".dl" path inside the app's database
                                                // directory.
                                                mDownloadDbTask.execute(dbLocation, getDatabasePath(dbName + ".dl").getPath());
                                            } else {
                                                downloadImagesAndStartUp();
                                            }
                                        }
                                    });
                        } else {
                            downloadImagesAndStartUp();
                        }
                    }
                }.execute();
            } else {
                downloadImagesAndStartUp();
            }
        }
    }

    /**
     * Third step: offers a one-time download of all images as a zip archive. It asks only while
     * the first-download flag is unset, the stored next-check date has passed and data traffic is
     * allowed; otherwise it goes to checkNewImagesAndStartApp.
     */
    private void downloadImagesAndStartUp() {
        Log.e(LOG_TAG, "START getNextImagesDownloadCheck;");

        // A bulk download is already running, so this call only logs and returns; continuing the
        // chain is left to that download's listeners.
        if(mDownloadTask != null) {
            Log.e(LOG_TAG, "getNextImagesDownloadCheck mDownloadDbTask != null");
        } else {
            Calendar nextCheck = Settings.getNextImagesDownloadCheck(this);

            if( !Settings.getFirstImagesDownloaded(this) && Calendar.getInstance().after(nextCheck) && Utils.isDataInternetTrafficAllowed(this)) {
                // The next check is pushed a week ahead before the question is shown, so declining
                // suppresses the offer for a week.
                nextCheck = Calendar.getInstance();
                nextCheck.add(Calendar.WEEK_OF_YEAR, 1);
                Settings.setNextImagesDownloadCheck(this, nextCheck);
                MpwDialogs.YesNo(this, R.string.download_first_images_message,
                        R.string.download_first_images_title,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == DialogInterface.BUTTON_POSITIVE) {

                                    mDownloadTask = new DownloadTask(AnwbSplash.this, R.string.download_first_images_progress,
                                            new MpwEventListener() { //cancel
                                                @Override
                                                public void onEvent(Object sender) {
                                                    mDownloadTask = null;
                                                    checkNewImagesAndStartApp();
                                                }
                                            },
                                            new MpwEventListener() { //error
                                                @Override
                                                public void onEvent(Object sender) {
                                                    // After an error, the chain continues only once the
                                                    // user dismisses the error dialog; the field is
                                                    // cleared right after the dialog is shown.
                                                    MpwDialogs.Error(AnwbSplash.this, R.string.download_first_images_error, new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            checkNewImagesAndStartApp();
                                                        }
                                                    });

                                                    mDownloadTask = null;
                                                }
                                            },
                                            new MpwEventListener() { //complete
                                                @Override
                                                public void onEvent(Object sender) {
                                                    // The flag is set as soon as the archive has
                                                    // downloaded, before unpacking, so a failed unpack
                                                    // does not bring back the bulk download offer.
                                                    Settings.setFirstImagesDownloaded(AnwbSplash.this, true);
                                                    mDownloadTask = null;
                                                    unzipImagesAndStartApp();
                                                }
                                            });

                                    // The archive is saved as all.zip in the downloaded-images
                                    // folder, which is the same path unzipImagesAndStartApp reads
                                    // from.
                                    mDownloadTask.execute("http://www.photos.example/Photos/all.zip",
                                            Utils.getDownloadedImagesDir(AnwbSplash.this) + "/all.zip");
                                } else {
                                    checkNewImagesAndStartApp();
                                }
                            }
                        });
            } else {
                checkNewImagesAndStartApp();
            }
        }
    }

    /**
     * Unpacks all.zip, if it exists, on a worker thread behind a progress dialog, then continues
     * with checkNewImagesAndStartApp whether or not unpacking succeeded. If the archive is
     * missing, it continues immediately.
     */
    private void unzipImagesAndStartApp() {
        File allZip = new File(Utils.getDownloadedImagesDir(this) + "/all.zip");
        if(allZip.exists()) {
            unzipProgress = MpwDialogs.Progress(this, R.string.unpack_images_progress, false);
            new AsyncTask<Void, Integer, Boolean>() {
                @Override
                protected Boolean doInBackground(Void... params) {
                    boolean success = true;

                    InputStream is = null;
                    ZipInputStream zis = null;
                    boolean discOpen = false;
                    AssetFileDescriptor assetDescriptor = null;

                    long totalLength = allZip.length();
                    long totalBytesDone = 0;
                    try {
                        is = new FileInputStream(allZip);
                        zis = new ZipInputStream(new BufferedInputStream(is));
                        ZipEntry ze;

                        String dirPath = Utils.getDownloadedImagesDir(AnwbSplash.this);
                        String thumbDirPath = Utils.getThumbImagesDir(AnwbSplash.this);

                        File dir = new File(dirPath);

                        // The images folder is created if it is missing; failing to create it
                        // throws, which ends the task with success set to false.
                        if(!dir.exists()) {
                            if(!dir.mkdirs()) {
                                throw new Exception("Unable to create directory " + dirPath);
                            }
                        }

                        // Each entry is copied straight to its file in chunks of up to 1024 bytes;
                        // the byte buffer is reset after every write, so it never holds more than
                        // one chunk.
                        while ((ze = zis.getNextEntry()) != null) {
                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            byte[] buffer = new byte[1024];
                            int count;

                            String fileToCreate = ze.getName();
                            String dirToUse = dirPath;
                            // Entries whose names start with "thumb/" go to the thumbnail folder,
                            // and all others go to the downloaded-images folder.
                            if(fileToCreate.startsWith("thumb/")) {
                                dirToUse = thumbDirPath;
                            }
                            // entries sit in a 6-character folder prefix such as "thumb/"
                            fileToCreate = fileToCreate.substring("thumb/".length());

                            // Example: the entry "thumb/123.jpg" is cut to "123.jpg" and written
                            // into the thumbnail folder.
                            File outFile = new File(dirToUse + File.separator + fileToCreate);
                            String canonicalDir = new File(dirToUse).getCanonicalPath();
                            // The resolved path must lie strictly inside the target folder. An
                            // entry whose name resolves anywhere else, for example through "../",
                            // is skipped without writing anything.
                            if (!outFile.getCanonicalPath().startsWith(canonicalDir + File.separator)) {
                                zis.closeEntry();
                                continue;
                            }

                            FileOutputStream fout = new FileOutputStream(outFile);

                            try {
                                while ((count = zis.read(buffer)) != -1) {
                                    baos.write(buffer, 0, count);
                                    byte[] bytes = baos.toByteArray();
                                    fout.write(bytes);
                                    baos.reset();
                                }
                            } finally {
                                // The output file is closed even if reading the entry fails; the
                                // exception then reaches the outer catch and sets success to
                                // false.
                                fout.close();
                            }
                            zis.closeEntry();
                            totalBytesDone += (int) ze.getSize();

                            // Progress is the bytes counted so far over the archive file's length.
                            // Example: entries totalling 500,000 bytes in a 2,000,000-byte archive
                            // publish 25.
                            double totalProgress = ((double) totalBytesDone / (double) totalLength) * 100.0;
                            publishProgress((int)totalProgress);
                        }
                    } catch (Exception e) {
                        success = false;
                        e.printStackTrace();
                    } finally {
                        try {
                            if (discOpen) {
                                assetDescriptor.close();
                            }
                            if (zis != null) {
                                zis.close();
                            }
                            if (is != null) {
                                is.close();
                            }
                        } catch (IOException e2) {
                            e2.printStackTrace();
                        }
                    }

                    // The archive is deleted after both success and failure, so a failed unpack is
                    // never retried from the same file.
                    allZip.delete();
                    return success;
                }

                @Override
                protected void onProgressUpdate(Integer... values) {
                    // Runs on the UI thread; unzipProgress is still set at this point because only
                    // onPostExecute clears it.
                    unzipProgress.setProgress(values[0]);
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    if(unzipProgress != null) {
                        unzipProgress.dismiss();
                        unzipProgress = null;
                    }

                    // Both outcomes continue the chain; after a failure, only once the error
                    // dialog has been acknowledged.
                    if(!result) {
                        MpwDialogs.Error(AnwbSplash.this, R.string.unpack_images_error, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                checkNewImagesAndStartApp();
                            }
                        });
                    } else {
                        checkNewImagesAndStartApp();
                    }
                }
            }.execute();
        } else {
            checkNewImagesAndStartApp();
        }
    }

    /**
     * Fourth step: at most once a week, and only when data traffic is allowed, asks the service
     * which items have new images and offers to download one JPEG for each returned id.
     */
    private void checkNewImagesAndStartApp() {
        Log.e(LOG_TAG, "START checkNewImagesAndStartApp;");

        Calendar nextCheck = Settings.getNextNewImagesDownloadCheck(this);



        // As in the other periodic checks, the next check date is stored before the request is
        // made.
        if(Calendar.getInstance().after(nextCheck) && Utils.isDataInternetTrafficAllowed(this)) {
            nextCheck = Calendar.getInstance();
            nextCheck.add(Calendar.WEEK_OF_YEAR, 1);
            Settings.setNextNewImagesDownloadCheck(this, nextCheck);

            // Captured before the request, so the stored last-image-check time records when
            // checking began, not when downloading finished.
            final Date currentDate = new Date();

            //check for campsites with new images
            new AsyncTask<Void, Void, JSONArray>() {
                @Override
                protected JSONArray doInBackground(Void... params) {
                    JSONArray jsonArray = null;
                    try {
                        Log.e(LOG_TAG, "START getCampsitesWithNewImages;");
                        jsonArray = AnwbService.getCampsitesWithNewImages(AnwbSplash.this);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return jsonArray;
                }

                @Override
                protected void onPostExecute(final JSONArray jsonIds) {
                    Log.e(LOG_TAG, "getCampsitesWithNewImages; jsonIds: " + jsonIds);
                    // A null array from a failed request, or an empty one, skips the offer and
                    // goes to promotions.
                    if(jsonIds != null && jsonIds.length() > 0) {
                        MpwDialogs.YesNo(AnwbSplash.this, R.string.warning_new_images_message, R.string.warning_new_images_title
                                , new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if(which == DialogInterface.BUTTON_POSITIVE) {
                                            // If a download is already running, Yes does nothing
                                            // more: no new task is started and the chain does not
                                            // continue from this dialog.
                                            if (mDownloadImagesTask == null) {
                                                mDownloadImageProgress = MpwDialogs.Progress(AnwbSplash.this, R.string.download_new_images_progress, true);
                                                // Cancelling the progress dialog cancels the task,
                                                // and onCancelled then continues to promotions in
                                                // place of onPostExecute.
                                                mDownloadImageProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                                    @Override
                                                    public void onCancel(DialogInterface dialog) {
                                                        if (mDownloadImagesTask != null) {
                                                            mDownloadImagesTask.cancel(true);
                                                        }

                                                    }
                                                });
                                                mDownloadImagesTask = new AsyncTask<Void, Integer, Boolean>() {
                                                    @Override
                                                    protected Boolean doInBackground(Void... params) {
                                                        Boolean success;
                                                        try {
                                                            String filePathString = Utils.getDownloadedImagesDir(AnwbSplash.this);
                                                            File filePath = new File(filePathString);
                                                            // Files go into the downloaded-images folder; if the
                                                            // folder neither exists nor can be created, the task
                                                            // reports failure.
                                                            if (filePath.exists() || filePath.mkdirs()) {
                                                                for (int i = 0; i < jsonIds.length(); i++) {
                                                                    // Cancellation is checked only between files, so a
                                                                    // file that has started downloading is finished
                                                                    // first.
                                                                    if (isCancelled()) {
                                                                        return false;
                                                                    }

                                                                    // Example: id 42 is fetched as 42.jpg and stored
                                                                    // under that name in the images folder.
                                                                    String filename = Integer.toString(jsonIds.getInt(i)) + ".jpg";
                                                                    String url = "http://www.photos.example/Photos/" + filename;
                                                                    File destination = new File(filePathString, filename);

                                                                    MpwServerUtils.downloadFromUrl(url, destination, AnwbSplash.this);
                                                                    // Progress is published after each file from its
                                                                    // index. Example: with 4 ids it publishes 0, 25, 50
                                                                    // and 75, and the dialog is dismissed without
                                                                    // showing 100.
                                                                    publishProgress((int) (((double) i / jsonIds.length()) * 100));
                                                                }

                                                                success = true;
                                                            } else {
                                                                success = false;
                                                            }
                                                        } catch (Exception e2) {
                                                            e2.printStackTrace();
                                                            success = false;
                                                        }

                                                        return success;
                                                    }

                                                    @Override
                                                    protected void onCancelled() {
                                                        // Clearing the field allows a later Yes to start a
                                                        // new download.
                                                        mDownloadImagesTask = null;
                                                        getPromotionsFromServerAndStart();
                                                    }

                                                    @Override
                                                    protected void onProgressUpdate(Integer... values) {
                                                        if (mDownloadImageProgress != null) {
                                                            mDownloadImageProgress.setProgress(values[0]);
                                                        }
                                                    }

                                                    @Override
                                                    protected void onPostExecute(Boolean result) {
                                                        mDownloadImagesTask = null;
                                                        if (mDownloadImageProgress != null) {
                                                            mDownloadImageProgress.dismiss();
                                                            mDownloadImageProgress = null;
                                                        }

                                                        // Only a full success records the last image check;
                                                        // after a failure, promotions still load once the
                                                        // error dialog is dismissed.
                                                        if (result) {
                                                            Settings.setLastImageCheck(AnwbSplash.this, currentDate);
                                                            getPromotionsFromServerAndStart();
                                                        } else {
                                                            MpwDialogs.Error(AnwbSplash.this, R.string.download_new_images_error, new DialogInterface.OnClickListener() {
                                                                @Override
                                                                public void onClick(DialogInterface dialog, int which) {
                                                                    getPromotionsFromServerAndStart();
                                                                }
                                                            });
                                                        }
                                                    }
                                                }.execute();
                                            }
                                        } else {
                                            getPromotionsFromServerAndStart();
                                        }
                                    }
                                });
                    } else {
                        getPromotionsFromServerAndStart();
                    }
                }
            }.execute();
        } else {
            getPromotionsFromServerAndStart();
        }
    }
    
    /**
     * Dismisses the shared static pDialog, but only when it exists and is showing.
     */
    private void dismissDownloadDialog() {

		if(pDialog!=null && pDialog.isShowing()) {
			pDialog.dismiss();
		}
    }

    @Override
    protected void onDestroy() {
        // Ends the analytics session begun in the delayed runnable posted by onResume.
        FlurryAgent.onEndSession(this);
        super.onDestroy();
    }

    /**
     * Fifth step: when online, loads promotions on a worker thread. The result is ignored, and
     * startMain runs after the task in every case, even when an exception was caught. When
     * offline, startMain runs immediately.
     */
    private void getPromotionsFromServerAndStart() {
        Log.e(LOG_TAG, "START getPromotionsFromServerAndStart;");

        if (Utils.isInternetConnected(this)) {
            new AsyncTask<Void, Void, PromotionsList>() {

                @Override
                protected PromotionsList doInBackground(Void... params) {
                    PromotionsList res = null;

                    try {
                        // The listener passed here is empty, and res becomes a fresh
                        // PromotionsList only if getInstance does not throw.
                        PromotionsList.getInstance(AnwbSplash.this, new MpwEventListener() {
                            @Override
                            public void onEvent(Object sender) {

                            }
                        });
                        res = new PromotionsList();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    return res;
                }

                @Override
                protected void onPostExecute(final PromotionsList result) {
                    startMain();
                }

            }.execute();
        } else {
            startMain();
        }
    }

    /**
     * Final step: dismisses any open dialogs, counts this start-up, opens AnwbList and finishes
     * the splash, so Back from the list does not return here.
     */
    private void startMain() {
        Log.e(LOG_TAG, "START startMain;");

        if(m_ProgressDialog != null) {
            m_ProgressDialog.dismiss();
            m_ProgressDialog = null;
        }

        dismissDownloadDialog();

        // The count is incremented only here, so start-ups that end early are not counted: an
        // accepted update, a declined mandatory update, or a failed maps check.
        Settings.incrementNrOfStartUps(this);

        Intent mainActivityIntent = new Intent(AnwbSplash.this, AnwbList.class);
        startActivity(mainActivityIntent);
        finish();

        dismissDownloadDialog();
    }
}
