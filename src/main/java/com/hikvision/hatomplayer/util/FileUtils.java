/*
 * Turns JPEGData into files. createMediaFile makes missing parent folders and an empty file; one
 * writer saves the JPEG bytes as they are, the other a reduced, re-encoded copy.
 */
package com.hikvision.hatomplayer.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.hikvision.hatomplayer.core.JPEGData;
import com.hikvision.hatomplayer.log.LogUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtils {
    // A thumbnail is this many times smaller than the picture on each side.
    private static final int THUMBNAIL_SCALE = 4;

    public static File createMediaFile(String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        File file = new File(path);
        // getAbsoluteFile resolves a relative path first, so a bare file name still has a parent
        // folder.
        File folder = file.getAbsoluteFile().getParentFile();
        try {
            // An existing file is reused; a path naming a directory fails both isFile and
            // createNewFile, so it gives null.
            if (folder != null && (folder.isDirectory() || folder.mkdirs())
                    && (file.isFile() || file.createNewFile())) {
                return file;
            }
        } catch (IOException e) {
            LogUtil.error("createMediaFile failed: " + e);
        }
        return null;
    }

    public static boolean createPictureFile(String path, JPEGData jpegData) {
        File file = createMediaFile(path);
        if (file == null) {
            return false;
        }
        // Opening the stream truncates an existing file, then only the first size bytes are
        // written.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(jpegData.data, 0, jpegData.size);
            return true;
        } catch (IOException e) {
            LogUtil.error("createPictureFile failed: " + e);
            return false;
        }
    }

    public static boolean createThumbnailFile(String path, JPEGData jpegData) {
        File file = createMediaFile(path);
        if (file == null) {
            return false;
        }
        Bitmap picture = BitmapFactory.decodeByteArray(jpegData.data, 0, jpegData.size);
        // Bytes that don't decode give false, leaving the file created above in place.
        if (picture == null) {
            return false;
        }
        // Each side is divided by 4 and kept at least 1: 1920×1080 becomes 480×270, and 3×3
        // becomes 1×1.
        Bitmap thumbnail = Bitmap.createScaledBitmap(picture, Math.max(1, picture.getWidth() / THUMBNAIL_SCALE),
                Math.max(1, picture.getHeight() / THUMBNAIL_SCALE), true);
        try (FileOutputStream out = new FileOutputStream(file)) {
            return thumbnail.compress(Bitmap.CompressFormat.JPEG, 80, out);
        } catch (IOException e) {
            LogUtil.error("createThumbnailFile failed: " + e);
            return false;
        }
    }
}
