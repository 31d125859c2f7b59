package com.gallaria.cisframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DevToolLinkTest {
    @Test
    public void linkSetsSavesAndShowsTheFlags() {
        ActivityController<CISActivity> controller = Robolectric.buildActivity(CISActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("cisframework://devtoolui?sdkdbg=true&logverb=false&autodbg=true"))).setup();
        // Idling the main looper runs the work the activity posted, so the toast exists before its
        // text is read.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(CISApplication.getIsDevTool());
        assertTrue(CISApplication.getSDKDbg());
        assertFalse(CISApplication.getLogVerb());
        SharedPreferences prefs = CISApplication.getSharedPrefernce();
        assertTrue(prefs.getBoolean("sdkdbg", false));
        assertTrue(prefs.getBoolean("autodbg", false));
        // The toast lists the flags in the order sdkdbg, logverb, autodbg, with the exact spacing
        // and line breaks shown.
        assertEquals("DevTool\nsdkdbg:true \n logverb:false \n autodbg:true \n", ShadowToast.getTextOfLatestToast());

        // a new intent with a link changes them again
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("cisframework://devtoolui?sdkdbg=false")));
        // A new intent carrying only sdkdbg=false changes that one flag and its saved value.
        assertFalse(CISApplication.getSDKDbg());
        assertFalse(prefs.getBoolean("sdkdbg", true));
    }

    @Test
    public void autodbgRestoresTheSavedFlagsAtTheNextStart() {
        SharedPreferences prefs = CISApplication.getSharedPrefernce();
        // commit writes synchronously, so LoadDevToolSettings sees these values when it runs on
        // the next line.
        prefs.edit().putBoolean("autodbg", true).putBoolean("logverb", false).putBoolean("sdkdbg", true).commit();
        CISApplication.LoadDevToolSettings();
        assertTrue(CISApplication.getSDKDbg());
        assertFalse(CISApplication.getLogVerb());

        // without autodbg the saved flags are left alone
        prefs.edit().putBoolean("autodbg", false).putBoolean("sdkdbg", false).commit();
        // With autodbg now false, sdkdbg keeps its value from the earlier load (true) even though
        // the saved value is false.
        CISApplication.LoadDevToolSettings();
        assertTrue(CISApplication.getSDKDbg());
    }

    @Test
    public void otherLinksChangeNothing() {
        // Clearing first means the contains check below can only pass if this launch wrote
        // nothing.
        CISApplication.getSharedPrefernce().edit().clear().commit();
        Robolectric.buildActivity(CISActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("cisframework://elsewhere?sdkdbg=true"))).setup();
        assertFalse(CISApplication.getSharedPrefernce().contains("sdkdbg"));
    }
}
