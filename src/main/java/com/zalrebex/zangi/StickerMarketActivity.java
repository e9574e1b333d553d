/*
 * Hosts the sticker screens in one container. The fragment shown is chosen by the
 * STICKERS_SCREEN_STATE value in the audio helper's shared launch bundle, defaulting to 0. The
 * same value decides what the up button does: go back, finish, or nothing. Callers must write that
 * value before starting or re-delivering this activity, because onCreate and onNewIntent both
 * rebuild the fragment from it.
 */
package com.zalrebex.zangi;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import com.zalrebex.sociosnetwork.R;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.screens.sms.AppModeNotifierActivity;
import com.zalrebex.zangi.screens.stikers.InviteContactsFragment;
import com.zalrebex.zangi.screens.stikers.ShareStickerFragment;
import com.zalrebex.zangi.screens.stikers.StickerListFragment;
import com.zalrebex.zangi.screens.stikers.StickerPreviewFragment;
import com.zalrebex.zangi.screens.stikers.StickerSettingsFragment;

public class StickerMarketActivity extends AppModeNotifierActivity {
	/**
	 * Also used as the tag for whichever fragment sits in the container, so every replace reuses
	 * one tag.
	 */
	private static String TAG = StickerMarketActivity.class.getCanonicalName();
	/**
	 * Screen-state values read from the launch bundle. States 0 and 3 both show
	 * StickerPreviewFragment with the same title.
	 */
	public static final int DEFAULT_STATE = 0;
	public static final int STATE_STICKERS_LIST = 1;
	public static final int STATE_STICKERS_SETTINGS = 2;
	public static final int STATE_STICKERS_BUCKET_PREVIEW = 3;
	public static final int STATE_STICKERS_FREE_GET_PREVIEW = 4;
	public static final int STATE_STICKERS_INVITE_FRAGMENT = 5;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.info(TAG, "!!!!!onCreate");
		setContentView(R.layout.sticker_market_activity);
		// On API 21 and later the separate shadow view is hidden, if the layout has one.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			View toolbarShadow = findViewById(R.id.toolbar_shadow);
			if(toolbarShadow != null) {
				toolbarShadow.setVisibility(View.GONE);
			}
		}

		Toolbar stickerToolBar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(stickerToolBar);
		// The up arrow is shown, and its taps reach onOptionsItemSelected as android.R.id.home.
		getSupportActionBar().setHideOnContentScrollEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		replaceFragment();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// The fragment is rebuilt from the launch bundle, not from the new intent, which is not
		// passed to setIntent.
		replaceFragment();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// State 2 finishes the activity, state 1 and any unlisted value do nothing, and states
			// 0, 3, 4 and 5 go through onBackPressed. The superclass is still called in every case
			// and supplies the return value.
			switch (NotificationHelper.getInstance().getAudioHelper().getLaunchBundle().getInt("com.zalrebex.sociosnetwork.STICKERS_SCREEN_STATE", DEFAULT_STATE)) {
				case DEFAULT_STATE:
					onBackPressed();
					break;
				case STATE_STICKERS_LIST:
					break;
				case STATE_STICKERS_SETTINGS:
					finish();
					break;
				case STATE_STICKERS_BUCKET_PREVIEW:
					onBackPressed();
					break;
				case STATE_STICKERS_FREE_GET_PREVIEW:
					onBackPressed();
					break;
				case STATE_STICKERS_INVITE_FRAGMENT:
					onBackPressed();
					break;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	public void replaceFragment() {

		// Each case commits a fresh fragment instance with replace, which removes whatever
		// fragment the container held. A state outside 0 to 5 leaves the container and title
		// unchanged.
		switch (NotificationHelper.getInstance().getAudioHelper().getLaunchBundle().getInt("com.zalrebex.sociosnetwork.STICKERS_SCREEN_STATE", DEFAULT_STATE)) {
			case DEFAULT_STATE:
				getSupportActionBar().setTitle(R.string.sticker_pac);
				StickerPreviewFragment spf = new StickerPreviewFragment();
				FragmentTransaction fragmentManager = getSupportFragmentManager().beginTransaction();
				fragmentManager.replace(R.id.sticker_market_activity_layout, spf, TAG);
				// commit is asynchronous: the new fragment is attached on a later pass of the main
				// thread, not before this method returns.
				fragmentManager.commit();
				break;
			case STATE_STICKERS_LIST:
				// The list state hides the action bar instead of titling it. No other branch calls
				// show, so the bar stays hidden in this instance even if the state later changes.
				getSupportActionBar().hide();
				StickerListFragment slf = new StickerListFragment();
				FragmentTransaction slfManager = getSupportFragmentManager().beginTransaction();
				slfManager.replace(R.id.sticker_market_activity_layout, slf, TAG);
				slfManager.commit();
				break;
			case STATE_STICKERS_SETTINGS:
				getSupportActionBar().setTitle(R.string.title_stickers_settings);
				StickerSettingsFragment sslf = new StickerSettingsFragment();
				FragmentTransaction sslfManager = getSupportFragmentManager().beginTransaction();
				sslfManager.replace(R.id.sticker_market_activity_layout, sslf, TAG);
				sslfManager.commit();
				break;
			case STATE_STICKERS_BUCKET_PREVIEW:
				getSupportActionBar().setTitle(R.string.sticker_pac);
				StickerPreviewFragment bpf = new StickerPreviewFragment();
				FragmentTransaction bpfManager = getSupportFragmentManager().beginTransaction();
				bpfManager.replace(R.id.sticker_market_activity_layout, bpf, TAG);
				bpfManager.commit();
				break;
			case STATE_STICKERS_FREE_GET_PREVIEW:
				getSupportActionBar().setTitle(R.string.get_free_title);
				ShareStickerFragment stickerShareFragment = new ShareStickerFragment();
				FragmentTransaction sticker_share_fragmentManager = getSupportFragmentManager().beginTransaction();
				sticker_share_fragmentManager.replace(R.id.sticker_market_activity_layout, stickerShareFragment, TAG);
				sticker_share_fragmentManager.commit();
				break;
			case STATE_STICKERS_INVITE_FRAGMENT:
				getSupportActionBar().setTitle(R.string.select_contact);
				InviteContactsFragment inviteContactsFragment = new InviteContactsFragment();
				FragmentTransaction invite_fragmentManager = getSupportFragmentManager().beginTransaction();
				invite_fragmentManager.replace(R.id.sticker_market_activity_layout, inviteContactsFragment, TAG);
				invite_fragmentManager.commit();
				break;
		}

	}
}
