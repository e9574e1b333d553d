/*
 * Builds the sticker-pack settings list. Each row shows the avatar of a downloaded, non-default
 * pack. A tap toggles the pack's enabled flag through the service manager, and a long press starts
 * a drag that is dropped onto the container. startTakePhoto builds stickerItems from the service
 * manager's packs and has to run before the adapter, because the adapter is constructed with that
 * list. The long-click listener places the view, item and source list in a DragState as the drag's
 * local state. The drop handler unpacks it, removes the item from the source list and appends it
 * to the destination adapter's list.
 */
package com.zalrebex.zangi.screens.stikers;

import android.content.ClipData;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zalrebex.sociosnetwork.R;
import com.zalrebex.zangi.core.model.sticker.StickerBucket;
import com.zalrebex.zangi.core.services.impl.StoragePaths;
import com.zalrebex.zangi.core.utils.ImageFileUtils;
import com.zalrebex.zangi.extended.dragview.DragState;
import com.zalrebex.zangi.extended.dragview.DragItem;
import com.zalrebex.zangi.extended.dragview.LinearLayoutListView;
import com.zalrebex.zangi.screens.BaseCallScreenFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class StickerSettingsFragment extends BaseCallScreenFragment {

    private ListView listView;
    private LinearLayoutListView dragContainer;
    private StickerSettingsListAdapter settingsAdapter;
    private List<DragItem> stickerItems;

    private static String TAG = StickerSettingsFragment.class.getCanonicalName();

    public StickerSettingsFragment() {
        setScreenId(ScreenId.STICKERS_PREVIEW);
        setScreenTag(TAG);
    }

    private void startTakePhoto() {
        // Each call replaces stickerItems with a fresh list. A pack is skipped if it is default,
        // not downloaded, or has no avatar file.
        stickerItems = new ArrayList<>();
        List<StickerBucket> buckets = getServiceManager().getStickerPacks();
        for (int i = 0; i < buckets.size(); i++) {
            if (!buckets.get(i).isDefault() && buckets.get(i).isDownloaded()) {
                long stickerId = buckets.get(i).getId();
                // Path is stickers dir + id + density suffix + "/other/avatar.png"; for id 42 that
                // is <stickersDir>42<suffix>/other/avatar.png, with no separator inserted before
                // the id.
                File file = new File(StoragePaths.INSTANCE.getStickersDir() + stickerId + ImageFileUtils.getDensityFolderSuffix(getActivity()) + "/other/avatar.png");
                if(file.exists()) {
                    Bitmap myBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                    // The id is kept twice: as the item's string label and, below, as the bucket
                    // id that the click listener uses to look up the pack.
                    DragItem item = new DragItem( myBitmap, stickerId + "" );
                    // Only a disabled pack changes the item; otherwise DragItem's own initial
                    // state stands.
                    if (!buckets.get(i).isEnabled()) {
                        item.setEnabled(false);
                    }
                    item.setBucketId(buckets.get(i).getId());
                    stickerItems.add(item);
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.stickers_settings_fragment, container, false);

        dragContainer = (LinearLayoutListView) view.findViewById(R.id.list_panel);
        listView = (ListView) view.findViewById(R.id.drag_list_view);

        // The container receives drops; setListView links it to the ListView so the drop handler
        // can reach the adapter through getListView.
        dragContainer.setOnDragListener(dragListener);
        dragContainer.setListView(listView);

        startTakePhoto();

        settingsAdapter = new StickerSettingsListAdapter(getActivity(), stickerItems);
        listView.setAdapter(settingsAdapter);
        listView.setOnItemLongClickListener(itemLongClickListener);
        listView.setOnItemClickListener(itemClickListener);
        return view;
    }

    View.OnDragListener dragListener = new View.OnDragListener() {
        @Override
        public boolean onDrag(View v, DragEvent event) {

            // Only ACTION_DROP does work. Every other action falls through to return true, and the
            // true returned for ACTION_DRAG_STARTED is what lets Android deliver the later drop to
            // this view.
            switch (event.getAction()) {
                case DragEvent.ACTION_DROP:

                    DragState state = (DragState) event.getLocalState();
                    View view = state.getView();
                    DragItem item = state.getItem();
                    List<DragItem> list = state.getList();

                    // Casts assume the dragged row sits directly in a ListView backed by
                    // StickerSettingsListAdapter.
                    ListView sourceListView = (ListView) view.getParent();
                    StickerSettingsListAdapter sourceAdapter = (StickerSettingsListAdapter) sourceListView.getAdapter();

                    LinearLayoutListView destinL = (LinearLayoutListView) v;
                    StickerSettingsListAdapter destinationAdapter = (StickerSettingsListAdapter) destinL.getListView().getAdapter();

                    List<DragItem> destinationList = destinationAdapter.getList();

                    // The item is added only if it was found and removed, so it is never
                    // duplicated. Because it is appended, a dropped item always ends up last in
                    // the destination list.
                    if (removeItem(list, item)) {
                        addItem(destinationList, item);
                    }

                    sourceAdapter.notifyDataSetChanged();
                    destinationAdapter.notifyDataSetChanged();
                    // Scrolls to the last index, where the dropped item was just appended.
                    destinL.getListView().smoothScrollToPosition(destinationAdapter.getCount() - 1);
            }

            return true;
        }
    };

    private boolean addItem(List<DragItem> list, DragItem item) {
        return list.add(item);
    }

    private boolean removeItem(List<DragItem> list, DragItem item) {
        return list.remove(item);
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The bucket id is narrowed to int for the lookup. The new state is the negation of
            // the stored pack's flag, not the row's, and it is written to both the row and the
            // service manager so the two stay in step.
            StickerBucket selectedList = getServiceManager().getStickerPack((int) stickerItems.get(position).getBucketId());
            boolean enabled = !selectedList.isEnabled();
            stickerItems.get(position).setEnabled(enabled);
            getServiceManager().setStickerPackEnabled(selectedList.getId(), enabled);
            settingsAdapter.notifyDataSetChanged();
        }
    };

    AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

            DragItem item = (DragItem) parent.getItemAtPosition(position);

            StickerSettingsListAdapter adapter = (StickerSettingsListAdapter) parent.getAdapter();
            List<DragItem> list = adapter.getList();

            //here we use a dragshadow that highlight the view
            DragState state = new DragState(view, item, list);
            // The ClipData carries empty text; the drop handler reads only the DragState, which
            // Android hands to listeners in this same app as local state.
            view.startDrag(ClipData.newPlainText("", ""), new View.DragShadowBuilder(view), state, 0);

            return true;
        }
    };

    @Override
    public void onPause() {
        super.onPause();
    }
}
