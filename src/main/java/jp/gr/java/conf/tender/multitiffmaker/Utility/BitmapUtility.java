/*
 * Decodes a TIFF file into a Bitmap, retrying at half the resolution each time decoding fails, up
 * to a given number of retries.
 */
package jp.gr.java.conf.tender.multitiffmaker.Utility;

import android.graphics.Bitmap;

import java.io.File;

import org.beyka.tiffbitmapfactory.TiffBitmapFactory;

public class BitmapUtility {
    public static Bitmap getBitmap(File file, TiffBitmapFactory.Options options, int tryNum){

        Bitmap bmp;
        try {
            bmp = TiffBitmapFactory.decodeFile(file, options);
            // A null bitmap is treated as out of memory unless only the bounds were asked for,
            // where a null result is expected.
            if(bmp == null && !options.inJustDecodeBounds) {
                throw new OutOfMemoryError("memory error");
            }
        }catch (Exception e){
            if(tryNum == 0){
                return null;
            }
            // Doubling inSampleSize halves each dimension, and options is changed in place.
            // Starting at 1 with tryNum 2, it tries 1, 2 and 4, then returns null.
            options.inSampleSize  *= 2;
            bmp = getBitmap(file, options, tryNum - 1);
        }catch(OutOfMemoryError e) {
            if (tryNum == 0) {
                return null;
            }
            options.inSampleSize *= 2;
            bmp = getBitmap(file, options, tryNum - 1);
        }
        return bmp;
    }
}
