/*
 * Builds a multi-page TIFF from the pages of the TIFF files listed in the application's
 * mExtractImgPathList and saves it. onCreate decodes every page of those files into mTiffList,
 * which the adapter shows and the user reorders by drag handle or removes by swiping right. The
 * save button opens MyFileSaveDialogActivity. When a local broadcast with the save-dialog action
 * and a file_path arrives, the receiver writes mTiffList in its current order as LZW pages. It
 * then updates the application's parallel path, name, check-flag and page-number lists, announces
 * the change with MainActivity.ACTION_ADD_DATA and finishes.
 */
package jp.gr.java.conf.tender.multitiffmaker.MultiListUI;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.gr.java.conf.tender.multitiffmaker.AppMain.MainActivity;
import jp.gr.java.conf.tender.multitiffmaker.AppMain.MyApplication;
import jp.gr.java.conf.tender.multitiffmaker.MultiListUI.Utility.MyFileSaveDialogActivity;
import jp.gr.java.conf.tender.multitiffmaker.R;
import jp.gr.java.conf.tender.multitiffmaker.Utility.AdMobUtility;
import jp.gr.java.conf.tender.multitiffmaker.Utility.BitmapUtility;

import org.beyka.tiffbitmapfactory.CompressionScheme;
import org.beyka.tiffbitmapfactory.Orientation;
import org.beyka.tiffbitmapfactory.TiffBitmapFactory;
import org.beyka.tiffbitmapfactory.TiffSaver;

public class MultiListActivity extends AppCompatActivity
        implements ItemFragment.OnListFragmentInteractionListener {

    /**
     * Pages in output order, one decoded bitmap each; the adapter holds this same list object, so
     * every change here must be followed by an adapter notify call.
     */
    private List<TiffContent.TiffItem> mTiffList = new ArrayList<TiffContent.TiffItem>();


// <editor-fold desc="UI">
private RecyclerView recyclerView;
    private MyItemRecyclerViewAdapter recyclerViewAdapter;

    /**
     * Registered in onCreate and unregistered in onDestroy; only handles the save-dialog action.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ( getString(R.string.ACTION_SaveDialog).equals(intent.getAction())) {
                boolean isFail = false;
                String filePath = intent.getStringExtra("file_path");
                File file = new File(filePath);
                MyApplication app = (MyApplication)getApplication();
                // Index into the application's lists, which are kept parallel by position; -1
                // means the chosen path is not yet listed and a new entry is added.
                int pos = app.mImgPathList.indexOf(filePath);

                //上書きの場合は一度行を削除して、作成し直す
                if (pos > -1) {
                    try {
                        // The file is emptied first because pages are written with appendBitmap,
                        // which would otherwise add them after any pages already in the file.
                        file.delete();
                        file.createNewFile();
                    }
                    catch (Exception e) {
                        Toast.makeText(_mActivity, "open file failed", Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                TiffSaver.SaveOptions options = new TiffSaver.SaveOptions();
                options.compressionScheme = CompressionScheme.LZW;  //LZW圧縮で保存
                options.orientation = Orientation.LEFT_TOP;         //画像の方向はLeft/Topに合わせる
                options.copyright = "Multi-Tiff Maker";             //Copyrightに MultiTiffMakerと設定
                // Writing stops at the first page that fails, so a failed save can leave a partial
                // file on disk.
                for (int i=0; i<mTiffList.size(); i++) {          //第3引数にオプションを指定して保存
                    if ( !TiffSaver.appendBitmap(file.getPath(), mTiffList.get(i).bitmap, options) ) {
                        Toast.makeText(_mActivity, "Save Failed", Toast.LENGTH_LONG).show();
                        isFail = true;
                        break;
                    }
                }

                if ( !isFail) {
                    //保存に成功した場合
                    //新規
                    Intent i;
                    if (pos == -1) {
                        // The thumbnail is decoded and cached before the path is appended, and
                        // addBmpList also appends to mMultiPageNumber, so all four lists grow
                        // together by one.
                        if (addBmpList(file.getPath(), -1)) {

                            app.mImgPathList.add(file.getPath());
                            app.mImgFileNameList.add(file.getName());
                            app.mCheckEnableList.add(false);
                            // Every check flag is cleared, including the one just added, so no
                            // entry stays selected after a save.
                            for (int j = 0; j < app.mCheckEnableList.size(); j++) {
                                app.mCheckEnableList.set(j, false);
                            }
                            i = new Intent(MainActivity.ACTION_ADD_DATA);
                            getBaseContext().sendBroadcast(i);
                        }
                    }
                    //上書きの場合
                    else {
                        if (addBmpList(file.getPath(), pos)) {
                            app.mImgPathList.set(pos, file.getPath());
                            app.mImgFileNameList.set(pos, file.getName());
                            app.mCheckEnableList.set(pos, false);
                            for (int j = 0; j < app.mCheckEnableList.size(); j++) {
                                app.mCheckEnableList.set(j, false);
                            }
                            i = new Intent(MainActivity.ACTION_ADD_DATA);
                            getBaseContext().sendBroadcast(i);
                        }
                    }
                }
                // Reached on success and on a failed append alike; only a failure to recreate the
                // file returns earlier and keeps the activity open.
                finish();
            }
        }
    };
// </editor-fold>

// <editor-fold desc="Tiff集合編集">
private boolean AddTiffFile(List<TiffContent.TiffItem> tiffList, String fileName) {
        TiffBitmapFactory.Options options = new TiffBitmapFactory.Options();
        File file = new File(fileName);
        Bitmap bmp;

        //Tiffの中身を見て画像の縦幅と横幅チェック
        options.inAvailableMemory = getMemory();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, only outWidth, outHeight and outDirectoryCount are filled
        // and no pixels are decoded.
        bmp = BitmapUtility.getBitmap(file, options,10);
        if ( checkLowMemory() ) {   //メモリ不足
            Toast.makeText(this, "Low Memory Open Failed", Toast.LENGTH_LONG).show();
            return false;
        }

        //8000pixが上限らしいので、それを超えているサイズのものはサイズを縮小して開く
        boolean over8000 = (options.outHeight > 8000)|(options.outWidth > 8000);
        if ( over8000) {
            // Halves both sides of every page of this file, e.g. a 9000x6000 page is decoded at
            // 4500x3000.
            options.inSampleSize = 2;
        }
        int max = options.outDirectoryCount;
// <editor-fold desc="Tiff集合">
for (int i = 0; i < max; i++) {
            options.inJustDecodeBounds = false;
            // inDirectoryNumber selects the page; the same options object, including any
            // inSampleSize set above, is reused for each page.
            options.inDirectoryNumber = i;
            bmp = BitmapUtility.getBitmap(file, options,10);
            tiffList.add(new TiffContent.TiffItem(bmp));
        }
// </editor-fold>
        return true;
    }
    /**
     * Decodes a reduced copy of a saved TIFF and stores it in the application's memory cache. idx
     * -1 appends its page number to mMultiPageNumber, and any other idx replaces the entry at that
     * index. Returns false and changes nothing when decoding yields null.
     */
    private boolean addBmpList(String fileName, int idx) {
        File file = new File(fileName);
        TiffBitmapFactory.Options options = new TiffBitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapUtility.getBitmap(file, options,10);

        // The requested size is the screen size divided by outWidth/50, at least 1. For example,
        // outWidth 1000 gives a divisor of 20, and a 1080x1920 screen asks for 54x96.
        options.inSampleSize = calculateInSampleSize(options,
                ((MyApplication)getApplication()).mScreenWidth/Math.max(1, options.outWidth/50),
                ((MyApplication)getApplication()).mScreenHeight/Math.max(1, options.outWidth/50));
        MyApplication app = (MyApplication)getApplication();

        //idx == -1は新規追加時に画像のサムネイルをサイズチェックして減らして格納
        //この段階でメモリが足りないと画像読めないのでメモリを確保
        options.inAvailableMemory = getMemory();
        options.inJustDecodeBounds = false;
        Bitmap bmp = BitmapUtility.getBitmap(file, options,10);
        if ( bmp == null) {
            return false;
        }
// <editor-fold desc="add bmp">
if (idx == -1) {
            // The cache key is the path followed by the last page index, e.g. "/x/a.tif" with 3
            // pages gives "/x/a.tif2", and 2 is stored as the page number.
            app.addBitmapToMemoryCache(fileName + (options.outDirectoryCount - 1), bmp);  //保存は最初に開いたページ分
            app.mMultiPageNumber.add(options.outDirectoryCount - 1);
        }
        else {
            app.addBitmapToMemoryCache(fileName + (options.outDirectoryCount - 1), bmp);  //保存は最初に開いたページ分
            app.mMultiPageNumber.set(idx, options.outDirectoryCount - 1);
        }
        return true;
    }
// </editor-fold>

    private int calculateInSampleSize(TiffBitmapFactory.Options options, int reqWidth, int reqHeight) {
        // 画像の元サイズ
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        if (height > reqHeight || width > reqWidth) {
            // 横幅・高さともに小さい方に併せる
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * Reports the system-wide low-memory flag from ActivityManager, not this process's own usage.
     */
    private boolean checkLowMemory() {
        ActivityManager activityManager = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mem = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(mem);
        if ( mem.lowMemory) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Memory budget handed to the TIFF decoder: above 300 MB available, 200 MB is held back, e.g.
     * 500 MB gives 300 MB; at 300 MB or less, e.g. 250 MB, all of it is offered.
     */
    private long getMemory() {
        ActivityManager activityManager = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mem = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(mem);

        long memory = 0;
        if ( mem.availMem > ((long)300*1024*1024) ) {  //300MB以上のときは200メモリを残す
            memory = mem.availMem - ((long)200*1024*1024);
        }
        else {
            memory = mem.availMem;
        }
        return memory;
    }
// </editor-fold>

// <editor-fold desc="onXXXX">
@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multi_list);

        IntentFilter filter = new IntentFilter(getString(R.string.ACTION_SaveDialog));
        // Registered before any page is loaded, so a save broadcast can be handled as soon as the
        // activity exists.
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, filter);

        // The receiver and the button's click listener use this reference for toasts and the save
        // intent.
        _mActivity = this;

        // アドの初期化
        mAdMobUtility = new AdMobUtility();
        mAdMobUtility.NoConsentLoad(this);

        Button btn = (Button)findViewById(R.id.button2);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Saving is refused when every page has been swiped away.
                if ( mTiffList.size() == 0) {
                    Toast.makeText(MultiListActivity.this, "There is no image", Toast.LENGTH_LONG).show();
                    return;
                }

                Intent intent = new Intent(_mActivity, MyFileSaveDialogActivity.class);
                startActivity(intent);
            }
        });

        // Pages can be dragged up or down and swiped right to delete them.
        ItemTouchHelper.SimpleCallback simpleCallback = new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN,
                ItemTouchHelper.RIGHT) {
            @Override
            public boolean isLongPressDragEnabled() {
                // Long-press drag is off, so a drag starts only from the row's drag button in the
                // adapter.
                return false;
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                final int fromPos = viewHolder.getAdapterPosition();
                final int toPos = target.getAdapterPosition();
                // 表示を移動
                TiffContent.TiffItem fromItem = mTiffList.get(fromPos);
                TiffContent.TiffItem toItem = mTiffList.get(toPos);
                mTiffList.set(fromPos, toItem);
                mTiffList.set(toPos, fromItem);
                recyclerViewAdapter.notifyItemMoved(fromPos, toPos);
                return true;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                int pos = viewHolder.getAdapterPosition();
                // Removing the item drops that page from the file written on save.
                mTiffList.remove(pos);
                recyclerViewAdapter.notifyItemRemoved(pos);
            }

        };

        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(simpleCallback);
        // RecyclerViewの設定
        recyclerView = (RecyclerView)findViewById(R.id.recycler_view);

        LinearLayoutManager llm = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(llm);

        MyApplication app = (MyApplication)getApplication();
        // Every page is decoded before the adapter is created, so the list is complete on first
        // display.
        for(int i=0; i<app.mExtractImgPathList.size(); i++) {
            if ( AddTiffFile(mTiffList, app.mExtractImgPathList.get(i)) == false) break;
        }

        // The adapter keeps the ItemTouchHelper so its drag buttons can start drags; it is
        // attached to the view only after the adapter is set.
        recyclerViewAdapter = new MyItemRecyclerViewAdapter(mTiffList, this, itemTouchHelper);
        recyclerView.setAdapter(recyclerViewAdapter);
        itemTouchHelper.attachToRecyclerView(recyclerView);

        DividerItemDecoration decoration = new DividerItemDecoration(this, LinearLayoutManager.VERTICAL);
        recyclerView.addItemDecoration(decoration);
    }

    @Override
    protected void onDestroy() {
        mAdMobUtility.onDestroy();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    @Override
    public void onListFragmentInteraction(TiffContent.TiffItem item) {
    }

    @Override
    public void onPause() {
        mAdMobUtility.onPause();
        super.onPause();
    }
    @Override
    public void onResume() {
        super.onResume();
        mAdMobUtility.onResume();
    }

    private Activity _mActivity;
    private AdMobUtility mAdMobUtility;

    // </editor-fold>
}
