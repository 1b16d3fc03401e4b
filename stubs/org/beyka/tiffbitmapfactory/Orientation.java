/*
 * Stand-in for Android-TiffBitmapFactory's Orientation (org.beyka.tiffbitmapfactory), which no registry here serves:
 * the TIFF Orientation tag's value that the app writes.
 */
package org.beyka.tiffbitmapfactory;

public enum Orientation {
    LEFT_TOP(5);

    final int code;

    Orientation(int code) {
        this.code = code;
    }
}
