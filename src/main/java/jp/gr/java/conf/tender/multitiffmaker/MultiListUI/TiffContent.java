/*
 * Holds the page type used by the list screen: each TiffItem wraps one decoded page bitmap. The
 * static ITEMS list and ITEM_MAP are shared by the whole process.
 */
package jp.gr.java.conf.tender.multitiffmaker.MultiListUI;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TiffContent {

    public static final List<TiffItem> ITEMS = new ArrayList<TiffItem>();

    public static final Map<String, TiffItem> ITEM_MAP = new HashMap<String, TiffItem>();

    private static final int COUNT = 25;

    private static String makeDetails(int position) {
        StringBuilder builder = new StringBuilder();
        builder.append("Details about Item: ").append(position);
        for (int i = 0; i < position; i++) {
            builder.append("\nMore details information here.");
        }
        return builder.toString();
    }

    /**
     * A page as displayed and saved; the bitmap is fixed at construction and may be null when
     * decoding fails.
     */
    public static class TiffItem {

        public final Bitmap bitmap;

        public TiffItem(Bitmap bmp) {
            bitmap = bmp;
        }
    }
}
