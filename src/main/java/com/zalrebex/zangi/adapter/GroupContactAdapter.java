/*
 * Lists contacts, each row with an avatar, a marker shown only when isZangi is true, and the name
 * with the current search key highlighted. It replaces the base contacts adapter's data handling
 * with its own list, which update fills. It also keeps the search key and fling state behind the
 * base class's hooks. Each newly built row sizes its avatar from a default drawable's dimensions;
 * avatars then load through a loader keyed by the contact's external id.
 */
package com.zalrebex.zangi.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrebex.sociosnetwork.R;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.screens.contacts.BaseContactsFragment;
import com.zalrebex.zangi.screens.utils.ContactAvatarLoader;
import com.zalrebex.zangi.screens.utils.ListItemViews;
import com.zalrebex.zangi.utils.AppUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class GroupContactAdapter extends ContactsAdapter {

	private static final String TAG = GroupContactAdapter.class.getCanonicalName();
	private final LayoutInflater mInflater;

	private List<ZangiContact> contacts = new ArrayList<ZangiContact>();
	private ContactAvatarLoader avatarInitialLoader = null;
	private final Context context;
	private boolean flingingScroll;
	private BaseContactsFragment listFragment;
	private String searchKey;
	private Resources res;

	/**
	 * The base constructor receives the same fragment and context, and this class also keeps its
	 * own references to them.
	 */
	public GroupContactAdapter(BaseContactsFragment listFragment, Context context) {
		super(listFragment, context);
		this.context = context;
		mInflater = LayoutInflater.from(context);
		this.listFragment = listFragment;
		res = context.getResources();
		avatarInitialLoader = new ContactAvatarLoader(context,
				R.drawable.ic_default_contact_avatar);
	}

	@Override
	public int getCount() {
		return contacts.size();
	}

	@Override
	public Object getItem(int position) {
		return contacts.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Scans linearly by external id and returns the first match, or -1 if none matches. equals is
	 * called on each contact's id, so a contact with a null id throws.
	 */
	@Override
	public int getItemPosition(Long extId) {
		for (int i = 0; i < contacts.size(); i++) {
			if (contacts.get(i).getExtId().equals(extId)) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public View getView(int position, View v, ViewGroup arg2) {
		ListItemViews holder;
		ZangiContact contact = (ZangiContact) getItem(position);
		holder = null;
		// A passed view is reused only if it carries a holder tag; otherwise a new row is
		// inflated.
		if (v != null) {
			holder = (ListItemViews) v.getTag();
		}

		if (holder == null) {

			v = mInflater.inflate(R.layout.group_list_item, null);

			holder = new ListItemViews();
			holder.nameView = (TextView) v.findViewById(R.id.contact_name);					
			holder.numberView = (TextView) v.findViewById(R.id.zangi_icon);			
			holder.avatarView = (ImageView) v.findViewById(R.id.avatar_icon);			

			// This runs for every newly built row. Decoding at the default target density gives
			// the drawable's baseline pixel size, which is then treated as dip. For example, 40 px
			// on a 3.0-density screen becomes 120 px, and (int)120 * 3 / 2 gives an avatar 180 px
			// wide. The cast happens before the integer math, so 121 gives 181.
			BitmapFactory.Options dbo = new BitmapFactory.Options();
			dbo.inTargetDensity = DisplayMetrics.DENSITY_DEFAULT;
			Bitmap imageBit = BitmapFactory.decodeResource(res,
					R.drawable.chat_default_avatar, dbo);
			int imageWidth = imageBit.getWidth();
			int imageHeight = imageBit.getHeight();

			float newImageWidth = TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, imageWidth,
					res.getDisplayMetrics());
			float newImageHeight = TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, imageHeight,
					res.getDisplayMetrics());
			RelativeLayout.LayoutParams imgesParams = new RelativeLayout.LayoutParams(
					(int) newImageWidth * 3 / 2,
					(int) newImageHeight * 3 / 2);
			holder.avatarView.setLayoutParams(imgesParams);

			v.setTag(holder);
		}

		// Runs on every bind, so a reused row's avatar is reloaded for its current contact.
		avatarInitialLoader.loadImage(contact.getExtId(), holder.avatarView,
				R.drawable.ic_default_contact_avatar);
		
		if (contact.isZangi()) {
			holder.numberView.setVisibility(View.VISIBLE);	
		} else {
			holder.numberView.setVisibility(View.GONE);		
		}
		
		// Highlights using the key most recently set by setSearchKey or by update.
		AppUtils.setHighlightedText(holder.nameView, contact.getName(), searchKey,
				TextView.BufferType.SPANNABLE);

		return v;
	}

	@Override
	public boolean isFlingingScroll() {
		return flingingScroll;
	}

	@Override
	public void setFlingingScroll(boolean flingingScroll) {
		this.flingingScroll = flingingScroll;
	}

	@Override
	public void setSearchKey(String searchKey) {
		this.searchKey = searchKey;
	}

	/**
	 * Resets the fling flag and stores the key before delegating, so the refresh triggered there
	 * already highlights with the new key.
	 */
	@Override
	public void update(Collection<ZangiContact> entities, String searchKey) {
		flingingScroll = false;
		this.searchKey = searchKey;
		update(entities);
	}

	@Override
	public void update(Collection<ZangiContact> entities) {
		// Null input keeps the current contacts and skips the refresh.
		if (entities == null) {
			return;
		}
		// A List is adopted by reference, so later changes made by the caller appear after the
		// next notification. Any other collection is copied into a new list.
		if (entities instanceof List<?>) {
			this.contacts = (List<ZangiContact>) entities;
		} else {
			List<ZangiContact> list = new ArrayList<ZangiContact>(
					entities.size());
			list.addAll(entities);
			this.contacts = list;
		}
		notifyDataSetChanged();

	}

}
