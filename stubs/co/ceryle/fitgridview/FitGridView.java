/*
 * Stand-in for FitGridView (co.ceryle.fitgridview), which no registry here serves: Android's own GridView showing a
 * FitGridAdapter.
 */
package co.ceryle.fitgridview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class FitGridView extends GridView {

    public FitGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setFitGridAdapter(FitGridAdapter adapter) {
        setAdapter(adapter);
    }
}
