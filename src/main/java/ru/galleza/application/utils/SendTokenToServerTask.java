/*
 * Posts the device's push registration token to the server as a background task. The constructor
 * builds an application id from the package name, "v" and the version name. onPreExecute then
 * replaces the token passed in with the one GCMRegistrator currently holds, before doInBackground
 * sends applicationId, pntoken and platform.
 */
package ru.galleza.application.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import ru.galleza.application.gcm.GCMRegistrator;

public class SendTokenToServerTask extends AsyncTask<Void, Void, Void> {
	
	private String tokenGCM = null;
	private Context context;
	
	private String appId = null;
	private String url = "/lk2/mobileApi/setPostNotificationToken";
	
	public SendTokenToServerTask (String tokenGCM, Context context) {
		this.tokenGCM = tokenGCM;
		
		this.context = context;
		
		StringBuilder builder = new StringBuilder();
		
		String packageName = context.getPackageName();
		
		PackageManager packageManager = context.getPackageManager();
		try {
			PackageInfo pInfo = packageManager.getPackageInfo(packageName, 0);
			
			builder.append(packageName).append("v").append(pInfo.versionName);
			
			this.appId = builder.toString();
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}		
	}
	
	@Override
	protected void onPreExecute() {
		tokenGCM = GCMRegistrator.getInstance().getRegistrationId(context);
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		// Nothing is sent unless HTTPQueries already holds an auth token.
		if (!HTTPQueries.hasToken()) {
			return null;
		}
		
		List<NameValuePair> postValues = new ArrayList<NameValuePair>();
		
		postValues.add(new BasicNameValuePair("applicationId", appId));
		postValues.add(new BasicNameValuePair("pntoken", tokenGCM));
		postValues.add(new BasicNameValuePair("platform", "1"));
		
		HTTPQueries.sendPostRequestWithToken(url, postValues);
		// The request result is read but discarded, and the task returns no value.
		HTTPQueries.getRequestResult();

		return null;
	}
}
