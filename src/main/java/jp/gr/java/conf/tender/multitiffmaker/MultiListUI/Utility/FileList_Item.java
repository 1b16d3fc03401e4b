/*
 * Holds one entry of the file browser list: its path, display name, kind (file, directory, or the
 * parent-folder entry) and the folder depth it was listed at. Its getters pick the row's icon and
 * whether a delete control shows. Its two click actions forward to the ItemClickCallBack supplied
 * at construction.
 */
package jp.gr.java.conf.tender.multitiffmaker.MultiListUI.Utility;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;

import java.io.File;

import jp.gr.java.conf.tender.multitiffmaker.AppMain.MyApplication;
import jp.gr.java.conf.tender.multitiffmaker.R;

public class FileList_Item {

    public interface ItemClickCallBack{
        void OnClick(String filepath, int layer);
        void TiffClick(String filepath);
    }

    protected enum FILETYPE{
        File,
        Dir,
        Other

    }

    private String mFileName;
    private String mFilePath;
    private FILETYPE mFileType;
    private int mLayerNum;
    private ItemClickCallBack mCallBack;

    public FileList_Item(File file, FILETYPE filetype, int layernum, ItemClickCallBack callback){
        mFilePath = file.getPath();
        mFileName = file.getName();
        mFileType = filetype;
        mLayerNum = layernum;
        mCallBack = callback;
    }

    public FileList_Item(String filepath, int layernum, ItemClickCallBack callback){
        mFilePath = filepath;
        // Named ".." and typed Other, so it opens on click and gets no icon; it also reports the
        // delete control as invisible.
        mFileName = "..";
        mFileType = FILETYPE.Other;
        mLayerNum = layernum;
        mCallBack = callback;
    }


    public void TiffClick(){
        mCallBack.TiffClick(mFilePath);
    }

    public boolean getClickEnable() {
        // True for directories and the parent entry, which open on click; false only for plain
        // files, which are selected instead.
        return(mFileType == FILETYPE.Dir || mFileType == FILETYPE.Other);
    }

    public int getDeleteEnable() {

        if(mFileType == FILETYPE.Dir){
            return View.VISIBLE;
        }else if(mFileType == FILETYPE.File ){
            return View.VISIBLE;
        }

        return View.INVISIBLE;
    }

    public String getFileName() {
        return mFileName;
    }

    public String getFilePath() { return mFilePath;};


    public Bitmap getFileTypeThumbnail() {
        if(mFileType == FILETYPE.Dir ){
            return BitmapFactory.decodeResource(
                    MyApplication.getInstance().getResources(),
                    R.drawable.ic_folder
            );
        }else if(mFileType == FILETYPE.File ){
            return BitmapFactory.decodeResource(
                    MyApplication.getInstance().getResources(),
                    R.drawable.ic_file
            );
        }

        return null;
    }

    public void updateView() {
        // Requests one level deeper: an item listed at layer 2 asks to open its path at layer 3,
        // while the parent entry, built with layer 0, always asks for layer 1.
        mCallBack.OnClick(mFilePath, mLayerNum+1);
    }

}
