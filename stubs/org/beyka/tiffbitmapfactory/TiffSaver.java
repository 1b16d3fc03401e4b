/*
 * Stand-in for Android-TiffBitmapFactory's TiffSaver (org.beyka.tiffbitmapfactory), whose native libtiff no registry
 * here serves: writes an android.graphics.Bitmap as a TIFF page through the JDK's own TIFF plugin (javax.imageio),
 * with the chosen compression and the Orientation, Artist and Copyright tags.
 */
package org.beyka.tiffbitmapfactory;

import android.graphics.Bitmap;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.plugins.tiff.BaselineTIFFTagSet;
import javax.imageio.plugins.tiff.TIFFDirectory;
import javax.imageio.plugins.tiff.TIFFField;
import javax.imageio.plugins.tiff.TIFFTag;
import javax.imageio.stream.FileImageOutputStream;
import javax.imageio.stream.ImageOutputStream;

public class TiffSaver {

    public static class SaveOptions {
        public CompressionScheme compressionScheme = CompressionScheme.NONE;
        /** Written to the Orientation tag when set. */
        public Orientation orientation;
        /** Written to the Artist tag when set. */
        public String author;
        public String copyright;
    }

    /** Writes the bitmap as a one-page TIFF, replacing the file. */
    public static boolean saveBitmap(String destination, Bitmap bitmap, SaveOptions options) {
        return write(new File(destination), bitmap, options, false);
    }

    /** Adds the bitmap as a page after the file's last one; a missing or empty file is started. */
    public static boolean appendBitmap(String destination, Bitmap bitmap, SaveOptions options) {
        File file = new File(destination);
        return write(file, bitmap, options, file.length() > 0);
    }

    private static boolean write(File file, Bitmap bitmap, SaveOptions options, boolean append) {
        if (bitmap == null) {
            return false;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        image.setRGB(0, 0, width, height, pixels, 0, width);

        ImageWriter writer = ImageIO.getImageWritersByFormatName("tiff").next();
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            if (!append) {
                raf.setLength(0);
            }
            ImageWriteParam param = writer.getDefaultWriteParam();
            if (options.compressionScheme == CompressionScheme.NONE) {
                param.setCompressionMode(ImageWriteParam.MODE_DISABLED);
            } else {
                param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
                param.setCompressionType(options.compressionScheme.writerName);
            }
            IIOImage page = new IIOImage(image, null, tags(writer, image, param, options));
            try (ImageOutputStream out = new FileImageOutputStream(raf)) {
                writer.setOutput(out);
                if (append) {
                    writer.writeInsert(-1, page, param);
                } else {
                    writer.write(null, page, param);
                }
            }
            return true;
        } catch (IOException | RuntimeException e) {
            return false;
        } finally {
            writer.dispose();
        }
    }

    private static IIOMetadata tags(ImageWriter writer, BufferedImage image, ImageWriteParam param, SaveOptions options)
            throws IOException {
        TIFFDirectory directory = TIFFDirectory.createFromMetadata(
                writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(image), param));
        BaselineTIFFTagSet baseline = BaselineTIFFTagSet.getInstance();
        if (options.orientation != null) {
            directory.addTIFFField(new TIFFField(baseline.getTag(BaselineTIFFTagSet.TAG_ORIENTATION),
                    TIFFTag.TIFF_SHORT, 1, new char[]{(char) options.orientation.code}));
        }
        if (options.author != null) {
            directory.addTIFFField(new TIFFField(baseline.getTag(BaselineTIFFTagSet.TAG_ARTIST),
                    TIFFTag.TIFF_ASCII, 1, new String[]{options.author}));
        }
        if (options.copyright != null) {
            directory.addTIFFField(new TIFFField(baseline.getTag(BaselineTIFFTagSet.TAG_COPYRIGHT),
                    TIFFTag.TIFF_ASCII, 1, new String[]{options.copyright}));
        }
        return directory.getAsMetadata();
    }
}
