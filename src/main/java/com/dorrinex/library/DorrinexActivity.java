/*
 * On creation, this Unity activity records an app-open with Parse analytics, then handles any data
 * URI it was launched with. The URI's scheme, host and query (or fragment) go as a JSON string to
 * the OnTrackingRetrieved method of a Unity object. That object's name comes from the activity's
 * "projectMainClassName" manifest metadata, or is "Main" when that entry is empty or absent. A
 * NullPointerException during this is logged, not rethrown.
 */
package com.dorrinex.library;

import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.parse.ParseAnalytics;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerNativeActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class DorrinexActivity extends UnityPlayerNativeActivity {

	private String TAG = "DorrinexActivity";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "Create Activity."); 
		ParseAnalytics.trackAppOpened(getIntent());
		_retrieveURITracking();
	}
	
	private void _retrieveURITracking(){
		try {
			// Stays empty if the metadata lookup throws NameNotFoundException, and the message is
			// then sent to an empty object name.
			String projectMainClassName = "";
			if (getIntent().getData() != null) {
				Uri uri = getIntent().getData();
				try {
					ActivityInfo ai = getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_ACTIVITIES | PackageManager.GET_META_DATA);
					Bundle bundle = ai.metaData;
					if(bundle != null && !TextUtils.isEmpty(bundle.getString("projectMainClassName"))) {
						projectMainClassName = bundle.getString("projectMainClassName");
					} else {
						projectMainClassName = "Main";
					}
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
				if(!uri.equals(null)){
					String scheme = uri.getScheme();
					String host = uri.getHost();
					String query = (uri.getEncodedQuery() != null)? uri.getEncodedQuery() : uri.getEncodedFragment();
					try{
						JSONObject json = new JSONObject();
						json.put("scheme", scheme);
						json.put("host", host);
						json.put("query", query);
						UnityPlayer.UnitySendMessage(projectMainClassName, "OnTrackingRetrieved", json.toString());
					} catch(JSONException e){
						Log.d(TAG, e.toString());
					}
				}
			}
		} catch(NullPointerException e) {
			Log.d(TAG, "RetrieveURITracking Error !");
			Log.d(TAG, e.toString());
		}
	}
}
