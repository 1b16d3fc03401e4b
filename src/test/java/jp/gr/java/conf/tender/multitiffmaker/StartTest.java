/*
 * Drives MainActivity under Robolectric through the start, the storage-permission request and its
 * answers, the About screen and quitting, and checks the activity's views and menu and the
 * activities, services and dialogs that the shadows record. Each test starts a fresh activity
 * through startMain, with true for the tests that expect the list to load and false for those that
 * expect a permission request. Replies go through answerPermission and menu choices through
 * onOptionsItemSelected with menuItem. getNextStartedService and getNextStartedActivity remove
 * what they return, so each check sees only what was started after the last read.
 */
package jp.gr.java.conf.tender.multitiffmaker;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.gr.java.conf.tender.multitiffmaker.AppMain.MainActivity;
import jp.gr.java.conf.tender.multitiffmaker.AppMain.MyApplication;
import jp.gr.java.conf.tender.multitiffmaker.Utility.AboutActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import static jp.gr.java.conf.tender.multitiffmaker.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 1 (start), 9 (about) and 11 (quit), and the permission rules that the start rests on. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startShowsTheMainScreenAndLoadsTheList() {
        MainActivity activity = startMain(true);
        assertTrue(activity.getApplication() instanceof MyApplication);
        // Setting the title through the support action bar and reading it back from R.id.toolbar
        // shows that the toolbar is the one installed as the action bar.
        activity.getSupportActionBar().setTitle("bar");
        assertEquals("bar", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        assertNotNull(activity.mGridView);
        assertSame(activity.mGridAdapter, activity.mGridView.getAdapter());
        assertNotNull(activity.findViewById(R.id.adView));
        // Seven entries are expected in the toolbar's menu, so adding or removing a menu item
        // changes this count.
        assertEquals(7, ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().size());
        // With permission, the first service queued after the start must carry the action "show".
        Intent service = shadowOf(app()).getNextStartedService();
        assertEquals("show", service.getAction());
    }

    @Test
    public void startWithoutPermissionAsksAndLoadsOnceGranted() {
        MainActivity activity = startMain(false);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(100, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        // Nothing is started while the request is open, and granting it must then queue the "show"
        // service.
        assertNull(shadowOf(app()).getNextStartedService());

        answerPermission(activity, PackageManager.PERMISSION_GRANTED);
        assertEquals("show", shadowOf(app()).getNextStartedService().getAction());
    }

    @Test
    public void withoutPermissionOnlyAboutAndQuitWork() {
        MainActivity activity = startMain(false);
        answerPermission(activity, PackageManager.PERMISSION_DENIED);
        // The dialog shown after the denial is kept so that the loop can prove that no gated item,
        // GDPR included, opens another one.
        Dialog consentForm = ShadowDialog.getLatestDialog();
        // Each gated item must return false and start nothing. Answering with another denial after
        // each one keeps every item on the denied path.
        for (int id : new int[]{R.id.action_photo, R.id.action_create, R.id.action_trash, R.id.action_reload, R.id.action_GDPR}) {
            assertFalse(activity.onOptionsItemSelected(menuItem(activity, id)));
            answerPermission(activity, PackageManager.PERMISSION_DENIED);
        }
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNull(shadowOf(app()).getNextStartedService());
        assertSame(consentForm, ShadowDialog.getLatestDialog());

        // About and Quit still work without permission: About starts AboutActivity and Quit
        // finishes the activity.
        assertTrue(activity.onOptionsItemSelected(menuItem(activity, R.id.action_about)));
        assertEquals(AboutActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.onOptionsItemSelected(menuItem(activity, R.id.action_quit)));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aboutListsTheThreeLibraries() throws Exception {
        MainActivity main = startMain(true);
        main.onOptionsItemSelected(menuItem(main, R.id.action_about));
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The intent recorded from MainActivity is passed on, so AboutActivity starts with the
        // extras the app gave it.
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
        List<String> libraries = List.of("Android-TiffBitmapFactory", "FileDialogs", "FitGridView");
        List<String> names = new ArrayList<>();
        RecyclerView list = null;
        // The rows may fill in after setup, so the loop polls for up to 20 seconds, running idle
        // between tries, until all three names have been read.
        long end = System.currentTimeMillis() + 20000;
        while (!names.containsAll(libraries) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            idle();
            // The RecyclerView is searched for in the decor view tree until it is found, then
            // reused. Tries that find no list or no adapter start over.
            if (list == null) list = findRecycler(about.getWindow().getDecorView());
            if (list == null || list.getAdapter() == null) continue;
            // The texts of every row, each row read once.
            names.clear();
            // Each position is scrolled to, measured and laid out in a 480 by 2000 frame before
            // its holder is read, because findViewHolderForAdapterPosition gives null for a row
            // that is not laid out.
            for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
                list.scrollToPosition(i);
                list.measure(0, 0);
                list.layout(0, 0, 480, 2000);
                collectTexts(list.findViewHolderForAdapterPosition(i).itemView, names);
            }
        }
        for (String name : libraries) {
            // Each name must appear exactly once. The failure message lists every text read, so a
            // missing or repeated row shows up.
            assertEquals(names.toString(), 1, java.util.Collections.frequency(names, name));
        }
    }

    /**
     * Depth-first search that gives the first RecyclerView in child order, or null when the tree
     * holds none.
     */
    private static RecyclerView findRecycler(android.view.View view) {
        if (view instanceof RecyclerView) return (RecyclerView) view;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                RecyclerView found = findRecycler(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Appends the text of every TextView under the view, depth first. A TextView's own children
     * are not visited, and subclasses such as Button are read as text too.
     */
    private static void collectTexts(android.view.View view, List<String> texts) {
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collectTexts(group.getChildAt(i), texts);
        }
    }
}
