/*
 * Downloads an XML listing of apps from a fixed web address and shows it as a tappable list.
 * onCreate shows a busy dialog and starts an AsyncTask. getAppListing runs off the UI thread: it
 * SAX-parses the download through ApplicationInfoItemHandler and returns the items. onPostExecute,
 * back on the UI thread, installs OtherAppsAdapter and dismisses the dialog. Each row loads its
 * image from imageUrl, shows its title and, when tapped, opens storeUrl with a view intent.
 */
package com.talsarel.BedAndBreakfast.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.talsarel.BedAndBreakfast.R;
import com.talsarel.BedAndBreakfast.applicationActivity.AbstractActionBarActivity;
import com.talsarel.BedAndBreakfast.model.ApplicationInfo;
import com.talsarel.BedAndBreakfast.xml.ApplicationInfoItemHandler;
import com.talsarel.framework.utils.MpwDialogs;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class OtherAppsActivity extends AbstractActionBarActivity {

	/**
	 * Class.toString() puts "class " before the full class name, so the tag carries that prefix.
	 */
	private static String LOG_TAG = OtherAppsActivity.class.toString();
	
	private static final String URL_APP_LISTING = "http://app.example/app_webservices/applist/applist.aspx?type=XML";	
	
	private ListView mListView;	
	private ProgressDialog mProgress;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_other_apps);
				
		setTitle(R.string.other_apps_title);
		
		mListView = (ListView) findViewById(R.id.listView);
		
		mProgress = MpwDialogs.Busy(this, R.string.other_apps_progress, false);
		mProgress.show();
		
		new AsyncTask<Void, Void, ArrayList<ApplicationInfo>>() {
			@Override
			protected ArrayList<ApplicationInfo> doInBackground(Void... params) {

				ArrayList<ApplicationInfo> result = getAppListing();

				return result;
			}

			@Override
		    protected void onPostExecute(ArrayList<ApplicationInfo> result) {
		  
				// getAppListing never returns null. After a caught failure the adapter simply gets
				// an empty list.
				mListView.setAdapter(new OtherAppsAdapter(OtherAppsActivity.this, result, R.layout.other_apps_list_item));			
				
				if (mProgress != null) mProgress.dismiss();	
		    }
			
		}.execute();		
	}

	/**
	 * Builds a namespace-aware SAX reader, attaches a fresh handler, parses the stream from
	 * URL_APP_LISTING and copies the handler's parsed items into result. IO, parser-setup and SAX
	 * failures are caught and printed. In those cases the method returns before anything is
	 * copied, so result comes back empty.
	 */
	private static ArrayList<ApplicationInfo> getAppListing() {
		
		ArrayList<ApplicationInfo> result = new ArrayList<ApplicationInfo>();
		
		StringBuilder urlBuilder = new StringBuilder();

		try {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setNamespaceAware(true);
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();		
			
			// Do not resolve external entities from the downloaded XML
			try {
				// If the parser rejects either feature name, the SAXException is swallowed and
				// parsing goes ahead with the parser's defaults.
				xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (SAXException e) {
				// Parser does not support these features
			}

			ApplicationInfoItemHandler applicationInfoItemHandler = new ApplicationInfoItemHandler();
			xr.setContentHandler(applicationInfoItemHandler);	
			// The handler's public fields are seeded with a new item and list before the parse
			// starts.
			applicationInfoItemHandler.applicationInfoItem = new ApplicationInfo();
	    	applicationInfoItemHandler.applicationInfoItemList = new ArrayList<ApplicationInfo>();
			
			// urlBuilder only ever holds the constant, so urlString equals URL_APP_LISTING.
			String urlString = urlBuilder.append(URL_APP_LISTING).toString();
			
			try{
				InputStream in = new URL(urlString).openStream();
				try {
					xr.parse(new InputSource(in));
				} finally {
					// The finally block closes the stream even when parse throws.
					in.close();
				}
			}
			catch (ParseException e) {
				// On a ParseException the download and parse are tried once more. If that second
				// try also fails, the method still goes on to copy whatever the handler has
				// collected.
				Log.e(LOG_TAG, "!!! ParseException ON; getUitgelichtLijstBackgroundLoad urlString: " + urlString);
				
				try {
					InputStream in2 = new URL(urlString).openStream();
					try {
						xr.parse(new InputSource(in2));
					} finally {
						in2.close();
					}
				}
				catch (org.apache.http.ParseException e2) {
					Log.e(LOG_TAG, "!!! ParseException ON; getUitgelichtLijstBackgroundLoad urlString: " + urlString + " GIVING UP");
				}
		    }

			// addAll copies the element references into result. Replacing the handler's list
			// afterwards therefore leaves result unchanged.
			result.addAll(applicationInfoItemHandler.getParsedData());
								
		
			applicationInfoItemHandler.applicationInfoItem = new ApplicationInfo();
			applicationInfoItemHandler.applicationInfoItemList = new ArrayList<ApplicationInfo>();

			
		}  catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} 
		
		return result;
	}	
	
	/**
	 * The items are passed to super only as a resource id, not as data. The list is kept in
	 * mItems, and getCount is overridden so that the row count comes from it.
	 */
	class OtherAppsAdapter extends ArrayAdapter<ApplicationInfo> {

		private int mResource;	
		private ArrayList<ApplicationInfo> mItems;
		private LayoutInflater mLayoutInflater;
		
		public OtherAppsAdapter(Context context, ArrayList<ApplicationInfo> items, int resource) {
			super(context, resource);
		
			mResource = resource;
			mItems = items;

			mLayoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);			
		}

		@Override
		public int getCount() {
			return mItems.size();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			final ApplicationInfo applicationInfo = mItems.get(position);
			
			// A new row is inflated for every position; convertView is not used.
			final View v = mLayoutInflater.inflate(mResource, null);						

			ImageView im = (ImageView)v.findViewById(R.id.other_apps_item_image);
			// The image is requested only when the row layout has the ImageView and the item has a
			// URL. After an OutOfMemoryError it runs gc and retries once. A second error is
			// swallowed, and the image is left unset.
			if (im != null && applicationInfo.imageUrl != null) {
				try {
					UrlImageViewHelper.setUrlDrawable(im, applicationInfo.imageUrl);
				}
				catch (OutOfMemoryError outOfMemoryError1) {
					System.gc();
					try {
						UrlImageViewHelper.setUrlDrawable(im, applicationInfo.imageUrl);
					} catch (OutOfMemoryError outOfMemoryError2) {
						System.gc();
					}
				}
			}
					
			((TextView)v.findViewById(R.id.other_apps_item_name)).setText(applicationInfo.title);
						
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// storeUrl is parsed at click time, so the row's own item decides the target.
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(applicationInfo.storeUrl));
					startActivity(browserIntent);											
				}			
			});

			return v;
		}
	}
}
