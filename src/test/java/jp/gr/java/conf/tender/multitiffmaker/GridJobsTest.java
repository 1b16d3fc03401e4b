/*
 * Drives the main grid under Robolectric. The list load run by AppTestSupport gives one cell per
 * TIFF on shadow storage. The tests tap cells, menu items and dialog buttons, then check files,
 * dialogs, started intents and the FullscreenActivity that follows. Fixture pages have distinct
 * widths, so the width of a shown bitmap tells which page, and which scale, is displayed.
 */
package jp.gr.java.conf.tender.multitiffmaker;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.util.LruCache;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.HashSet;
import java.util.Set;

import javax.imageio.ImageIO;

import jp.gr.java.conf.tender.multitiffmaker.AppMain.MainActivity;
import jp.gr.java.conf.tender.multitiffmaker.FullScreenUI.FullscreenActivity;

import org.beyka.tiffbitmapfactory.CompressionScheme;
import org.beyka.tiffbitmapfactory.TiffBitmapFactory;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import static jp.gr.java.conf.tender.multitiffmaker.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 2 (list), 3 (add an image), 4 (file info), 5 (full screen) and 6 (delete), through the main grid. */
@RunWith(RobolectricTestRunner.class)
public class GridJobsTest {

    @Test
    public void listShowsOneCellPerTiffOnStorage() throws Exception {
        // A one-page file, a two-page file in a subfolder and a narrow file; the PNG written next
        // to them must get no cell.
        writeTiff("a.tif", 120);
        writeTiff("scans/b.tiff", 120, 140);
        File tiny = writeTiff("tiny.tif", 60, 60);
        File other = storage("c.png");
        ImageIO.write(new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB), "png", other);

        MainActivity activity = startMainWithList();

        // The three TIFFs, including the one in scans, each get a cell, and the PNG gets none.
        assertEquals(3, activity.mGridView.getChildCount());
        Set<String> names = new HashSet<>();
        for (int i = 0; i < 3; i++) {
            View cell = activity.mGridView.getChildAt(i);
            names.add(((TextView) cell.findViewById(R.id.textView)).getText().toString());
            assertFalse(((CheckBox) cell.findViewById(R.id.checkBox)).isChecked());
            assertTrue(((ImageView) cell.findViewById(R.id.imageview)).getDrawable() instanceof BitmapDrawable);
        }
        assertEquals(Set.of("a.tif", "b.tiff", "tiny.tif"), names);
        // A multi-page file's cell shows its first page (page i has colour 0xFF000000 | i).
        Bitmap thumbnail = ((BitmapDrawable) ((ImageView) cell(activity, "b.tiff").findViewById(R.id.imageview)).getDrawable()).getBitmap();
        // 0xFF000000 is page 0's colour; page 1 would read 0xFF000001.
        assertEquals(0xFF000000, thumbnail.getPixel(0, 0));
        // Thumbnails dropped from the cache, as memory pressure would, are decoded again by the grid, a narrow file's too.
        ((LruCache<?, ?>) ReflectionHelpers.getField(app(), "mMemCache")).evictAll();
        // Redrawing makes the adapter ask for each thumbnail again.
        activity.mGridAdapter.notifyDataSetChanged();
        idle();
        // The key expected in the cache is the file's path with "1" appended.
        assertNotNull(app().getBitmapFromMemCache(tiny.getPath() + "1"));
        // The finished load has cleared the busy flag, so the reload below is allowed to start a
        // service.
        assertFalse(app().mServiceProcessEnable);
        activity.reloadImgList();
        assertNotNull(shadowOf(app()).getNextStartedService());
    }

    @Test
    public void addedImageIsSavedAsLzwTiff() throws Exception {
        MainActivity activity = startMainWithList();
        // The photo item returns handled and opens a chooser: camera capture is its main intent,
        // and the document picker is its first extra choice.
        assertTrue(activity.onOptionsItemSelected(menuItem(activity, R.id.action_photo)));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, ((Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0]).getAction());

        // The document picker's answer: a picked 150x90 image (Robolectric's MediaStore decodes it at that size).
        Uri picked = Uri.parse("content://com.android.providers.media.documents/document/image%3A1");
        // The shadow decoder reports 150x90 for this URI.
        ShadowBitmapFactory.provideWidthAndHeightHints(picked, 150, 90);
        // The picker's answer is delivered as the chooser's result.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));

        File[] saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "MultiTiffMaker").listFiles();
        // Exactly one image is saved, under Pictures/MultiTiffMaker.
        assertEquals(1, saved.length);
        // Name pattern: IMG_, eight digits, underscore, six digits, then .tiff.
        assertTrue(saved[0].getName(), saved[0].getName().matches("IMG_\\d{8}_\\d{6}\\.tiff"));
        assertEquals("saved:" + saved[0].getPath(), ShadowToast.getTextOfLatestToast());
        TiffBitmapFactory.Options options = new TiffBitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // inJustDecodeBounds reads only the header fields: size and compression.
        TiffBitmapFactory.decodeFile(saved[0], options);
        assertEquals(150, options.outWidth);
        assertEquals(90, options.outHeight);
        assertEquals(CompressionScheme.LZW, options.outCompressionScheme);
        // Decoding as ISO-8859-1 maps each byte to one character, so the text "MultiTiffMaker" can
        // be searched anywhere in the file's bytes.
        assertTrue(new String(java.nio.file.Files.readAllBytes(saved[0].toPath()), "ISO-8859-1").contains("MultiTiffMaker"));
        // Saving also starts a list reload.
        assertEquals("show", shadowOf(app()).getNextStartedService().getAction());
    }

    @Test
    public void infoButtonShowsTheFileDetails() throws Exception {
        // Three pages of width 120, 140 and 160, each 80 high.
        writeTiff("three.tif", 120, 140, 160);
        MainActivity activity = startMainWithList();
        cell(activity, "three.tif").findViewById(R.id.infoButton).performClick();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog shows the first page's size, the PackBits compression of the fixture and the
        // page count 3.
        assertEquals("120", ((TextView) dialog.findViewById(R.id.textWidthView)).getText().toString());
        assertEquals("80", ((TextView) dialog.findViewById(R.id.textHeightView)).getText().toString());
        assertEquals("PACKBITS", ((TextView) dialog.findViewById(R.id.textCompressionView)).getText().toString());
        assertEquals("3", ((TextView) dialog.findViewById(R.id.textPagesView)).getText().toString());
    }

    @Test
    public void tappedCellShowsPagesFullScreen() throws Exception {
        writeTiff("three.tif", 120, 140, 160);
        MainActivity activity = startMainWithList();
        // Tapping the thumbnail starts FullscreenActivity, whose intent is then used to build it.
        cell(activity, "three.tif").findViewById(R.id.imageview).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(FullscreenActivity.class.getName(), intent.getComponent().getClassName());

        FullscreenActivity full = Robolectric.buildActivity(FullscreenActivity.class, intent).setup().get();
        ImageView image = full.findViewById(R.id.imageView);
        // The first page, 120 wide, is shown at open.
        assertEquals(120, width(image));
        android.widget.LinearLayout cards = full.findViewById(R.id.cardLinear);
        // One card per page; tapping the third card shows the 160-wide page.
        assertEquals(3, cards.getChildCount());
        cards.getChildAt(2).findViewById(R.id.cardView).performClick();
        assertEquals(160, width(image));

        // A two-finger pinch outwards enlarges the page.
        float before = scale(image);
        long now = SystemClock.uptimeMillis();
        // The first finger goes down at (200,200).
        image.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 200, 200, 0));
        // Step 0 puts the second pointer down, its index 1 encoded in the action bits. Each step
        // then moves the fingers 15 px apart on both axes, from 200 and 240 to 50 and 390. The
        // span grows from 40 to 340 px per axis.
        for (int step = 0; step <= 10; step++) {
            int action = step == 0 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT) : MotionEvent.ACTION_MOVE;
            image.dispatchTouchEvent(pinch(now, now + step * 20, action, 200 - step * 15, 240 + step * 15));
        }
        // The 1.5 margin leaves room for the detector's smoothing of an 8.5-times span growth.
        assertTrue(scale(image) > before * 1.5f);
    }

    /** A caller's "filepath" opens full screen; a page bigger than the decoder's memory budget is decoded smaller. */
    @Test
    public void callerPathIsShownWithinTheMemoryBudget() throws Exception {
        File file = writeTiff("big.tif", 120);
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 20000 bytes is below the 38400 that a 120x80 page needs at 4 bytes per pixel; the test
        // expects the page at half width, 60.
        memory.availMem = 20000;
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        // The caller names the file with the "filepath" extra.
        Intent intent = new Intent(app(), FullscreenActivity.class).putExtra("filepath", file.getPath());
        FullscreenActivity full = Robolectric.buildActivity(FullscreenActivity.class, intent).setup().get();
        ImageView image = full.findViewById(R.id.imageView);
        assertEquals(60, width(image));
        // A caller's file URI opens the same file.
        full = Robolectric.buildActivity(FullscreenActivity.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(file))).setup().get();
        assertEquals(60, width(full.findViewById(R.id.imageView)));
    }

    /** A page over 8000 px is shown at half size and its card still at about 120 px; low memory stops an open or a tapped card. */
    @Test
    public void bigPagesAndLowMemoryKeepTheFullScreenSmall() throws Exception {
        // Pages of width 8200 and 120, both 1000 high.
        File file = writeTiffPages("huge.tif", 1000, 8200, 120);
        Intent intent = new Intent(app(), FullscreenActivity.class).putExtra("filepath", file.getPath());
        FullscreenActivity full = Robolectric.buildActivity(FullscreenActivity.class, intent).setup().get();
        android.widget.LinearLayout cards = full.findViewById(R.id.cardLinear);
        // 8200 is over 8000, so the page is shown at half width, 4100.
        assertEquals(4100, width(full.findViewById(R.id.imageView)));
        // The card is decoded at an eighth: 8200/8 = 1025 wide and 1000/8 = 125 high.
        assertEquals(1025, width(cards.getChildAt(0).findViewById(R.id.imageview_card)));

        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // With lowMemory set, the tapped second card leaves the shown page unchanged and finishes
        // the activity.
        memory.lowMemory = true;
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        cards.getChildAt(1).findViewById(R.id.cardView).performClick();
        assertEquals(4100, width(full.findViewById(R.id.imageView)));
        assertTrue(full.isFinishing());
        // Reopening under low memory shows no drawable and finishes.
        full = Robolectric.buildActivity(FullscreenActivity.class, intent).setup().get();
        assertNull(((ImageView) full.findViewById(R.id.imageView)).getDrawable());
        assertTrue(full.isFinishing());
    }

    private static float scale(ImageView image) {
        // Reads MSCALE_X of the view's image matrix; the pinch scales both axes by the same
        // factor.
        float[] values = new float[9];
        image.getImageMatrix().getValues(values);
        return values[Matrix.MSCALE_X];
    }

    /**
     * Builds a two-pointer event with ids 0 and 1, pointer 0 at (first, first) and pointer 1 at
     * (second, second); the remaining arguments are zero flags and unit precision.
     */
    private static MotionEvent pinch(long down, long time, int action, float first, float second) {
        MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        for (int i = 0; i < 2; i++) {
            properties[i].id = i;
            coords[i].x = coords[i].y = i == 0 ? first : second;
        }
        return MotionEvent.obtain(down, time, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void checkedCellIsDeletedOnYesOnly() throws Exception {
        File keep = writeTiff("keep.tif", 120);
        File gone = writeTiff("gone.tif", 120);
        MainActivity activity = startMainWithList();
        cell(activity, "gone.tif").findViewById(R.id.checkBox).performClick();

        activity.onOptionsItemSelected(menuItem(activity, R.id.action_trash));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(gone.exists());
        assertNull(shadowOf(app()).getNextStartedService());

        activity.onOptionsItemSelected(menuItem(activity, R.id.action_trash));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(gone.exists());
        assertTrue(keep.exists());
        runStartedService();
        assertEquals(1, activity.mGridView.getChildCount());
    }

    /** Checked mistakes: a tapped cell whose file is gone reloads; a full-screen position past the list finishes. */
    @Test
    public void missingFilesAndPositionsAreRefused() throws Exception {
        File file = writeTiff("a.tif", 120);
        MainActivity activity = startMainWithList();
        // The file is removed behind the grid; tapping its cell starts no activity and starts a
        // reload instead.
        assertTrue(file.delete());
        cell(activity, "a.tif").findViewById(R.id.imageview).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("show", shadowOf(app()).getNextStartedService().getAction());

        // Position 1 is past the one-file list, so the activity finishes during create.
        Intent past = new Intent(app(), FullscreenActivity.class).putExtra("position", 1);
        assertTrue(Robolectric.buildActivity(FullscreenActivity.class, past).create().get().isFinishing());
    }
}
