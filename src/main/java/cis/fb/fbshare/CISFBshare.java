/*
 * Shares a photo file through the Facebook share dialog and reports the outcome to the Unity
 * object "CISFBshareMgr". onActivityCreated must run before sharePhoto, because the static
 * sharePhoto reads the activity and callback manager through s_instance. onActivityResult passes
 * dialog results to that callback manager, which lets the registered callback fire. Every outcome
 * message carries the caller's shareId: success and cancel send it as a plain number, and failure
 * sends a JSON object with the id and the error text.
 */
package cis.fb.fbshare;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.gallaria.cisframework.ICISCustomSDKExtend_OnActivityResult;
import com.gallaria.cisframework.ICIScustomSDK;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

public class CISFBshare implements ICIScustomSDK, ICISCustomSDKExtend_OnActivityResult
{
    public void onCreate(Application mainApplication) {}

    private Activity m_mainActivity;
    /**
     * Set in onActivityCreated; until then it is null and sharePhoto cannot reach an activity or
     * callback manager.
     */
    private static CISFBshare s_instance;
    private CallbackManager m_callbackManager;

    private static void onShareSuccess(int id)
    {
        String arg = String.valueOf(id);
        UnityPlayer.UnitySendMessage("CISFBshareMgr", "onShareSuccess", arg);
    }

    private static void onShareCancel(int id)
    {
        String arg = String.valueOf(id);
        UnityPlayer.UnitySendMessage("CISFBshareMgr", "onShareCancel", arg);
    }

    /**
     * For id 7 and reason "timeout", the message is {"id":7,"error":"timeout"}. If a put throws,
     * the object built so far is still sent.
     */
    private static void onShareFailed(int id, String reason)
    {
        JSONObject obj = new JSONObject();
        try
        {
            obj.put("id", id);
            obj.put("error", reason);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        String arg = obj.toString();
        UnityPlayer.UnitySendMessage("CISFBshareMgr", "onShareFailed", arg);
    }

    public static void sharePhoto(String photoPath, final int shareId)
    {
        // Decodes the file at full size as 32-bit ARGB; BitmapFactory returns null when the file
        // cannot be decoded.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap bmp = BitmapFactory.decodeFile(photoPath, options);

        SharePhoto photo = new SharePhoto.Builder().setBitmap(bmp).build();
        SharePhotoContent content = new SharePhotoContent.Builder().addPhoto(photo).build();

        ShareDialog dialog = new ShareDialog(s_instance.m_mainActivity);
        // Each call registers a fresh callback that captures its own shareId, so each result is
        // reported under the id of the share that produced it.
        dialog.registerCallback(s_instance.m_callbackManager, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result)
            {
                CISFBshare.onShareSuccess(shareId);
            }

            @Override
            public void onCancel()
            {
                CISFBshare.onShareCancel(shareId);
            }

            @Override
            public void onError(FacebookException e)
            {
                CISFBshare.onShareFailed(shareId, e.getMessage());
            }
        });
        dialog.show(content);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Without this forwarding, the callback manager never sees the dialog's result and no
        // Unity message is sent.
        m_callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    public void onActivityCreated(Activity activity) {
        s_instance = this;
        m_mainActivity = activity;
        // A new callback manager is created on each activity creation, and later dialogs register
        // with the new one.
        m_callbackManager = CallbackManager.Factory.create();
    }

    public void onActivityDestroyed(Activity activity) {
    }

    public void onActivityPaused(Activity activity) {
    }

    public void onActivityResumed(Activity activity) {
    }

    public void onActivityStarted(Activity activity) {
    }

    public void onActivityStopped(Activity activity) {
    }
}
