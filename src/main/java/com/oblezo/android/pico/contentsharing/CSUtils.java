/*
 * Media helpers for content sharing. They create files under external storage and map files to
 * MediaStore Uris and back. They downscale and rotate images into JPEG files, record audio, and
 * write per-message extra info (image size, duration, location) to the attachment table. A typical
 * path is: getPathSent creates an empty file, getUriByFile turns it into a Uri, and
 * getRealPathFromURI turns a Uri back into a path; most other methods build on these three. All
 * state is static: the image sizes set by setSizes, and the recorder and recording path, which an
 * onAudioRecord(true) call must set before the matching onAudioRecord(false).
 */
package com.oblezo.android.pico.contentsharing;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import com.ixlator.android.cmmsclient.data.CmmsApi;
import com.oblezo.android.engine.xmpp.XMPPAdapter;
import com.oblezo.android.engine.xmpp.contact.XMPPContact;
import com.oblezo.android.engine.xmpp.db.XMPPAttachedMessageTable;
import com.oblezo.android.engine.xmpp.db.XMPPContactsTable;
import com.oblezo.android.engine.xmpp.db.XMPPMessagesTable;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.data.IPHolder;
import com.oblezo.android.pico.paltel.CmsCmmsAttribute;
import com.oblezo.android.pico.permission.PermissionManager;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.permission.PermissionManagerType;
import com.oblezo.ws.manager.CmsAttributeWrapper;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class CSUtils {
    /**
     * Prefix of generated file names; getFileName appends the current time in milliseconds, and
     * the two crop names spell the same prefix out directly.
     */
    private static final String PRE_FILE_NAME = "AC-";
    private static final String TAG = "CSUtils";
    /**
     * Stays 0 until setSizes runs; getWHIMage uses it as the target width for the size string
     * stored by setExtraInfo.
     */
    public static int IMAGE_STANDARD_SIZE;
    /**
     * Holds 400 until setSizes replaces it with two thirds of the display width.
     */
    public static int IMAGE_VIEW_SIZE = 400;
    /**
     * Shrink factor for resizeImageUri: each step divides both sides by 1.25, which keeps 80% of
     * the previous size and leaves the aspect ratio unchanged.
     */
    public static final float IMAGE_RATIO = 1.25f;
    /**
     * Neither side of an image from resizeImageUri is meant to exceed this many pixels after the
     * scaling loop.
     */
    private static int IMAGE_MAX_SIZE = 1024;
    /**
     * The single active recorder. It is non-null only between a successful prepare in
     * startAudioRecording and stopAudioRecording, so only one recording can run at a time.
     */
    private static MediaRecorder mRecorder;
    /**
     * Written on start and read on stop, which ties the two onAudioRecord calls to the same file.
     */
    private static String recordingFilePath;

    /**
     * Derives both sizes from the display width. For a 1080 px wide display, IMAGE_VIEW_SIZE
     * becomes 720 and IMAGE_STANDARD_SIZE becomes 750 (1080 / 1.44).
     */
    public static void setSizes(Activity activity) {
        android.util.Log.d("aaa", "setSizes ");
        int i = activity.getWindowManager().getDefaultDisplay().getWidth();
        IMAGE_VIEW_SIZE = (int) (i / 1.5);
        IMAGE_STANDARD_SIZE = (int) (i / 1.44);
    }

    /**
     * Resolves the source Uri to a file path and creates a fresh, empty destination file in the
     * type's sent folder. It then copies the bytes in 1 KB chunks and returns the destination's
     * Uri from getUriByFile. On IOException it returns null, and the empty destination file
     * created by getPathSent is left on disk.
     */
    public static Uri copyUri(Context context, Uri uri, ContentType type) {
        InputStream in = null;
        OutputStream out = null;
        File src = new File(getRealPathFromURI(context, uri, type));
        File dst = new File(getPathSent(context, type));
        try {

            in = new FileInputStream(src);
            out = new FileOutputStream(dst);

            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            // The explicit closes flush and release the streams before the Uri lookup reads the
            // new file; the finally block covers the exception path.
            in.close();
            out.close();
            return getUriByFile(context, dst, type);
        } catch (IOException e) {
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }
        return null;
    }

    /**
     * Accepts null and swallows close errors, so a finally block never replaces the method's own
     * result or exception.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
        }
    }

    /**
     * Writes the drawing as a quality-100 JPEG to a new sent image file. It then calls
     * resizeImageUri with skip false, so the scaled JPEG overwrites that same file. Returns null
     * on an IOException or when the resize fails.
     */
    public static Uri saveDrawing(Activity context, Bitmap drawingBitmap) {
        String path = getPathSent(context, ContentType.IMAGE);
        File photoFile = new File(path);
        FileOutputStream fos;
        try {
            fos = new FileOutputStream(photoFile);
            drawingBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();
            return CSUtils.resizeImageUri(context, CSUtils.getUriByFile(context, photoFile, ContentType.IMAGE), false);
        } catch (IOException e) {
        }
        return null;
    }

    /**
     * Saves into a newly created sent image file.
     */
    public static Uri saveBitmap(Context context, Bitmap bitmap) {
        return saveBitmap(context, bitmap, getPathSent(context, ContentType.IMAGE));
    }

    /**
     * Overwrites the file behind an existing Uri, resolved through getRealPathFromURI.
     */
    public static Uri saveBitmap(Context context, Bitmap bitmap, Uri oldUri) {
        return saveBitmap(context, bitmap, CSUtils.getRealPathFromURI(context, oldUri, ContentType.IMAGE));
    }


    /**
     * Writes the bitmap unscaled as a quality-100 JPEG to the given path and returns its Uri from
     * getUriByFile. An IOException gives null.
     */
    public static Uri saveBitmap(Context context, Bitmap bitmap, String path) {
        File photoFile = new File(path);
        FileOutputStream fos;
        try {
            fos = new FileOutputStream(photoFile);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();
            return CSUtils.getUriByFile(context, photoFile, ContentType.IMAGE);
        } catch (IOException e) {
        }
        return null;
    }

    /**
     * Deletes the file first, then removes every images MediaStore row whose DATA column equals
     * the path. The result of the file delete is not checked, so the row is removed even when the
     * file was already gone. Resolver errors are printed and swallowed.
     */
    public static void removePhotoFromGallery(Context context, String photoPath) {
        File file = new File(photoPath);
        file.delete();
        try {
            String where = MediaStore.Images.Media.DATA + "=?";
            context.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, where, new String[]{new File(photoPath).getPath()});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Overload chain: forceRotate defaults to false, rotation to 90 degrees, and EXIF-based
     * rotation handling to on.
     */
    public static Uri resizeImageUri(Context context, Uri uri, boolean skip) {
        return resizeImageUri(context, uri, skip, false);
    }

    public static Uri resizeImageUri(Context context, Uri uri, boolean skip, boolean forceRotate) {
        return resizeImageUri(context, uri, skip, forceRotate, 90);
    }

    public static Uri resizeImageUri(Context context, Uri uri, boolean skip, boolean forceRotate, int rotation) {
        return resizeImageUri(context, uri, skip, forceRotate, rotation, true);
    }

    /**
     * Same as the other overloads, but skips rotation handling entirely.
     */
    public static Uri resizeImageUriNoRotation(Context context, Uri uri, boolean skip) {
        return resizeImageUri(context, uri, skip, false, 0, false);
    }

    /**
     * The source is always the file behind the Uri (path2). With skip true, the output goes to a
     * new sent file. With skip false, the output overwrites the source file. Only the bounds are
     * decoded first (inJustDecodeBounds), so no pixels are loaded to work out the target size. An
     * empty source file returns null and removes the output path from disk and from the gallery.
     * With skip true, that output is the fresh empty file just created.
     */
    public static Uri resizeImageUri(Context context, Uri uri, boolean skip, boolean forceRotate, int rotation, boolean neadHandleImageRotation) {
        String path;
        if (skip) {
            path = getPathSent(context, ContentType.IMAGE);
        } else {
            path = getRealPathFromURI(context, uri, ContentType.IMAGE);
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        String path2 = getRealPathFromURI(context, uri, ContentType.IMAGE);
        File f1 = new File(path2);
        Log.d(TAG, "file.length() " + f1.length());
        if (f1.length() == 0) {
            Log.d(TAG, "empty file!");
            removePhotoFromGallery(context, path);
            return null;
        }
        BitmapFactory.decodeFile(path2, options);
        float dstHeight = options.outHeight;
        float dstWidth = options.outWidth;
        Log.d("aaa", "ratio " + (float) options.outHeight / (float) options.outWidth);
        Log.d("aaa", "outHeight " + options.outHeight);
        Log.d("aaa", "outWidth " + options.outWidth);

        // Example: a 4000x3000 source takes seven divisions by 1.25 (3200x2400, 2560x1920,
        // 2048x1536, 1638x1229, 1311x983, 1049x786, 839x629). It ends at about 838x629, below the
        // 1024 limit on both sides.
        while (dstHeight > IMAGE_MAX_SIZE || dstWidth > IMAGE_MAX_SIZE) {
            dstHeight /= IMAGE_RATIO;
            dstWidth /= IMAGE_RATIO;
        }

        Log.d("aaa", "dstHeight " + dstHeight);
        Log.d("aaa", "dstWidth " + dstWidth);
        // A zero dimension falls back to the maximum size, so Picasso is never asked to resize to
        // 0.
        if (dstHeight == 0) {
            dstHeight = IMAGE_MAX_SIZE;
        }
        if (dstWidth == 0) {
            dstWidth = IMAGE_MAX_SIZE;
        }

        Log.d("aaa", "dstHeight final " + dstHeight);
        Log.d("aaa", "dstWidth final " + dstWidth);
        Log.d("aaa", "ratio final " + dstWidth / dstHeight);

        // Allows up to 10 decode attempts. Any Throwable, including OutOfMemoryError, counts as a
        // failure and costs one attempt; each failure truncates the target to int after dividing
        // by 1.25. Picasso's get() blocks, so this method has to run off the main thread.
        int maxRetries = 10;
        Log.d(TAG, "uri: " + uri);
        Bitmap resizedBitmap = null;
        // Shrink the target size and retry while decoding fails
        while (resizedBitmap == null && maxRetries > 0) {
            try {
                resizedBitmap = Picasso.with(context)
                        .load(f1)
                        .resize((int) dstWidth, (int) dstHeight)
                        .get();
                if (resizedBitmap == null) {
                    dstWidth = (int) (dstWidth / IMAGE_RATIO);
                    dstHeight = (int) (dstHeight / IMAGE_RATIO);
                    maxRetries--;
                }
            } catch (Throwable t) {
                dstWidth = (int) (dstWidth / IMAGE_RATIO);
                dstHeight = (int) (dstHeight / IMAGE_RATIO);
                maxRetries--;
            }
        }
        // All ten attempts failed, so no output file is written.
        if (resizedBitmap == null) {
            Log.d(TAG, "resizedBitmap null!");
            return null;
        }

        int bw = resizedBitmap.getWidth();
        int bh = resizedBitmap.getHeight();
        Log.d("aaa", "BW: " + bw);
        Log.d("aaa", "BH: " + bh);

        // When a non-square bitmap comes back with its sides swapped relative to the request, for
        // example 629x838 for an 838x629 target, it is taken as already upright and EXIF rotation
        // is skipped so it is not turned twice.
        if (bw!=bh) {
            if (bw == (int) dstHeight && bh == (int) dstWidth) {
                Log.d("aaa", "image already rotated");
                neadHandleImageRotation = false;
            }
        }

        // The EXIF orientation is read from the source file (path2), not the output path, because
        // the output has not been written yet.
        if (neadHandleImageRotation) {
            resizedBitmap = fixImageRotation(resizedBitmap, path2, forceRotate, rotation);
            if (resizedBitmap == null) {
                Log.d(TAG, "resizedBitmap fixImageRotation null!");
                return null;
            }
        }
            // A failure to pre-create the file is only logged. FileOutputStream then creates or
            // truncates the path itself, and any error there falls to the outer catch and returns
            // null.
            File photoFile = null;
            try {
                try {
                    photoFile = new File(path);
                    photoFile.createNewFile();
                } catch (Throwable t) {
                    Log.e(TAG, "resizeImageUri: cant create file", t);
                }

                FileOutputStream fos = new FileOutputStream(path);
                try {
                    // Output is re-encoded as a quality-80 JPEG. The stream is closed in finally
                    // so a failed compress does not leak the file handle.
                    resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
                } finally {
                    fos.close();
                }
                // Frees the pixel memory once the JPEG is written; the bitmap must not be used
                // after this.
                resizedBitmap.recycle();
                return getUriByFile(context, photoFile, ContentType.IMAGE);
            } catch (Exception e) {
                Log.e(TAG, "resizeImageUri", e);
                return null;
            }
    }

    /**
     * Two-argument form that rotates by 90 degrees when forceRotate is set.
     */
    private static Bitmap fixImageRotation(Bitmap resizedBitmap, String path, boolean forceRotate) {
        return fixImageRotation(resizedBitmap, path, forceRotate, 90);
    }

    /**
     * With forceRotate, it turns the bitmap by the given angle whatever the EXIF says. Otherwise
     * EXIF orientations 90, 180 and 270 map to rotations of 90, 180 and -90 degrees (270 clockwise
     * equals 90 counter-clockwise). Any other value leaves the bitmap as it is, including a
     * missing tag (-1) and the mirrored orientations. An IOException while reading EXIF also
     * returns the input unchanged. Each rotation builds a new bitmap without filtering and does
     * not recycle the input.
     */
    private static Bitmap fixImageRotation(Bitmap resizedBitmap, final String path, boolean forceRotate, int rotation) {
        ExifInterface exif;
        Matrix matrix = new Matrix();
        try {
            if (forceRotate) {
                Log.d("aaa", "forceRotate ");
                matrix.preRotate(rotation);
                resizedBitmap = Bitmap.createBitmap(resizedBitmap, 0, 0, resizedBitmap.getWidth(), resizedBitmap.getHeight(), matrix, false);

            } else {
                exif = new ExifInterface(path);
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
                Log.d("aaa", "orientation " + orientation);
                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        matrix.preRotate(90);
                        resizedBitmap = Bitmap.createBitmap(resizedBitmap, 0, 0, resizedBitmap.getWidth(), resizedBitmap.getHeight(), matrix, false);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        matrix.preRotate(180);
                        resizedBitmap = Bitmap.createBitmap(resizedBitmap, 0, 0, resizedBitmap.getWidth(), resizedBitmap.getHeight(), matrix, false);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        matrix.preRotate(-90);
                        resizedBitmap = Bitmap.createBitmap(resizedBitmap, 0, 0, resizedBitmap.getWidth(), resizedBitmap.getHeight(), matrix, false);
                        break;
                }
            }
        } catch (IOException e) {
        }
        return resizedBitmap;
    }

    /**
     * Convenience form that wraps the path in a File.
     */
    public static Uri getUriByFile(Context context, String filePath, ContentType type) {
        return getUriByFile(context, new File(filePath), type);
    }

    /**
     * Without storage permission it returns an empty Uri from Uri.parse(""), not null. A null type
     * counts as IMAGE. Types with no MediaStore collection here, such as the crop types, fall
     * through to the plain file Uri returned at the end. An IllegalArgumentException from the
     * resolver is only logged, and the result falls back to Uri.fromFile.
     */
    public static Uri getUriByFile(Context context, File file, ContentType type) {

        if (!PermissionManager.getInstance().checkPermission(PermissionManagerType.STORAGE))
            return Uri.parse("");
        if (type == null) {
            type = ContentType.IMAGE;
        }
        Uri uri = null;
        // From Android 11 the media store refuses a file path (_data) of the app's own: the file Uri then.
        try {
        switch (type) {
            case IMAGE:
            case LOCATION:
                uri = getImageUriByFile(context, file);
                break;
            case AUDIO:
            case AUDIO_RECORDING:
                uri = getAudioUriByFile(context, file);
                break;
            case VIDEO:
            case VIDEO_RECORDING:
                uri = getVideoUriByFile(context, file);
                break;
            default:
                break;
        }
        } catch (IllegalArgumentException e) {
            Log.d(TAG, "not in the media store: " + file);
        }
        return uri == null ? Uri.fromFile(file) : uri;
    }

    private static Uri getImageUriByFile(Context context, File file) {
        String filePath = file.getAbsolutePath();
        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.Media._ID}, MediaStore.Images.Media.DATA + "=? ",
                new String[]{filePath}, null);
        if (cursor != null && cursor.moveToFirst()) {
            int index = cursor.getColumnIndex(MediaStore.Images.Media._ID);
            int i = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media._ID));
            cursor.close();
            Uri baseUri = Uri.parse("content://media/external/images/media");
            return Uri.withAppendedPath(baseUri, "" + i);
        } else {
            if (cursor != null) {
                cursor.close();
            }
            if (file.exists()) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DATA, filePath);
                return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            } else {
                return null;
            }
        }
    }

    private static Uri getAudioUriByFile(Context context, File file) {
        String filePath = file.getAbsolutePath();
        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Audio.Media._ID}, MediaStore.Audio.Media.DATA + "=? ",
                new String[]{filePath}, null);
        if (cursor != null && cursor.moveToFirst()) {
            int index = cursor.getColumnIndex(MediaStore.Audio.Media._ID);
            int i = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media._ID));
            cursor.close();
            Uri baseUri = Uri.parse("content://media/external/audio/media");
            return Uri.withAppendedPath(baseUri, "" + i);
        } else {
            if (cursor != null) {
                cursor.close();
            }
            if (file.exists()) {
                try {
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Audio.Media.DATA, filePath);
                    return context.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                } catch (Throwable t) {
                    Log.d(TAG, "adding mime type audio");
                    // The MIME type is added only on the retry, so files the first insert accepts
                    // are registered without it.
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Audio.Media.DATA, filePath);
                    values.put(MediaStore.Audio.Media.MIME_TYPE, "audio/*");
                    return context.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                }
            } else {
                return null;
            }
        }
    }

    /**
     * Same lookup-or-insert as for images, against the video collection.
     */
    private static Uri getVideoUriByFile(Context context, File file) {
        String filePath = file.getAbsolutePath();
        Cursor cursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Video.Media._ID}, MediaStore.Video.Media.DATA + "=? ",
                new String[]{filePath}, null);
        if (cursor != null && cursor.moveToFirst()) {
            int index = cursor.getColumnIndex(MediaStore.Video.Media._ID);
            int i = cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media._ID));
            cursor.close();
            Uri baseUri = Uri.parse("content://media/external/video/media");
            return Uri.withAppendedPath(baseUri, "" + i);
        } else {
            if (cursor != null) {
                cursor.close();
            }
            if (file.exists()) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Video.Media.DATA, filePath);
                return context.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
            } else {
                return null;
            }
        }
    }

    /**
     * Square thumbnail: the width is used for both sides.
     */
    public static byte[] getImageThumbnail(Uri uri, final int width) {
        return getImageThumbnail(uri, width, width);
    }

    /**
     * Fully decodes the file behind the Uri, scales it to exactly width x height without filtering
     * (the aspect ratio is not kept), and returns the result as quality-100 JPEG bytes. It
     * resolves the path with the application context from AndroidAdapter. Any exception returns
     * null, including the one createScaledBitmap throws when decoding produced no bitmap.
     */
    public static byte[] getImageThumbnail(Uri uri, final int width, final int height) {
        FileInputStream is = null;
        Bitmap bitmap = null;
        try {
            is = new FileInputStream(getRealPathFromURI(AndroidAdapter.getContext(), uri, ContentType.IMAGE));
            bitmap = BitmapFactory.decodeStream(is);
            Bitmap resizedBitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            return bos.toByteArray();
        } catch (Exception e) {
            return null;
        } finally {
            closeQuietly(is);
        }

    }

    /**
     * Path inside the type's sent subfolder.
     */
    public static String getPathSent(Context context, ContentType type) {
        return getPath(context, type, true);
    }

    public static String getPath(Context context, ContentType type, boolean toSent) {
        String path = createPath(context, type.getFolder(), toSent) + "/" + getFileName(type) + type.getSurfix();
        try {
            new File(path).createNewFile();
            Uri uri = getUriByFile(context, path, type);
            if (uri == null) {
                Log.d(TAG, "path not valid: " + path);
                path = path.replace("/storage/emulated/0/", "/sdcard/");
                Log.d(TAG, "set path: " + path);
                new File(path).createNewFile();
            }
        } catch (Throwable t) {

        }
        return path;
    }

    /**
     * The two crop types get fixed names, so each new crop overwrites the previous file of that
     * kind. Every other type gets the prefix plus the current millisecond, and two calls in the
     * same millisecond produce the same name.
     */
    private static String getFileName(ContentType type) {
        if (type == ContentType.CROP1) {
            return "AC-cropped_image1";
        }
        if (type == ContentType.CROP2) {
            return "AC-cropped_image2";
        }
        return PRE_FILE_NAME + System.currentTimeMillis();
    }


    /**
     * Spaces in the app name become underscores. Missing directories are created, and the mkdirs
     * result is not checked.
     */
    private static String createPath(Context context, String folderName, boolean toSent) {
        String suffix = "";
        if (toSent) {
            suffix = "/sent";
        }
        String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + context.getString(R.string.desktop_name).replace(" ", "_") + "/" + folderName + suffix;
        File file = new File(path);
        if (!file.exists()) {
            file.mkdirs();
        }
        return path;
    }


    /**
     * Returns the last cached network-provider fix, which is null when the device has none. The
     * platform throws SecurityException when location permission is not granted.
     */
    public static Location getLocation(Context context) {
        LocationManager locationManager = (LocationManager)
                context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        Location location = locationManager.
                getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

        return location;
    }

    /**
     * False for a null Uri or an unresolvable path. Otherwise true only if a file exists at the
     * resolved path.
     */
    public static boolean isUriExists(Uri uri, ContentType type) {
        if (uri == null) {
            return false;
        }
        final String path = getRealPathFromURI(AndroidAdapter.getContext(), uri, type);
        if (path == null) {
            return false;
        }
        return new File(path).exists();
    }

    /**
     * Call with true first to create the file and start recording; this returns null. Then call
     * with false to stop. The false branch relies on recordingFilePath from the earlier start, and
     * it goes on to copy whatever is at that path even if prepare had failed and nothing was
     * recorded.
     */
    public static String onAudioRecord(Context context, boolean start) {
        Log.d(TAG, "onRecord() start: " + start);

        if (start) {
            recordingFilePath = CSUtils.getPathSent(context, ContentType.AUDIO_RECORDING);
            startAudioRecording(recordingFilePath);
            return null;
        } else {
            stopAudioRecording();
            Uri recordingUri = getUriByFile(context, recordingFilePath, ContentType.AUDIO_RECORDING);
            // The finished recording is copied to a new file and the raw file is deleted. The path
            // of the copy is returned. If the copy fails, the raw file is kept and its path returned.
            recordingUri = CSUtils.copyUri(context, recordingUri, ContentType.AUDIO_RECORDING);
            if (recordingUri == null) {
                return recordingFilePath;
            }
            new File(recordingFilePath).delete();
            return CSUtils.getRealPathFromURI(context, recordingUri, ContentType.AUDIO_RECORDING);
        }
    }

    /**
     * Records mono AAC in an MPEG-4 container at 44.1 kHz and 256 kbps. MediaRecorder needs the
     * source, then the output format, and only then the encoder and prepare; reordering these
     * calls makes it throw. If prepare fails, the recorder is released and nulled and the failure
     * is only logged, so the caller is not told.
     */
    private static void startAudioRecording(String filePath) {
        mRecorder = new MediaRecorder();
        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mRecorder.setOutputFile(filePath);
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        mRecorder.setAudioEncodingBitRate(256000);
        mRecorder.setAudioChannels(1);
        mRecorder.setAudioSamplingRate(44100);

        try {
            mRecorder.prepare();
        } catch (IOException e) {
            Log.e(TAG, "prepare() failed");
            mRecorder.release();
            mRecorder = null;
            return;
        }

        // Start recording
        mRecorder.start();
    }

    /**
     * The null check makes a stop without an active recorder do nothing, and nulling afterwards
     * lets a second stop do nothing too.
     */
    private static void stopAudioRecording() {
        if (mRecorder != null) {
            mRecorder.stop();
            mRecorder.release();
            mRecorder = null;
        }
    }

    /**
     * Builds "<standard width>@<height>". The width is capped at the standard size, the height is
     * capped at that width, and the height is scaled by standard / width. With a standard of 750,
     * 600x900 gives width 600, height 600, ratio 1.25 and "750@750"; 1000x500 gives width 750,
     * height 500, ratio 1 and "750@500".
     */
    private static String getWHIMage(Context context, int width, int height) {
        if (width > IMAGE_STANDARD_SIZE) {
            width = IMAGE_STANDARD_SIZE;
        }
        if (height > width) {
            height = width;
        }
        float ratio = (float) IMAGE_STANDARD_SIZE / width;
        int h = (int) (height * ratio);
        return IMAGE_STANDARD_SIZE + "@" + h;
    }

    /**
     * A null Uri does nothing. IMAGE stores the size string from the bounds-only decode. AUDIO,
     * AUDIO_RECORDING and VIDEO store the duration in milliseconds from MediaPlayer. Any failure
     * there, including MediaPlayer.create returning null, deletes the message instead. Other
     * types, including VIDEO_RECORDING, store nothing.
     */
    public static void setExtraInfo(Context context, ContentType type, long messageId, Uri uri) {
        if (uri == null) {
            return;
        }
        if (type == ContentType.IMAGE) {
            BitmapFactory.Options options;
            options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(getRealPathFromURI(context, uri, ContentType.IMAGE), options);

            String str = getWHIMage(context, options.outWidth, options.outHeight);
            Log.d("aaa", "info: " + str);
            XMPPAttachedMessageTable.getInstance().setExtrainfo(messageId, str);
        } else if (type == ContentType.AUDIO || type == ContentType.AUDIO_RECORDING || type == ContentType.VIDEO) {
            try {

                MediaPlayer mp = MediaPlayer.create(context, uri);
                String duration = String.valueOf(mp.getDuration());

                // Video appends to what is already stored rather than replacing it, so "750@500"
                // becomes "750@500@12000" for a 12-second clip.
                if (type == ContentType.VIDEO) {
                    String time = XMPPAttachedMessageTable.getInstance().getExtraInfo(messageId);
                    time += "@" + duration;
                    XMPPAttachedMessageTable.getInstance().setExtrainfo(messageId, time);
                } else {
                    XMPPAttachedMessageTable.getInstance().setExtrainfo(messageId, duration);
                }
                mp.release();
            } catch (Throwable t) {
                Log.d(TAG, "delete message: " + t.getMessage());
                XMPPMessagesTable.getInstance().deleteMessage(messageId);
            }
        }
    }

    /**
     * Stores the vCard text unchanged as the message's extra info.
     */
    public static void setVcardInfo(long messageId, String vcardString) {
        XMPPAttachedMessageTable.getInstance().setExtrainfo(messageId, vcardString);
    }

    public static void setLocationInfo(long messageId, double lat, double lng) {
        String str = "20@20@" + lat + "@" + lng;
        XMPPAttachedMessageTable.getInstance().setExtrainfo(messageId, str);
    }

    /**
     * Reads the bounds of the file behind the Uri and asks for a thumbnail a quarter of each side,
     * so 1280x720 gives 320x180. If the bounds are not read, the sizes divide down to 0,
     * createScaledBitmap rejects them, and the result is null.
     */
    public static byte[] fixVideoThumbnail(Context context, Uri uri) {
        BitmapFactory.Options options;
        options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(getRealPathFromURI(context, uri, ContentType.IMAGE), options);
        int width = options.outWidth;
        int height = options.outHeight;
        return CSUtils.getImageThumbnail(uri, width / 4, height / 4);
    }

    public static String getRecordingTimerStr(int counter) {
        return getRecordingTimerStr(counter, null);
    }


    /**
     * The counter is in seconds, and both fields are zero-padded to two digits. Minutes are not
     * capped at 59: 125 gives "02:05" and 3725 gives "62:05". A non-null timeOfDay is put in
     * front, separated by a space.
     */
    public static String getRecordingTimerStr(int counter, String timeOfDay) {
        String str;
        int minutes = counter / 60;
        int seconds = counter % 60;
        if (minutes < 10) {
            if (seconds < 10)
                str = "0" + minutes + ":0" + seconds;
            else
                str = "0" + minutes + ":" + seconds;
        } else {
            if (seconds < 10)
                str = minutes + ":0" + seconds;
            else
                str = minutes + ":" + seconds;
        }
        if (timeOfDay != null) {
            str = timeOfDay + " " + str;
        }
        return str;
    }

    public static void shareFile(Context context, Uri uri, ContentType type) {
        Intent share = new Intent();
        share.setAction(Intent.ACTION_SEND);
        share.putExtra(Intent.EXTRA_STREAM, uri);
        String format = type.getShareType() + "/*";
        share.setType(format);
        context.startActivity(share);
    }

    /**
     * A null type counts as IMAGE. For image and audio document Uris, it first tries the
     * volume-based path from getRealPathFromURIExternal. If that fails, only the media documents
     * authority is queried by the numeric id after the colon; other authorities leave the cursor
     * null. Non-document Uris, and all video Uris, query their DATA column directly. If no path
     * comes out, it tries getRealPathByUriKitKat and then the Uri's own path part. Because
     * getUriByFile is called at the end, resolving a path can also insert a MediaStore row for it.
     */
    public static String getRealPathFromURI(Context context, Uri contentUri, ContentType type) {
        Cursor cursor = null;
        String path = null;
        int column_index = 0;
        try {
            try {
                if (type == null) {
                    type = ContentType.IMAGE;
                }
                String[] proj = null;
                switch (type) {
                    case IMAGE:
                    case LOCATION:
                        Log.d(TAG, "DoC: " + DocumentsContract.isDocumentUri(context, contentUri));
                        if (DocumentsContract.isDocumentUri(context, contentUri)) {
                            Log.d(TAG, "auth: " + contentUri.getAuthority());

                            String externalPath = getRealPathFromURIExternal(context, contentUri);
                            Log.d(TAG, "external path: " + externalPath);
                            if (externalPath != null) {
                                return externalPath;
                            }
                            // Any other document authority leaves cursor null. Reading it below
                            // then throws, which is logged, and the fallbacks take over.
                            if (!contentUri.getAuthority().equals("com.android.providers.media.documents")) {
                                break;
                            }
                            try {
                                String docId = DocumentsContract.getDocumentId(contentUri);
                                String selection = MediaStore.Images.Media._ID + "=?";
                                // A media document id looks like "image:42"; the part after the
                                // colon is the MediaStore _id.
                                String[] selectionArgs = new String[]{docId.split(":")[1]};
                                Log.d(TAG, "selection: " + selection);
                                String[] projection = {MediaStore.Images.Media.DATA};
                                cursor = context.getContentResolver().
                                        query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, null);
                                column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                            } catch (Throwable t) {
                                Log.e(TAG, "doc error", t);
                            }
                        } else {
                            proj = new String[]{MediaStore.Images.Media.DATA};
                            cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
                            column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                        }
                        break;
                    case AUDIO:
                    case AUDIO_RECORDING:
                        Log.d(TAG, "DoC: " + DocumentsContract.isDocumentUri(context, contentUri));
                        if (DocumentsContract.isDocumentUri(context, contentUri)) {
                            String externalPath = getRealPathFromURIExternal(context, contentUri);
                            Log.d(TAG, "external path: " + externalPath);
                            if (externalPath != null) {
                                return externalPath;
                            }
                            Log.d(TAG, "auth: " + contentUri.getAuthority());
                            if (!contentUri.getAuthority().equals("com.android.providers.media.documents")) {
                                break;
                            }

                            try {
                                String docId = DocumentsContract.getDocumentId(contentUri);
                                String selection = MediaStore.Audio.Media._ID + "=?";
                                String[] selectionArgs = new String[]{docId.split(":")[1]};
                                Log.d(TAG, "selection: " + selection);
                                String[] projection = {MediaStore.Audio.Media.DATA};
                                cursor = context.getContentResolver().
                                        query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, null);
                                column_index = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
                            } catch (Throwable t) {
                                Log.e(TAG, "doc error", t);
                            }
                        } else {
                            proj = new String[]{MediaStore.Audio.Media.DATA};
                            cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
                            column_index = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
                        }
                        break;

                    case VIDEO:
                    case VIDEO_RECORDING:
                        proj = new String[]{MediaStore.Video.Media.DATA};
                        cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
                        column_index = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
                        break;
                    default:
                        break;
                }
                // moveToFirst is not checked. On an empty cursor getString throws, which is caught
                // here, and path stays null for the fallbacks.
                try {
                    cursor.moveToFirst();
                    path = cursor.getString(column_index);
                } catch (Throwable t) {
                    Log.e(TAG, "cursor error", t);
                }
                Log.d(TAG, "path1: " + path);
                if (path == null) {
                    try {
                        path = getRealPathByUriKitKat(context, contentUri);
                    } catch (Throwable t) {
                    }
                    Log.d(TAG, "path2: " + path);
                    if (path == null) {
                        path = contentUri.getPath();
                        Log.d(TAG, "path3: " + path);
                    }

                }
                // This call is made for its side effect of registering the file. The /sdcard/
                // rewrite runs only when it returns null.
                Uri pathUri = getUriByFile(context, path, type);
                if (pathUri == null) {
                    path = path.replace("/storage/emulated/0/", "/sdcard/");
                }

            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return path;
        } catch (Throwable t) {
            // Fall back to the path part of the uri
            try {
                // If the Uri's path part is also null, new File throws and the method returns
                // null.
                File file = new File(contentUri.getPath());
                return file.getPath();
            } catch (Throwable t1) {
                return null;
            }
        }
    }

    /**
     * Turns a document id of the form "<volume>:<relative path>" into a filesystem path.
     * "primary:DCIM/a.jpg" becomes <external storage>/DCIM/a.jpg. For other volumes it uses the
     * second external media directory when there is more than one, and returns null when there is
     * only one. Ids without a colon, directories without "Android", and non-document Uris all
     * throw; the error is logged and null is returned.
     */
    public static String getRealPathFromURIExternal(Context context, Uri uri) {
        try {
            String docId = DocumentsContract.getDocumentId(uri);
            String[] split = docId.split(":");
            String type = split[0];
            String fullPath = null;
            if ("primary".equalsIgnoreCase(type)) {
                return Environment.getExternalStorageDirectory() + "/" + split[1];
            } else {
                // On API 19 and lower, the volume name is placed directly under /storage/.
                if (Build.VERSION.SDK_INT > 19) {
                    // Storage root is the part of the secondary media dir before "Android"
                    File[] mFileList = context.getExternalMediaDirs();
                    if (mFileList.length > 1) {
                        String file = mFileList[1].getAbsolutePath();
                        int index = file.indexOf("Android");
                        fullPath = file.substring(0, index) + split[1];
                    }
                } else {
                    fullPath = "/storage/" + type + "/" + split[1];
                }
            }
            return fullPath;
        } catch (Throwable t) {
            Log.e(TAG, "getRealPathFromURIExternal error: ", t);
        }
        return null;
    }

    /**
     * Reads column 0 of the Uri's first row and keeps the text after the last colon, then looks up
     * the DATA column of that id in the images collection, whatever the content type. A null
     * cursor, an empty result or a missing column throws to the caller, which ignores the failure.
     */
    private static String getRealPathByUriKitKat(Context context, Uri contentUri) {
        Cursor cursor = context.getContentResolver().query(contentUri, null, null, null, null);
        cursor.moveToFirst();
        String document_id = cursor.getString(0);
        document_id = document_id.substring(document_id.lastIndexOf(":") + 1);
        cursor.close();

        cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, MediaStore.Images.Media._ID + " = ? ", new String[]{document_id}, null);
        cursor.moveToFirst();
        String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
        cursor.close();

        return path;
    }

    // url = file path or whatever suitable URL you want.
    public static String getMimeType(String url) {
        // Example: "clip.mp3" gives extension mp3, MIME type audio/mpeg, and "AUDIO". A string
        // with no dot gives "OTHER". The last dot anywhere in the string is used, so a dotted
        // directory name followed by an extensionless file name yields a bogus extension.
        String type = null;
        if (url.lastIndexOf(".") != -1) {
            String extension = url.substring(url.lastIndexOf(".") + 1);
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            type = mime.getMimeTypeFromExtension(extension);
            // The platform map is tried first, so the fallback table only decides extensions the
            // platform does not know.
            if (type == null) {  // mime extraction didn't work -- use the fallback table
                type = getMimeTypeFallback(extension);
            }
        }
        String retType = "OTHER";
        if (type != null) {
            retType = type.split("/")[0].toUpperCase();

        }
        Log.d(TAG, "mimetype: " + retType);
        return retType;
    }


    private static String getMimeTypeFallback(String extension) {
        if(extension.equalsIgnoreCase("mp3"))
            return "audio/mpeg";

        if(extension.equalsIgnoreCase("aac"))
            return "AUDIO_RECORDING/aac";

        if(extension.equalsIgnoreCase("mp4a"))
            return "AUDIO_RECORDING/mp4a";

        if(extension.equalsIgnoreCase("wav"))
            return "audio/wav";

        if(extension.equalsIgnoreCase("ogg"))
            return "audio/ogg";

        if(extension.equalsIgnoreCase("mid"))
            return "audio/midi";

        if(extension.equalsIgnoreCase("midi"))
            return "audio/midi";

        if(extension.equalsIgnoreCase("wma"))
            return "audio/x-ms-wma";
        // ============ VIDEO FILES ==============
        if(extension.equalsIgnoreCase("mp4"))
            return "video/mp4";

        if(extension.equalsIgnoreCase("mov"))
            return "video/mp4";

        if(extension.equalsIgnoreCase("avi"))
            return "video/x-msvideo";

        if(extension.equalsIgnoreCase("wmv"))
            return "video/x-ms-wmv";

        // ============ IMAGE FILES ==============
        if(extension.equalsIgnoreCase("png"))
            return "image/png";

        if(extension.equalsIgnoreCase("jpg"))
            return "image/jpeg";

        if(extension.equalsIgnoreCase("jpe"))
            return "image/jpeg";

        if(extension.equalsIgnoreCase("jpeg"))
            return "image/jpeg";

        if(extension.equalsIgnoreCase("gif"))
            return "image/gif";

        // ============ TEXT FILES ==============
        if(extension.equalsIgnoreCase("xml"))
            return "text/xml"; //XML document

        if(extension.equalsIgnoreCase("txt"))
            return "text/plain";

        if(extension.equalsIgnoreCase("cfg"))
            return "text/plain";

        if(extension.equalsIgnoreCase("csv"))
            return "text/plain";

        if(extension.equalsIgnoreCase("conf"))
            return "text/plain";

        if(extension.equalsIgnoreCase("rc"))
            return "text/plain";

        if(extension.equalsIgnoreCase("htm"))
            return "text/html";

        if(extension.equalsIgnoreCase("html"))
            return "text/html";

        // ============ BINARY FILES ==============
        if(extension.equalsIgnoreCase("pdf"))
            return "application/pdf"; //PDF file

        if(extension.equalsIgnoreCase("apk"))
            return "application/vnd.android.package-archive"; // Android installable

        return "*/*";
    }

    /**
     * The contact must exist for the entity, or the first line throws. The message id from
     * addOutgoingCSTmpMessage keys both the location extra info and the upload. The upload sends
     * the image behind oldUri plus "lat@lng", and the message list is told about the change last.
     */
    public static void sendLocation(Context context, Uri oldUri, double lat, double lng, String entity) {
        XMPPContact contact = XMPPContactsTable.getInstance().getContact(entity);
        long messageId = XMPPAdapter.getInstance().getMessageList().addOutgoingCSTmpMessage(contact.getJID(), "", contact.isGroup, oldUri, ContentType.LOCATION);
        CSUtils.setLocationInfo(messageId, lat, lng);
        String oldPath = CSUtils.getRealPathFromURI(context, oldUri, ContentType.IMAGE);
        CSHandler.getInstanec().uploadContent(oldPath, contact.getJID(), contact.isGroup, "", messageId, ContentType.LOCATION, lat + "@" + lng);
        XMPPAdapter.getInstance().getMessageList().messageListChanged(contact.getJID(), true);
    }


    /**
     * Collects the primary and then the secondary server, each only when its IP attribute is
     * non-null, so the list order gives the primary first place. If neither is configured, it
     * falls back to the address and port from resources. Integer.parseInt throws if that port
     * resource is not a number.
     */
    public static void initCS(Context context) {
        final CmsAttributeWrapper cmmsAttributeWrapper = CmsAttributeWrapper.getInstance();
        final List<IPHolder> ipHolderList = new ArrayList<>();
        if (cmmsAttributeWrapper.getString(CmsCmmsAttribute.CONTENT_SHARING_PRIMARY_IP) != null) {
            ipHolderList.add(new IPHolder(
                    cmmsAttributeWrapper.getString(CmsCmmsAttribute.CONTENT_SHARING_PRIMARY_IP),
                    cmmsAttributeWrapper.getInt(CmsCmmsAttribute.CONTENT_SHARING_PRIMARY_PORT)
            ));
        }
        if (cmmsAttributeWrapper.getString(CmsCmmsAttribute.CONTENT_SHARING_SECONDARY_IP) != null) {
            ipHolderList.add(new IPHolder(
                    cmmsAttributeWrapper.getString(CmsCmmsAttribute.CONTENT_SHARING_SECONDARY_IP),
                    cmmsAttributeWrapper.getInt(CmsCmmsAttribute.CONTENT_SHARING_SECONDARY_PORT)
            ));
        }
        if (ipHolderList.isEmpty()) {
            ipHolderList.add(new IPHolder(
                    context.getString(R.string.content_sharing_url),
                    Integer.parseInt(context.getString(R.string.content_sharing_port))
            ));
        }
        CSManager.getInstanec().init(context.getString(R.string.content_sharing_end_point), ipHolderList, CmmsApi.getUserName(), CmmsApi.getPassword());
    }

    /**
     * Reads the whole stream into memory in 1 KB chunks and returns it unscaled. Any failure,
     * including a null stream from the resolver, returns null.
     */
    public static byte[] UriToThumbnail(Context context, Uri uri) {
        InputStream in = null;
        try {
            in = context.getContentResolver().openInputStream(uri);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            int nRead;
            byte[] data = new byte[1024];
            while ((nRead = in.read(data)) != -1) {
                bos.write(data, 0, nRead);
            }
            return bos.toByteArray();
        } catch (Throwable t) {
            return null;
        } finally {
            closeQuietly(in);
        }
    }

    /**
     * Content sharing counts as enabled only when both the content-sharing attribute and storage
     * permission are true; the permission is always checked first.
     */
    public static boolean CSEnable() {
        final boolean permission = PermissionManager.getInstance().checkPermission(PermissionManagerType.STORAGE);
        final boolean userSettingEnabled = CmsAttributeWrapper.getInstance().getBoolean(CmsCmmsAttribute.CONTENT_SHARING_ENABLE);
        return userSettingEnabled && permission;
    }
}
