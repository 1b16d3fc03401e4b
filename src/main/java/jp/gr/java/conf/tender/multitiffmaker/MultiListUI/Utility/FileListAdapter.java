/*
 * Binds each FileList_Item to a row built from the given layout, showing its type icon and name. A
 * tap on either view looks the item up again by the row's position. The item then either opens
 * itself (directories and the parent entry) or reports itself as the chosen file, so all
 * navigation and selection go through the item's callback.
 */
package jp.gr.java.conf.tender.multitiffmaker.MultiListUI.Utility;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import jp.gr.java.conf.tender.multitiffmaker.R;

public class FileListAdapter extends ArrayAdapter<FileList_Item> {
    private LayoutInflater mInflater;
    private int mResource;
    private List<FileList_Item> mItems;

    public FileListAdapter(Context context, int resource, List<FileList_Item> objects) {
        super(context, resource, objects);
        mResource = resource;
        mItems = objects;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    @NonNull
    @Override
    public View getView(final int position, View convertView, @NonNull ViewGroup parent) {

        // 特定の行(position)のデータを得る
        if (convertView == null) {
            convertView = mInflater.inflate(mResource, null);
        }
        FileList_Item item = mItems.get(position);

        //サムネイル画像の表示

        ImageView imageView = (ImageView) convertView.findViewById(R.id.fileTypeView);
        // For the parent entry this bitmap is null, which clears any icon left on a recycled row.
        imageView.setImageBitmap(item.getFileTypeThumbnail());

        imageView.setOnClickListener(new View.OnClickListener() {
            // The row's position is copied into a field so the listener reads the item it was
            // bound for; each rebind of the row attaches fresh listeners.
            int cur_position = position;
            @Override
            public void onClick(View v) {

                FileList_Item cur_item = mItems.get(cur_position);
                // A directory or the parent entry opens at the next depth; a plain file is handed
                // back as the selection.
                if( cur_item.getClickEnable() ){
                    cur_item.updateView();
                }else {
                    cur_item.TiffClick();
                }

            }
        });


        TextView text = (TextView) convertView.findViewById(R.id.filename);
        text.setText(item.getFileName());
        text.setOnClickListener(new View.OnClickListener() {
            int cur_position = position;
            @Override
            public void onClick(View v) {

                FileList_Item cur_item = mItems.get(cur_position);

                if( cur_item.getClickEnable() ){
                    cur_item.updateView();
                }else {
                    cur_item.TiffClick();
                }

            }

        });

        return convertView;

    }
}
