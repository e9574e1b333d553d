/*
 * Shows a grid of media thumbnails through an adapter that turns a list of transfer models into
 * two kinds of tile, chosen by each model's gallery object type: a photo tile or an add-new tile.
 * getView inflates each tile's layout once and keeps its views in a holder stored as the view's
 * tag. updateViewItem draws the image and shows a mask on the tile whose index equals
 * current_position. setSelectedItemPosition moves that index and repaints only the old and new
 * tiles through updateItem, which finds the on-screen child by offsetting from the grid's first
 * visible position.
 */
package com.zalrebex.zangi.screens.sms.gallery;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.zalrebex.sociosnetwork.R;
import com.zalrebex.zangi.core.FileWorker.ImageVideoTransferModel;
import com.zalrebex.zangi.core.enums.GalleryObjectType;
import com.zalrebex.zangi.core.utils.Typed;
import com.zalrebex.zangi.screens.sms.gallery.model.PhotoEntry;
import com.zalrebex.zangi.screens.sms.gallery.callbacks.GalleryCallback;

import java.util.ArrayList;

public class ImageFileSendFragment extends Fragment {
    private GridView thumbnailGrid;

    public GalleryCallback getGalleryController() {
        throw null;
    }

    public class ThumbnailGridAdapter extends BaseAdapter {
        /**
         * Index of the tile drawn with its mask visible; as an int field it starts at 0, so the
         * first tile begins selected.
         */
        int current_position;
        /**
         * getCount and getItem read this list directly, so it must be assigned through setItems
         * before the grid queries the adapter.
         */
        private ArrayList<ImageVideoTransferModel> items;
        /**
         * Marker object whose type is ADD_NEW_ITEM, the type that getView draws with the add-new
         * layout.
         */
        private Typed mAddNewPhoto = new Typed() {
            @Override
            public GalleryObjectType getType() {
                return GalleryObjectType.ADD_NEW_ITEM;
            }
        };
        final String TAG = ThumbnailGridAdapter.class.getCanonicalName();
        private Context mContext;
        com.zalrebex.zangi.screens.utils.AlbumThumbnailLoader mImageLoader;
        /**
         * getViewTypeCount returns 2, and Android adapters need view types in the range 0 to count
         * minus one, so these values must stay 0 and 1.
         */
        private final int TYPE_ADD_NEW = 0;
        private final int TYPE_PHOTO = 1;

        public ThumbnailGridAdapter(Context context) {
            this.mContext = context;
            this.mImageLoader = new com.zalrebex.zangi.screens.utils.AlbumThumbnailLoader(this.mContext);
        }

        /**
         * A null object leaves the holder untouched. Any other object is cast to PhotoEntry, so
         * callers pass only photo entries. Entries without a path get the drawable directly, and
         * entries with one are loaded with that same drawable as the loader's fallback.
         */
        private void updateViewItem(Typed typed, PhotoViewHolder photoViewHolder, int i2) {

            if (typed == null) {
                return;
            }

            PhotoEntry photoEntry = (PhotoEntry) typed;
            if (photoEntry.path != null) {

                this.mImageLoader.loadImage(photoEntry, photoViewHolder.imageView, R.drawable.deletet_file);
            } else {
                photoViewHolder.imageView.setImageResource(R.drawable.deletet_file);
            }
            // Both branches are needed because grid views are recycled, and a reused tile would
            // otherwise keep the mask of the item it showed before.
            if (this.current_position == i2) {
                photoViewHolder.maskView.setVisibility(View.VISIBLE);
            } else {
                photoViewHolder.maskView.setVisibility(View.GONE);
            }
        }

        public void addItem(ImageVideoTransferModel imageVideoTransferModel) {
            ImageFileSendFragment.this.getGalleryController();
            throw null;
        }

        @Override
        public int getCount() {
            return this.items.size();
        }

        /**
         * PHOTO_ENTRY maps to 1 and every other type maps to 0. The grid therefore hands getView
         * only recycled views of the matching layout, which keeps the holder cast in getView
         * valid.
         */
        @Override
        public int getItemViewType(int i2) {
            int i3;
            ImageVideoTransferModel item = getItem(i2);
            switch (item.getGalleryObject().getType()) {
                case PHOTO_ENTRY:
                    i3 = this.TYPE_PHOTO;
                    break;
                case ADD_NEW_ITEM:
                default:

                    i3 = 0;
                    break;
            }
            return i3;
        }

        @Override
        public View getView(int i2, View view, ViewGroup viewGroup) {
            // A photo tile reuses the holder from a recycled view's tag, or inflates and tags a
            // new one, then draws the item. An add-new tile has no per-item content, so a recycled
            // view is returned as it is. Any other type returns the given view unchanged, which
            // may be null.
            ImageVideoTransferModel item = getItem(i2);
            switch (item.getGalleryObject().getType()) {
                case PHOTO_ENTRY:
                    PhotoViewHolder photoViewHolder;
                    if (view == null) {
                        view = LayoutInflater.from(this.mContext).inflate(R.layout.tumbnail_grid_item, viewGroup, false);
                        photoViewHolder = new PhotoViewHolder();
                        photoViewHolder.imageView = (ImageView) view.findViewById(R.id.tumb_image_view);
                        photoViewHolder.maskView = (ImageView) view.findViewById(R.id.tumb_image_view_masc);
                        view.setTag(photoViewHolder);
                    } else {
                        photoViewHolder = (PhotoViewHolder) view.getTag();
                    }
                    updateViewItem(item.getGalleryObject(), photoViewHolder, i2);
                    return view;
                case ADD_NEW_ITEM:
                    if (view == null) {
                        view = LayoutInflater.from(this.mContext).inflate(R.layout.add_new_photo_item, viewGroup, false);
                        ThumbnailViewHolder thumbnailViewHolder = new ThumbnailViewHolder();
                        thumbnailViewHolder.imageView = (ImageView) view.findViewById(R.id.tumb_image_view);
                        view.setTag(thumbnailViewHolder);
                        return view;
                    }
                    break;
                default:
            }
            return view;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        /**
         * The model's own remove is called first, then it is dropped from the list, and the grid
         * is told to redraw.
         */
        public void removeItem(ImageVideoTransferModel imageVideoTransferModel) {
            imageVideoTransferModel.remove();
            this.items.remove(imageVideoTransferModel);
            notifyDataSetChanged();
        }

        /**
         * A null argument becomes an empty list, so getCount returns 0 instead of failing. A
         * non-null list is stored by reference rather than copied.
         */
        public void setItems(ArrayList<ImageVideoTransferModel> arrayList) {
            if (arrayList == null) {
                this.items = new ArrayList<>();
            } else {
                this.items = arrayList;
            }
            this.items.size();
            ImageFileSendFragment.this.getGalleryController();
            throw null;
        }

        /**
         * Example: with current_position 2, selecting 5 sets it to 5, then updateItem(2) hides the
         * old mask and updateItem(5) shows the new one. The field must change before the redraws
         * because updateViewItem compares against it. Selecting the current index does nothing.
         */
        public void setSelectedItemPosition(int i2) {
            int i3 = this.current_position;
            if (i3 != i2) {
                this.current_position = i2;
                updateItem(i3);
                updateItem(this.current_position);
            }
        }

        /**
         * ArrayList.get throws for an index outside the list, so the null check only covers null
         * elements. Only photo entries with a non-null path are repainted.
         */
        public void updateItem(int i2) {
            ImageVideoTransferModel item = getItem(i2);
            if (item == null) {
                return;
            }

            switch (item.getGalleryObject().getType()) {
                case PHOTO_ENTRY:
                    PhotoEntry photoEntry = (PhotoEntry) item.getGalleryObject();
                    String str = photoEntry.path;
                    if (str != null && str.equals(((PhotoEntry) item.getGalleryObject()).path)) {
                        try {
                            // A GridView has children only for visible tiles, so the position is
                            // shifted by the first visible one. For example, position 12 with
                            // first visible 10 is child 2. Off-screen positions give null and are
                            // skipped, and any exception falls back to a full redraw.
                            View childAt = ImageFileSendFragment.this.thumbnailGrid.getChildAt(i2 - ImageFileSendFragment.this.thumbnailGrid.getFirstVisiblePosition());
                            if (childAt != null) {
                                updateViewItem(photoEntry, (PhotoViewHolder) childAt.getTag(), i2);
                                return;
                            }
                            return;
                        } catch (Exception e2) {
                            notifyDataSetChanged();
                            return;
                        }
                    } else {
                        return;
                    }
                case ADD_NEW_ITEM:
                    return;
                default:
                    return;
            }
        }

        @Override
        public ImageVideoTransferModel getItem(int i2) {
            return this.items.get(i2);
        }

        /**
         * The id is the position, so ids shift when an earlier item is removed.
         */
        @Override
        public long getItemId(int i2) {
            return i2;
        }

        /**
         * Adds the mask view, while the shared imageView lets both tile kinds use one base holder.
         */
        class PhotoViewHolder extends ThumbnailViewHolder {
            private ImageView maskView;

            PhotoViewHolder() {
                super();
            }
        }

        class ThumbnailViewHolder {
            protected ImageView imageView;

            ThumbnailViewHolder() {
            }
        }
    }
}
