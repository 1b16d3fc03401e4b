/*
 * Hosts the main screen: a two-column grid of the TIFF images listed in MyApplication, with menu
 * actions to combine the checked images, delete them, take or pick a photo, rescan and manage ad
 * consent. MyIntentService does the scanning after reloadImgList starts it. Its ACTION_ADD_DATA
 * broadcasts reach NoticeMyIntentReceiver, which refreshes the grid, and the mServiceProcessEnable
 * flag blocks a second scan until the broadcast marked finished arrives. Most actions run only
 * when PermissionUtility.permissioncheck returns false, and a captured or picked photo is saved as
 * an LZW-compressed TIFF before the list is reloaded.
 */
package jp.gr.java.conf.tender.multitiffmaker.AppMain;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import co.ceryle.fitgridview.FitGridView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import jp.gr.java.conf.tender.multitiffmaker.MultiListUI.MultiListActivity;
import jp.gr.java.conf.tender.multitiffmaker.R;
import jp.gr.java.conf.tender.multitiffmaker.Service.MyIntentService;
import jp.gr.java.conf.tender.multitiffmaker.Utility.AboutActivity;
import jp.gr.java.conf.tender.multitiffmaker.Utility.AdMobUtility;
import jp.gr.java.conf.tender.multitiffmaker.Utility.PermissionUtility;

import org.beyka.tiffbitmapfactory.CompressionScheme;
import org.beyka.tiffbitmapfactory.Orientation;
import org.beyka.tiffbitmapfactory.TiffSaver;

public class MainActivity extends AppCompatActivity {
    /**
     * Content URI inserted into MediaStore before the camera is launched; onActivityResult falls
     * back to it when the result Intent carries no data URI.
     */
    private Uri m_uri;
    /**
     * Request code of the photo chooser, also matched in onRequestPermissionsResult.
     */
    static final int REQUEST_CAPTURE_IMAGE = 100;

    static {
        System.loadLibrary("native-lib");
    }

    /**
     * Handles the photo chooser result. The image URI comes from the result Intent when present,
     * as for a picked document, and otherwise from m_uri, where the camera was told to write. The
     * image is read as a bitmap and saved under Pictures/MultiTiffMaker with LZW compression,
     * named IMG_ followed by the date and time and .tiff. The directory is created on first use,
     * and only a successful save shows the path and reloads the grid. A failed read shows an error
     * toast and returns without saving.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Uri uri = null;
        if (REQUEST_CAPTURE_IMAGE == requestCode && RESULT_OK == resultCode) {
            MyApplication app = MyApplication.getInstance();
            app.getAdMobUtility().showInterstitial(3);
            // Stops here when permissioncheck returns true, the same condition under which
            // onCreate skips loading the list.
            if (PermissionUtility.permissioncheck(this))
                return;
            if (data != null) {
                uri = (data.getData());
            }
            // onActivityResult / data がヌルになるか否かは端末の差
            if (null == uri) {
                uri = m_uri;
            }

            Bitmap photo;
            try {
                photo = MediaStore.Images.Media.getBitmap(this.getContentResolver(), uri);
            } catch (Exception e) {
                Toast.makeText(this, "image saved error", Toast.LENGTH_LONG).show();
                return;
            }

            TiffSaver.SaveOptions options = new TiffSaver.SaveOptions();
            options.compressionScheme  = CompressionScheme.LZW;
            options.orientation = Orientation.LEFT_TOP;
            options.author = getString(R.string.app_name);
            options.copyright = "Example Author copyright";
            String mImgFileNameStr = new SimpleDateFormat("'IMG'_yyyyMMdd_HHmmss'.tiff'").format(new Date(System.currentTimeMillis()));

            String PicturePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath();
            File nf = new File(PicturePath + "/MultiTiffMaker/");
            if(nf.exists() == false) {
                nf.mkdirs();
            }
            String MyDirPath = nf.getPath();
            if (TiffSaver.saveBitmap(MyDirPath + "/" + mImgFileNameStr, photo, options) == true) {
                Toast.makeText(this, "saved:" + MyDirPath + "/"+ mImgFileNameStr, Toast.LENGTH_LONG).show();
                reloadImgList();
            }
        }
    }

    /**
     * Broadcast action that onCreate registers the service receiver for.
     */
    public static final String ACTION_ADD_DATA = "jp.gr.java.conf.tender.tiffphotoviewer.action.ADD_DATA";
    public FitGridView mGridView;
    public GridAdapter mGridAdapter;
    public NoticeMyIntentReceiver noticeMyIntentReceiver;
    public ProgressBar progressBar;

    /**
     * Records the screen size and this activity in MyApplication for GridAdapter and its info
     * dialog. It wires the grid to a GridAdapter built on the application context and registers
     * the receiver that onDestroy unregisters. The first scan starts only when permissioncheck
     * returns false.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        // スクリーンサイズを取得する
        DisplayMetrics metrics = new DisplayMetrics();
        Display disp = getWindowManager().getDefaultDisplay();
        disp.getMetrics(metrics);
        //　スクリーンのサイズを取得.
        ((MyApplication)getApplication()).mScreenWidth = metrics.widthPixels;
        ((MyApplication)getApplication()).mScreenHeight = metrics.heightPixels;

        ((MyApplication)getApplication()).mMainActivity = this;

        mGridView = findViewById(R.id.gridview_id);
        mGridAdapter =  new GridAdapter(getApplicationContext(),R.layout.grid_items,this);
        mGridView.setFitGridAdapter(mGridAdapter);
        mGridView.setNumColumns(2);

        IntentFilter filter = new IntentFilter(ACTION_ADD_DATA);
        noticeMyIntentReceiver = new NoticeMyIntentReceiver(this);
        registerReceiver( noticeMyIntentReceiver, filter);      // サービスからの通知をレシーブする

        boolean permission = PermissionUtility.permissioncheck(this);
        if (permission == false)
            reloadImgList();

        // The bar stays hidden until a thumbnail click or the create action shows it.
        progressBar.setVisibility(View.INVISIBLE); //ProgressBar非表示

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        MyApplication app = MyApplication.getInstance();
        AdMobUtility adMobUtility = app.getAdMobUtility();
        // The fifth menu item is handed to the consent helper.
        adMobUtility.ConsentInform(this, menu.getItem(4));
        return true;
    }

    @Override
    protected void onDestroy() {
        MyApplication app = MyApplication.getInstance();
        AdMobUtility adMobUtility = app.getAdMobUtility();
        adMobUtility.onDestroy();
        unregisterReceiver(noticeMyIntentReceiver);
        super.onDestroy();
    }

    /**
     * Quit and About work regardless of permission. Every other item is handled only when
     * permissioncheck returns false, and the method returns false otherwise. Ids that match no
     * branch fall through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();
        if (id == R.id.action_quit) {
            finish();
            return true;
        } else if (id == R.id.action_about) {
            Intent intent = new Intent(this, AboutActivity.class);
            startActivity(intent);
            return true;
        }
        boolean permissionFlag = PermissionUtility.permissioncheck(this);
        if (permissionFlag == false) {  // 権限がある場合のみ
            if (id == R.id.action_create) {
                progressBar.setVisibility(View.VISIBLE); //ProgressBar表示
                MyApplication app = (MyApplication) getApplication();
                // Collects the checked paths in grid order into mExtractImgPathList, clearing it
                // first so earlier selections do not remain. With nothing checked, it hides the
                // bar and stops before opening MultiListActivity.
                app.mExtractImgPathList.clear();
                for (int i = 0; i < app.mCheckEnableList.size(); i++) {
                    boolean enable = app.mCheckEnableList.get(i);
                    if (enable == true) {
                        app.mExtractImgPathList.add(app.mImgPathList.get(i));
                    }
                }
                if (app.mExtractImgPathList.size() ==0) {
                    Toast.makeText(this, "no select image", Toast.LENGTH_LONG).show();
                    progressBar.setVisibility(View.INVISIBLE); //ProgressBar非表示
                    return true;
                }
                mGridAdapter.notifyDataSetChanged();

                Intent intent = new Intent(this, MultiListActivity.class);
                startActivity(intent);
                return true;
            } else if (id == R.id.action_trash) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Delete the selected file. ")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                MyApplication app = (MyApplication) getApplication();
                                int listSize = app.mCheckEnableList.size();
                                int i = 0;
                                while (i < listSize) {
                                    boolean enable = app.mCheckEnableList.get(i);
                                    if (enable == true) {
                                        File file = new File(app.mImgPathList.get(i));
                                        // 実際にファイル削除(必要あれば)
                                        file.delete();
                                    }
                                    i++;
                                }
                                reloadImgList();
                            }
                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
                builder.show();
                return true;
            } else if (id == R.id.action_photo) {
                // The millisecond timestamp gives the MediaStore row a title; the camera writes to
                // the URI returned by insert, which is kept in m_uri for onActivityResult.
                String photoName = System.currentTimeMillis() + ".jpg";

// インテントとしてACTION_OPEN_DOCUMENTとACTION_IMAGE_CAPTUREを用意
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.TITLE, photoName);
                values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                m_uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

                Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, m_uri);

                Intent pickIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                pickIntent.addCategory(Intent.CATEGORY_OPENABLE);
                pickIntent.setType("image/*");

                // The chooser offers the camera as the main target and document picking as an
                // extra choice; both results return under REQUEST_CAPTURE_IMAGE.
                Intent chooserIntent = Intent.createChooser(captureIntent, "select image");
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{pickIntent});
                startActivityForResult(chooserIntent, REQUEST_CAPTURE_IMAGE);
                return true;

            } else if (id == R.id.action_reload) {
                reloadImgList();
                return true;
            } else if (id == R.id.action_GDPR) {
                MyApplication app = MyApplication.getInstance();
                AdMobUtility adMobUtility = app.getAdMobUtility();
                adMobUtility.makeConsentForm(this).load();
                return true;
            }
        } else {
            return false;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        MyApplication app = MyApplication.getInstance();
        AdMobUtility adMobUtility = app.getAdMobUtility();
        adMobUtility.onPause();

        super.onPause();
    }

    /**
     * Reloads after a permission result under REQUEST_CAPTURE_IMAGE unless it carries exactly one
     * result and that result is a denial; any other request code is ignored.
     */
    @Override
    public void  onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
        switch (requestCode){
            case REQUEST_CAPTURE_IMAGE:
                if ((grantResults.length == 1) && (grantResults[0] != PackageManager.PERMISSION_GRANTED)) {
                    return;
                } else {
                    reloadImgList();
                }
        }
    }


    /**
     * Resumes ads and hides the progress bar that a thumbnail click or the create action showed
     * before leaving.
     */
    @Override
    public void onResume() {
        super.onResume();
        MyApplication app = MyApplication.getInstance();
        AdMobUtility adMobUtility = app.getAdMobUtility();
        adMobUtility.onResume();

        if (progressBar != null)
            progressBar.setVisibility(View.INVISIBLE); //ProgressBar非表示

    }

    /**
     * Clears all four parallel lists together, keeping their indexes aligned, then starts
     * MyIntentService with the action show to refill them in the background. The flag is set
     * before startService, and only NoticeMyIntentReceiver clears it, when a broadcast carries
     * finishflag true, so any call in between does nothing. After starting the service, the
     * calling thread sleeps for one second; an interrupt ends the wait early.
     */
    public void reloadImgList() {
        MyApplication app = (MyApplication) getApplication();
        if (app.mServiceProcessEnable == false) {
            app.mMultiPageNumber.clear();
            app.mImgPathList.clear();
            app.mCheckEnableList.clear();
            app.mImgFileNameList.clear();

            // ファイルからbitmapデータを取得
            Intent service_intent = new Intent(this, MyIntentService.class);
            service_intent.setAction("show");
            //バックグランドで処理をするための IntentServiceのstart
            app.mServiceProcessEnable = true;
            startService(service_intent);
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) { }
        }
    }
}
