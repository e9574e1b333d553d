/*
 * Lists gallery albums, each row showing the album's cover thumbnail, its name and its photo
 * count. Row views are built from a programmatic UI class rather than an inflated layout, and are
 * reused through a holder in the tag. All thumbnails load through a single loader created with the
 * adapter. A position outside the album list gets a placeholder row.
 */
package com.zalrebex.zangi.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrebex.sociosnetwork.R;
import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.screens.sms.gallery.model.AlbumEntry;
import com.zalrebex.zangi.screens.sms.gallery.model.PhotoEntry;
import com.zalrebex.zangi.screens.ui.GalleryImagesAndVideoFoldersUI;
import com.zalrebex.zangi.screens.utils.AlbumThumbnailLoader;

import java.util.ArrayList;

public class GalleryFoldersAdapter extends BaseAdapter {

	private Context mContext;
	private ArrayList<AlbumEntry> albumsSorted = null;
	
	private AlbumThumbnailLoader albumsThumbnailsLoader;

	public GalleryFoldersAdapter(Context context,
			ArrayList<AlbumEntry> albumsSorted) {
		this.mContext = context;
		this.albumsSorted = albumsSorted;
		// This one loader serves every row and is created with the context passed here.
		albumsThumbnailsLoader =  new AlbumThumbnailLoader(mContext);
	}

	@Override
	public int getCount() {
		return albumsSorted.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View v = convertView;
		ViewHolder holder;
		
		if (v == null) {
			// Falls back to the application context when none was passed, before the first row
			// view is built.
			if (mContext == null) {
				mContext = MainApplication.Companion.getMainContext();
			}			
			GalleryImagesAndVideoFoldersUI galleryImageAndVideoFoldersUi = new GalleryImagesAndVideoFoldersUI(mContext);
			
			holder = new ViewHolder();
			holder.thumbnail = (ImageView) galleryImageAndVideoFoldersUi.findViewById(R.id.media_photo_image);
			holder.albumName = (TextView) galleryImageAndVideoFoldersUi.findViewById(R.id.album_name);
			holder.albumCount = (TextView) galleryImageAndVideoFoldersUi.findViewById(R.id.album_count);
			v = galleryImageAndVideoFoldersUi;
			v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}
		
		
		// Guards against a position past the end, where get would throw. Such a position gets the
		// default thumbnail and blank texts instead.
		if (!albumsSorted.isEmpty() && (position < albumsSorted.size())) {

			AlbumEntry album = albumsSorted.get(position);
			PhotoEntry entry = album.coverPhoto;
			// When the cover entry or its path is missing, no thumbnail load is started for this
			// row.
			if (entry != null && entry.path != null) {
				albumsThumbnailsLoader.loadImage(entry,
						holder.thumbnail, R.drawable.def_imade_tumb);
			}

			holder.albumName.setText(album.bucketName);
			// Concatenating with an empty string turns the count into text, so setText receives a
			// string rather than an int, which it would treat as a resource id.
			holder.albumCount.setText("" + album.photos.size()); 
		} else {
			albumsThumbnailsLoader.loadImage(null, holder.thumbnail,
					R.drawable.def_imade_tumb);

			// A reused row's texts are overwritten with a single space.
			holder.albumName.setText(" ");
			holder.albumCount.setText(" ");			
		}

		return v;
	}

	@Override
	public boolean isEmpty() {		
		return albumsSorted == null || albumsSorted.isEmpty();
	}

	@Override
	public boolean areAllItemsEnabled() {		
		return true;
	}

	@Override
	public boolean isEnabled(int arg0) {		
		return true;
	}
	
	static class ViewHolder {
		ImageView thumbnail;
		TextView albumName;
		TextView albumCount;
	}

	@Override
	public boolean hasStableIds() {		
		return true;
	}	
}
