package com.gallaria.cisframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startLoadsConfigAndRegistersFramework() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof CISFrameworkApplication);
        CISApplication cis = CISApplication.getInstance();
        System.out.println(cis.mSDKs);
        assertEquals("true", CISApplication.GetConfigData("autobuild-nativelog"));
        assertNotNull(CISApplication.nativeImpl);
        assertEquals("com.gallaria.cisframework.CISActivity", CISApplication.mainActivityName);
        assertEquals("The Monster Chef", CISApplication.GetAPPConfigData("appName"));
        assertEquals("com.dorrivo.themonsterchef.googleplay",
                CISApplication.GetConfigData("com.gallaria.appsflyer.CISAppsFlyer", "android", "appId"));
    }
}
