/*
 * Feeds the two-column image grid from the parallel lists kept in MyApplication. getCount takes
 * its size from the path list, and getView fills each cell with a thumbnail, a file name, a
 * selection box and an info button for the entry at that position. Thumbnails come from the
 * application's memory cache, or are decoded from the TIFF page in two passes: the first reads
 * only the size, and the second decodes at a power-of-two reduction. A click opens
 * FullscreenActivity at the position, a checkbox change is written back to the shared selection
 * list that MainActivity reads, and the info button shows a dialog built from the TIFF header
 * fields.
 */
package jp.gr.java.conf.tender.multitiffmaker.AppMain;

import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import co.ceryle.fitgridview.FitGridAdapter;

import java.io.File;

import jp.gr.java.conf.tender.multitiffmaker.FullScreenUI.FullscreenActivity;
import jp.gr.java.conf.tender.multitiffmaker.R;
import jp.gr.java.conf.tender.multitiffmaker.Utility.BitmapUtility;

import org.beyka.tiffbitmapfactory.TiffBitmapFactory;

public class GridAdapter extends FitGridAdapter {

    /**
     * Layout resource inflated for each new cell in getView; MainActivity passes
     * R.layout.grid_items.
     */
    private int layoutId;
    private LayoutInflater inflater;
    /**
     * Used only by onBindView to start FullscreenActivity.
     */
    private Context mContext;
    /**
     * Source of the MyApplication lists, the system services and the reloadImgList callback that
     * the click handlers use.
     */
    private MainActivity activity;

    public GridAdapter(Context context, int id, MainActivity act) {
        super(context, R.layout.grid_items);
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutId = id;
        activity = act;
        mContext = context;
    }

    /**
     * Returns the power-of-two sample factor that keeps both decoded sides above the requested
     * size. Starting from 1, it doubles while half the original height and half the original
     * width, each divided by the factor, both still exceed the request, so the result is 1
     * whenever the image already fits. Example: 2480x3508 with a request of 103x146 gives halves
     * of 1240x1754; the factor grows to 2, 4, 8 and 16 and stops there, because 1754/16 = 109 is
     * not above 146.
     */
    private int calculateInSampleSize(TiffBitmapFactory.Options options, int reqWidth,
                                      int reqHeight) {

        // 画像の元サイズ
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth){
            // 実際に縮小されるサイズ
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // 要求されたサイズよりも大きい最大の2のべき乗値を計算
            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * Holds the child views of one cell in the cell's tag, so a recycled view skips the
     * findViewById lookups.
     */
    static class ViewHolder {
        ImageView imageView;
        TextView filenameView;
        CheckBox selectBox;
        ImageButton infoButton;
    }

    /**
     * Returns the device's available memory less a 300 MB reserve, or all of it when 300 MB or
     * less is available. For example, 1000 MB free gives 700 MB, while 200 MB free gives 200 MB.
     * Only the info dialog passes this value to the TIFF decoder.
     */
    private long getMemory() {
        ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo m = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(m);

        if (m.availMem > 300*1024*1024) {
            return m.availMem - 300*1024*1024;
        } else {
            return m.availMem;
        }
    }

    /**
     * Shows page pagenum of the TIFF at FilePath, cached under the path followed by the page
     * number. On a miss it first decodes bounds only to learn the page size, then takes a scale of
     * width/100 (at least 1, so images under 100 pixels wide are not divided by zero) to aim at a
     * thumbnail about 100 pixels wide. Example: a 2480x3508 page gives s = 24, a target of 103x146
     * and a sample size of 16, so about 155x219 is decoded and cached. An exception is printed,
     * and the view keeps its previous image.
     */
    private void setImageView(String FilePath, int pagenum, ImageView imageView) {
        try {
            TiffBitmapFactory.Options options = new TiffBitmapFactory.Options();
            Bitmap bitmap = MyApplication.getInstance().getBitmapFromMemCache(FilePath+pagenum);
            if  (bitmap == null) {
                final File file = new File(FilePath);
                options.inDirectoryNumber = pagenum;
                // The bounds-only decode fills outWidth and outHeight; the second decode
                // overwrites the value assigned here.
                options.inJustDecodeBounds = true;
                bitmap = BitmapUtility.getBitmap(file, options, 10);
                final int ratio = 100;
                final int imageWidth = options.outWidth;
                int s = Math.max(1, imageWidth / ratio);
                int targetHeight = options.outHeight / s;
                int targetWidth = imageWidth / s;
                // Switches to a full decode that uses the sample size computed from the bounds
                // just read.
                options.inJustDecodeBounds = false;
                options.inSampleSize = calculateInSampleSize(options, targetWidth, targetHeight);
                bitmap = BitmapUtility.getBitmap(file, options, 10);
                MyApplication.getInstance().addBitmapToMemoryCache(FilePath + pagenum, bitmap);
            }
            imageView.setImageBitmap(bitmap);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds or recycles a cell for the position. Returns null when the file-name list is empty,
     * which happens after reloadImgList has cleared the lists and before they are refilled. A new
     * cell gets a minimum width of the screen width and a minimum height of a third of the screen
     * height, both stored by MainActivity.onCreate.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        final MyApplication myApplication = (MyApplication) activity.getApplication();
        if (myApplication.mImgFileNameList.size() == 0)
            return null;
        final ViewHolder holder;
        String filename = myApplication.mImgFileNameList.get(position);
        final String FilePath = myApplication.mImgPathList.get(position);
        final boolean checkEnable = myApplication.mCheckEnableList.get(position);
        if (convertView == null) {
            convertView = inflater.inflate(layoutId, parent, false);
            holder = new ViewHolder();

            holder.imageView = (ImageView) convertView.findViewById(R.id.imageview);
            holder.filenameView = (TextView) convertView.findViewById(R.id.textView);
            holder.selectBox = (CheckBox) convertView.findViewById(R.id.checkBox);
            holder.infoButton = (ImageButton) convertView.findViewById(R.id.infoButton);

            convertView.setTag(holder);

            convertView.setMinimumWidth(myApplication.mScreenWidth);
            convertView.setMinimumHeight(myApplication.mScreenHeight/3);


        }
        else{
            holder = (ViewHolder) convertView.getTag();
        }

        // The listeners are set again on every call, recycled cells included, because each one
        // captures this call's position.
        setImageView(myApplication.mImgPathList.get(position), myApplication.mMultiPageNumber.get(position), holder.imageView);
        holder.imageView.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                // The lists may have been cleared or shortened since the cell was drawn, so the
                // position is checked again; a missing entry or file starts a rescan instead of
                // opening the viewer.
                if (myApplication.mImgPathList.size() == 0 || myApplication.mImgPathList.size() <= position) {
                    Toast.makeText(activity.getApplicationContext(), "file not found", Toast.LENGTH_LONG).show();
                    activity.reloadImgList();
                    return;
                }
                String FilePath = myApplication.mImgPathList.get(position);
                File file = new File(FilePath);
                if (file.exists() == false)
                {
                    activity.reloadImgList();
                    return;
                }
                // MainActivity.onResume hides this progress bar again when the user comes back.
                if (activity.progressBar != null)
                    activity.progressBar.setVisibility(View.VISIBLE);
                Intent intent = new Intent(activity.getApplicationContext(), FullscreenActivity.class);
                intent.putExtra("position", position);
                activity.startActivity(intent);
            }
        });
        holder.filenameView.setText(filename);
        holder.selectBox.setChecked(checkEnable);
        // Stores the new state at the same index, keeping mCheckEnableList aligned with the path
        // list that the create and delete menu actions read.
        holder.selectBox.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                boolean chk = ((CheckBox)v).isChecked();
                myApplication.mCheckEnableList.set(position, chk);
            }
        });

        // Shows a dialog of the file's TIFF header values. With inJustDecodeBounds set, decodeFile
        // only reads the header and fills out fields such as size, compression, resolution and
        // page count without building a bitmap. The dialog is built on mMainActivity because the
        // adapter's own context is the application context, which cannot host a dialog.
        holder.infoButton.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                // AlertDialog.Builder オブジェクトを取得
                AlertDialog.Builder builder = new AlertDialog.Builder(myApplication.mMainActivity);

                // LayoutInflater オブジェクトを取得
                LayoutInflater layoutInflater =
                        (LayoutInflater) myApplication.mMainActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                View view = layoutInflater.inflate(R.layout.dialog_info, null);

                final TiffBitmapFactory.Options options = new TiffBitmapFactory.Options();
                File file = new File(FilePath);
                options.inJustDecodeBounds = true;
                options.inAvailableMemory = getMemory();
                TiffBitmapFactory.decodeFile(file, options);

                TextView textWidthView = (TextView)view.findViewById(R.id.textWidthView);
                textWidthView.setText(String.valueOf(options.outWidth));

                TextView textHeightView = (TextView)view.findViewById(R.id.textHeightView);
                textHeightView.setText(String.valueOf(options.outHeight));

                TextView textCompressionView = (TextView)view.findViewById(R.id.textCompressionView);
                textCompressionView.setText(String.valueOf(options.outCompressionScheme));

                TextView textXResolutionView = (TextView)view.findViewById(R.id.textXResolutionView);
                textXResolutionView.setText(String.valueOf(options.outXResolution));

                TextView textYResolutionView = (TextView)view.findViewById(R.id.textYResolutionView);
                textYResolutionView.setText(String.valueOf(options.outYResolution));

                TextView textCopyrightView = (TextView)view.findViewById(R.id.textCopyrightView);
                textCopyrightView.setText(String.valueOf(options.outCopyright));

                TextView textSoftWareView = (TextView)view.findViewById(R.id.textSoftWareView);
                textSoftWareView.setText(String.valueOf(options.outSoftware));

                TextView textBitPerView = (TextView)view.findViewById(R.id.textBitPerView);
                textBitPerView.setText(String.valueOf(options.outBitsPerSample));

                TextView textDatetimeView = (TextView)view.findViewById(R.id.textDatetimeView);
                textDatetimeView.setText(String.valueOf(options.outDatetime));

                TextView textPagesView = (TextView)view.findViewById(R.id.textPagesView);
                textPagesView.setText(String.valueOf(options.outDirectoryCount));

                // レイアウトを設定してり、メッセージを設定したり
                builder.setView(view);
                builder.setMessage(R.string.tiff_info_message)
                        .setNegativeButton(R.string.close_message, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });

                // AlertDialog オブジェクトの作成
                builder.create();

                // ダイアログを表示
                builder.show();
            }
        });
        return convertView;
    }

    /**
     * Binds a click on the cell's image to open FullscreenActivity with the position as the
     * "position" extra, started from mContext.
     */
    @Override
    public void onBindView(final int position, View grid) {
        ((ImageView) grid.findViewById(R.id.imageView))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(mContext.getApplicationContext(), FullscreenActivity.class);
                        intent.putExtra("position", position);
                        mContext.startActivity(intent);
                    }
                });
    }

    /**
     * The grid size follows the path list, so it changes as soon as that list is cleared or grows.
     */
    @Override
    public int getCount(){
        final MyApplication myApplication = (MyApplication) activity.getApplication();
        return myApplication.mImgPathList.size();
    }
    /**
     * Items are read straight from the MyApplication lists by position, so this method provides no
     * item object and getItemId provides no stable id.
     */
    @Override
    public Object getItem(int position){
        return null;
    }
    @Override
    public long getItemId(int position){
        return 0;
    }
}
