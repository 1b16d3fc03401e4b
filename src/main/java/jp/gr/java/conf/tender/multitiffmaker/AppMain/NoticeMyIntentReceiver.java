/*
 * Relays the scanning service's broadcasts to the main screen: each one refreshes the grid on the
 * UI thread, and one carrying finishflag true also clears mServiceProcessEnable so that
 * reloadImgList can start another scan.
 */
package jp.gr.java.conf.tender.multitiffmaker.AppMain;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NoticeMyIntentReceiver extends BroadcastReceiver {
    private MainActivity mActivity = null;

    public NoticeMyIntentReceiver(MainActivity activity) {
        mActivity = activity;
    }
    @Override
    public void onReceive(Context context, final Intent intent) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mActivity.mGridAdapter.notifyDataSetChanged();
                if (intent.getBooleanExtra("finishflag", false) == true)
                    ((MyApplication)( mActivity.getApplication())).mServiceProcessEnable = false;
            }
        });
    }

}
