/*
 * Covers the page list (MultiListActivity) and the save dialog (MyFileSaveDialogActivity). create
 * checks cells and opens the list through the Create menu. rows lays the RecyclerView out at a
 * fixed size and reads each row's bitmap width, and pageWidths reads back every directory of a
 * saved TIFF. openSaveDialog, entries, tap and saveAs drive the dialog. The tests expect rows to
 * follow the checked files' pages, a swipe to delete a row, a handle drag to reorder rows, a save
 * to produce one LZW TIFF in row order and update the app's parallel lists, and mistakes to be
 * refused with toasts.
 */
package jp.gr.java.conf.tender.multitiffmaker;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import jp.gr.java.conf.tender.multitiffmaker.AppMain.MainActivity;
import jp.gr.java.conf.tender.multitiffmaker.AppMain.MyApplication;
import jp.gr.java.conf.tender.multitiffmaker.MultiListUI.MultiListActivity;
import jp.gr.java.conf.tender.multitiffmaker.MultiListUI.Utility.MyFileSaveDialogActivity;

import org.beyka.tiffbitmapfactory.CompressionScheme;
import org.beyka.tiffbitmapfactory.TiffBitmapFactory;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import static jp.gr.java.conf.tender.multitiffmaker.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 7 (page list) and 8 (save a multi-page TIFF), and the mistakes that they refuse. */
@RunWith(RobolectricTestRunner.class)
public class PageListTest {

    @Before
    public void forgetEarlierTestsReceivers() {
        // LocalBroadcastManager keeps one instance per process, and so the receivers of earlier tests' activities.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    /** Checks the cells of the named files and opens the page list with menu Create. */
    private static MultiListActivity create(MainActivity main, String... names) {
        // A click toggles a checkbox, so a name passed twice would end up unchecked.
        for (String name : names) cell(main, name).findViewById(R.id.checkBox).performClick();
        assertTrue(main.onOptionsItemSelected(menuItem(main, R.id.action_create)));
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(MultiListActivity.class.getName(), intent.getComponent().getClassName());
        MultiListActivity list = Robolectric.buildActivity(MultiListActivity.class, intent).setup().get();
        idle();
        return list;
    }

    /** The page widths that the page list shows, top to bottom. */
    private static List<Integer> rows(MultiListActivity list) {
        RecyclerView recycler = list.findViewById(R.id.recycler_view);
        // Without a measure and layout the RecyclerView has no children. 480x2000 is enough for
        // every row in these tests.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 2000);
        List<Integer> widths = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            // Only rows that layout has attached are counted.
            widths.add(width(recycler.getChildAt(i).findViewById(R.id.imageView)));
        }
        return widths;
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        // The event is recycled after dispatch, and idling runs any work the touch posted, such as
        // ItemTouchHelper's.
        event.recycle();
        idle();
    }

    private static List<Integer> pageWidths(File file) {
        List<Integer> widths = new ArrayList<>();
        TiffBitmapFactory.Options options = new TiffBitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // Directory 0 is read first; inDirectoryNumber then rises until it reaches
        // outDirectoryCount, so 3 pages read directories 0, 1 and 2. Each page must be LZW.
        do {
            TiffBitmapFactory.decodeFile(file, options);
            assertEquals(CompressionScheme.LZW, options.outCompressionScheme);
            widths.add(options.outWidth);
        } while (++options.inDirectoryNumber < options.outDirectoryCount);
        return widths;
    }

    private static MyFileSaveDialogActivity openSaveDialog(MultiListActivity list) {
        // The save button starts the save dialog activity, which is then built from that intent.
        list.findViewById(R.id.button2).performClick();
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(MyFileSaveDialogActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(MyFileSaveDialogActivity.class, intent).setup().get();
    }

    private static List<String> entries(MyFileSaveDialogActivity dialog) {
        ListView view = dialog.findViewById(R.id.mainlistview);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < view.getAdapter().getCount(); i++) {
            // Each row is built fresh from the adapter rather than taken from on-screen children,
            // so every entry is read whether or not it is laid out.
            names.add(((TextView) view.getAdapter().getView(i, null, view).findViewById(R.id.filename)).getText().toString());
        }
        return names;
    }

    private static void tap(MyFileSaveDialogActivity dialog, String name) {
        ListView view = dialog.findViewById(R.id.mainlistview);
        // A missing name gives index -1, which makes getView fail.
        int i = entries(dialog).indexOf(name);
        view.getAdapter().getView(i, null, view).findViewById(R.id.filename).performClick();
        idle();
    }

    /** Types the name into the save dialog and presses Enter. */
    private static void saveAs(MyFileSaveDialogActivity dialog, String fileName) {
        EditText name = dialog.findViewById(R.id.editText);
        name.setText(fileName);
        // Only a key-down Enter is sent, and it alone must trigger the save.
        name.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        idle();
    }

    @Test
    public void pageListShowsCheckedPagesAndEditsThem() throws Exception {
        writeTiff("one.tif", 120);
        writeTiff("two.tif", 140, 160);
        MainActivity main = startMainWithList();
        MultiListActivity list = create(main, "one.tif", "two.tif");
        // Row order follows the order of files in the app's mImgPathList: one.tif first gives 120,
        // 140, 160; otherwise two.tif's pages come first.
        List<Integer> expected = app().mImgPathList.get(0).endsWith("one.tif") ? List.of(120, 140, 160) : List.of(140, 160, 120);
        assertEquals(expected, rows(list));

        // Swipe the first row to the right.
        RecyclerView recycler = list.findViewById(R.id.recycler_view);
        float rowHeight = recycler.getChildAt(0).getHeight();
        // A swipe right from x 10 to 460 at mid-row, 45 px per move; two seconds of looper time
        // let the swipe animation finish and remove the row.
        touch(recycler, MotionEvent.ACTION_DOWN, 10, rowHeight / 2);
        for (int step = 1; step <= 10; step++) touch(recycler, MotionEvent.ACTION_MOVE, 10 + step * 45, rowHeight / 2);
        touch(recycler, MotionEvent.ACTION_UP, 460, rowHeight / 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(expected.subList(1, 3), rows(list));

        // Drag the first row's handle down past the second row.
        View handle = recycler.getChildAt(0).findViewById(R.id.moveButton);
        float x = handle.getLeft() + handle.getWidth() / 2f;
        touch(recycler, MotionEvent.ACTION_DOWN, x, rowHeight / 2);
        for (int step = 1; step <= 10; step++) touch(recycler, MotionEvent.ACTION_MOVE, x, rowHeight / 2 + step * rowHeight * 0.15f);
        touch(recycler, MotionEvent.ACTION_UP, x, rowHeight * 2);
        assertEquals(List.of(expected.get(2), expected.get(1)), rows(list));
    }

    @Test
    public void savedPagesBecomeOneTiffInListOrder() throws Exception {
        writeTiff("one.tif", 120);
        writeTiff("two.tif", 140, 160);
        // The uppercase extension in a subfolder must still be listed; the text file must not.
        writeTiff("scans/old.TIF", 100);
        storage("notes.txt").createNewFile();
        MainActivity main = startMainWithList();
        MultiListActivity list = create(main, "one.tif", "two.tif");
        List<Integer> order = rows(list);

        MyFileSaveDialogActivity dialog = openSaveDialog(list);
        List<String> names = entries(dialog);
        // The root listing starts with "..", shows TIFFs and folders, and hides other files.
        assertEquals("..", names.get(0));
        assertTrue(names.containsAll(List.of("one.tif", "two.tif", "scans")));
        assertFalse(names.contains("notes.txt"));
        tap(dialog, "scans");
        // Inside scans only ".." and old.TIF appear; tapping ".." returns to the root.
        assertEquals(List.of("..", "old.TIF"), entries(dialog));
        tap(dialog, "..");
        assertTrue(entries(dialog).contains("scans"));
        tap(dialog, "scans");

        // Typing "joined" saves scans/joined.tiff, the extension added and the folder being the
        // one the dialog is in.
        saveAs(dialog, "joined");
        File joined = storage("scans/joined.tiff");
        assertEquals(order, pageWidths(joined));
        assertTrue(list.isFinishing());
        MyApplication app = app();
        // The saved file is added once, and its name and page number sit at the same index as its
        // path.
        assertEquals(1, app.mImgPathList.stream().filter(joined.getPath()::equals).count());
        int at = app.mImgPathList.indexOf(joined.getPath());
        assertEquals("joined.tiff", app.mImgFileNameList.get(at));
        assertEquals(Integer.valueOf(2), app.mMultiPageNumber.get(at));
        // The parallel lists stay the same length: three entries, for one.tif, two.tif and
        // joined.tiff.
        assertEquals(3, app.mImgFileNameList.size());
        assertEquals(3, app.mMultiPageNumber.size());
        assertEquals(3, app.mCheckEnableList.size());

        // Saved again over a listed file: the reopened dialog is in the last folder; the file's pages are replaced.
        list = create(main, "one.tif");
        dialog = openSaveDialog(list);
        // Sorted because the listing order is not fixed.
        assertEquals(List.of("..", "joined.tiff", "old.TIF"), entries(dialog).stream().sorted().collect(java.util.stream.Collectors.toList()));
        // Tapping an existing file saves over it without typing a name: joined.tiff now holds only
        // the 120-wide page.
        tap(dialog, "joined.tiff");
        assertEquals(List.of(120), pageWidths(joined));
        // Overwriting adds no list entry, and the page number at the file's index becomes 0.
        assertEquals(3, app.mImgPathList.size());
        assertEquals(Integer.valueOf(0), app.mMultiPageNumber.get(at));
    }

    @Test
    public void pageListWithANarrowFirstPageIsSavedAndListed() throws Exception {
        // A page 40 px wide, narrower than the other fixtures.
        writeTiff("icon.tif", 40);
        MainActivity main = startMainWithList();
        MultiListActivity list = create(main, "icon.tif");
        saveAs(openSaveDialog(list), "narrow");
        assertEquals(List.of(40), pageWidths(storage("narrow.tiff")));
        assertTrue(app().mImgPathList.contains(storage("narrow.tiff").getPath()));
        assertTrue(list.isFinishing());
    }

    /** Checked mistakes: nothing checked on Create; an empty page list on Save; unreadable folders, tapped or remembered. */
    @Test
    public void mistakesAreRefused() throws Exception {
        writeTiff("one.tif", 120);
        MainActivity main = startMainWithList();
        // Create with nothing checked shows a toast and starts nothing.
        assertTrue(main.onOptionsItemSelected(menuItem(main, R.id.action_create)));
        assertEquals("no select image", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());

        // Built without an intent, the list is empty, so Save shows a toast and starts nothing.
        MultiListActivity list = Robolectric.buildActivity(MultiListActivity.class).setup().get();
        list.findViewById(R.id.button2).performClick();
        assertEquals("There is no image", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(list).getNextStartedActivity());

        // A tapped folder that can't be listed (here gone since the list was shown) is not remembered.
        File gone = storage("gone");
        gone.mkdirs();
        MyFileSaveDialogActivity dialog = Robolectric.buildActivity(MyFileSaveDialogActivity.class).setup().get();
        // The folder is deleted after it was listed, so tapping it fails; a freshly opened dialog
        // does not finish, showing the failed folder was not remembered.
        assertTrue(gone.delete());
        tap(dialog, "gone");
        assertEquals("Failed to access storage", ShadowToast.getTextOfLatestToast());
        assertFalse(Robolectric.buildActivity(MyFileSaveDialogActivity.class).setup().get().isFinishing());

        // commit writes synchronously, so the next dialog reads the missing folder at start, shows
        // the toast and finishes.
        MyApplication.getSharedPreferences().edit().putString("current_path", storage("missing").getPath()).commit();
        dialog = Robolectric.buildActivity(MyFileSaveDialogActivity.class).setup().get();
        assertEquals("Failed to access storage", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isFinishing());
    }
}
