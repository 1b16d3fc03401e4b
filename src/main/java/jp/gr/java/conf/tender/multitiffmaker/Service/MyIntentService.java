/*
 * Walks external storage recursively on the IntentService worker thread. For every file ending in
 * .tif or .tiff, it decodes a downscaled bitmap, caches it in the application and appends the
 * file's path, name and an unchecked flag to the application's shared lists. A broadcast with
 * MainActivity.ACTION_ADD_DATA follows each added file so the UI can refresh. One more, carrying
 * finishflag true, marks the end of the scan. Nothing here clears the lists before appending.
 */
package jp.gr.java.conf.tender.multitiffmaker.Service;

import android.app.ActivityManager;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;

import java.io.File;

import jp.gr.java.conf.tender.multitiffmaker.AppMain.MainActivity;
import jp.gr.java.conf.tender.multitiffmaker.AppMain.MyApplication;
import jp.gr.java.conf.tender.multitiffmaker.Utility.BitmapUtility;

import org.beyka.tiffbitmapfactory.TiffBitmapFactory;

public class MyIntentService extends IntentService {

    public MyIntentService() {
        super("MyIntentService");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("myintentservice", "onDestroy");
    }


    @Override
    protected void onHandleIntent(Intent intent) {

        // 処理
        String base_path = Environment.getExternalStorageDirectory().getPath();

        //UIへ結果を返す
        createImageList(base_path);

        // Sent once the walk returns, including when it ended early on low memory.
        Intent endIntent = new Intent(MainActivity.ACTION_ADD_DATA);
        endIntent.putExtra("finishflag", true);

        getBaseContext().sendBroadcast(endIntent);

    }

    private void createImageList(String path) {

        File realStorageDir;
        File[] listFiles;

        try {
            realStorageDir = new File(path);
            listFiles = realStorageDir.listFiles();

            if (listFiles == null)
                return;

            for (int i = 0; i < listFiles.length; i++) {

                // Anything that is not a regular file is recursed into; listFiles on a
                // non-directory returns null, so that call ends at once.
                if( listFiles[i].isFile() == false){
                    // ディレクトリの場合
                    createImageList(listFiles[i].getPath());

                }else{
                    // The suffix test is case-sensitive: only lowercase .tif and .tiff qualify.
                    if(listFiles[i].isFile() && (listFiles[i].getPath().endsWith(".tif") || listFiles[i].getPath().endsWith(".tiff")) ){
                        // Returning here ends only the scan of the current folder; the caller's
                        // loop goes on with its next entry, where the check runs again.
                        if(checkLowMemory()) {
                            return;
                        }

                        // ファイルの場合
                        int page_cnt = addBmpList(listFiles[i].getPath());

                        MyApplication application = ((MyApplication) getApplication());

                        // page_cnt is 0 or 1, so a file adds one row if its bitmap decoded and
                        // none otherwise.
                        for ( int pi = 0; pi < page_cnt; pi++ ) {
                            application.mImgPathList.add(listFiles[i].getPath());
                            application.mImgFileNameList.add(listFiles[i].getName());
                            application.mCheckEnableList.add(false);

                        }

                        Intent intent = new Intent(MainActivity.ACTION_ADD_DATA);

                        getBaseContext().sendBroadcast(intent);
                    }

                }
            }
        } catch (Exception e) {
            // A failure abandons the rest of this folder but not the folders above it.
            e.printStackTrace();
        }
    }

    private int addBmpList(String path){

        File file;
        file = new File(path);

        TiffBitmapFactory.Options option = new TiffBitmapFactory.Options();

        // サイズ情報のみ取得する
        option.inJustDecodeBounds = true;

        // Bounds-only pass: fills outWidth, outHeight and outDirectoryCount without keeping
        // pixels.
        BitmapUtility.getBitmap(file, option, 10);

        // 幅100px未満でも0で割らないよう最小値は1
        int cal = Math.max(1, option.outWidth / 100);

        //倍率を設定して読み込み
        option.inSampleSize = calculateInSampleSize(option, ((MyApplication) getApplication()).mScreenWidth / cal,
                ((MyApplication) getApplication()).mScreenHeight / cal);

        // The screen size is divided by the image width in hundreds of pixels: a 2480x3508 page on
        // a 1080x1920 screen gives cal 24 and targets of 45x80.
        MyApplication application = ((MyApplication) getApplication());

        //メモリ残量を指定
        option.inAvailableMemory = getMemory();

        //画像生成
        option.inJustDecodeBounds = false;
        Bitmap bm = BitmapUtility.getBitmap(file, option, 10);

        if (bm != null) {
                // Page 0 is cached under the key that the grid reads: the path with the last page
                // index appended.
                application.addBitmapToMemoryCache(path + (option.outDirectoryCount - 1), bm);
            application.mMultiPageNumber.add(option.outDirectoryCount-1);
        } else {
            return 0;
        }

        return 1;
    }

    private long getMemory() {

        ActivityManager am = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        // Leaves 200 MiB in reserve when more than 300 MiB is free, so 500 MiB free passes 300
        // MiB; at 300 MiB or less the whole figure is passed.
        if(mi.availMem > 300 * 1024 * 1024 ) {
            return mi.availMem - (200) * 1024 * 1024;
        }

        return mi.availMem;

    }

    private boolean checkLowMemory() {
        ActivityManager am = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        if(mi.lowMemory == true) {
            return true;
        }

        return false;

    }


    /**
     * inSampleSizeの計算
     * @param options オプション
     * @param reqWidth 最小幅
     * @param reqHeight 最少高
     */
    private int calculateInSampleSize(TiffBitmapFactory.Options options, int reqWidth, int reqHeight) {

        int sampleSize = 1;

        final int height = options.outHeight;
        final int width = options.outWidth;

        // The loop doubles while both divided sides stay above their targets and stops once either
        // is at or below its target. Against 45x80, a 2480x3508 page ends at 64, decoding to about
        // 38x54.
        if (height > reqHeight || width > reqWidth) {

            // inSampleSizeの値は2のべき乗の値のみなので動的に設定
            while ((height / sampleSize) > reqHeight && (width / sampleSize) > reqWidth) {
                sampleSize *= 2;
            }
        }

        return sampleSize;
    }

}
