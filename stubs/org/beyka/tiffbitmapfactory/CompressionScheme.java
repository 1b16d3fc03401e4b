/*
 * Stand-in for Android-TiffBitmapFactory's CompressionScheme (org.beyka.tiffbitmapfactory), which no registry here
 * serves: the TIFF Compression tag's values, each with the name under which the JDK's TIFF writer makes it.
 */
package org.beyka.tiffbitmapfactory;

public enum CompressionScheme {
    NONE(1, null),
    CCITTRLE(2, "CCITT RLE"),
    CCITTFAX3(3, "CCITT T.4"),
    CCITTFAX4(4, "CCITT T.6"),
    LZW(5, "LZW"),
    OJPEG(6, null),
    JPEG(7, "JPEG"),
    ADOBE_DEFLATE(8, "ZLib"),
    PACKBITS(32773, "PackBits"),
    DEFLATE(32946, "Deflate");

    final int code;
    final String writerName;

    CompressionScheme(int code, String writerName) {
        this.code = code;
        this.writerName = writerName;
    }

    /** The scheme of a Compression tag value, or null for a value that TIFF doesn't name. */
    static CompressionScheme fromCode(int code) {
        for (CompressionScheme scheme : values()) {
            if (scheme.code == code) {
                return scheme;
            }
        }
        return null;
    }
}
