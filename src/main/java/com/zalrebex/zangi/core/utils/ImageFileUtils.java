package com.zalrebex.zangi.core.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.StatFs;
import android.provider.OpenableColumns;
import android.util.DisplayMetrics;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.core.enums.FileExtensionType;
import com.zalrebex.zangi.core.model.sms.ZangiFileInfo;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.services.impl.StoragePaths;
import com.zalrebex.zangi.core.utils.contactcache.DisplayUtils;
import com.zalrebex.zangi.core.utils.enummap.MessageContentType;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Image and file helpers: decoding with sampling, cropping and rounding, saving bitmaps, and the
 * app's media folders (all under the roots that {@link StoragePaths} holds).
 */
public class ImageFileUtils {
    private static final String TAG = "ImageFileUtils";
    public static final int JPEG_QUAL = 85;
    public static final int IMAGE_MAX_SIZE = 1280;
    /**
     * Worked out once when the class loads, from the density at that time.
     */
    public static int thumbSize = DisplayUtils.dpToPx(100);
    /** Below this many free bytes the storage counts as low. */
    private static final long LOW_STORAGE_BYTES = 10L * 1024 * 1024;
    private static final Set<String> AUDIO_TYPES = new HashSet<>(Arrays.asList("mp3", "m4a", "wav", "ogg", "aac", "amr", "flac", "opus", "3gp"));
    private static final Set<String> IMAGE_TYPES = new HashSet<>(Arrays.asList("jpg", "jpeg", "png", "gif", "webp", "bmp"));

    // ---- folders ----

    /** Creates the app's media folders; false when the storage root is not set or can't be written. */
    public static boolean prepareStorage() {
        try {
            String[] dirs = {StoragePaths.INSTANCE.getZangiDir(), StoragePaths.INSTANCE.getTempDir(),
                    StoragePaths.INSTANCE.getCacheDir(), StoragePaths.INSTANCE.getIncomingDir(),
                    StoragePaths.INSTANCE.getStickersDir(), StoragePaths.INSTANCE.getRecordDir(),
                    StoragePaths.INSTANCE.getProfileImageDir()};
            boolean ok = true;
            for (String d : dirs) {
                File f = new File(d);
                // isDirectory is checked first because mkdirs gives false for a folder that
                // already exists. &= keeps going after a failure, so every folder is still
                // attempted.
                ok &= f.isDirectory() || f.mkdirs();
            }
            return ok;
        } catch (RuntimeException e) {
            Logger.error(TAG, "prepareStorage " + e.getMessage());
            return false;
        }
    }

    public static void createCacheDirectory() {
        try {
            new File(StoragePaths.INSTANCE.getCacheDir()).mkdirs();
        } catch (RuntimeException e) {
            Logger.error(TAG, "createCacheDirectory " + e.getMessage());
        }
    }

    /** Incoming media that is saved for the user goes to the visible incoming folder. */
    public static String getAutoSaveFolder() {
        String dir = StoragePaths.INSTANCE.getIncomingDir();
        new File(dir).mkdirs();
        // The trailing separator lets callers append a file name directly, as
        // saveMessageFileToGallery does.
        return dir.endsWith(File.separator) ? dir : dir + File.separator;
    }

    /** The density folder that sticker packs are fetched and unpacked under, such as "/xhdpi". */
    public static String getDensityFolderSuffix(Context context) {
        Context c = context != null ? context : MainApplication.Companion.getContext();
        return "/" + densityName(c.getResources().getDisplayMetrics().densityDpi);
    }

    public static String getDensityQualifier() {
        return getDensityFolderSuffix(null);
    }

    /** The backgrounds bundle for this screen density on the resource server, such as "xhdpi". */
    public static String getBackgroundsBucketDestination() {
        return densityName(MainApplication.Companion.getContext().getResources().getDisplayMetrics().densityDpi);
    }

    /** The asset folder of the built-in stickers for this screen density. */
    public static String getStickersFolder(Context context) {
        return "stickers" + getDensityFolderSuffix(context);
    }

    private static String densityName(int dpi) {
        // For example, 320 dpi gives "xhdpi" and 400 dpi gives "xxhdpi", since each bucket takes
        // densities up to its own value.
        if (dpi <= DisplayMetrics.DENSITY_MEDIUM) return "mdpi";
        if (dpi <= DisplayMetrics.DENSITY_HIGH) return "hdpi";
        if (dpi <= DisplayMetrics.DENSITY_XHIGH) return "xhdpi";
        if (dpi <= DisplayMetrics.DENSITY_XXHIGH) return "xxhdpi";
        return "xxxhdpi";
    }

    public static File getGifFile(String gifId) {
        return existing(StoragePaths.INSTANCE.getPath(gifId, MessageContentType.gif));
    }

    public static File getGifThumbFile(String gifId) {
        return existing(StoragePaths.INSTANCE.getPath(gifId, MessageContentType.thumbnail));
    }

    private static File existing(String path) {
        if (path == null) return null;
        File f = new File(path);
        return f.exists() ? f : null;
    }

    public static List<File> listFiles2(String folder) {
        List<File> result = new ArrayList<>();
        File[] files = folder == null ? null : new File(folder).listFiles();
        if (files != null) {
            // Sorted by path, so the order does not depend on the file system. A null or
            // unreadable folder gives an empty list.
            Arrays.sort(files);
            result.addAll(Arrays.asList(files));
        }
        return result;
    }

    // ---- storage ----

    public static long availableStorageBytes() {
        try {
            StatFs stat = new StatFs(StoragePaths.INSTANCE.getZangiDir());
            return stat.getAvailableBytes();
        } catch (RuntimeException e) {
            // StatFs throws on a path that does not exist yet; the app's internal files folder is
            // measured instead.
            return new File(MainApplication.Companion.getContext().getFilesDir().getPath()).getUsableSpace();
        }
    }

    public static boolean hasLowStorage() {
        return availableStorageBytes() < LOW_STORAGE_BYTES;
    }

    /** Whether decoding an image of these bounds (4 bytes a pixel) fits in the free heap. */
    public static boolean hasEnoughMemory(BitmapFactory.Options options) {
        if (options == null) return false;
        // The long cast keeps large pictures from overflowing int. For example, 4000 x 3000 needs
        // 48,000,000 bytes.
        long need = (long) options.outWidth * options.outHeight * 4;
        Runtime rt = Runtime.getRuntime();
        // Free heap is the maximum heap less what is in use now, not only the currently free part.
        long free = rt.maxMemory() - (rt.totalMemory() - rt.freeMemory());
        return need < free;
    }

    // ---- files ----

    public static boolean deleteRecursively(File file) {
        if (file == null || !file.exists()) return false;
        File[] children = file.listFiles();
        if (children != null) {
            // Children go first, because a folder that is not empty can't be deleted. The result
            // reports only the top file's delete.
            for (File child : children) deleteRecursively(child);
        }
        return file.delete();
    }

    public static boolean copyFile(File source, File dest) throws IOException {
        if (source == null || !source.exists()) return false;
        File parent = dest.getParentFile();
        // The target is overwritten. False means only that the source is missing; read and write
        // errors are thrown.
        if (parent != null) parent.mkdirs();
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(dest)) {
            copy(in, out);
        }
        return true;
    }

    /** Copies what the source folder holds into the target folder, keeping the sub-folders. */
    public static void copyDirectoryContents(File source, String targetDir) {
        File[] children = source == null ? null : source.listFiles();
        if (children == null) return;
        new File(targetDir).mkdirs();
        for (File child : children) {
            File dest = new File(targetDir, child.getName());
            try {
                // Files that already exist in the target are kept, so a rerun only fills gaps. A
                // file that fails is logged and the rest go on.
                if (child.isDirectory()) copyDirectoryContents(child, dest.getPath());
                else if (!dest.exists()) copyFile(child, dest);
            } catch (IOException e) {
                Logger.error(TAG, "copyDirectoryContents " + e.getMessage());
            }
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
    }

    public static String readTextFile(String path) {
        // Every line gets '\n', the last one too, and "\r\n" endings become '\n'. An empty file
        // gives "" and a read error gives null.
        StringBuilder sb = new StringBuilder();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(path), "UTF-8"))) {
            String line;
            while ((line = r.readLine()) != null) sb.append(line).append('\n');
        } catch (IOException e) {
            Logger.error(TAG, "readTextFile " + e.getMessage());
            return null;
        }
        return sb.toString();
    }

    /** Unpacks a zip into a folder; entries that would land outside it are refused. */
    public static boolean unzip(String zipPath, String outputDir) {
        File out = new File(outputDir);
        out.mkdirs();
        try (ZipInputStream zis = new ZipInputStream(new FileInputStream(zipPath))) {
            // The trailing separator keeps a sibling such as "/x/out2" from passing as inside
            // "/x/out". For example, "../out2/a" is refused.
            String root = out.getCanonicalPath() + File.separator;
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                File f = new File(out, entry.getName());
                // Entries already written stay on disk when a later one is refused.
                if (!f.getCanonicalPath().startsWith(root)) return false;
                if (entry.isDirectory()) {
                    f.mkdirs();
                } else {
                    f.getParentFile().mkdirs();
                    try (OutputStream os = new FileOutputStream(f)) {
                        copy(zis, os);
                    }
                }
            }
            return true;
        } catch (IOException e) {
            Logger.error(TAG, "unzip " + e.getMessage());
            return false;
        }
    }

    public static boolean unzipFile(String zipPath, String outputDir) {
        return unzip(zipPath, outputDir);
    }

    public static String getFilePathFromUri(Uri uri) {
        if (uri == null) return null;
        // A file uri, or one with no scheme, already names a path.
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme()) || uri.getScheme() == null) return uri.getPath();
        Context context = MainApplication.Companion.getContext();
        String name = "shared_" + System.currentTimeMillis();
        try (Cursor c = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            // getName drops any folders from the display name. Without one, the name is "shared_"
            // and the milliseconds.
            if (c != null && c.moveToFirst() && c.getString(0) != null) name = new File(c.getString(0)).getName();
        } catch (RuntimeException ignored) {
        }
        // A content uri has no path: its bytes are copied to the temp folder.
        File dest = new File(StoragePaths.INSTANCE.getTempDir(), name);
        // A file already in the temp folder under the same name is overwritten.
        try (InputStream in = context.getContentResolver().openInputStream(uri); OutputStream out = new FileOutputStream(dest)) {
            if (in == null) return null;
            copy(in, out);
            return dest.getPath();
        } catch (IOException | RuntimeException e) {
            Logger.error(TAG, "getFilePathFromUri " + e.getMessage());
            return null;
        }
    }

    public static String fileExtension(String path) {
        if (path == null) return "";
        int slash = path.lastIndexOf('/');
        int dot = path.lastIndexOf('.');
        // A dot is counted only after the last '/'. For example, "a.b/c" gives "" and "photo.JPG"
        // gives "jpg".
        return dot > slash ? path.substring(dot + 1).toLowerCase(Locale.ROOT) : "";
    }

    public static FileExtensionType getFileExtensionType(String fileType) {
        if (fileType == null) return FileExtensionType.UNKNOWN;
        // Takes either a bare type such as "pdf" or a file name, and matches the enum's type
        // string or its name.
        String t = fileType.contains(".") ? fileExtension(fileType) : fileType.toLowerCase(Locale.ROOT);
        for (FileExtensionType v : FileExtensionType.values()) {
            if (t.equalsIgnoreCase(v.getTypeStr()) || t.equalsIgnoreCase(v.name())) return v;
        }
        // Reached only when no enum value matches, so a value for any of these types takes
        // precedence.
        if (AUDIO_TYPES.contains(t)) return FileExtensionType.AUDIO;
        return t.isEmpty() ? FileExtensionType.UNKNOWN : FileExtensionType.UNSUPPORTED_DOCUMENT;
    }

    /** Name (without extension), extension and size of a file to send. */
    public static ZangiFileInfo getFileInfo(File file) {
        ZangiFileInfo info = new ZangiFileInfo();
        String name = file.getName();
        String ext = fileExtension(name);
        // For example, "report.pdf" gives the name "report" and the type "pdf". "file." has no
        // extension and keeps its full name.
        info.setFileName(ext.isEmpty() ? name : name.substring(0, name.length() - ext.length() - 1));
        info.setFileType(ext);
        info.setFileSize(file.length());
        return info;
    }

    /** Sizes as "512 B", "1.5 KB", "3.2 MB"; si uses 1000 a step instead of 1024. */
    public static String formatFileSize(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit) return bytes + " B";
        // For example, 1536 bytes gives exp 1 and "1.5 KB", and 1048576 bytes without si gives
        // "1.0 MB". Negative sizes come out as bytes.
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        char pre = "KMGTPE".charAt(exp - 1);
        return String.format(Locale.US, "%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }

    public static String convertArabicDigits(String s) {
        if (s == null) return null;
        StringBuilder sb = new StringBuilder(s.length());
        for (char ch : s.toCharArray()) {
            // Arabic-Indic digits (U+0660 to U+0669) and extended Arabic-Indic digits (U+06F0 to
            // U+06F9) become ASCII 0 to 9.
            if (ch >= '\u0660' && ch <= '\u0669') sb.append((char) ('0' + ch - '\u0660'));
            else if (ch >= '\u06F0' && ch <= '\u06F9') sb.append((char) ('0' + ch - '\u06F0'));
            else sb.append(ch);
        }
        return sb.toString();
    }

    public static void openFile(String path, String fileType, Activity activity) {
        if (path == null || activity == null) return;
        File file = new File(path);
        String ext = fileType != null ? fileType.toLowerCase(Locale.ROOT) : fileExtension(path);
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        Uri uri = FileProvider.getUriForFile(activity, "com.zalrebex.sociosnetwork.provider", file);
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, mime != null ? mime : "*/*")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Logger.error(TAG, "openFile no viewer for " + mime);
        }
    }

    public static void saveMessageFileToGallery(ZangiMessage message) {
        String src = StoragePaths.INSTANCE.getMessagePath(message);
        File source = new File(src);
        File dest = new File(getAutoSaveFolder() + source.getName());
        try {
            if (copyFile(source, dest)) {
                MediaScannerConnection.scanFile(MainApplication.Companion.getContext(), new String[]{dest.getPath()}, null, null);
            }
        } catch (IOException e) {
            Logger.error(TAG, "saveMessageFileToGallery " + e.getMessage());
        }
    }

    /** Copies an image into a folder under the given name (a bare name goes under the profile folder). */
    public static boolean saveLargeImageToStorage(String sourcePath, String targetDir, String name) {
        if (sourcePath == null || targetDir == null) return false;
        // A targetDir starting with the separator is used as it is; any other is taken under the
        // profile image folder.
        File dir = targetDir.startsWith(File.separator) ? new File(targetDir) : new File(StoragePaths.INSTANCE.getProfileImageDir(), targetDir);
        dir.mkdirs();
        try {
            return copyFile(new File(sourcePath), new File(dir, name));
        } catch (IOException e) {
            Logger.error(TAG, "saveLargeImageToStorage " + e.getMessage());
            return false;
        }
    }

    // ---- sizes and orientation ----

    /** The longer side of the screen: a picture is never decoded larger than this. */
    public static int getMaxImageSize() {
        DisplayMetrics m = MainApplication.Companion.getContext().getResources().getDisplayMetrics();
        // Independent of rotation. For example, 1080 x 2340 gives 2340.
        return Math.max(m.widthPixels, m.heightPixels);
    }

    public static int[] getScreenSize(Context context) {
        return DisplayUtils.getScreenSize(context);
    }

    public static int dpToPx(int dp, Context context) {
        // For example, 100 dp at density 2.75 gives 275 px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /** 0 vertical, 1 horizontal, 2 square (ZangiMessage's constants); -1 when a side is unknown. */
    public static int getOrientationConstant(int width, int height) {
        // For example, 1920 x 1080 gives 1 and 0 x 500 gives -1.
        if (width <= 0 || height <= 0) return -1;
        if (width == height) return 2;
        return width > height ? 1 : 0;
    }

    public static int getBitmapOrientation(Bitmap bitmap) {
        return bitmap == null ? -1 : getOrientationConstant(bitmap.getWidth(), bitmap.getHeight());
    }

    /** The clockwise rotation in degrees that the EXIF data of the file asks for. */
    public static int getExifOrientation(String path) {
        if (path == null) return 0;
        try {
            // Only the rotations are mapped. Mirrored and transposed values give 0.
            int o = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (o) {
                case ExifInterface.ORIENTATION_ROTATE_90: return 90;
                case ExifInterface.ORIENTATION_ROTATE_180: return 180;
                case ExifInterface.ORIENTATION_ROTATE_270: return 270;
                default: return 0;
            }
        } catch (IOException e) {
            return 0;
        }
    }

    public static Bitmap rotateBitmap(Bitmap bitmap, int degrees) {
        // Returns the same instance when no turn is needed, so callers can't count on a new
        // bitmap.
        if (bitmap == null || degrees % 360 == 0) return bitmap;
        Matrix m = new Matrix();
        m.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
    }

    // ---- decoding ----

    /** The largest power of two that keeps the picture at least the requested size. */
    public static int calculateInSampleSize(int width, int height, int reqWidth, int reqHeight) {
        int sample = 1;
        // For example, 4000 x 3000 for 1280 x 1280 gives 2, since halving again would leave 1500 x
        // 2000 at 750 x 1000.
        if (reqWidth <= 0 || reqHeight <= 0) return sample;
        while (height / (sample * 2) >= reqHeight && width / (sample * 2) >= reqWidth) sample *= 2;
        return sample;
    }

    /** Reads only the bounds; a file that can't be opened throws, and the caller falls back. */
    public static BitmapFactory.Options getBitmapOptions(Context context, Uri uri) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            BitmapFactory.decodeStream(in, null, options);
        }
        return options;
    }

    private static BitmapFactory.Options bounds(String path) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        if (path != null) BitmapFactory.decodeFile(path, o);
        return o;
    }

    public static boolean isImageFile(String path) {
        BitmapFactory.Options o = bounds(path);
        return o.outWidth > 0 && o.outHeight > 0;
    }

    public static boolean isSupportedImage(String path) {
        return IMAGE_TYPES.contains(fileExtension(path)) && isImageFile(path);
    }

    public static Bitmap decodeSampledFile(String path, int reqWidth, int reqHeight) {
        if (path == null) return null;
        BitmapFactory.Options o = bounds(path);
        if (o.outWidth <= 0) return null;
        // The same options object is reused for the real decode, now with the sample.
        o.inSampleSize = calculateInSampleSize(o.outWidth, o.outHeight, reqWidth, reqHeight);
        o.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, o);
    }

    public static Bitmap loadSampledBitmap(String path, int maxSize) {
        return decodeSampledFile(path, maxSize, maxSize);
    }

    /** Decodes the file sampled and scaled so that its longer side is at most maxSize (0: screen size), upright. */
    public static Bitmap loadScaledBitmap(String path, int maxSize) throws IOException {
        int max = maxSize > 0 ? maxSize : getMaxImageSize();
        Bitmap b = decodeSampledFile(path, max, max);
        if (b == null) return null;
        // Rotating after scaling keeps the longer side at or below max, because a 90 degree turn
        // only swaps the sides.
        return rotateBitmap(scaleDown(b, max), getExifOrientation(path));
    }

    public static Bitmap decodeScaledBitmap(String path, int maxSize) throws IOException {
        return loadScaledBitmap(path, maxSize);
    }

    public static Bitmap loadBackground(String path, boolean keepAspect) {
        if (path == null) return null;
        DisplayMetrics m = MainApplication.Companion.getContext().getResources().getDisplayMetrics();
        Bitmap b = decodeSampledFile(path, m.widthPixels, m.heightPixels);
        // With keepAspect the sampled picture is returned as it is, and it can be larger than the
        // screen.
        if (b == null || keepAspect) return b;
        return cropCenter(b, m.widthPixels, m.heightPixels);
    }

    private static Bitmap scaleDown(Bitmap b, int max) {
        int w = b.getWidth(), h = b.getHeight();
        if (Math.max(w, h) <= max) return b;
        float s = (float) max / Math.max(w, h);
        // The floor of 1 keeps thin pictures valid. For example, 4000 x 2 scaled to 1280 gives a
        // height of round(0.64), so 1 rather than 0.
        return Bitmap.createScaledBitmap(b, Math.max(1, Math.round(w * s)), Math.max(1, Math.round(h * s)), true);
    }

    public static Bitmap createThumbnail(Bitmap bitmap, int maxSize, Context context) {
        // It only ever shrinks; context is not used.
        return bitmap == null ? null : scaleDown(bitmap, maxSize);
    }

    public static Bitmap prepareThumbnail(Bitmap bitmap) {
        return bitmap == null ? null : cropCenter(bitmap, thumbSize, thumbSize);
    }

    /** A mutable copy made through a file in the temp folder, so the source can be recycled. */
    public static Bitmap copyBitmapViaTempFile(Bitmap bitmap) {
        File tmp = new File(StoragePaths.INSTANCE.getTempDir(), "copy_" + System.nanoTime() + ".png");
        // Naming the file .png with keepFormat makes it lossless, so alpha and pixels match. If
        // the save fails, an in-memory copy is made.
        if (!saveBitmap(tmp.getPath(), bitmap, true)) return bitmap.copy(Bitmap.Config.ARGB_8888, true);
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inMutable = true;
        Bitmap copy = BitmapFactory.decodeFile(tmp.getPath(), o);
        tmp.delete();
        return copy;
    }

    // ---- shapes ----

    private static Bitmap cropCenter(Bitmap src, int width, int height) {
        return cropCenterWithConfig(src, width, height, 0, Bitmap.Config.ARGB_8888);
    }

    /** Scales the picture to cover width x height, keeps the middle and rounds its corners by radius. */
    public static Bitmap cropCenterWithConfig(Bitmap src, int width, int height, int radius, Bitmap.Config config) {
        if (src == null || width <= 0 || height <= 0) return src;
        Bitmap out = Bitmap.createBitmap(width, height, config);
        Canvas canvas = new Canvas(out);
        // The larger ratio covers the whole box. For example, 200 x 100 into 100 x 100 uses scale
        // 1, and the translate of -50 keeps the middle.
        float scale = Math.max((float) width / src.getWidth(), (float) height / src.getHeight());
        Matrix m = new Matrix();
        m.setScale(scale, scale);
        m.postTranslate((width - src.getWidth() * scale) / 2f, (height - src.getHeight() * scale) / 2f);
        BitmapShader shader = new BitmapShader(src, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        shader.setLocalMatrix(m);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        p.setShader(shader);
        // The radius is capped at half the shorter side, so passing the side itself gives a
        // circle.
        float r = Math.min(radius, Math.min(width, height) / 2f);
        canvas.drawRoundRect(new RectF(0, 0, width, height), r, r, p);
        return out;
    }

    public static Bitmap cropCenterRounded(Bitmap src, int width, int height, int radius) {
        return cropCenterWithConfig(src, width, height, radius, Bitmap.Config.ARGB_8888);
    }

    /** Pictures larger than the large size are cut to it, smaller ones to the small size, rounded. */
    public static Bitmap cropRoundedCenter(Bitmap src, int largeWidth, int largeHeight, int smallWidth, int smallHeight, int radius) {
        if (src == null) return null;
        // Either side reaching the large size is enough.
        boolean large = src.getWidth() >= largeWidth || src.getHeight() >= largeHeight;
        return cropCenterRounded(src, large ? largeWidth : smallWidth, large ? largeHeight : smallHeight, radius);
    }

    public static Bitmap cropToRoundedSquare(Bitmap src) {
        if (src == null) return null;
        int side = Math.min(src.getWidth(), src.getHeight());
        // For example, a side of 800 gives corners of 100.
        return cropCenterRounded(src, side, side, side / 8);
    }

    /** A circle cut from the middle; border is a white ring of that many pixels. */
    public static Bitmap toCircle(Bitmap src, int border) {
        if (src == null) return null;
        int side = Math.min(src.getWidth(), src.getHeight());
        Bitmap out = cropCenterRounded(src, side, side, side);
        if (border > 0) {
            Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
            ring.setStyle(Paint.Style.STROKE);
            ring.setStrokeWidth(border);
            ring.setColor(0xFFFFFFFF);
            // The stroke is centred half a border in, so the ring stays inside the bitmap. For
            // example, side 200 and border 4 draw the circle with radius 98.
            new Canvas(out).drawCircle(side / 2f, side / 2f, side / 2f - border / 2f, ring);
        }
        return out;
    }

    /**
     * Puts the picture into a width x height box on the background colour: fill crops it to cover the
     * box, otherwise it is shrunk to fit; corners are rounded by radius.
     */
    public static Bitmap fitBitmap(Bitmap src, int width, int height, int backgroundColor, int radius, boolean fill) {
        if (src == null || width <= 0 || height <= 0) return src;
        if (fill) return cropCenterRounded(src, width, height, radius);
        Bitmap out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        Paint bg = new Paint(Paint.ANTI_ALIAS_FLAG);
        bg.setColor(backgroundColor);
        float r = Math.min(radius, Math.min(width, height) / 2f);
        canvas.drawRoundRect(new RectF(0, 0, width, height), r, r, bg);
        // Capped at 1, so small pictures are centred at their own size, never enlarged.
        float scale = Math.min(1f, Math.min((float) width / src.getWidth(), (float) height / src.getHeight()));
        int w = Math.round(src.getWidth() * scale), h = Math.round(src.getHeight() * scale);
        int left = (width - w) / 2, top = (height - h) / 2;
        canvas.drawBitmap(src, null, new Rect(left, top, left + w, top + h), new Paint(Paint.FILTER_BITMAP_FLAG));
        return out;
    }

    public static Bitmap toGrayscale(Bitmap src) {
        if (src == null) return null;
        Bitmap out = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
        ColorMatrix cm = new ColorMatrix();
        cm.setSaturation(0);
        Paint p = new Paint();
        p.setColorFilter(new ColorMatrixColorFilter(cm));
        new Canvas(out).drawBitmap(src, 0, 0, p);
        return out;
    }

    // ---- saving ----

    /** Saves as PNG when keepFormat and the path ends in .png, otherwise as JPEG. */
    public static boolean saveBitmap(String path, Bitmap bitmap, boolean keepFormat) {
        if (path == null || bitmap == null) return false;
        File f = new File(path);
        // A folder path gets a file named by the current milliseconds.
        if (f.isDirectory()) f = new File(f, System.currentTimeMillis() + ".jpg");
        File parent = f.getParentFile();
        if (parent != null) parent.mkdirs();
        boolean png = keepFormat && f.getName().toLowerCase(Locale.ROOT).endsWith(".png");
        try (OutputStream out = new FileOutputStream(f)) {
            // The quality value matters for JPEG only, since PNG is lossless.
            return bitmap.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, JPEG_QUAL, out);
        } catch (IOException e) {
            Logger.error(TAG, "saveBitmap " + e.getMessage());
            return false;
        }
    }

    public static boolean saveBitmap(String path, Bitmap bitmap) throws IOException {
        return saveBitmap(path, bitmap, false);
    }

    public static boolean saveBitmapToFile(String path, Bitmap bitmap, boolean keepFormat) {
        return saveBitmap(path, bitmap, keepFormat);
    }

    public static boolean saveAndRecycleBitmap(String path, Bitmap bitmap) {
        boolean ok = saveBitmap(path, bitmap, false);
        if (bitmap != null && !bitmap.isRecycled()) bitmap.recycle();
        return ok;
    }

    /** Re-encodes an image no larger than the screen, at JPEG_QUAL (source and target may be one file). */
    public static boolean compressImageFile(Context context, String sourcePath, String targetPath) {
        Bitmap b;
        try {
            b = loadScaledBitmap(sourcePath, getMaxImageSize());
        } catch (IOException e) {
            return false;
        }
        if (b == null) return false;
        // Always written as JPEG, and the source bitmap is recycled afterwards.
        return saveAndRecycleBitmap(targetPath, b);
    }

    /** Makes the upload copy of a message's picture in the temp folder under fileName. */
    public static boolean compressMessageFile(Context context, ZangiMessage message, String fileName) throws IOException {
        String source = message.getFilePath() != null ? message.getFilePath() : StoragePaths.INSTANCE.getMessagePath(message);
        File target = new File(StoragePaths.INSTANCE.getTempDir(), fileName);
        // GIFs are copied as they are, because decoding keeps one frame only. Files that are not
        // images are copied too.
        if (isImageFile(source) && !"gif".equals(fileExtension(source))) {
            return compressImageFile(context, source, target.getPath());
        }
        return copyFile(new File(source), target);
    }

    /**
     * Compresses the picture at sourcePath into the message's image file fileName; gives that path,
     * or sourcePath when the picture can't be read or written.
     */
    public static String compressMessageImageToPath(Context context, ZangiMessage message, String fileName, String sourcePath) {
        String source = sourcePath != null ? sourcePath : message.getFilePath();
        String target = StoragePaths.INSTANCE.getPath(fileName, MessageContentType.image);
        // An empty target path leaves the source in use.
        if (target.isEmpty()) return source;
        new File(target).getParentFile().mkdirs();
        return compressImageFile(context, source, target) ? target : source;
    }

    /** Compresses the picture at sourcePath into the temp folder under fileName; sourcePath on failure. */
    public static String compressImageToPath(Context context, String fileName, String sourcePath) {
        File target = new File(StoragePaths.INSTANCE.getTempDir(), fileName);
        target.getParentFile().mkdirs();
        return compressImageFile(context, sourcePath, target.getPath()) ? target.getPath() : sourcePath;
    }

    /** Width, height and orientation of a message's picture as JSON. */
    public static String buildImageInfo(ZangiMessage message) {
        String path = message.getFilePath() != null ? message.getFilePath() : StoragePaths.INSTANCE.getMessagePath(message);
        BitmapFactory.Options o = bounds(path);
        int rotation = getExifOrientation(path);
        // A 90 or 270 degree EXIF turn swaps the sides. For example, a 4000 x 3000 file turned 90
        // gives 3000 x 4000 and orientation 0.
        int w = rotation % 180 == 0 ? o.outWidth : o.outHeight;
        int h = rotation % 180 == 0 ? o.outHeight : o.outWidth;
        return "{\"width\":" + Math.max(w, 0) + ",\"height\":" + Math.max(h, 0) + ",\"orientation\":" + getOrientationConstant(w, h) + "}";
    }
}
