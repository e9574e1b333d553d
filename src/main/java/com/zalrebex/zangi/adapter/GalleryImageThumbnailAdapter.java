/*
 * Fills a photo grid where each cell shows a thumbnail loaded for its photo plus a selection
 * overlay and icon. The selection state comes from whether the shared transfer manager contains
 * that photo. getView builds a cell on first use, then on every call loads the thumbnail and
 * applies the selection look. updateItem refreshes one photo's selection look in place by finding
 * its visible cell in the grid, so a selection change does not rebind the whole grid.
 */
package com.zalrebex.zangi.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.zalrebex.sociosnetwork.R;
import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.screens.sms.gallery.GalleryTransferManager;
import com.zalrebex.zangi.screens.sms.gallery.callbacks.GalleryCallback;
import com.zalrebex.zangi.screens.sms.gallery.model.PhotoEntry;
import com.zalrebex.zangi.screens.ui.GalleryImageAndVideoThumnalsAdapterUi;
import com.zalrebex.zangi.screens.utils.AlbumThumbnailLoader;

import java.util.ArrayList;

/**
 * Grid adapter of photo thumbnails; selection is read from GalleryTransferManager, so the selected look
 * follows that shared state, not this adapter.
 */
public class GalleryImageThumbnailAdapter extends BaseAdapter {

	private Context mContext;
	ArrayList<PhotoEntry> photos;
	/**
	 * The grid is kept so that updateItem can map a list position to the child view currently
	 * showing it.
	 */
	private GridView mTumbGrid;
	private GalleryCallback screenManager;

	private AlbumThumbnailLoader albumsThumbnailsLoader;

	public GalleryImageThumbnailAdapter(GalleryCallback screenManager,
			Context context, ArrayList<PhotoEntry> photos, GridView gridView) {
		this.mContext = context;
		this.mTumbGrid = gridView;
		this.screenManager = screenManager;
		this.photos = photos;
		albumsThumbnailsLoader = new AlbumThumbnailLoader(mContext);
	}

	static class ViewHolder {
		ImageView selectedIcon;
		ImageView thumbImage;
		View selectedOverlay;
	}

	/**
	 * Builds the cell from a programmatic UI class, falling back to the application context when
	 * none was given, and stores the filled holder in the cell's tag.
	 */
	private View buildImageOutgoingView(PhotoEntry photo, ViewHolder holder,
			ViewGroup parent, int position) {
		if (mContext == null) {
			mContext = MainApplication.Companion.getMainContext();
		}
		GalleryImageAndVideoThumnalsAdapterUi galleryImageAndVideoThumnalsAdapterUi = new GalleryImageAndVideoThumnalsAdapterUi(
				mContext);
		holder.thumbImage = (ImageView) galleryImageAndVideoThumnalsAdapterUi
				.findViewById(R.id.thumbImage);
		holder.selectedOverlay = galleryImageAndVideoThumnalsAdapterUi
				.findViewById(R.id.selected_image);
		holder.selectedIcon = (ImageView) galleryImageAndVideoThumnalsAdapterUi
				.findViewById(R.id.selected_icon);
		holder.thumbImage.invalidate();
		holder.selectedOverlay.invalidate();
		galleryImageAndVideoThumnalsAdapterUi.setTag(holder);
		return galleryImageAndVideoThumnalsAdapterUi;
	}

	private void fillImageOutgoingView(PhotoEntry photo, ViewHolder holder,
			int position) {
		albumsThumbnailsLoader.loadImage(photo, holder.thumbImage,
				R.drawable.def_imade_tumb);
	}

	private View getViewImageOutgoing(int position, View convertView,
			ViewGroup parent, PhotoEntry photo) {
		View v = convertView;
		ViewHolder holder;

		if (v == null) {
			holder = new ViewHolder();
			v = buildImageOutgoingView(photo, holder, parent, position);
			v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}

		// Both steps run on every bind, thumbnail first and selection look second, because a
		// reused cell still carries the previous photo's image and selection state.
		fillImageOutgoingView(photo, holder, position);
		updateImageOutgoingView(photo, holder, position);
		return v;
	}

	private void updateImageOutgoingView(PhotoEntry photo, ViewHolder holder,
			int position) {
		// Membership in the shared manager decides the look. A photo just added there shows the
		// icon and the first overlay color on its next update.
		if (GalleryTransferManager.INSTANCE.containsObject(photo)) {
			holder.selectedOverlay.setBackgroundColor(Color.parseColor("#88FFFFFF"));
			holder.selectedIcon.setVisibility(View.VISIBLE);
		} else {
			holder.selectedOverlay.setBackgroundColor(Color.parseColor("#001976D1"));
			holder.selectedIcon.setVisibility(View.GONE);
		}
		holder.thumbImage.invalidate();
		holder.selectedOverlay.invalidate();
	}

	@Override
	public int getCount() {
		// A null photo list yields zero cells.
		return photos == null ? 0 : photos.size();
	}

	@Override
	public PhotoEntry getItem(int position) {
		return photos.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {		
		return getViewImageOutgoing(position, convertView, parent,photos.get(position));
	}

	/**
	 * Null items are ignored, and a photo not in the list (indexOf returns -1) changes nothing.
	 */
	public void updateItem(PhotoEntry item) {
		if (item == null) {
			return;
		}
		
		int position = photos.indexOf(item);

		if (position >= 0) {
			try {
				// Grid children hold only the visible cells, so the list position is offset by the
				// first visible position. For example, photo 25 with position 20 first visible is
				// child 5.
				int visibleNum = position - mTumbGrid.getFirstVisiblePosition();
				View view = mTumbGrid.getChildAt(visibleNum);
				// A null child means the photo is scrolled off screen, and its look will be set
				// when getView binds it.
				if (view != null) {
					updateImageOutgoingView(item, (ViewHolder) view.getTag(),
							position);
				}
			} catch (Exception e) {
				// If locating or updating the cell throws, the whole grid is refreshed instead so
				// the selection look still catches up.
				notifyDataSetChanged();
			}
		}
	}
}
