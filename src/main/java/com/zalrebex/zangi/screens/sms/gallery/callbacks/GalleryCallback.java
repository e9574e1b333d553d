package com.zalrebex.zangi.screens.sms.gallery.callbacks;

import com.zalrebex.zangi.core.FileWorker.ImageVideoTransferModel;
import com.zalrebex.zangi.core.utils.Typed;
import com.zalrebex.zangi.screens.sms.gallery.GalleryType;
import com.zalrebex.zangi.screens.sms.gallery.contract.GalleryExtraKey;
import com.zalrebex.zangi.screens.sms.gallery.contract.GalleryScreen;
import com.zalrebex.zangi.screens.sms.gallery.model.PhotoEntry;
import com.zalrebex.zangi.screens.sms.gallery.model.VideoEntry;

import java.util.HashMap;
import java.util.List;

/**
 * The gallery host (the image edit and profile media screens) as its pages see it: it keeps the
 * selection, shows the pages, and knows where the picked media go.
 */
public interface GalleryCallback {
    void back();

    void goBackFirstScreen();

    /**
     * additionalArgs may be null; which keys are read depends on the screen.
     */
    void show(GalleryScreen workType, HashMap<GalleryExtraKey, Object> additionalArgs);

    void setActionBarTitle(int id);

    void setActionBarTitle(CharSequence title);

    void setBottomSelectionViewVisibility(boolean visible);

    void registerUpdateEvent(GalleryUpdateListener listener);

    void unregisterUpdateEvent(GalleryUpdateListener listener);

    /**
     * False when checkLimit is set and the selection is already full.
     */
    boolean addSelectedImage(PhotoEntry photoEntry, boolean checkLimit);

    boolean addSelectedVideo(VideoEntry videoEntry, boolean checkLimit);

    /**
     * Takes any Typed item, not only a PhotoEntry.
     */
    void removeSelectedImage(Typed image);

    void removeSelectedVideo(VideoEntry videoEntry);

    /**
     * True if the item is in the current selection.
     */
    boolean isContainsGalleryObject(Typed object);

    List<? extends ImageVideoTransferModel> getSelectedImages();

    List<? extends ImageVideoTransferModel> getSelectedVideos();

    int getSelectedImagesCount();

    int getSelectedVideosCount();

    int getAllSelectedItemsCount();

    void clearAllSelectedItems();

    int getMaxSelectionCount();

    GalleryType.GallerySelectType getDestinationType();

    void setDestinationType(GalleryType.GallerySelectType destinationType);

    /**
     * Number the picks are sent to; may be null.
     */
    String getDestinationNumber();

    void setDestinationNumber(String destinationNumber);

    boolean isForGroup();

    void setForGroup(boolean forGroup);
}
