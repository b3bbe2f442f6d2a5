package com.changyou.mgp.sdk.mbi.game.platform.interfaces;

/** Stand-in for the channel SDK's configuration (see PlatformGame). */
public interface PlatformConfigAble {
	String getChannelId();

	String getCmbiAppId();

	String getDeviceId();
}
