/*
 * Handles the install-referrer broadcast. It pulls utm_source out of the URL-encoded referrer
 * extra and saves it in the default shared preferences under ReferrerType. It then posts the value
 * to a URL read from the app's referrer.url meta-data. The upload runs in an AsyncTask, and
 * goAsync keeps the broadcast alive until onPostExecute finishes it. Static getters and removers
 * let the Unity side read or clear the saved value later through UnityPlayer.currentActivity.
 */
package com.beldavan.referrer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class ReferrerReceiver extends BroadcastReceiver
{
	private static final String PREFS_KEY = "ReferrerType";
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		Log.i("ReferrerReceiver.onReceive", "ReferrerReceiver.onReceive : 0");
		
		// Only the install-referrer action goes further; other intents are ignored.
		if (intent == null || !intent.getAction().equals("com.android.vending.INSTALL_REFERRER"))
			return;
	
		Log.i("ReferrerReceiver.onReceive", "ReferrerReceiver.onReceive : 1");
		
		// Example: a referrer extra of utm_source%3Dabc%26utm_medium%3Dxyz decodes to
		// utm_source=abc&utm_medium=xyz and yields abc.
		String referrerType = getMetaData(intent, "referrer", "utm_source");
		// Without a source value nothing is saved and no upload starts.
		if (referrerType == null || referrerType.length() == 0)
		{
			return;
		}
		else
		{
			setReferrerType(context, referrerType);
			Log.i("ReferrerReceiver.onReceive", "ReferrerTypeを保存");
		}
		
		// Stays empty if the package lookup fails; new URL then throws in doInBackground and the
		// error is only logged.
		String referrerUrl = "";

		try
		{
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			referrerUrl = info.metaData.getString("referrer.url");
		}
		catch (PackageManager.NameNotFoundException e)
		{
			Log.i("ReferrerReceiver", e.getMessage());
		}
		
		// Parameter order is URL, form key, form value, matching how doInBackground reads
		// params[0], params[1] and params[2].
		try
		{
			// This runs off the main thread. The broadcast is kept alive until the upload ends.
			new NetworkOperation().execute(referrerUrl, "referrerType", referrerType);
		}
		catch (Exception e)
		{
			Log.i("ReferrerReceiver", e.getMessage());
		}
	}
	
	
	/**
	 * Posts one form field to a URL and then releases the held broadcast; as an inner class, its
	 * field initializer can call the receiver's goAsync.
	 */
	private class NetworkOperation extends AsyncTask<String, String, String>
	{
		// Taken in onReceive, where the task is made, and finished after the upload.
		private final PendingResult pendingResult = goAsync();
		
		@Override
		protected String doInBackground(String... params)
		{
			Log.i("ReferrerReceiver.onReceive.NetworkOperation.doInBackground", "ReferrerReceiver.onReceive.NetworkOperation.doInBackground : 1");

			// With fewer than three parameters nothing is sent; onPostExecute still runs with
			// null, so the broadcast is still finished.
			if (params == null || params.length < 3)
			{
				Log.i("ReferrerReceiver.onReceive.NetworkOperation.doInBackground", "ReferrerReceiver.onReceive.NetworkOperation.doInBackground : 2");
				return null;
			}

			HttpURLConnection connection = null;

			try
			{
				URL url = new URL(params[0]);
				connection = (HttpURLConnection)url.openConnection();
				connection.setDoOutput(true);
				connection.setRequestMethod("POST");
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStreamWriter osw = new OutputStreamWriter(connection.getOutputStream());

				// The body is key=value, for example referrerType=abc.
				osw.write(params[1] + "=" + params[2]);

				// Closing the writer flushes the body; getResponseCode then waits for the server's
				// reply.
				osw.close();

				connection.connect();

				int responseCode = connection.getResponseCode();
				Log.i("ReferrerReceiver", "ReferrerReceiver : " + responseCode);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				if (connection != null)
					connection.disconnect();
			}
			
			// The result is the same whether or not the POST succeeded; it only triggers
			// onPostExecute.
			return "";
		}
		
		@Override
		protected void onPostExecute(String result)
		{
			// Ends the hold taken by goAsync, after which the system may stop the process.
			pendingResult.finish();
		}
	}
	
	
	/**
	 * Returns the metaType value from the URL-decoded query string in the named extra. It returns
	 * null if the extra is missing or empty, if the key is absent, or if any step throws.
	 */
	private String getMetaData(Intent intent, String metaDataName, String metaType)
	{
		try
		{
			Log.i("ReferrerReceiver.getMetaData", "ReferrerReceiver.getMetaData : 1");
			
			String metaData = intent.getStringExtra(metaDataName);
			
			Log.i("ReferrerReceiver.getMetaData", "ReferrerReceiver.getMetaData : 2");
			
			if (metaData == null || metaData.length() == 0)
				return null;
			
			Log.i("ReferrerReceiver.getMetaData", "ReferrerReceiver.getMetaData : 3");
			
			metaData = URLDecoder.decode(metaData, "UTF-8");
			
			Log.i("ReferrerReceiver.getMetaData", "ReferrerReceiver.getMetaData : 4");
			
			Map<String, String> map = getQueryMap(metaData);
			
			Log.i("ReferrerReceiver.getMetaData", "ReferrerReceiver.getMetaData : 5");
			
			if (map == null)
				return null;
			
			Log.i("ReferrerReceiver.getMetaData", "ReferrerReceiver.getMetaData : 6");
			
			return map.get(metaType);
		}
		catch (Exception e)
		{
			Log.i("ReferrerReceiver.getMetaData", "ReferrerReceiver.getMetaData : " + e.toString());
		}
		
		return null;
	}
	
	
	/**
	 * Splits a query on & and then on =; pairs without a value are skipped, so a=1&b&c= gives
	 * {a=1}. A repeated key keeps its last value, and for k=x=y only x is kept.
	 */
	private Map<String, String> getQueryMap(String query)
	{
		if (query == null || query.length() <= 0)
			return null;
		
		String[] params = query.split("&");
		if (params == null || params.length <= 0)
			return null;
		
		Map<String, String> map = new HashMap<String, String>();
		
		for (String param : params)
		{
			String[] elements = param.split("=");
			if (elements == null || elements.length < 2)
				continue;
			
			map.put(elements[0], elements[1]);
		}
		
		return map;
	}
	

	/**
	 * Saves under the default ReferrerType key; commit writes synchronously before returning.
	 */
	public static void setReferrerType(Context context, String referrerType)
	{
		setReferrerType(context, PREFS_KEY, referrerType);
	}

	public static void setReferrerType(Context context, String KEY, String referrerType)
	{
		Log.i("ReferrerReceiver.onReceive", "setReferrerType : 0");
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		Log.i("ReferrerReceiver.onReceive", "setReferrerType : 1");
		SharedPreferences.Editor editor = pref.edit();
		Log.i("ReferrerReceiver.onReceive", "setReferrerType : 2");
		editor.putString(KEY, referrerType);
		Log.i("ReferrerReceiver.onReceive", "setReferrerType : 3");
		editor.commit();
		Log.i("ReferrerReceiver.onReceive", "setReferrerType : 4");
	}

    /**
     * Reads the saved value through the current Unity activity; returns an empty string when
     * nothing was saved or it was removed.
     */
    public static String getReferrerType()
    {
        return getReferrerType(UnityPlayer.currentActivity, PREFS_KEY);
    }

	public static String getReferrerType(Context context, String KEY)
	{
		Log.i("ReferrerReceiver.onReceive", "getReferrerType : 0");
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		Log.i("ReferrerReceiver.onReceive", "getReferrerType : 1");
		String str = pref.getString(KEY, "");
		Log.i("ReferrerReceiver.onReceive", "getReferrerType : 2");
		Log.i("ReferrerReceiver.onReceive", "getReferrerType : " + str);
		return str;
	}
	
	
	/**
	 * Deletes the saved value so later reads return an empty string.
	 */
	public static void removeReferrerType()
	{
        removeReferrerType(UnityPlayer.currentActivity,PREFS_KEY);
	}
	
	
	public static void removeReferrerType(Context context, String KEY)
	{
	    Log.i("ReferrerReceiver.onReceive", "removeReferrerType : 0");
	        
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
	    Log.i("ReferrerReceiver.onReceive", "removeReferrerType : 2");
	    SharedPreferences.Editor editor = pref.edit();
	    Log.i("ReferrerReceiver.onReceive", "removeReferrerType : 3");
	    editor.remove(KEY);
	    Log.i("ReferrerReceiver.onReceive", "removeReferrerType : 4");
	    editor.commit();
	    Log.i("ReferrerReceiver.onReceive", "removeReferrerType : 5");
	}
}
