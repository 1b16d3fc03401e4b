/*
 * A text view that, after each layout, shrinks its font until the text fits in the width inside
 * the padding, stopping at 10 pixels.
 */
package jp.gr.java.conf.tender.multitiffmaker.Utility;

import android.content.Context;
import android.graphics.Paint;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.util.TypedValue;

public class ResizeTextView extends AppCompatTextView{

    /**
     * In pixels, because resize applies sizes with COMPLEX_UNIT_PX.
     */
    private static final float MIN_TEXT_SIZE = 10;
    public ResizeTextView(Context context, AttributeSet attrs){
        super(context, attrs);
    }
    public ResizeTextView(Context context){
        super(context);
    }
    // 幅に収まるまで文字サイズを縮める
    private void resize(){
        Paint paint = new Paint();
        float textsize = getTextSize();
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        // Steps down 1 px per pass. For example, text that is too wide from 40 down to 31 px ends
        // at 30. The loop starts from the current size, so it never enlarges the text.
        while(true){
            paint.setTextSize(textsize);
            if(width >= paint.measureText(getText().toString())){
                break;
            }
            if(MIN_TEXT_SIZE >= textsize){
                textsize = MIN_TEXT_SIZE;
                break;
            }
            textsize--;
        }
        setTextSize(TypedValue.COMPLEX_UNIT_PX, textsize);
    }
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom){
        super.onLayout(changed, left, top, right, bottom);
        // Runs after super.onLayout so that getWidth returns the laid-out width.
        resize();
    }

}
