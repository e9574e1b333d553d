/*
 * Starts, reconnects and unregisters the native SIP engine through static ZangiWrapper calls,
 * turning each integer result into a boolean. Every method is synchronized on the instance, so
 * calls on one AppWrapper run one at a time.
 */
package com.zalrebex.zangi.core.wrapper;

import com.zalrebex.zangi.core.api.ApiMethod;
import com.zalrebex.zangi.core.managers.DeviceManager;
import com.zalrebex.zangi.core.model.http.AudioProcessSettings;
import com.zalrebex.zangi.core.utils.AudioSettingsProvider;
import com.zalrebex.zangi.core.utils.Logger;

public class AppWrapper extends SessionBase {
	private static final String TAG = "com.zalrebex.zangi.core.wrapper.j";

	public synchronized boolean startEngine(String sipUser, int sipPort, String sipPassword, String sipServer,
			String sipDomain, String forwardServer, int wtm, int expire, boolean tls, boolean secure,
			boolean backgroundMode) {
		// Audio processing settings are loaded again on each start and passed to the engine
		// unchanged.
		AudioProcessSettings audioProcessSettings = AudioSettingsProvider.loadAudioSettings();

		int res = 0;
		int bkMode = backgroundMode ? 1 : 0;
		Logger.info(TAG, "bkMode=" + backgroundMode);
		// Booleans become 1/0 ints for the native call. URLs are looked up by ApiMethod ordinal,
		// so reordering the ApiMethod constants changes which URL is passed.
		res = ZangiWrapper.start(sipUser, sipPort, sipPassword, sipServer, sipDomain, forwardServer, "",
				ZangiWrapper.getUrlByType(ApiMethod.ENGINE_VERSION.ordinal()),
				DeviceManager.INSTANCE.getModelSDKString(), "",
				ZangiWrapper.getUrlByType(ApiMethod.PREFIX.ordinal()),
				ZangiWrapper.getUrlByType(ApiMethod.PROTIME_SIP.ordinal()), wtm, expire, audioProcessSettings,
				tls ? 1 : 0, secure ? 1 : 0, bkMode);
		Logger.debug(TAG, "start result is" + res);

		return res == 0;
	}

	public synchronized boolean reconnect(int delay) {
		Logger.info(TAG, "!!!!!AppWrapper.reconnect start");

		int res = ZangiWrapper.reconnect(delay);
		// Unlike startEngine and unRegister, success here means a positive result, not zero, so a
		// result of 0 or below gives false.
		boolean result = res > 0 ? true : false;

		Logger.info(TAG, "!!!!!AppWrapper.reconnect end result=" + result);

		return result;
	}

	public synchronized boolean unRegister(boolean unRegT) {
		Logger.info(TAG, "!!!!!AppWrapper.unRegister");

		int res = ZangiWrapper.unRegister(unRegT);

		return res == 0 ? true : false;
	}
}
