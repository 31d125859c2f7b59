/*
 * Handles rating requests by opening a store page and reports each outcome back with a
 * RatingQueryStatus message. onCreate keeps the Application for its package name and registers the
 * handler, while onActivityCreated and onActivityStarted keep the activity used to resolve and
 * start intents, so a platform rating launch needs both to have run. For GooglePlay it tries the
 * market link, then the web link; for Taptap it opens the review tab when that app is installed,
 * otherwise a download page. In-game rating and review always report SystemUnavailable, and
 * support is reported as false.
 */
package com.gallaria.rating;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.gallaria.cisframework.CISApiDispatcher;
import com.gallaria.cisframework.CISApplication;
import com.gallaria.cisframework.Defines;
import com.gallaria.cisframework.ICIScustomSDK;
import com.gallaria.cisframework.protocol.SupplyProtocol;

import java.util.HashMap;

public class CISRating implements ICIScustomSDK, SupplyProtocol.ISupplyProtocol, SupplyProtocol.ISupplyRatingProtocol {
    public static final String PROTOCOL = "com.gallaria.rating";
    private static final String TAG = "CISRating";

    /**
     * Overwritten on each create and start, so it holds the activity seen most recently.
     */
    private Activity currentActivity;
    /**
     * Set in onCreate; platform rating reads the package name from it.
     */
    private Application m_app;

    public CISRating() {
    }

    public void Receive_Rating_LaunchPlatformRating(String reviewId, SupplyProtocol.RatingPlatform platform) {
        CISApplication.LogD(TAG, "launch platform rating:" + reviewId + " plat:" + platform);
        // AppStore gets SystemUnavailable, and any other value not handled above gets Failed.
        switch (platform) {
            case GooglePlay:
                LaunchGooglePlayRating(m_app.getPackageName());
                break;
            case Taptap:
                LaunchTaptapRating(m_app.getPackageName());
                break;
            case AppStore:
                SupplyProtocol.Send_Rating_LaunchPlatformRatingRet(SupplyProtocol.RatingQueryStatus.SystemUnavailable);
                break;
            default:
                SupplyProtocol.Send_Rating_LaunchPlatformRatingRet(SupplyProtocol.RatingQueryStatus.Failed);
                break;
        }
    }

    private void LaunchGooglePlayRating(String packageName) {
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=" + packageName));
        // resolveActivity returns null when no installed app handles the market URI.
        if (intent.resolveActivity(currentActivity.getPackageManager()) != null) {
            currentActivity.startActivity(intent);
            SupplyProtocol.Send_Rating_LaunchPlatformRatingRet(SupplyProtocol.RatingQueryStatus.Success);
        }
        else {
            // The web fallback is reported as AppRequired because the store app could not take the
            // market link.
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
            if (intent.resolveActivity(currentActivity.getPackageManager()) != null) {
                currentActivity.startActivity(intent);
                SupplyProtocol.Send_Rating_LaunchPlatformRatingRet(SupplyProtocol.RatingQueryStatus.AppRequired);
            }
            else {
                // Failed is sent only when neither the market nor the web link resolves.
                SupplyProtocol.Send_Rating_LaunchPlatformRatingRet(SupplyProtocol.RatingQueryStatus.Failed);
            }
        }
    }

    private void LaunchTaptapRating(String packageName) {
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        // Opens the review tab of this app's page when the store app is installed.
        intent.setData(Uri.parse("taptap://taptap.com/app?identifier=" + packageName + "&tab_name=review&source=outer"));
        PackageInfo taptapInfo = null;
        try {
            // getPackageInfo throws NameNotFoundException for a package that is not installed,
            // which leaves taptapInfo null.
            taptapInfo = currentActivity.getPackageManager().getPackageInfo("com.taptap", 0);
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        if (taptapInfo == null) {//还未安装TapTap时
            Intent intentDetail = new Intent(Intent.ACTION_VIEW);
            // NEW_TASK makes the download page open in its own task.
            intentDetail.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intentDetail.setData(Uri.parse("http://d.taptap.com/latest?identifier=" + packageName));
            currentActivity.startActivity(intentDetail);
            SupplyProtocol.Send_Rating_LaunchPlatformRatingRet(SupplyProtocol.RatingQueryStatus.AppRequired);
        } else {
            currentActivity.startActivity(intent);
            SupplyProtocol.Send_Rating_LaunchPlatformRatingRet(SupplyProtocol.RatingQueryStatus.Success);
        }
    }

    @Override
    public void Receive_Rating_LaunchInGameRating() {
        CISApplication.LogD(TAG, "Receive_Rating_LaunchInGameRating");
        SupplyProtocol.Send_Rating_LaunchInGameRatingRet(SupplyProtocol.RatingQueryStatus.SystemUnavailable);
    }

    @Override
    public CISApiDispatcher.CISApiMessage Receive_Rating_IsSupportInGameRating() {
        CISApplication.LogD(TAG, "android does not support in game rating");
        // Answers synchronously with false instead of sending a later message.
        return SupplyProtocol.Ret_Rating_IsSupportInGameRatingRet(false);
    }

    @Override
    public void Receive_Rating_LaunchInGameReview(String reviewId) {
        CISApplication.LogD(TAG, "Receive_Rating_LaunchInGameReview");
        SupplyProtocol.Send_Rating_LaunchInGameReviewRet(SupplyProtocol.RatingQueryStatus.SystemUnavailable);
    }

    @Override
    public void onCreate(Application application) {
        m_app = application;
        CISApplication.LogD(TAG, "register protocol");
        SupplyProtocol.RegisterProtocol(PROTOCOL, this);
    }

    public void onActivityCreated(Activity activity) {
        currentActivity = activity;
    }

    public void onActivityDestroyed(Activity activity) {

    }

    public void onActivityPaused(Activity activity) {

    }

    public void onActivityResumed(Activity activity) {

    }

    public void onActivityStopped(Activity activity) {

    }

    public void onActivityStarted(Activity activity) {
        // Refreshing here as well makes rating start from the activity currently in front.
        currentActivity = activity;
    }

    @Override
    public void Receive_SDKInit(HashMap configuration, Defines.ProtocolCategory protocolCategory) {
        // Only the Supply category gets an init result; other categories get no reply.
        if (protocolCategory == Defines.ProtocolCategory.Supply) {
            SupplyProtocol.Send_SDKInitResult(
                    SupplyProtocol.SupplementarySDKEnum.RatingSupplementarySDKInfo.name(),
                    true,
                    null
            );
        }
    }

    @Override
    public CISApiDispatcher.CISApiMessage Receive_GetSDKId(Defines.ProtocolCategory protocolCategory) {
        if (protocolCategory == Defines.ProtocolCategory.Supply) {
            // Returns null for any category other than Supply.
            return SupplyProtocol.Ret_GetSDKIdRet(SupplyProtocol.SupplementarySDKEnum.RatingSupplementarySDKInfo.name());
        }
        return null;
    }
}
