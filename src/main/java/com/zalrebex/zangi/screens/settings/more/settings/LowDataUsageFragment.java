package com.zalrebex.zangi.screens.settings.more.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.SwitchCompat;

import com.zalrebex.sociosnetwork.R;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.utils.PreferencesHelper;
import com.zalrebex.zangi.screens.BaseCallScreenFragment;

/**
 * Low bandwidth mode, set apart for Wi-Fi and for mobile data. The flags are stored as the strings
 * "true"/"false" under the keys that NetworkUtils.isReachableViaWwan reads.
 */
public class LowDataUsageFragment extends BaseCallScreenFragment {
	private static final String TAG = LowDataUsageFragment.class.getCanonicalName();

	public LowDataUsageFragment() {
		setPendingNumber(TAG);
		setCurrentScreen(ScreenId.MORE_T);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.low_data_usage_fragment, container, false);
		// The key names are used as they stand; they must match what the readers look up.
		bindSwitch((SwitchCompat) rootView.findViewById(R.id.low_data_wifi_switch), AppConstants.lowBandwidthModeWiWiResource);
		bindSwitch((SwitchCompat) rootView.findViewById(R.id.low_data_cellular_switch), AppConstants.lowBandwidthModeCellularResource);
		return rootView;
	}

	private void bindSwitch(SwitchCompat modeSwitch, final String key) {
		// The flag is read as a boolean but written as its text, "true" or "false".
		modeSwitch.setChecked(PreferencesHelper.getBoolean(key, false));
		// Each toggle is stored at once; there is no separate save step.
		modeSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> PreferencesHelper.putString(key, String.valueOf(isChecked)));
	}
}
