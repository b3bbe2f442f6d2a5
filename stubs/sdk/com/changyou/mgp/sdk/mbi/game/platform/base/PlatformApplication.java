package com.changyou.mgp.sdk.mbi.game.platform.base;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.changyou.mgp.sdk.mbi.game.platform.interfaces.PlatformConfigAble;

import java.util.UUID;

/**
 * Stand-in for the channel SDK's application (a sign-in and billing service, not rebuilt here):
 * onCreate sets up the configuration from the manifest's meta-data, and a device id kept for this
 * install. Until then PlatformGame.getConfigAble() is null.
 */
public class PlatformApplication extends Application {
	public static PlatformConfigAble configAble;

	@Override
	public void onCreate() {
		super.onCreate();
		final Bundle metaData;
		try {
			metaData = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData;
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException(e);
		}
		SharedPreferences preferences = getSharedPreferences("platform", 0);
		if (!preferences.contains("device_id")) {
			preferences.edit().putString("device_id", UUID.randomUUID().toString()).commit();
		}
		final String deviceId = preferences.getString("device_id", null);
		configAble = new PlatformConfigAble() {
			public String getChannelId() {
				return String.valueOf(metaData.get("CYMG_CHANNEL_ID"));
			}

			public String getCmbiAppId() {
				return String.valueOf(metaData.get("CMBI_CHANNEL_ID"));
			}

			public String getDeviceId() {
				return deviceId;
			}
		};
	}
}
