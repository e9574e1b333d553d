package com.zalrebex.zangi.screens.sms.gallery;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.MediaStore;

import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.core.utils.Typed;
import com.zalrebex.zangi.screens.sms.gallery.callbacks.GalleryDataSource;
import com.zalrebex.zangi.screens.sms.gallery.model.AlbumEntry;
import com.zalrebex.zangi.screens.sms.gallery.model.PhotoEntry;
import com.zalrebex.zangi.screens.sms.gallery.model.VideoEntry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Reads the device's photos and videos from the media store: the chat's gallery strip gets them
 * all, newest first, through getGalleryService(); the album pages get them grouped by bucket.
 */
public class GalleryMediaLoader implements GalleryDataSource {
    private static final GalleryMediaLoader instance = new GalleryMediaLoader();
    private static final GalleryService galleryService = new GalleryService();

    public static GalleryMediaLoader getInstance() {
        return instance;
    }

    public static GalleryService getGalleryService() {
        return galleryService;
    }

    public static GalleryDataSource getDataSource() {
        return instance;
    }

    /**
     * Photo albums, one per media store bucket, each covered by its newest photo.
     */
    @Override
    public ArrayList<AlbumEntry> getAlbums() {
        // Insertion order is kept; since photos come newest first, albums follow their newest
        // photo and each album's cover is the first photo seen.
        LinkedHashMap<Integer, AlbumEntry> albums = new LinkedHashMap<>();
        for (PhotoEntry photo : queryPhotos()) {
            AlbumEntry album = albums.get(photo.bucketId);
            if (album == null) {
                // The name may be null when the media store gave none for this bucket.
                album = new AlbumEntry(photo.bucketId, bucketNames.get(photo.bucketId), photo);
                albums.put(photo.bucketId, album);
            }
            album.addPhoto(photo);
        }
        return new ArrayList<>(albums.values());
    }

    /**
     * Video albums, one per media store bucket, each covered by its newest video.
     */
    public ArrayList<VideoFilesFoldersFragment.AlbumEntry> loadVideoAlbums() {
        LinkedHashMap<Integer, VideoFilesFoldersFragment.AlbumEntry> albums = new LinkedHashMap<>();
        for (VideoEntry video : queryVideos()) {
            VideoFilesFoldersFragment.AlbumEntry album = albums.get(video.bucketId);
            if (album == null) {
                album = new VideoFilesFoldersFragment.AlbumEntry(video.bucketId, bucketNames.get(video.bucketId), video);
                albums.put(video.bucketId, album);
            }
            album.addVideo(video);
        }
        return new ArrayList<>(albums.values());
    }

    /**
     * Written by queries that may run on different threads; a later row without a name keeps the
     * earlier name.
     */
    private final java.util.Map<Integer, String> bucketNames = new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * Only photos and videos may be passed; anything else fails the cast.
     */
    private static long dateOf(Typed item) {
        return item instanceof PhotoEntry ? ((PhotoEntry) item).dateTaken : ((VideoEntry) item).dateTaken;
    }

    private ArrayList<PhotoEntry> queryPhotos() {
        ArrayList<PhotoEntry> photos = new ArrayList<>();
        String[] projection = {MediaStore.Images.Media._ID, MediaStore.Images.Media.BUCKET_ID,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.DATE_TAKEN, MediaStore.Images.Media.ORIENTATION};
        try (Cursor cursor = resolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
                null, null, MediaStore.Images.Media.DATE_TAKEN + " DESC")) {
            // query() may return null, which gives an empty list; the try block skips closing a
            // null cursor.
            while (cursor != null && cursor.moveToNext()) {
                String path = cursor.getString(3);
                // Rows without a file path are left out.
                if (path == null) continue;
                int bucketId = cursor.getInt(1);
                String bucketName = cursor.getString(2);
                if (bucketName != null) bucketNames.put(bucketId, bucketName);
                // Column indexes follow the projection order (0 id, 1 bucket, 2 name, 3 path, 4
                // date, 5 orientation); change both together.
                photos.add(new PhotoEntry(bucketId, cursor.getInt(0), cursor.getLong(4), path, cursor.getInt(5)));
            }
        } catch (SecurityException ignored) {
            // no storage permission: no photos to show
        }
        return photos;
    }

    private ArrayList<VideoEntry> queryVideos() {
        ArrayList<VideoEntry> videos = new ArrayList<>();
        String[] projection = {MediaStore.Video.Media._ID, MediaStore.Video.Media.BUCKET_ID,
                MediaStore.Video.Media.BUCKET_DISPLAY_NAME, MediaStore.Video.Media.DATA,
                MediaStore.Video.Media.DATE_TAKEN};
        try (Cursor cursor = resolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection,
                null, null, MediaStore.Video.Media.DATE_TAKEN + " DESC")) {
            while (cursor != null && cursor.moveToNext()) {
                String path = cursor.getString(3);
                if (path == null) continue;
                int bucketId = cursor.getInt(1);
                String bucketName = cursor.getString(2);
                if (bucketName != null) bucketNames.put(bucketId, bucketName);
                videos.add(new VideoEntry(bucketId, cursor.getInt(0), cursor.getLong(4), path));
            }
        } catch (SecurityException ignored) {
            // no storage permission: no videos to show
        }
        return videos;
    }

    private static ContentResolver resolver() {
        return MainApplication.getMainContext().getContentResolver();
    }

    /**
     * All photos and videos, newest first, for the conversation's gallery strip; read once and
     * kept until refresh().
     */
    public static class GalleryService {
        private List<Typed> media;

        /**
         * The next getAlbums() reads the media store again.
         */
        public synchronized void refresh() {
            media = null;
        }

        public synchronized List<Typed> getAlbums() {
            if (media == null) {
                ArrayList<Typed> items = new ArrayList<>();
                items.addAll(instance.queryPhotos());
                items.addAll(instance.queryVideos());
                // Newest first across both kinds; the sort is stable, so on equal dates photos
                // stay before videos.
                Collections.sort(items, (a, b) -> Long.compare(dateOf(b), dateOf(a)));
                media = items;
            }
            // A copy, so callers cannot change the kept list.
            return new ArrayList<>(media);
        }
    }
}
