/*
 * Application subclass that installs MultiDex when its base context attaches, then in onCreate
 * fills the static resources and application context fields and creates the shared singletons.
 */
package com.mivovik.islamicringtonemp3offline;

import android.content.Context;
import android.content.res.Resources;

import com.squareup.a.a;

public class AndromoApplication extends AirBopApplication {

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// MultiDex has to be installed here, before onCreate, so classes kept in secondary dex
		// files can load.
		android.support.multidex.MultiDex.install(this);
	}

	private a bus;

	@Override
	public void onCreate() {
		super.onCreate();
		bus = a.a;
		resources = getResources();
		appContext = getApplicationContext();

		// Create the shared singletons up front
		CreativeAds creativeAds = CreativeAds.Holder.INSTANCE;
		AdController.initialize();
		ServiceManager serviceManager = ServiceManager.Holder.INSTANCE;
	}

	static Resources resources;

	static Context appContext;

}
