/*
 * Shows the open-source licence screen for three listed libraries, using the library's builder to
 * make the intent that configures the screen.
 */
package jp.gr.java.conf.tender.multitiffmaker.Utility;

import android.content.Intent;
import android.os.Bundle;

import com.mikepenz.aboutlibraries.LibsBuilder;
import com.mikepenz.aboutlibraries.ui.LibsActivity;

import jp.gr.java.conf.tender.multitiffmaker.R;

public class AboutActivity extends LibsActivity {

    @Override
    public void onCreate(Bundle savedInstanceState){
        Intent intent = new LibsBuilder()
                .withLibraries("android_tiffbitmapfactory", "filedialogs", "fitgridview")
                .withActivityTheme(R.style.AboutLibrariesTheme)
                .intent(this);
        // The intent is replaced before super.onCreate runs, because the base activity builds its
        // screen during onCreate.
        setIntent(intent);
        super.onCreate(savedInstanceState);
    }


}
