/*
 * Downloads one URL to a local file on a background thread while a cancellable progress dialog
 * keeps the screen on. execute takes the source URL, then the target path. onPreExecute shows the
 * dialog, doInBackground streams 4 KB chunks and publishes percent progress, and onPostExecute
 * picks the failure or success listener from the result. Cancelling the dialog cancels the task,
 * which sends control to the cancelled listener instead. On any exception during the download the
 * partly written file is deleted.
 */
package com.talsarel.framework.misc;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.WindowManager;

import com.talsarel.framework.utils.MpwDialogs;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLConnection;

public class DownloadTask extends AsyncTask<String, Integer, Boolean>
{
	private Context mContext;
	private String mProgressMessage;
	private ProgressDialog mProgress;
	private MpwEventListener mCancelledListener;
	private MpwEventListener mFailedListener;
	private MpwEventListener mSuccessListener;
	
	/**
	 * Listeners may be null; each one is checked before it is called and receives this task as its
	 * source.
	 */
	public DownloadTask(Context ctx, String progressMessage, MpwEventListener cancelledListener, 
			MpwEventListener failedListener, MpwEventListener successListener)
	{
		mContext = ctx;
		mProgressMessage = progressMessage;
		mCancelledListener = cancelledListener;
		mFailedListener = failedListener;
		mSuccessListener = successListener;
	}
	
	public DownloadTask(Context ctx, int progressMessageResId, MpwEventListener cancelledListener, 
			MpwEventListener failedListener, MpwEventListener successListener)
	{
		mContext = ctx;
		// Resolves the resource text once, at construction, so ctx must already be able to load
		// resources here.
		mProgressMessage = ctx.getText(progressMessageResId).toString();
		mCancelledListener = cancelledListener;
		mFailedListener = failedListener;
		mSuccessListener = successListener;
	}
	
	@Override
	protected void onPreExecute()
	{
        mProgress = MpwDialogs.Progress(mContext, mProgressMessage, true);
        // A cancel of the dialog asks the task to stop with interruption; the read loop in
        // doInBackground notices this through isCancelled.
        mProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                DownloadTask.this.cancel(true);
            }
        });
        
        // Keeps the display awake for as long as the dialog window is showing.
        mProgress.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mProgress.show();
	}
	
	@Override
	protected Boolean doInBackground(String... sUrl)
	{
		boolean result = false;

		try
		{
			int fileSize;
			int total = 0;
			
			// sUrl must hold the source URL at index 0 and the destination path at index 1.
			URL url = new URL(sUrl[0]);
			URLConnection connection = url.openConnection();

			// getContentLength gives -1 when the server sends no length; that case still downloads
			// but publishes no progress. Zero fails early, before any file is opened.
			fileSize = connection.getContentLength();
			if (fileSize == 0)
				return false;

			FileOutputStream fos = null;
			BufferedInputStream bis = new BufferedInputStream(connection.getInputStream());

			try
			{
				File outputFile = new File(sUrl[1]);
				// Passing false truncates any existing file at that path instead of appending to
				// it.
				fos = new FileOutputStream(outputFile, false);
				byte[] data = new byte[4096];
				
			    int current;
			    while ((current = bis.read(data)) != -1) 
			    {
			        // Checked once per chunk, so a cancel takes effect after at most one more
			        // 4096-byte read; the thrown exception lands in the catch that deletes the
			        // partial file.
			        if (isCancelled())
			        	throw new Exception("User cancelled download");

			        total += current;
			        fos.write(data, 0, (int) current);
			        // Example: 2048 of 8192 bytes gives 2048 / 8192.0 * 100 = 25; the double
			        // division avoids integer division, which would give 0 until the last chunk.
			        if (fileSize > 0)
			        	publishProgress((int) (total / (double) fileSize * 100));
			    }
			    
			    // Set only after the loop reaches end of stream without a cancel.
			    result = true;
			}
			finally
			{
				// The finally closes both streams on success, cancel or I/O error; fos is still
				// null if opening the file threw.
				if (fos != null)
					fos.close();
				
				bis.close();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			result = false;
			
			// Removes a partial or truncated file so that a failed download leaves nothing at the
			// target path.
			File outputFile = new File(sUrl[1]);
			if (outputFile.exists())
				outputFile.delete();
		}
		
		return result;
	}

	@Override
	protected void onProgressUpdate(Integer... progress)
	{
		if (mProgress != null)
			mProgress.setProgress(progress[0]);
	}
	
	@Override
	protected void onCancelled(Boolean result)
	{
		// AsyncTask calls this instead of onPostExecute once the task is cancelled, so in that
		// case only the cancelled listener fires.
		if (mCancelledListener != null)
			mCancelledListener.onEvent(this);
	}

	@Override
	protected void onPostExecute(Boolean result)
	{
		try
		{
			if (!result)
			{
				if (mFailedListener != null)
					mFailedListener.onEvent(this);
			}
			else
			{ 
				if (mSuccessListener != null)
					mSuccessListener.onEvent(this);
			}
		}
		finally
		{
			// Runs even if a listener throws, so the dialog is dismissed after every normal
			// finish.
			if (mProgress != null)
			{
				mProgress.dismiss();
				mProgress = null;
			}
		}
	}
}
