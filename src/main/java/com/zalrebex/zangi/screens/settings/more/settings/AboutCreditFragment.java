/*
 * Shows the static credit explanation screen. It inflates the layout, makes the three text blocks
 * follow right-to-left text direction, and hides the call-back parts when that feature flag is
 * off.
 */
package com.zalrebex.zangi.screens.settings.more.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalrebex.sociosnetwork.R;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.screens.BaseCallScreenFragment;
import com.zalrebex.zangi.utils.UIUtils;

public class AboutCreditFragment extends BaseCallScreenFragment {

	/**
	 * Registers this fragment as the ABOUT_CREDIT screen when it is constructed.
	 */
	public AboutCreditFragment() {
		setCurrentScreen(ScreenId.ABOUT_CREDIT);
	}
	TextView aboutCreditText;
	TextView aboutZangiOutText;
	TextView aboutCallbackText;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.about_credit_layout, container, false);

		aboutCreditText = (TextView) rootView.findViewById(R.id.about_credit_text);
		aboutZangiOutText = (TextView) rootView.findViewById(R.id.about_zangi_out_text);
		aboutCallbackText = (TextView) rootView.findViewById(R.id.about_callback_text);

		// Text direction is set on each text block separately, so a new block added to the layout
		// needs its own call.
		UIUtils.setRtlTextDirection(aboutCreditText);
		UIUtils.setRtlTextDirection(aboutZangiOutText);
		UIUtils.setRtlTextDirection(aboutCallbackText);

		// With the call-back flag off, the callback section and the P.S. text are hidden; they are
		// otherwise left as the layout sets them.
		if (!AppConstants.callBackEnabled) {
			rootView.findViewById(R.id.call_back_layout).setVisibility(View.GONE);
			rootView.findViewById(R.id.p_s_text).setVisibility(View.GONE);
		}

		return rootView;
	}

}
