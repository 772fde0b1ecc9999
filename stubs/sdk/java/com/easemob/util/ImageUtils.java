// Stand-in for the Easemob chat SDK's ImageUtils: decoding a picture file at a reduced size, and where a picture's
// thumbnail is kept.
package com.easemob.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

public class ImageUtils {

    /** The picture at path, halved while it stays at least reqWidth x reqHeight. */
    public static Bitmap decodeScaleImage(String path, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sampleSize = 1;
        while (options.outWidth / (sampleSize * 2) >= reqWidth && options.outHeight / (sampleSize * 2) >= reqHeight)
            sampleSize *= 2;
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(path, options);
    }

    /** The thumbnail of the picture at path: "th" and its name, in its folder. */
    public static String getThumbnailImagePath(String path) {
        File file = new File(path);
        return new File(file.getParent(), "th" + file.getName()).getPath();
    }
}
