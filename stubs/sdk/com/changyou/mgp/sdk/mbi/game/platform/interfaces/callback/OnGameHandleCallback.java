package com.changyou.mgp.sdk.mbi.game.platform.interfaces.callback;

import android.os.Bundle;

/** Stand-in for the channel SDK's result callback (see PlatformGame). */
public interface OnGameHandleCallback {
	void onCommonResult(String result);

	void onExtendAPICallBack(int resultCode, Bundle extra);
}
