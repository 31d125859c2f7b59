/*
 * Checks the framework's startup against the packaged assets. The application must be
 * CISFrameworkApplication, and the SDK list must hold one object per data entry marked instancing,
 * with CISNative last. Config lookups by one, two or three keys, global data, the privacy flag and
 * the process helpers must return the expected values. CISFrameworkConfig is split into an AES
 * payload and an RSA signature, and the signature must fail once the text is altered.
 */
package com.gallaria.cisframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.gallaria.cisframework.utility.AESUtil;
import com.gallaria.cisframework.utility.RSAUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startCreatesTheFrameworkFromTheData() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof CISFrameworkApplication);
        List<ICIScustomSDK> sdks = CISApplication.getInstance().mSDKs;
        // CISNative comes last, after every SDK that the data lists with instancing true.
        assertSame(CISApplication.nativeImpl, sdks.get(sdks.size() - 1));
        Set<String> created = new HashSet<>();
        for (ICIScustomSDK sdk : sdks)
            created.add(sdk.getClass().getName());
        // The data asset goes through RC4 with the package name as key; RC4 applies the same
        // operation to encrypt and decrypt, so Encrypt recovers the JSON with its "sdk" array.
        InputStream in = RuntimeEnvironment.getApplication().getAssets().open("CISFrameworkData");
        JSONArray listed = new JSONObject(RC4.Encrypt(new String(in.readAllBytes(), StandardCharsets.UTF_8),
                RuntimeEnvironment.getApplication().getPackageName())).getJSONArray("sdk");
        int instancing = 0;
        for (int i = 0; i < listed.length(); i++) {
            JSONObject entry = listed.getJSONObject(i);
            // Entries with instancing false are expected to have no object in the list.
            if (!entry.getBoolean("instancing"))
                continue;
            instancing++;
            assertTrue(entry.getString("package"), created.contains(entry.getString("package")));
        }
        // The count is the instancing entries plus one for CISNative.
        assertEquals(instancing + 1, sdks.size());
        assertEquals("com.gallaria.cisframework.CISActivity", CISApplication.mainActivityName);
        assertEquals(CISActivity.class, CISApplication.mainActivityClass);
        assertTrue(CISApplication.getLogVerb());
    }

    @Test
    public void configReads() throws Exception {
        // A single key reads a top-level config value as a string; an absent key gives null.
        assertEquals("True", CISApplication.GetConfigData("autobuild-MultiDex"));
        assertNull(CISApplication.GetConfigData("missing"));
        // With two keys, the first names the SDK class and the second names the field inside its
        // entry.
        assertEquals("appsflyer-dev-key-placeholder",
                CISApplication.GetConfigData("com.gallaria.appsflyer.CISAppsFlyer", "AppKey"));
        assertEquals("umeng-push-secret-placeholder",
                CISApplication.GetConfigData("com.gallaria.umeng.push.CISUMengPush", "Secret"));
        // Three keys go one level deeper, here into the SDK's android block; a missing last key
        // gives null.
        assertEquals("com.dorrivo.themonsterchef.googleplay",
                CISApplication.GetConfigData("com.gallaria.appsflyer.CISAppsFlyer", "android", "appId"));
        assertNull(CISApplication.GetConfigData("com.gallaria.appsflyer.CISAppsFlyer", "android", "missing"));
        assertEquals("The Monster Chef", CISApplication.GetAPPConfigData("appName"));
        // getSDKObject returns the SDK's raw JSON entry, so its instancing flag can be read
        // directly.
        assertFalse(((JSONObject) CISApplication.getSDKObject("com.gallaria.umeng.push.CISUMengPush")).getBoolean("instancing"));

        CISApplication.setGlobalData("level", "3");
        assertEquals("3", CISApplication.getGlobalData("level"));
        assertNull(CISApplication.getGlobalData("nothing"));

        // Privacy is expected to be false until the "privacy.granted" preference is true, so the
        // getter reads the preference on each call.
        assertFalse(CISApplication.getPrivacyGranted());
        CISApplication.getSharedPrefernce().edit().putBoolean("privacy.granted", true).commit();
        assertTrue(CISApplication.getPrivacyGranted());
    }

    @Test
    public void configWithAForeignSignatureIsRefused() throws Exception {
        InputStream in = RuntimeEnvironment.getApplication().getAssets().open("CISFrameworkConfig");
        // The asset text is split at a comma: the first part is the AES ciphertext and the second
        // is the RSA signature over the decrypted JSON.
        String[] parts = new String(in.readAllBytes(), StandardCharsets.UTF_8).split(",");
        String json = new String(AESUtil.aesDecrypt(parts[0]), StandardCharsets.UTF_8);
        assertTrue(RSAUtil.rsaVerify(json, parts[1]));
        // Changing "global" to "GLOBAL" must make the signature fail, so any edit to the config
        // text is refused.
        assertFalse(RSAUtil.rsaVerify(json.replace("global", "GLOBAL"), parts[1]));
    }

    @Test
    public void processHelpers() {
        CISApplication cis = CISApplication.getInstance();
        // The Robolectric application runs in a process named after its package, so it is the main
        // process.
        assertTrue(cis.isMainProcess(RuntimeEnvironment.getApplication()));
        assertTrue(cis.isMainThread());
        assertEquals(RuntimeEnvironment.getApplication().getPackageName(),
                CISApplication.getProcessName(RuntimeEnvironment.getApplication()));
    }
}
