package com.telrero.dev2;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The application. It keeps itself at start so that classes given no Context can reach the
 * application's context.
 */
public class Connectivity extends Application {
	private static Connectivity application;
	
	static Context context() {
		return application;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		application = this;
	}
	
	public static boolean isAvailable() {
		ConnectivityManager manager = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
