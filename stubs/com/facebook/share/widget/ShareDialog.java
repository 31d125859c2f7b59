package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookActivity;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.SharePhotoContent;

/**
 * Stand-in for Facebook's ShareDialog: show starts the share screen (FacebookActivity) for a
 * result, which reaches the registered callback of the dialog whose share is pending (one at a
 * time, as with Facebook's pending app call): OK is a success, an error extra an error, anything
 * else a cancel. Other dialogs' callbacks leave the answer alone.
 */
public class ShareDialog {
    private static ShareDialog pending;
    private final Activity activity;

    public ShareDialog(Activity activity) {
        this.activity = activity;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<Sharer.Result> callback) {
        callbackManager.registerCallback(FacebookActivity.SHARE_REQUEST_CODE, (resultCode, data) -> {
            if (pending != this)
                return;
            pending = null;
            String error = data == null ? null : data.getStringExtra("error");
            if (error != null)
                callback.onError(new FacebookException(error));
            else if (resultCode == Activity.RESULT_OK)
                callback.onSuccess(new Sharer.Result(data == null ? null : data.getStringExtra("post_id")));
            else
                callback.onCancel();
        });
    }

    public void show(SharePhotoContent content) {
        Intent intent = new Intent(activity, FacebookActivity.class)
                .putExtra("photos", content.getPhotos().size());
        pending = this;
        activity.startActivityForResult(intent, FacebookActivity.SHARE_REQUEST_CODE);
    }
}
