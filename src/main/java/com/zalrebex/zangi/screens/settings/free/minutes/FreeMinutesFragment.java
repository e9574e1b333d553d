/*
 * Builds the free-minutes screen from its layout. The screen has three collapsible sections (rate,
 * share, send gift), and each has a header row that expands its own drop-down menu and a button
 * that leads to another screen or activity. All header listeners share one collapse routine,
 * startTakePhoto, so opening a section first fades out the menu that is showing and then fades in
 * its own. The menus and arrows the listeners touch are fields bound in onCreateView, so that must
 * run before any click. The share section is shown and wired only when the invite flag is on.
 */
package com.zalrebex.zangi.screens.settings.free.minutes;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrebex.sociosnetwork.R;
import com.zalrebex.zangi.core.services.impl.DisabledService;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.screens.BaseCallScreenFragment;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * The screen id set in the constructor is USER_PROMOTIONS, and the class's canonical name goes to
 * setPendingNumber.
 */
public class FreeMinutesFragment extends BaseCallScreenFragment {
    private static final String TAG = FreeMinutesFragment.class.getCanonicalName();

    private Button rateGetButton;
    private Button sendGiftButton;
    private RelativeLayout rateGetLayout;
    /**
     * onDetach cancels this task if it is non-null.
     */
    private AsyncTask asyncTask;
    /**
     * Drop-down menus that are shown and hidden by fading; each is bound in onCreateView.
     */
    private RelativeLayout rateGetDropDownMenu;
    private RelativeLayout shareGetDropDownMenu;
    private RelativeLayout sendGiftLayout;
    private RelativeLayout sendGiftDropDownMenu;
    /**
     * Header arrows: the flipped drawable marks an open section and the grey drawable marks a
     * closed one.
     */
    private ImageView rateGetArrow;
    private ImageView shareGetArrow;
    private ImageView sendGiftArrow;
    public FreeMinutesFragment() {
        Handler handler = new Handler();

        setPendingNumber(TAG);
        setCurrentScreen(ScreenId.USER_PROMOTIONS);
    }

    /**
     * Listener fields are created during construction, before the constructor body runs; they
     * reach views only through fields read at click time.
     */
    private View.OnClickListener rateGetButtonListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            getNavigationManager().openScreen(RateGetFragment.class);
        }
    };

    /**
     * Starts a separate activity for Facebook sharing, while the rate and gift buttons push
     * fragments through the navigation manager.
     */
    private View.OnClickListener shareFacebookListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(getActivity(), ShareFacebookActivity.class);
            startActivity(intent);
        }
    };

    // Collapses whichever drop-down menu is currently open
    private void startTakePhoto() {
        // The checks run in the order rate, share, send gift, and only the first visible menu is
        // collapsed. A menu that is still fading out reads VISIBLE until its 200 ms fade ends.
        if (rateGetDropDownMenu.getVisibility() == View.VISIBLE) {
            rateGetArrow.setBackgroundResource(R.drawable.dropdown_arrow_grey);
            animateHide(rateGetDropDownMenu);
        } else if (shareGetDropDownMenu.getVisibility() == View.VISIBLE) {
            shareGetArrow.setBackgroundResource(R.drawable.dropdown_arrow_grey);
            animateHide(shareGetDropDownMenu);
        } else if (sendGiftDropDownMenu.getVisibility() == View.VISIBLE) {
            sendGiftArrow.setBackgroundResource(R.drawable.dropdown_arrow_grey);
            animateHide(sendGiftDropDownMenu);
        }
    }

    // A drop-down menu fades in or out; it takes no room while hidden
    private void animateShow(View menu) {
        // Alpha is set to 0 before the view becomes visible, so the menu does not flash at full
        // opacity before the fade starts. setListener(null) clears any listener left on this
        // view's animator.
        menu.setAlpha(0f);
        menu.setVisibility(View.VISIBLE);
        menu.animate().alpha(1f).setDuration(200).setListener(null);
    }

    private void animateHide(final View menu) {
        // GONE is set only in the end action, after the 200 ms fade, so the menu keeps its space
        // while it fades out.
        menu.animate().alpha(0f).setDuration(200).withEndAction(() -> menu.setVisibility(View.GONE));
    }

    private View.OnClickListener sendGiftButtonListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            getNavigationManager().openScreen(SendGiftFragment.class);

        }
    };

    /**
     * Each header listener sets its arrow to flipped before calling startTakePhoto. If that same
     * menu is already open, the collapse turns the arrow grey again and fades the menu out before
     * animateShow fades it back in.
     */
    private View.OnClickListener rateGetLayoutListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            rateGetArrow.setBackgroundResource(R.drawable.dropdown_arrow_grey_flip);
            startTakePhoto();
            animateShow(rateGetDropDownMenu);
        }
    };

    private View.OnClickListener shareGetLayoutListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            shareGetArrow.setBackgroundResource(R.drawable.dropdown_arrow_grey_flip);
            startTakePhoto();
            animateShow(shareGetDropDownMenu);
        }
    };

    private View.OnClickListener sendGiftLayoutListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            sendGiftArrow.setBackgroundResource(R.drawable.dropdown_arrow_grey_flip);
            startTakePhoto();
            animateShow(sendGiftDropDownMenu);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is not attached to container here (attachToRoot false); the fragment framework
        // adds the returned view.
        View rootView = inflater.inflate(R.layout.get_free_minutes_fragment, container, false);

        final DisabledService disabledService = new DisabledService();
        RelativeLayout progressButton = (RelativeLayout) rootView.findViewById(R.id.free_minutes_progress_layout);
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("dd:MMMM:yyyy");
        String currentDate = sdf.format(calendar.getTime());
        TextView timerValueHours = (TextView) rootView.findViewById(R.id.rate_gate_text_view);
        TextView share_get_text_view_id = (TextView) rootView.findViewById(R.id.share_get_text_view_id);
        TextView send_gift_text_view_id = (TextView) rootView.findViewById(R.id.send_gift_text_view_id);
        TextView send_gift_text = (TextView) rootView.findViewById(R.id.send_gift_text);
        ImageView send_gift_divider_line = (ImageView) rootView.findViewById(R.id.send_gift_divider_line);
        TextView timerValueMin = (TextView) rootView.findViewById(R.id.timer_value_mils);
        TextView timerValueSec = (TextView) rootView.findViewById(R.id.timer_value_sec);
        TextView timerValueHour = (TextView) rootView.findViewById(R.id.timer_value_min);
        TextView timerValueMils = (TextView) rootView.findViewById(R.id.timer_value_hour);
        rateGetArrow = (ImageView) rootView.findViewById(R.id.rate_get_item_image);
        shareGetArrow = (ImageView) rootView.findViewById(R.id.share_get_item_image);
        sendGiftArrow = (ImageView) rootView.findViewById(R.id.send_gift_item_image);
        rateGetButton = (Button) rootView.findViewById(R.id.rate_get_button);
        sendGiftButton = (Button) rootView.findViewById(R.id.send_gift_btn);
        Button shareGetButton = (Button) rootView.findViewById(R.id.share_get_btn);
        // The rate and send-gift buttons and headers are wired on every build. The share ones are
        // wired only inside the invite check below.
        rateGetButton.setOnClickListener(rateGetButtonListener);
        sendGiftButton.setOnClickListener(sendGiftButtonListener);
        rateGetLayout = (RelativeLayout) rootView.findViewById(R.id.rate_get);
        rateGetDropDownMenu = (RelativeLayout) rootView.findViewById(R.id.rate_get_drop_down_menu);
        rateGetLayout.setOnClickListener(rateGetLayoutListener);
        final RelativeLayout shareGetLayout = (RelativeLayout) rootView.findViewById(R.id.share_get);
        shareGetDropDownMenu = (RelativeLayout) rootView.findViewById(R.id.share_get_drop_down_menu);
        sendGiftLayout = (RelativeLayout) rootView.findViewById(R.id.send_gift);
        sendGiftDropDownMenu = (RelativeLayout) rootView.findViewById(R.id.send_gift_drop_down_menu);
        sendGiftLayout.setOnClickListener(sendGiftLayoutListener);
        // With invites off, the share button and header are GONE and get no listeners, so
        // shareGetLayoutListener never runs and the share menu is never opened.
        if (AppConstants.inviteEnabled) {
            shareGetButton.setVisibility(View.VISIBLE);
            shareGetLayout.setVisibility(View.VISIBLE);
            shareGetButton.setOnClickListener(shareFacebookListener);
            shareGetLayout.setOnClickListener(shareGetLayoutListener);
        } else {
            shareGetButton.setVisibility(View.GONE);
            shareGetLayout.setVisibility(View.GONE);
        }

        return rootView;
    }

    @Override
    public void onDetach() {
        // The task may never have been set, hence the null check. cancel(true) also allows a
        // running task's thread to be interrupted.
        if (asyncTask != null) {
            asyncTask.cancel(true);
        }

        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
