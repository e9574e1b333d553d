/*
 * Shows a list of files, each row with an icon chosen from the file's type, its full name and a
 * formatted size. Rows are inflated against the parent without being attached, then reused through
 * a holder kept in their tag. Data is read straight from the list given to the constructor, so
 * changes to that list show up only after the caller notifies the adapter.
 */
package com.zalrebex.zangi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrebex.sociosnetwork.R;
import com.zalrebex.zangi.core.enums.FileExtensionType;
import com.zalrebex.zangi.core.model.sms.ZangiFileInfo;
import com.zalrebex.zangi.core.utils.ImageFileUtils;
import com.zalrebex.zangi.utils.UIUtils;

import java.util.ArrayList;

public class DocumentListAdapter extends BaseAdapter {

	private ArrayList<ZangiFileInfo> filesList = null;
	private Context mContext;

	/**
	 * The list is stored by reference, not copied. getCount and getItem dereference it directly,
	 * while isEmpty also accepts null.
	 */
	public DocumentListAdapter(Context context,
			ArrayList<ZangiFileInfo> filesList) {
		this.mContext = context;
		this.filesList = filesList;
	}


	@Override
	public int getCount() {
		return filesList.size();
	}

	@Override
	public Object getItem(int position) {
		return filesList.get(position);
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
			LayoutInflater mInflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = mInflater.inflate(R.layout.document_file_item, parent, false);
			holder = new ViewHolder();
			holder.fileImage = (ImageView) v.findViewById(R.id.file_image);
			holder.fileName = (TextView) v.findViewById(R.id.file_name);
			holder.fileSize = (TextView) v.findViewById(R.id.file_size);
			v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}

		ZangiFileInfo fileInfo = filesList.get(position);
		// The icon is picked in two steps: the file type is mapped to an extension category, and
		// that category selects the image shown.
		FileExtensionType fileExtensionType = ImageFileUtils.getFileExtensionType(fileInfo.getFileType());
		UIUtils.setFileTypeIcon(mContext, holder.fileImage, fileExtensionType);		
		holder.fileName.setText(fileInfo.getFullFileName());
		String size = ImageFileUtils.formatFileSize(fileInfo.getFileSize(), false);
		holder.fileSize.setText(size);
		
		
		return v;
	}

	@Override
	public boolean isEmpty() {
		// The null check comes first, so an adapter built with a null list reports itself as empty
		// instead of throwing.
		return filesList == null || filesList.isEmpty();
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
		ImageView fileImage;
		TextView fileName;
		TextView fileSize;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}
}
