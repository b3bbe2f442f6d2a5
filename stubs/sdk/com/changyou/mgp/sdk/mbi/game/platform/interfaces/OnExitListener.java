package com.changyou.mgp.sdk.mbi.game.platform.interfaces;

/** Stand-in for the channel SDK's exit listener (see PlatformGame). */
public interface OnExitListener {
	void onExitSuccess();

	void onNoExitDialog();
}
