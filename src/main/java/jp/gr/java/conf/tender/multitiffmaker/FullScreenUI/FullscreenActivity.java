/*
 * Shows one page of a TIFF file full screen in a zoomable view, and adds a row of tappable page
 * thumbnails when the file has more than one page. onCreate takes the file path from the intent's
 * data URI, from an index into the application's path list, or from a "filepath" extra, and
 * finishes the activity if none gives a path. It then calls setImageView for page 0. setImageView
 * and each card's click handler decode with the same pattern: a bounds-only pass, a low-memory
 * check, then a full decode that is scaled down for pages over 8000 pixels on a side.
 */
package jp.gr.java.conf.tender.multitiffmaker.FullScreenUI;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;

import java.io.File;

import jp.gr.java.conf.tender.multitiffmaker.AppMain.MyApplication;
import jp.gr.java.conf.tender.multitiffmaker.R;
import jp.gr.java.conf.tender.multitiffmaker.Utility.BitmapUtility;

import org.beyka.tiffbitmapfactory.TiffBitmapFactory;

public class FullscreenActivity extends AppCompatActivity {

    private String              mPath;
    private AdView mAdView = null;


    /**
     * Doubles from 1 while both halved sides, divided by the factor, still exceed the request. For
     * example, 2000x1600 with 120x120 gives 2, 4, then 8, and stops because 800/8=100 is not above
     * 120. A size of 2000/8 by 1600/8 = 250x200 stays at least 120 on both sides. Returns 1 when
     * neither side exceeds the request.
     */
    private int calculateInSampleSize(
            TiffBitmapFactory.Options options, int reqWidth, int reqHeight) {
        // 画像の高さと幅を取得
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            // 縮小後も要求サイズより大きくなる最大の inSampleSize（2の累乗）を計算し、inSampleSize に設定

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
     * Reports the system's low-memory flag at the moment of the call, so each decode path checks
     * it right before deciding whether to continue.
     */
    private boolean checkLowMemory(){
        ActivityManager am = (ActivityManager)this.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(memoryInfo);

        return memoryInfo.lowMemory;
    }

    /**
     * Memory budget passed to the TIFF decoder: above 300 MB available it holds back 200 MB (500
     * MB gives 300 MB), otherwise it passes the full figure, so 250 MB stays 250 MB.
     */
    private long getMemory(){
        ActivityManager am = (ActivityManager)this.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(memoryInfo);



        if(memoryInfo.availMem > 300 * 1024 * 1024L) {
            return memoryInfo.availMem - 200 * 1024 * 1024;
        }
        else{
            return memoryInfo.availMem;
        }
    }

    private void setImageView(String filePath,int numPage){
        ZoomageView imageview = (ZoomageView) this.findViewById(R.id.imageView);
        TiffBitmapFactory.Options options = new TiffBitmapFactory.Options();
        File file = new File(filePath);
        options.inDirectoryNumber = numPage;

        options.inAvailableMemory = getMemory();

        // The bounds-only pass fills outHeight and outWidth, so the size check below can choose a
        // sample size before any pixels are allocated.
        options.inJustDecodeBounds = true;
        Bitmap bitmap = BitmapUtility.getBitmap(file, options, 10);

        boolean isLowMemory = this.checkLowMemory();

        // Finishing and returning here stops the full decode and the thumbnail strip from being
        // built when the system is already short on memory.
        if (isLowMemory) {
            Toast.makeText(this, "Low Memory Open Failed", Toast.LENGTH_LONG).show();
            this.finish();
            return;
        }

        // A 9000x6000 page is over the limit, so it is decoded at half size, 4500x3000.
        boolean isBigPicture = options.outHeight > 8000 | options.outWidth > 8000 ;
        if (isBigPicture) {
            options.inSampleSize = 2;
        }

        options.inJustDecodeBounds = false;
        bitmap = BitmapUtility.getBitmap(file, options, 10);

        // Read after the full decode. A single-page file gets no thumbnail cards.
        int countNumpage = options.outDirectoryCount;
        imageview.setImageBitmap(bitmap);

        if(countNumpage > 1) {
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.cardLinear);
            // Options still holds page 0's dimensions here, so one sample size, aimed at about 120
            // pixels, is computed from page 0 and used for every card.
            options.inSampleSize = calculateInSampleSize(options, 120, 120);

            for (int cardPage = 0; cardPage < countNumpage; cardPage++) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                LinearLayout linear = (LinearLayout) inflater.inflate(R.layout.card_layout, null);
                CardView cardView = (CardView) linear.findViewById(R.id.cardView);
                ImageView cardimageView = (ImageView) linear.findViewById(R.id.imageview_card);

                // Each card decodes its own page. Options is shared, so settings carry over
                // between iterations; a big page keeps the thumbnail sample size, at least 2.
                options.inDirectoryNumber = cardPage;

                isBigPicture = options.outHeight > 8000 | options.outWidth > 8000 ;
                if (isBigPicture) {
                    options.inSampleSize = Math.max(options.inSampleSize, 2);
                }

                cardimageView.setImageBitmap(BitmapUtility.getBitmap(file, options, 10));
                // The page index travels with the card as its tag and is cast back to Integer in
                // onClick.
                cardView.setTag(cardPage);
                cardView.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        Bitmap bitmap;
                        final ZoomageView imageview = (ZoomageView) FullscreenActivity.this.findViewById(R.id.imageView);
                        // A fresh Options keeps the thumbnail sample size from carrying over into
                        // the full-size view.
                        TiffBitmapFactory.Options options = new TiffBitmapFactory.Options();

                        options.inAvailableMemory = getMemory();

                        // Here the low-memory check runs before any decode, unlike in
                        // setImageView.
                        if (checkLowMemory()) {
                            Toast.makeText(FullscreenActivity.this, "Low Memory Open Failed", Toast.LENGTH_LONG).show();
                            FullscreenActivity.this.finish();
                            return;
                        }

                        // mPath is read when the card is clicked, not when the card was built.
                        File file = new File(mPath);
                        options.inJustDecodeBounds = true;
                        options.inDirectoryNumber = (Integer) v.getTag();

                        bitmap = BitmapUtility.getBitmap(file, options, 10);

                        boolean isBigPicture = options.outHeight > 8000 | options.outWidth > 8000 ;
                        if (isBigPicture) {
                            // Large pages tapped from a card decode at a quarter of their size,
                            // where the initial load uses half.
                            options.inSampleSize = 4;
                        }
                        options.inJustDecodeBounds = false;
                        bitmap = BitmapUtility.getBitmap(file, options, 10);

                        imageview.setImageBitmap(bitmap);
                    }
                });
                // Inserting at cardPage keeps the cards in page order.
                linearLayout.addView(linear,cardPage);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fullscreen);

        // A data URI takes priority. Otherwise a "position" extra selects from the application's
        // list, and a "filepath" extra is the last option.
        Uri imageUri = this.getIntent().getData();
        if (imageUri != null) {
            mPath = imageUri.getPath();
        }

        else{
            Intent intent = getIntent();
            // The default of -1 means no position was given, which sends control to the filepath
            // branch.
            int index = intent.getIntExtra("position",-1);

            if(index > -1){

                MyApplication application = (MyApplication)this.getApplication();

                // A missing list or an out-of-range index ends the activity before setImageView
                // can run without a path.
                if(application.mImgPathList == null){
                    finish();
                    return;
                }
                if(application.mImgPathList.size() <= index){
                    finish();
                    return;
                }
                mPath = application.mImgPathList.get(index);
            }
            else {
                mPath = intent.getStringExtra("filepath");

                if (mPath == null) {
                    finish();
                    return;
                }
            }
        }
        setImageView(mPath,0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches that reach the activity are never consumed, so any zooming is left to the view.
        return false;

    }

    @Override
    protected void onDestroy() {
        // Destroy an AdView before activity destroys.
        if(mAdView != null) {
            mAdView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Pause an AdView before activity pauses.
        if(mAdView != null) {
            mAdView.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resume an AdView.
        if (mAdView != null) {
            mAdView.resume();
        }
    }
}
