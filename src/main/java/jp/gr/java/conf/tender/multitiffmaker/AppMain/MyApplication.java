/*
 * Holds state shared across the app's screens for the life of the process: the singleton instance
 * set in onCreate, the ad helper, the default preferences, the screen size, the main activity, two
 * bitmap caches and the parallel image lists. Index i of mImgPathList, mImgFileNameList,
 * mMultiPageNumber and mCheckEnableList describes one grid entry, so the lists must be added to
 * and removed from together, as deleteItem does.
 */
package jp.gr.java.conf.tender.multitiffmaker.AppMain;

import android.app.Application;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.util.LruCache;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.MobileAds;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.List;

import jp.gr.java.conf.tender.multitiffmaker.R;
import jp.gr.java.conf.tender.multitiffmaker.Utility.AdMobUtility;

public class MyApplication extends Application {
    private static MyApplication instance = null;
    private SharedPreferences mPreferences;
    private static AdMobUtility adMobUtility;

    public static SharedPreferences getSharedPreferences() {
         return getInstance().mPreferences;
       }
   public static MyApplication getInstance(){
        return instance;
    }
    public static AdMobUtility getAdMobUtility(){
        return adMobUtility;
    }

    public  MainActivity mMainActivity;
    /**
     * Both caches are sized in bytes through sizeOf; mMemCache holds GridAdapter's thumbnails, and
     * the other cache is reached only through the FullScreen methods.
     */
    private LruCache<String, Bitmap> mMemCache, mFullScreenMemCache;
    public int mScreenWidth, mScreenHeight;
    public List<String> mImgPathList = new ArrayList<>();
    public List<String> mImgFileNameList = new ArrayList<>();
    public List<Integer> mMultiPageNumber = new ArrayList<>();
    public List<Boolean> mCheckEnableList = new ArrayList();
    /**
     * True while a scan started by MainActivity.reloadImgList is running; NoticeMyIntentReceiver
     * clears it.
     */
    public boolean mServiceProcessEnable = false;
    public List<String> mExtractImgPathList = new ArrayList<>();

    /**
     * Leaves an existing entry in place, so a key is never replaced; a null key or bitmap is
     * ignored.
     */
    public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        if (key != null && bitmap != null) {
            //Bitmapがメモリーキャッシュに存在する場合は追加しない
            if (getBitmapFromMemCache(key) == null) {
                mMemCache.put(key, bitmap);
            }
        }
    }
    public Bitmap getBitmapFromMemCache(String key) {
        if (key == null) return null;
        return mMemCache.get(key);
    }
    public void addFullScreenBitmapToMemoryCache(String key, Bitmap bitmap) {
        if (key != null && bitmap != null) {
            //Bitmapがメモリーキャッシュに存在する場合は追加しない
            if (getFullScreenBitmapFromMemCache(key) == null) {
                mFullScreenMemCache.put(key, bitmap);
            }
        }
    }
    public Bitmap getFullScreenBitmapFromMemCache(String key) {
        if (key == null) return null;
        return mFullScreenMemCache.get(key);
    }
    /**
     * Removes index i from all four parallel lists; mExtractImgPathList is left unchanged.
     */
    public void deleteItem(int i) {
        mImgPathList.remove(i);
        mImgFileNameList.remove(i);
        mMultiPageNumber.remove(i);
        mCheckEnableList.remove(i);
    }


    @Override
    public void onCreate() {
        super.onCreate();
        MobileAds.initialize(this, getResources().getString(R.string.banner_app_id));

        mPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        instance = this;            // コンストラクタでなく onCreate でインスタンス化すること
        adMobUtility = new AdMobUtility();

        // メモリキャッシュのサイズを設定（アプリケーションの上限メモリを取得し、その1/8をキャッシュに当てる）

        final long maxByteCount = Runtime.getRuntime().maxMemory();
        final long kCacheAppMemSize   = maxByteCount / 8;
        mMemCache = new LruCache<String, Bitmap>((int)kCacheAppMemSize) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                //メモリーのキャッシュ容量を決定する
                return value.getByteCount();
            }
        };
        final long kCacheFullScreenMemSize   = maxByteCount / 2;
        mFullScreenMemCache = new LruCache<String, Bitmap>((int)kCacheFullScreenMemSize) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                //メモリーのキャッシュ容量を決定する
                return value.getByteCount();
            }
        };
        Fabric.with(this, new Crashlytics());
    }


}
