/*
 * Lets the user pick a folder and a name for a TIFF to save, starting from the last folder used.
 * onCreate reads that folder and its depth from shared preferences, and updateview lists the
 * folder's subfolders and TIFF files behind a parent entry. Each folder it opens is stored back to
 * preferences. Tapping a folder reopens the list there through OnClick. Tapping a TIFF, or
 * pressing Enter in the name field, sends the chosen path as a local broadcast and closes the
 * activity.
 */
package jp.gr.java.conf.tender.multitiffmaker.MultiListUI.Utility;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.gr.java.conf.tender.multitiffmaker.AppMain.MyApplication;
import jp.gr.java.conf.tender.multitiffmaker.R;

public class MyFileSaveDialogActivity extends AppCompatActivity implements FileList_Item.ItemClickCallBack{

    private EditText mEditText;
    private String mPath;
    private int mLayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_file_save_dialog);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        GetRootPath();

        File[] listFiles = SearchList(mPath);

        if (listFiles == null) {
            Toast.makeText(this, "Failed to access storage", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        List<FileList_Item> imageFilePathList = new ArrayList<FileList_Item>();

        //ファイルデータをリストに追加
        for (int i = 0; i < listFiles.length; i++) {

            // This first list keeps every file, TIFF or not; the updateview call below replaces
            // the adapter with the filtered list.
            FileList_Item.FILETYPE filetype = listFiles[i].isFile() ? FileList_Item.FILETYPE.File : FileList_Item.FILETYPE.Dir;

            imageFilePathList.add(new FileList_Item(listFiles[i], filetype,mLayer,this));
        }

        ListView listView = (ListView) findViewById(R.id.mainlistview);
        FileListAdapter adapter = new FileListAdapter(this, R.layout.filelistitem, imageFilePathList);
        listView.setAdapter(adapter);

        updateview();

        mEditText = (EditText) findViewById(R.id.editText);

        mEditText.setOnKeyListener( new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                // Only the key-down of Enter acts, so a single press saves once.
                if( event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {

                    Intent intent = new Intent(MyApplication.getInstance().getString(R.string.ACTION_SaveDialog));

                    String filename = mEditText.getText().toString();
                    // The extension is always appended: typing "scan" in /sdcard/Pictures gives
                    // /sdcard/Pictures/scan.tiff, and an empty field gives a file named just
                    // ".tiff".
                    intent.putExtra("file_path", mPath+"/"+filename+".tiff");

                    LocalBroadcastManager.getInstance( MyApplication.getInstance() ).sendBroadcast(intent);

                    finish();
                    return true;
                }

                return false;
            }
        });

    }

    private void GetRootPath (){
        // The null default marks a first run with no stored folder; the depth defaults to 0.
        mPath = MyApplication.getSharedPreferences().getString("current_path", null);
        mLayer = MyApplication.getSharedPreferences().getInt("current_path_layer", 0);

        if(mPath == null){
            mPath = Environment.getExternalStorageDirectory().getPath();
        }
    }

    /**
     * Returns null when the path cannot be listed. File.listFiles gives null for a non-directory
     * or an unreadable folder, and a null path makes the File constructor throw, which is caught
     * here.
     */
    private File[] SearchList( String path ){

        File[] imgFiles;
        try {
            //ここで例外が発生
            File realStorageDir = new File(path);
            imgFiles = realStorageDir.listFiles();
        } catch (Exception e) {
            return null;
        }

        return imgFiles;
    }


    private void SetRootPath (){
        // commit writes synchronously, so the folder is stored before the list is rebuilt or the
        // activity closes.
        MyApplication.getSharedPreferences().edit().putString("current_path", mPath).commit();
        MyApplication.getSharedPreferences().edit().putInt("current_path_layer", mLayer).commit();
    }

    /**
     * Matches only these four exact suffixes; mixed case such as ".Tif" does not count as a TIFF
     * here.
     */
    private boolean isTiffFile(String path){
        boolean isTiff = false;

        if (path.endsWith(".tiff")) {
            isTiff = true;
        } else if (path.endsWith(".TIFF")) {
            isTiff = true;
        } else if (path.endsWith(".tif")) {
            isTiff = true;
        } else if (path.endsWith(".TIF")) {
            isTiff = true;
        }

        return isTiff;
    }

    @Override
    public void OnClick(String path, int layer) {
        updateview(path, layer);
    }

    @Override
    public void TiffClick(String filepath) {

        Intent intent = new Intent(MyApplication.getInstance().getString(R.string.ACTION_SaveDialog));

        // An existing file's path is sent unchanged, with no extension added.
        intent.putExtra("file_path", filepath);

        LocalBroadcastManager.getInstance( MyApplication.getInstance() ).sendBroadcast(intent);

        finish();

    }

    public void updateview(){
        updateview(mPath, mLayer);
    }

    public void updateview(String path, int layer){

        ListView listview = (ListView) findViewById(R.id.mainlistview);

        //アダプター設定
        File[] listFiles = SearchList(path);

        // The new path is stored only once it can be listed; otherwise the old folder and list stay.
        if( listFiles == null){
            Toast.makeText(this,"Failed to access storage", Toast.LENGTH_LONG).show();
            return;
        }

        mPath = path;
        mLayer = layer;
        SetRootPath();

        List<FileList_Item> imageFilePathList = new ArrayList<FileList_Item>();

        //親フォルダへ上がるためのディレクトリのリスト追加
        File current = new File(mPath);
        // At the storage root getParent is null, so SearchList returns null and no parent entry is
        // added; the same happens when the parent cannot be read.
        File[] updir = SearchList(current.getParent());
        if(updir != null ){
            imageFilePathList.add(new FileList_Item(current.getParent(), 0, this));
        }

        //ファイルデータをリストに追加
        for (int i = 0; i < listFiles.length; i++) {

            FileList_Item.FILETYPE filetype = FileList_Item.FILETYPE.File;

            if(listFiles[i].isFile()){
                filetype = FileList_Item.FILETYPE.File;

                // Files other than TIFFs are left out, so every file row is one the user may
                // select.
                if(isTiffFile(listFiles[i].getName())){
                    imageFilePathList.add(new FileList_Item(listFiles[i], filetype, mLayer , this));
                }

            }else{
                filetype = FileList_Item.FILETYPE.Dir;
                imageFilePathList.add(new FileList_Item(listFiles[i], filetype, mLayer , this));
            }
        }

        FileListAdapter adapter = new FileListAdapter(this, R.layout.filelistitem, imageFilePathList);
        listview.setAdapter(adapter);

        setTitle(new File(mPath).getPath());
    }

}
