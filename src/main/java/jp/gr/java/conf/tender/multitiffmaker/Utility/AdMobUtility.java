/*
 * Runs banner and interstitial ads for one activity, together with the consent step for users in
 * the EEA or of unknown location. ConsentInform must run first: it binds the banner view, creates
 * the interstitial and asks the consent service for the user's status, then either loads a consent
 * form or loads both ads. The shared state is the "Personalized" flag in shared preferences. The
 * consent callbacks write it, and both loaders read it to choose between a plain request and a
 * non-personalized one. NoConsentLoad loads only the banner from the stored flag, without
 * contacting the consent service. The lifecycle methods pass through to the banner view.
 */
package jp.gr.java.conf.tender.multitiffmaker.Utility;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.consent.DebugGeography;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Random;

import jp.gr.java.conf.tender.multitiffmaker.AppMain.MyApplication;
import jp.gr.java.conf.tender.multitiffmaker.R;

public class AdMobUtility {
    /**
     * Set in ConsentInform, and used by the form callbacks to finish the activity, so
     * makeConsentForm's error paths need ConsentInform to have run first.
     */
    private Activity mActivity;
    private InterstitialAd interstitialAd;
    private AdView mAdView = null;
    private boolean debugFlg = false;
    /**
     * True only when the last consent update placed the user in the EEA or an unknown location;
     * read through getAboutPrivacy.
     */
    private boolean mAboutPrivacy = false;
    /**
     * One-element array because requestConsentInfoUpdate takes an array of publisher IDs.
     */
    private String[] publisherIds = new String[1];
    private ConsentForm consentForm;

    /**
     * Reads the ID through the application instance, so MyApplication must already exist when this
     * is constructed.
     */
    public AdMobUtility(){
        // 広告取得先アプリを入力許可するID
        publisherIds[0] = MyApplication.getInstance().getResources().getString(R.string.gcpr_id);

    }

    /**
     * item may be null; when given, it is shown only for EEA or unknown users and hidden for
     * everyone else.
     */
    public void ConsentInform(final Activity activity, final MenuItem item){

                mAdView = activity.findViewById(R.id.adView);
                // Each call replaces the previous interstitial, which is created from the
                // application context rather than the activity.
                interstitialAd = new InterstitialAd(MyApplication.getInstance());
                if(!debugFlg){
                    interstitialAd.setAdUnitId(activity.getString(R.string.Interstitial_ad_unit_id));
                }else{
                    interstitialAd.setAdUnitId(activity.getString(R.string.Interstitial_testad_unit_id));
                }

                // 国による制限
                if (debugFlg)
                    ConsentInformation.getInstance(MyApplication.getInstance()).setDebugGeography(DebugGeography.DEBUG_GEOGRAPHY_EEA);


                mActivity = activity;
                ConsentInformation consentInformation = ConsentInformation.getInstance(activity);

                consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
                    @Override
                    public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                        if (ConsentInformation.getInstance(MyApplication.getInstance()).isRequestLocationInEeaOrUnknown()) {
                            // Userから問題のある場所の場合
                            mAboutPrivacy = true;
                            if(item != null) {
                                item.setVisible(true);
                            }
                            //完了状態なのかで判定
                            switch (consentStatus){
                                case PERSONALIZED:
                                case NON_PERSONALIZED:
                                    break;
                                default:
                                    makeConsentForm(activity).load();
                                    return;
                            }
                        }else{
                            //問題なし
                            mAboutPrivacy = false;
                            if(item != null) {
                                item.setVisible(false);
                            }
                            // Outside the EEA, personalized ads are stored as allowed, so
                            // loadAdview builds a plain request.
                            MyApplication.getSharedPreferences().edit().putBoolean("Personalized", true).commit();
                        }
                        loadAdview();
                    }

                    @Override
                    public void onFailedToUpdateConsentInfo(String errorDescription){
                        // If the consent status can't be fetched, the activity is closed and no
                        // ads load.
                        activity.finish();
                    }
                });

    }


    /**
     * Loads only the banner. Because the stored flag defaults to false, a user with no saved
     * choice gets a non-personalized request.
     */
    public void NoConsentLoad(Activity activity){
        mAdView = activity.findViewById(R.id.adView);
        boolean isPersonalized = MyApplication.getSharedPreferences().getBoolean("Personalized", false);
        AdRequest.Builder adRequestBuilder;
        if(isPersonalized){
            adRequestBuilder = new AdRequest.Builder();
        }else{
            Bundle extras = new Bundle();
            // "npa" set to "1" is the AdMob network extra that asks for non-personalized ads.
            extras.putString("npa", "1");

            adRequestBuilder = new AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class, extras);
        }
        AdRequest adRequest = adRequestBuilder.build();
        mAdView.loadAd(adRequest);
    }

    /**
     * One request is shared by both ads. It relies on ConsentInform having set mAdView and
     * interstitialAd.
     */
    private void loadAdview(){
        AdRequest.Builder adRequestBuilder;
        boolean isPersonalized = MyApplication.getSharedPreferences().getBoolean("Personalized", false);
        if(isPersonalized){
            adRequestBuilder = new AdRequest.Builder();
        }else{
            Bundle extras = new Bundle();
            extras.putString("npa", "1");

            adRequestBuilder = new AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class, extras);
        }
        AdRequest adRequest = adRequestBuilder.build();

        interstitialAd.loadAd(adRequest);
        mAdView.loadAd(adRequest);
    }

    //同意フォームの作成
    public ConsentForm makeConsentForm(Context context){
        URL privacyUrl = null;
        try {
            privacyUrl = new URL("https://privacy-policy.example/privacy-policy.html");
        } catch (MalformedURLException e) {
            e.printStackTrace();
            mActivity.finish();
        }
        // The form is kept in a field so the load callback can show it; it offers both the
        // personalized and the non-personalized choice.
        consentForm = new ConsentForm.Builder(context, privacyUrl)
                .withListener(new ConsentFormListener() {
                    // Runs after load() finishes, so the form appears as soon as it is ready.
                    @Override
                    public void onConsentFormLoaded() {
                        // The consent form was loaded.
                        consentForm.show();
                    }

                    @Override
                    public void onConsentFormOpened() {
                        // The consent form was opened.
                    }

                    @Override
                    public void onConsentFormClosed(
                            ConsentStatus consentStatus, Boolean userPrefersAdFree) {
                        // 協力してもらった時
                        switch (consentStatus) {
                            case PERSONALIZED:
                                MyApplication.getSharedPreferences().edit().putBoolean("Personalized", true).commit();
                                break;
                            //nonPersonalized系
                            case NON_PERSONALIZED:
                                MyApplication.getSharedPreferences().edit().putBoolean("Personalized", false).commit();
                                break;
                            // Closing the form without either choice finishes the activity instead
                            // of loading ads. userPrefersAdFree is not read.
                            default:
                                mActivity.finish();
                                return;
                        }
                        // Written only after the user picked one of the two options.
                        MyApplication.getSharedPreferences().edit().putBoolean("isConsentForm", true).commit();
                        loadAdview();

                    }

                    @Override
                    public void onConsentFormError(String errorDescription) {
                        // The consent form failed to load or show.
                        mActivity.finish();
                    }
                })
                .withPersonalizedAdsOption()
                .withNonPersonalizedAdsOption()
                .build();
        return consentForm;
    }

    /**
     * Call these from the host activity's matching lifecycle methods; the null checks cover calls
     * made before a view has been bound.
     */
    public void onDestroy(){
        if(mAdView !=  null) {
            mAdView.destroy();
        }
    }
    public void onPause(){
        if(mAdView != null) {
            mAdView.pause();
        }
    }
    public void onResume(){
        if(mAdView != null) {
            mAdView.resume();
        }
    }
    /**
     * Shows the ad with a chance of 1 in targetNum. For example, 3 gives nextInt values 0, 1 or 2,
     * and only 0 shows it. Zero returns early because nextInt needs a positive bound.
     */
    public void showInterstitial(int targetNum){
        if(targetNum == 0){
            return;
        }
        Random rand = new Random();
        if(rand.nextInt(targetNum) == 0) {
            if (interstitialAd.isLoaded()) {
                interstitialAd.show();
            } else {
                // An ad that isn't loaded yet is skipped with a log line; no reload is started
                // here.
                Log.d("debug", "Interstitial ad was not ready to be shown...... ");
            }
        }

    }
    public Boolean getAboutPrivacy(){return mAboutPrivacy;}
}
