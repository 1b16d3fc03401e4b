/*
 * Shared helpers for the Robolectric tests. They start MainActivity with or without the storage
 * permission, answer its permission request, run the MyIntentService list load and wait for its
 * final broadcast, and find grid cells and toolbar items. They also write multi-page PackBits TIFF
 * fixtures to the shadow external storage with javax.imageio. Work the app posts to the paused
 * main looper runs only when idle() is called, so helpers idle before returning. startMain starts
 * a list load whose service intent runStartedService then consumes.
 */
package jp.gr.java.conf.tender.multitiffmaker;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import jp.gr.java.conf.tender.multitiffmaker.AppMain.MainActivity;
import jp.gr.java.conf.tender.multitiffmaker.AppMain.MyApplication;
import jp.gr.java.conf.tender.multitiffmaker.Service.MyIntentService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Starts the app as its host would, and makes fixture TIFFs: page i is widths[i] x 80 (or x height) in colour 0xFF000000 | i. */
public class AppTestSupport {

    /**
     * The app's MyApplication, which holds the list state that tests inspect.
     */
    public static MyApplication app() {
        return (MyApplication) RuntimeEnvironment.getApplication();
    }

    public static void idle() {
        // Runs every task queued on the paused main looper; without this, posted UI work and
        // broadcast deliveries stay pending.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static MainActivity startMain(boolean granted) {
        // With granted false, the permission stays missing, so the activity asks for it and
        // answerPermission can supply the reply.
        if (granted) {
            shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        // setup() takes the activity through create, start, resume and visible, which also
        // inflates the toolbar menu.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    /** Starts the app with the permission and runs the list load that it starts. */
    public static MainActivity startMainWithList() throws Exception {
        MainActivity activity = startMain(true);
        runStartedService();
        return activity;
    }

    /** Answers the app's pending permission request as the system's dialog would. */
    public static void answerPermission(Activity activity, int result) {
        // The permission request appears as a started activity with the framework's request
        // action.
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", request.getAction());
        // The grant is recorded before the result arrives, so a permission check in the app's
        // callback agrees with the answer.
        if (result == PackageManager.PERMISSION_GRANTED) {
            shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        // Names and results are parallel arrays, one entry per requested permission, as the
        // platform returns them.
        Intent answer = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result});
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, answer);
        idle();
    }

    /** The grid cell that shows the named file. */
    public static View cell(MainActivity activity, String name) {
        // Only cells the grid has already laid out are searched; a missing name fails the test.
        for (int i = 0; i < activity.mGridView.getChildCount(); i++) {
            View cell = activity.mGridView.getChildAt(i);
            if (name.equals(((TextView) cell.findViewById(R.id.textView)).getText().toString())) return cell;
        }
        throw new AssertionError("no cell " + name);
    }

    /** The width of the bitmap that an ImageView shows. */
    public static int width(View image) {
        // Fails with ClassCastException if the view shows a drawable other than a BitmapDrawable.
        return ((BitmapDrawable) ((ImageView) image).getDrawable()).getBitmap().getWidth();
    }

    public static MenuItem menuItem(MainActivity activity, int id) {
        MenuItem item = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
        assertNotNull(item);
        return item;
    }

    /** Runs the MyIntentService that the app started, and waits for its final broadcast to be handled. */
    public static void runStartedService() throws Exception {
        // Consumes the oldest started-service intent not yet taken, so each load must be run
        // exactly once.
        Intent intent = shadowOf(app()).getNextStartedService();
        assertNotNull("no list load was started", intent);
        assertEquals(MyIntentService.class.getName(), intent.getComponent().getClassName());
        assertEquals("show", intent.getAction());
        // Broadcasts sent before this run are counted and skipped, so an earlier load's final
        // broadcast is not mistaken for this one's.
        int sent = shadowOf(app()).getBroadcastIntents().size();
        Robolectric.buildService(MyIntentService.class, intent).create().startCommand(0, 1);
        // The load finishes off the test thread, so the loop polls every 10 ms for up to 20
        // seconds.
        long end = System.currentTimeMillis() + 20000;
        // The lists are left alone until the final broadcast is sent; then its delivery clears the flag.
        while (!finished(sent) || app().mServiceProcessEnable) {
            if (System.currentTimeMillis() > end) throw new AssertionError("the list load did not finish");
            Thread.sleep(10);
            // Idling only after the final broadcast is sent delivers it on the main looper.
            if (finished(sent)) idle();
        }
    }

    /**
     * True once any broadcast at or after index from carries the extra "finishflag" set to true.
     */
    private static boolean finished(int from) {
        Intent[] sent = shadowOf(app()).getBroadcastIntents().toArray(new Intent[0]);
        for (int i = from; i < sent.length; i++) {
            if (sent[i].getBooleanExtra("finishflag", false)) return true;
        }
        return false;
    }

    public static File storage(String path) {
        // Paths are relative to the shadow external storage root.
        return new File(android.os.Environment.getExternalStorageDirectory(), path);
    }

    public static File writeTiff(String path, int... widths) throws Exception {
        // Pages default to 80 px high.
        return writeTiffPages(path, 80, widths);
    }

    public static File writeTiffPages(String path, int height, int... widths) throws Exception {
        File file = storage(path);
        // Creates subfolders such as "scans" so nested fixtures can be written.
        file.getParentFile().mkdirs();
        // Takes the first TIFF writer that ImageIO offers; next() throws if none is registered.
        ImageWriter writer = ImageIO.getImageWritersByFormatName("tiff").next();
        try (ImageOutputStream out = ImageIO.createImageOutputStream(file)) {
            writer.setOutput(out);
            // The write-sequence calls put every page into the same file, one TIFF directory each;
            // endWriteSequence must run before the stream closes.
            writer.prepareWriteSequence(null);
            for (int i = 0; i < widths.length; i++) {
                BufferedImage page = new BufferedImage(widths[i], height, BufferedImage.TYPE_INT_ARGB);
                for (int x = 0; x < widths[i]; x++) for (int y = 0; y < height; y++) page.setRGB(x, y, 0xFF000000 | i);
                ImageWriteParam param = writer.getDefaultWriteParam();
                // Compression is set explicitly per page, so the info dialog can be expected to
                // report PACKBITS.
                param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
                param.setCompressionType("PackBits");
                writer.writeToSequence(new IIOImage(page, null, null), param);
            }
            writer.endWriteSequence();
        }
        // The writer is released only after the stream has been closed.
        writer.dispose();
        return file;
    }
}
