/*
 * Application subclass whose startup only defers to the platform base class.
 */
package com.obvenor.activity;

import com.changyou.mgp.sdk.mbi.game.platform.base.PlatformApplication;

public class App extends PlatformApplication{
	@Override
	public void onCreate() {
		super.onCreate();
	  }
}
