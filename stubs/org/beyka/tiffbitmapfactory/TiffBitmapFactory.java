/*
 * Stand-in for Android-TiffBitmapFactory's TiffBitmapFactory (org.beyka.tiffbitmapfactory): that library wraps a
 * native libtiff built for Android, which no registry here serves and which can't run on this host. This one hands
 * on to the JDK's own TIFF plugin (javax.imageio) and returns the page as an ARGB_8888 android.graphics.Bitmap.
 */
package org.beyka.tiffbitmapfactory;

import android.graphics.Bitmap;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.plugins.tiff.BaselineTIFFTagSet;
import javax.imageio.plugins.tiff.TIFFDirectory;
import javax.imageio.plugins.tiff.TIFFField;
import javax.imageio.stream.ImageInputStream;

public class TiffBitmapFactory {

    public static class Options {
        /** Fill the out fields only; decodeFile returns null. */
        public boolean inJustDecodeBounds;
        /** The page to decode, 0-based. */
        public int inDirectoryNumber;
        /** Each side of the bitmap is that of the page divided by this. */
        public int inSampleSize = 1;
        /** Bytes a decoded bitmap may take; a larger one fails. 0 sets no limit. */
        public long inAvailableMemory;

        public int outWidth;
        public int outHeight;
        public int outDirectoryCount;
        public CompressionScheme outCompressionScheme;
        public float outXResolution;
        public float outYResolution;
        public int outBitsPerSample;
        public String outCopyright;
        public String outSoftware;
        public String outDatetime;
    }

    /** Page inDirectoryNumber of the file, or null when it can't be decoded (or only its bounds were asked for). */
    public static Bitmap decodeFile(File file, Options options) {
        ImageReader reader = ImageIO.getImageReadersByFormatName("tiff").next();
        try (ImageInputStream in = ImageIO.createImageInputStream(file)) {
            if (in == null) {
                return null;
            }
            reader.setInput(in);
            int page = options.inDirectoryNumber;
            options.outDirectoryCount = reader.getNumImages(true);
            options.outWidth = reader.getWidth(page);
            options.outHeight = reader.getHeight(page);
            readTags(TIFFDirectory.createFromMetadata(reader.getImageMetadata(page)), options);
            if (options.inJustDecodeBounds) {
                return null;
            }

            int sample = Math.max(1, options.inSampleSize);
            int width = (options.outWidth + sample - 1) / sample;
            int height = (options.outHeight + sample - 1) / sample;
            if (options.inAvailableMemory > 0 && 4L * width * height > options.inAvailableMemory) {
                return null;
            }
            ImageReadParam param = reader.getDefaultReadParam();
            param.setSourceSubsampling(sample, sample, 0, 0);
            BufferedImage image = reader.read(page, param);
            int[] pixels = image.getRGB(0, 0, width, height, null, 0, width);
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            return bitmap;
        } catch (IOException | RuntimeException e) {
            return null;
        } finally {
            reader.dispose();
        }
    }

    private static void readTags(TIFFDirectory directory, Options options) {
        TIFFField compression = directory.getTIFFField(BaselineTIFFTagSet.TAG_COMPRESSION);
        options.outCompressionScheme = compression == null ? CompressionScheme.NONE
                : CompressionScheme.fromCode(compression.getAsInt(0));
        options.outXResolution = floatTag(directory, BaselineTIFFTagSet.TAG_X_RESOLUTION);
        options.outYResolution = floatTag(directory, BaselineTIFFTagSet.TAG_Y_RESOLUTION);
        options.outBitsPerSample = (int) floatTag(directory, BaselineTIFFTagSet.TAG_BITS_PER_SAMPLE);
        options.outCopyright = stringTag(directory, BaselineTIFFTagSet.TAG_COPYRIGHT);
        options.outSoftware = stringTag(directory, BaselineTIFFTagSet.TAG_SOFTWARE);
        options.outDatetime = stringTag(directory, BaselineTIFFTagSet.TAG_DATE_TIME);
    }

    private static float floatTag(TIFFDirectory directory, int tag) {
        TIFFField field = directory.getTIFFField(tag);
        return field == null ? 0 : field.getAsFloat(0);
    }

    private static String stringTag(TIFFDirectory directory, int tag) {
        TIFFField field = directory.getTIFFField(tag);
        return field == null ? null : field.getAsString(0);
    }
}
