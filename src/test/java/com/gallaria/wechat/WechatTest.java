/*
 * Robolectric tests of the WeChat bridge. They call CISWechatSDK's static request methods and
 * check the intents it starts toward the WeChat package. They then start WXEntryActivity or
 * WXPayEntryActivity with hand-built replies and read back the UnityPlayer log lines those
 * activities write. installWeChat has to run before a request can go out: without a WeChat package
 * the SDK reports "false" and starts nothing.
 */
package com.gallaria.wechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.dorrivo.themonsterchef.googleplay.wxapi.WXEntryActivity;
import com.dorrivo.themonsterchef.googleplay.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WechatTest {
    Application app;

    @Before
    public void start() {
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Registers a package under WeChat's package name with Robolectric's shadow package manager,
     * which is what turns isWXAppInstalled from "false" to "true".
     */
    void installWeChat() {
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = WXAPIFactory.WECHAT_PACKAGE;
        shadowOf(app.getPackageManager()).installPackage(wechat);
    }

    /** The intent that reached the WeChat app, or null. */
    Intent toWeChat() {
        // getNextStartedActivity removes the intent it returns from the shadow's queue, so each
        // call reads the next request in the order sent, and null means nothing was started.
        Intent sent = shadowOf(app).getNextStartedActivity();
        if (sent != null) {
            assertEquals(WXAPIFactory.WECHAT_PACKAGE, sent.getPackage());
            assertEquals("wechat-appid-placeholder", sent.getStringExtra("wx_app_id"));
        }
        return sent;
    }

    @Test
    public void requestsReachTheWeChatApp() throws Exception {
        assertEquals("false", CISWechatSDK.isWXAppInstalled());
        CISWechatSDK.sendAuthRequest();
        assertNull(toWeChat());

        installWeChat();
        assertEquals("true", CISWechatSDK.isWXAppInstalled());
        CISWechatSDK.sendAuthRequest();
        Intent auth = toWeChat();
        assertEquals(1, auth.getIntExtra("wx_command_type", 0));
        assertEquals("snsapi_userinfo", auth.getStringExtra("wx_auth_scope"));

        CISWechatSDK.sendShareMessageRequest("tx-1", "Try my soup", 1);
        Intent text = toWeChat();
        assertEquals(2, text.getIntExtra("wx_command_type", 0));
        assertEquals("tx-1", text.getStringExtra("wx_transaction"));
        assertEquals("Try my soup", text.getStringExtra("wx_text"));
        assertEquals(1, text.getIntExtra("wx_scene", -1));

        // A 1920x1080 PNG in app storage. The image request below must yield a 128x72 thumbnail,
        // the same 16:9 shape scaled by 1/15.
        File image = new File(app.getFilesDir(), "shot.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(1920, 1080, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        CISWechatSDK.sendShareImageRequest("tx-2", image.getPath(), 0);
        Intent shot = toWeChat();
        assertEquals(0, shot.getIntExtra("wx_scene", -1));
        byte[] thumb = shot.getByteArrayExtra("wx_thumb_data");
        Bitmap thumbnail = BitmapFactory.decodeByteArray(thumb, 0, thumb.length);
        assertEquals(128, thumbnail.getWidth());
        assertEquals(72, thumbnail.getHeight());

        // The package extra must be the fixed text "Sign=WXPay" although it is not an argument,
        // and the app id is repeated in wx_pay_app_id.
        CISWechatSDK.sendPayRequest("partner", "prepay", "nonce", "1700000000", "sig");
        Intent pay = toWeChat();
        assertEquals(5, pay.getIntExtra("wx_command_type", 0));
        assertEquals("prepay", pay.getStringExtra("wx_pay_prepay_id"));
        assertEquals("Sign=WXPay", pay.getStringExtra("wx_pay_package"));
        assertEquals("wechat-appid-placeholder", pay.getStringExtra("wx_pay_app_id"));
    }

    /**
     * A reply as WeChat would send it: command type, error code, transaction "tx-9" and auth code
     * "c0de". Auth replies also need a wx_auth_state added by the caller.
     */
    static Intent answer(int type, int errCode) {
        return new Intent().putExtra("wx_command_type", type).putExtra("wx_errcode", errCode)
                .putExtra("wx_transaction", "tx-9").putExtra("wx_auth_code", "c0de");
    }

    /** Starts the entry activity as WeChat does; returns what Unity heard, and checks it finished. */
    static List<String> deliver(Class<? extends Activity> entry, Intent answer) {
        // Clearing first means the returned list holds only the messages from this one reply.
        ShadowLog.clear();
        // setup() takes the activity through create, start and resume with the reply as its
        // intent. The assertion then requires the activity to have finished itself while handling
        // it.
        Activity activity = Robolectric.buildActivity(entry, answer).setup().get();
        assertTrue(activity.isFinishing());
        List<String> heard = new ArrayList<>();
        // Keeps only UnityPlayer lines and strips their fixed prefix, leaving calls such as
        // "onAuthSuccess(c0de)".
        for (ShadowLog.LogItem item : ShadowLog.getLogs())
            if (item.tag.equals("UnityPlayer"))
                heard.add(item.msg.replace("UnitySendMessage WeChatSDKMgr.", ""));
        return heard;
    }

    @Test
    public void entryActivityTellsUnityOfAuthAndShare() {
        installWeChat();
        CISWechatSDK.sendAuthRequest();
        // Two auth requests in a row: only the later one's state is accepted, so a reply carrying
        // the earlier state gives no message.
        String earlier = toWeChat().getStringExtra("wx_auth_state");
        CISWechatSDK.sendAuthRequest();
        String state = toWeChat().getStringExtra("wx_auth_state");
        // Error code 0 passes the auth code on; each other code tried (-2, -4, -1) reaches
        // onAuthFail with that number.
        assertEquals(List.of("onAuthSuccess(c0de)"), deliver(WXEntryActivity.class, answer(1, 0).putExtra("wx_auth_state", state)));
        assertEquals(List.of("onAuthFail(-2)"), deliver(WXEntryActivity.class, answer(1, -2).putExtra("wx_auth_state", state)));
        assertEquals(List.of("onAuthFail(-4)"), deliver(WXEntryActivity.class, answer(1, -4).putExtra("wx_auth_state", state)));
        assertEquals(List.of("onAuthFail(-1)"), deliver(WXEntryActivity.class, answer(1, -1).putExtra("wx_auth_state", state)));
        // a reply carrying no state, or an earlier request's, is not the answer to this one
        assertEquals(List.of(), deliver(WXEntryActivity.class, answer(1, 0)));
        assertEquals(List.of(), deliver(WXEntryActivity.class, answer(1, 0).putExtra("wx_auth_state", earlier)));
        // Share replies map 0 to success, -2 to cancel and -3 to failure, each with the
        // transaction. Command type 4 gives no message at all.
        assertEquals(List.of("onShareSuccess(tx-9)"), deliver(WXEntryActivity.class, answer(2, 0)));
        assertEquals(List.of("onShareCancel(tx-9)"), deliver(WXEntryActivity.class, answer(2, -2)));
        assertEquals(List.of("onShareFailed(tx-9)"), deliver(WXEntryActivity.class, answer(2, -3)));
        assertEquals(List.of(), deliver(WXEntryActivity.class, new Intent().putExtra("wx_command_type", 4)));
    }

    @Test
    public void payEntryActivityTellsUnityOfPayments() {
        // Pay replies map 0 to success and -2 to cancel, while both -1 and -3 count as failure. No
        // argument reaches Unity.
        assertEquals(List.of("BuyItemSuccess()"), deliver(WXPayEntryActivity.class, answer(5, 0)));
        assertEquals(List.of("BuyItemFailed()"), deliver(WXPayEntryActivity.class, answer(5, -1)));
        assertEquals(List.of("BuyItemCancel()"), deliver(WXPayEntryActivity.class, answer(5, -2)));
        assertEquals(List.of("BuyItemFailed()"), deliver(WXPayEntryActivity.class, answer(5, -3)));
    }
}
