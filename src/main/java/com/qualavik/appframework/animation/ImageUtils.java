/*
 * Decodes bitmaps from bytes, files, content URIs, URLs and the media store, and rotates, saves
 * and geotags them; stream and file failures become a null or false result, not an exception.
 */
package com.qualavik.appframework.animation;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.location.Location;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Bitmap decoding, rotation and saving. Every loader returns null when the image can't be read.
 */
public class ImageUtils {

    /**
     * inSampleSize keeps one pixel in N along each side; the decoder rounds values that aren't
     * powers of two down.
     */
    static BitmapFactory.Options sampleOptions(int sample) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        return options;
    }

    public static Bitmap createImageFromBuffer(byte[] data, int sample) {
        return BitmapFactory.decodeByteArray(data, 0, data.length, sampleOptions(sample));
    }

    public static Bitmap createImageFromFile(String path) {
        return createImageFromFile(path, 1);
    }

    /**
     * denominator 2 gives half the width and half the height.
     */
    public static Bitmap createImageFromFile(String path, int denominator) {
        return BitmapFactory.decodeFile(path, sampleOptions(denominator));
    }

    /**
     * The largest power-of-two sample that keeps the width at reqWidth or more.
     */
    public static Bitmap decodeBitmapFromUri(Context context, Uri uri, int reqWidth) {
        ContentResolver resolver = context.getContentResolver();
        InputStream is = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // A bounds-only pass fills outWidth without allocating pixels, so the sample can be
            // chosen before the real decode.
            options.inJustDecodeBounds = true;
            is = resolver.openInputStream(uri);
            BitmapFactory.decodeStream(is, null, options);
            // The first stream has been read, so the uri is opened again for the second pass.
            is.close();

            int sample = 1;
            // Doubles while the halved width still reaches reqWidth: 4000 wide with reqWidth 900
            // tries 2000, 1000, then stops at 500, giving sample 4; reqWidth 0 or less keeps
            // sample 1.
            while (reqWidth > 0 && options.outWidth / (sample * 2) >= reqWidth)
                sample *= 2;
            is = resolver.openInputStream(uri);
            return BitmapFactory.decodeStream(is, null, sampleOptions(sample));
        } catch (IOException e) {
            // FileNotFoundException from openInputStream is an IOException, so a missing uri also
            // gives null.
            return null;
        } finally {
            FileUtils.safeCloseInputStream(is);
        }
    }

    public static Bitmap loadFromUrl(String url) {
        InputStream is = null;
        try {
            // No timeouts are set here; an error status makes getInputStream throw an IOException,
            // which gives null.
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            is = conn.getInputStream();
            return BitmapFactory.decodeStream(is);
        } catch (IOException e) {
            return null;
        } finally {
            FileUtils.safeCloseInputStream(is);
        }
    }

    /**
     * The media store's thumbnail of an image or video: MINI_KIND when mini, else MICRO_KIND.
     */
    public static Bitmap loadThumbnail(boolean isVideo, long mediaId, ContentResolver resolver, boolean mini) {
        // The Images kind constants also serve videos: both thumbnail classes define MINI_KIND and
        // MICRO_KIND with equal values.
        int kind = mini ? MediaStore.Images.Thumbnails.MINI_KIND : MediaStore.Images.Thumbnails.MICRO_KIND;
        if (isVideo)
            return MediaStore.Video.Thumbnails.getThumbnail(resolver, mediaId, kind, null);
        return MediaStore.Images.Thumbnails.getThumbnail(resolver, mediaId, kind, null);
    }

    /**
     * Turns the bitmap upright for an EXIF orientation value.
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, int exifOrientation) {
        // Only the three pure turns are handled; mirrored and normal orientations fall to default
        // and come back unchanged.
        switch (exifOrientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return rotateImage(bitmap, 90, false);
            case ExifInterface.ORIENTATION_ROTATE_180:
                return rotateImage(bitmap, 180, false);
            case ExifInterface.ORIENTATION_ROTATE_270:
                return rotateImage(bitmap, 270, false);
            default:
                return bitmap;
        }
    }

    /**
     * Rotates clockwise by angle, then mirrors left to right when flip. Returns the same bitmap
     * when there is nothing to do.
     */
    public static Bitmap rotateImage(Bitmap bitmap, int angle, boolean flip) {
        // A whole turn such as 360 or -360 without flip returns the same object, not a copy.
        if (angle % 360 == 0 && !flip)
            return bitmap;
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        if (flip)
            matrix.postScale(-1, 1);
        // The output takes the transformed bounds, so 90 degrees swaps width and height; filter
        // smooths the resampling.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    public static boolean saveBitmapToJpg(Bitmap bitmap, String path, int quality) {
        FileOutputStream os = null;
        try {
            os = new FileOutputStream(path);
            // quality runs 0 to 100; compress returns false when encoding fails, and the stream is
            // closed either way.
            return bitmap.compress(Bitmap.CompressFormat.JPEG, quality, os);
        } catch (IOException e) {
            return false;
        } finally {
            FileUtils.safeCloseOutputStream(os);
        }
    }

    static String toExifDms(double degrees) {
        degrees = Math.abs(degrees);
        int d = (int) degrees;
        double minutes = (degrees - d) * 60;
        int m = (int) minutes;
        int s = (int) Math.round((minutes - m) * 60 * 1000);
        // EXIF rationals with the sign dropped: 127.0001 gives 127 degrees, 0.006 minutes so m is
        // 0, and 0.36 seconds, written as 127/1,0/1,360/1000.
        return d + "/1," + m + "/1," + s + "/1000";
    }

    public static boolean writeLocationEXIF(String path, Location location) {
        try {
            ExifInterface exif = new ExifInterface(path);
            exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, toExifDms(location.getLatitude()));
            exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, location.getLatitude() >= 0 ? "N" : "S");
            exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, toExifDms(location.getLongitude()));
            exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, location.getLongitude() >= 0 ? "E" : "W");
            exif.saveAttributes();
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
