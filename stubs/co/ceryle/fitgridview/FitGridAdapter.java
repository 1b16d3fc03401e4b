/*
 * Stand-in for FitGridView's FitGridAdapter (co.ceryle.fitgridview), which no registry here serves: a BaseAdapter
 * whose cells are inflated from one layout and handed to onBindView.
 */
package co.ceryle.fitgridview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

public abstract class FitGridAdapter extends BaseAdapter {
    private final Context context;
    private final int layoutId;

    public FitGridAdapter(Context context, int layoutId) {
        this.context = context;
        this.layoutId = layoutId;
    }

    public abstract void onBindView(int position, View view);

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(layoutId, parent, false);
        }
        onBindView(position, convertView);
        return convertView;
    }
}
