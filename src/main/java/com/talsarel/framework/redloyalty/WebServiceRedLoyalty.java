/*
 * Sends a loyalty order as an HTTP form post on a background thread and passes the parsed
 * RL_CreateResponse to the caller's callback, or null when anything throws. The target URL is the
 * static baseUrl plus "/order/create", so setBaseUrl has to run before createOrder.
 */
package com.talsarel.framework.redloyalty;

import android.content.Context;

import com.google.gson.Gson;
import com.talsarel.framework.redloyalty.callback.RL_createCallback;
import com.talsarel.framework.redloyalty.model.OrderData;
import com.talsarel.framework.redloyalty.model.RL_CreateResponse;
import com.talsarel.framework.utils.MpwServerUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;

public class WebServiceRedLoyalty {

	//############################################# Constants (Static Members, Enums...) ###################################### 
	private static final String URL_CREATE_ORDER ="/order/create";

	//############################################# MEMBERS, FIELDS ############################################
	private static String baseUrl;

	protected static Gson gson;
	//############################################# STATIC METHODS ( + ANNOTATIONS ) ###################################### 
	/**
	 * Create new Red Loyalty Order
	 */
	public static void createOrder(final Context context, final OrderData orderData, final int offerId, final RL_createCallback callback) {
		// Each call starts its own thread, so the callback runs on that worker thread rather than
		// the caller's, and any UI work in it must be posted back to the main thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (gson == null)
				{
					gson = new Gson();
				}
				RL_CreateResponse rcr = null ;
				// Create a list to contain the form data to send, as <KEY, VALUE> pairs
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(10);
				try
				{
					// Keys are the server's form field names; a null orderData throws in these
					// lines and ends in the null callback below.
					nameValuePairs.add(new BasicNameValuePair("offer_id", String.valueOf(offerId)));
					nameValuePairs.add(new BasicNameValuePair("firstname", orderData.firstname));
					nameValuePairs.add(new BasicNameValuePair("lastname_prefix", orderData.tussenvoegsel));
					nameValuePairs.add(new BasicNameValuePair("lastname", orderData.lastname));
					nameValuePairs.add(new BasicNameValuePair("email", orderData.emailaddress));
					// isVrouw true is sent as "female", false as "male".
					nameValuePairs.add(new BasicNameValuePair("gender", (orderData.isVrouw) ? "female" : "male"));
					nameValuePairs.add(new BasicNameValuePair("postcode", orderData.zipcode));
					nameValuePairs.add(new BasicNameValuePair("housenumber", orderData.streetnumber));
					nameValuePairs.add(new BasicNameValuePair("housenumber_addition", orderData.streetnumberAddition));
					nameValuePairs.add(new BasicNameValuePair("phone", orderData.telephone));

					// Execute HTTP form post request
					rcr = MpwServerUtils.postDataForm(baseUrl + URL_CREATE_ORDER, nameValuePairs, RL_CreateResponse.class);
					// The return keeps the null callback below from following a success; if
					// onCallback itself throws, the catch runs and the callback is called a second
					// time with null.
					callback.onCallback(rcr);
					return;
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Reached only after a caught exception, such as a failed post or a bad response.
				callback.onCallback(null);
			}
		}).start();
	}

	//############################################# 	PUBLIC GET METHOD	######################################
	public static String getBaseUrl() {
		return baseUrl;
	}

	/**
	 * Read on the worker thread when each post is built, so a change here affects any order whose
	 * thread has not yet reached the post.
	 */
	public static void setBaseUrl(String baseUrl) {
		WebServiceRedLoyalty.baseUrl = baseUrl;
	}

}
