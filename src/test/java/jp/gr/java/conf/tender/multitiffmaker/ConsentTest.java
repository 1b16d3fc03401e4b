/*
 * Checks the ad-consent dialog. On first start it appears, and the negative answer stores
 * Personalized false and isConsentForm true. A later start shows no dialog, and the GDPR menu item
 * reopens it, where the positive answer stores Personalized true.
 */
package jp.gr.java.conf.tender.multitiffmaker;

import android.app.AlertDialog;
import android.content.DialogInterface;

import jp.gr.java.conf.tender.multitiffmaker.AppMain.MainActivity;
import jp.gr.java.conf.tender.multitiffmaker.AppMain.MyApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static jp.gr.java.conf.tender.multitiffmaker.AppTestSupport.*;
import static org.junit.Assert.*;

/** Job 10: ad consent through MainActivity and AdMobUtility. */
@RunWith(RobolectricTestRunner.class)
public class ConsentTest {

    @Test
    public void consentFormAsksUntilAChoiceIsStored() {
        MainActivity first = startMain(true);
        assertTrue(menuItem(first, R.id.action_GDPR).isVisible());
        AlertDialog form = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(form.isShowing());
        form.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // Each default is the opposite of the expected value, so a missing key fails the assert.
        assertFalse(MyApplication.getSharedPreferences().getBoolean("Personalized", true));
        assertTrue(MyApplication.getSharedPreferences().getBoolean("isConsentForm", false));

        // An unchanged count of shown dialogs after the second start shows that the stored choice
        // suppressed the form.
        int shown = ShadowDialog.getShownDialogs().size();
        MainActivity next = startMain(true);
        assertTrue(menuItem(next, R.id.action_GDPR).isVisible());
        assertEquals(shown, ShadowDialog.getShownDialogs().size());

        // The menu item reports itself handled and shows exactly one more dialog.
        assertTrue(next.onOptionsItemSelected(menuItem(next, R.id.action_GDPR)));
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(MyApplication.getSharedPreferences().getBoolean("Personalized", false));
    }
}
