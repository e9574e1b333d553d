/*
 * Builds the general settings screen: rows that open sub-screens (low data usage, privacy,
 * language), a chat background picker behind a permission check, a font scale dialog, and two
 * switches for quick chat and left/right layout. Each switch is kept in step with its store both
 * by tapping its row and by toggling it directly. The bypass-VoIP row is driven by
 * bypassVoipAvailable; while that is false, the row is hidden and a stored enabled state is turned
 * off. ChatBackgroundCallback calls startRecordVideo back once permission is granted.
 */
package com.zalrebex.zangi.screens.settings.more.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.SwitchCompat;

import com.zalrebex.sociosnetwork.R;
import com.zalrebex.zangi.NotificationHelper;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.utils.PermissionHelper;
import com.zalrebex.zangi.core.utils.PreferencesHelper;
import com.zalrebex.zangi.managers.LayoutDirectionManager;
import com.zalrebex.zangi.screens.BaseCallScreenFragment;
import com.zalrebex.zangi.screens.sms.ScreenChooseBackground;
import com.zalrebex.zangi.socios.fragments.SCPrivacyAndSecureFragment;

public class SettingsFragment extends BaseCallScreenFragment {

	/**
	 * The constructor sets this to false and nothing in this class changes it, so onCreateView
	 * takes the hidden branch for the bypass row.
	 */
	private boolean bypassVoipAvailable = false;
	private boolean bypassVoipEnabled;
	private SwitchCompat bypassVoipSwitch;
	private static final String TAG = SettingsFragment.class.getCanonicalName();

	private SwitchCompat quickDialogSwitch;
	private SwitchCompat leftRightSwitch;

	public SettingsFragment() {
		setPendingNumber(TAG);
		setCurrentScreen(ScreenId.MORE_T);
		bypassVoipAvailable = false;
		// Read once at construction; later changes go through setBypassVoipEnabled.
		this.bypassVoipEnabled = PreferencesHelper.getBoolean(AppConstants.voipBlockingResource, false);
	}
	
	
	/**
	 * Opens ScreenChooseBackground with an empty string under the individual-background key. It
	 * runs directly when permission is already held, or from ChatBackgroundCallback once it is
	 * granted.
	 */
	final void startRecordVideo() {
		Intent intent = new Intent(getActivity(), ScreenChooseBackground.class);
		intent.putExtra(AppConstants.userIndividualBackgroundKey, "");
		startActivity(intent);
	}

	public boolean isBypassVoipEnabled() {
		return bypassVoipEnabled;
	}

	/**
	 * Writes the preference before updating the cached field, so the stored and cached values
	 * match after the call.
	 */
	public void setBypassVoipEnabled(boolean state){
		PreferencesHelper.putString(AppConstants.voipBlockingResource, String.valueOf(state));
		bypassVoipEnabled = state;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.settings_fragment_layout, container, false);
		RelativeLayout privacySettingsLayout = (RelativeLayout) rootView.findViewById(R.id.privace_settings_layout);
		RelativeLayout lowBandwidthLayout = (RelativeLayout) rootView.findViewById(R.id.low_bandwidch_container);
		RelativeLayout bypassVoipLayout = (RelativeLayout) rootView.findViewById(R.id.bypass_voip_blocking_container);
		bypassVoipSwitch =  (SwitchCompat) rootView.findViewById(R.id.bypass_voip_blocking_switch);
		if (bypassVoipAvailable) {
			bypassVoipSwitch.setChecked(isBypassVoipEnabled());
			bypassVoipLayout.setVisibility(View.VISIBLE);
		} else {
			// A stored enabled state is switched off when the feature is unavailable, so it cannot
			// stay on while its row is hidden.
			if (isBypassVoipEnabled()) {
				setBypassVoipEnabled(false);
			}
			bypassVoipLayout.setVisibility(View.GONE);
		}
		lowBandwidthLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				getNavigationManager().openScreen(LowDataUsageFragment.class);
			}
		});
		privacySettingsLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getNavigationManager().openScreen(SCPrivacyAndSecureFragment.class);
			}
		});

		RelativeLayout chatBackgroundLayout = (RelativeLayout) rootView.findViewById(R.id.chat_background);
		RelativeLayout quickChatLayout = (RelativeLayout) rootView.findViewById(R.id.show_quick_chat_dialog);
		RelativeLayout switchLeftRightLayout = (RelativeLayout) rootView.findViewById(R.id.switch_left_right);
		quickDialogSwitch = (SwitchCompat) rootView.findViewById(R.id.check_box_quick_dialog);
		leftRightSwitch = (SwitchCompat) rootView.findViewById(R.id.check_switch_left_right);

		chatBackgroundLayout.setOnClickListener(clickedView -> {
			// requestPermission returns whether the permission is already held. When it is not,
			// the callback acts on the later result, so startRecordVideo runs only once on either
			// path.
			boolean hasStoragePerms = PermissionHelper.requestPermission(getActivity(),
					1007,
					true,
					new ChatBackgroundCallback(this));
			if (hasStoragePerms) {
				startRecordVideo();
			}
		});

		// Both switches are set from stored state before their checked-change listeners are
		// attached, so loading the values does not write them back.
		leftRightSwitch.setChecked(LayoutDirectionManager.INSTANCE.isSwitchToLeft());
		// The quick chat value comes from PreferencesHelper, falling back to getSettings() for the
		// same key and then to false.
		quickDialogSwitch.setChecked(PreferencesHelper.getBoolean(AppConstants.quickChatEnableKey, getSettings().getBoolean(AppConstants.quickChatEnableKey, false)));
		quickChatLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// setChecked here also fires the checked-change listener attached below, so the
				// preference is written twice with the same value. Contact notifications are
				// cancelled whichever way the switch goes.
				if(quickDialogSwitch.isChecked()) {
					quickDialogSwitch.setChecked(false);
					PreferencesHelper.putString(AppConstants.quickChatEnableKey, String.valueOf(false));
					NotificationHelper.getInstance().cancelContactNotification();
				} else {
					quickDialogSwitch.setChecked(true);
					PreferencesHelper.putString(AppConstants.quickChatEnableKey, String.valueOf(true));
					NotificationHelper.getInstance().cancelContactNotification();
				}
			}
		});

		switchLeftRightLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// As with quick chat, setChecked fires the listener below, so setSwitchToLeft is
				// called twice with the same value.
				if (leftRightSwitch.isChecked()) {
					leftRightSwitch.setChecked(false);
					LayoutDirectionManager.INSTANCE.setSwitchToLeft(false);
				} else {
					leftRightSwitch.setChecked(true);
					LayoutDirectionManager.INSTANCE.setSwitchToLeft(true);
				}
			}
		});

		quickDialogSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				PreferencesHelper.putString(AppConstants.quickChatEnableKey, String.valueOf(isChecked));
			}
		});

		leftRightSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				LayoutDirectionManager.INSTANCE.setSwitchToLeft(isChecked);
			}
		});

		View languageView = rootView.findViewById(R.id.language_layout);
		// The language row is shown and wired only when the stickers flag is on.
		if(AppConstants.stickersEnabled){
			languageView.setVisibility(View.VISIBLE);
			languageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					getNavigationManager().openScreen(ChooseLanguageFragment.class);
				}
			});
		}
		else {
			languageView.setVisibility(View.GONE);
		}
		View listelement = rootView.findViewById(R.id.font_scale_size);
		listelement.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showFontScaleDialog();
			}
		});
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();

	}

}
