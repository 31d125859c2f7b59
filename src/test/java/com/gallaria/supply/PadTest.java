/*
 * Writes a file where an installed asset pack keeps its assets under the app's files dir. It then
 * checks that the pad protocol's asset-location query reports that file's path, offset 0 and byte
 * size, and reports error code -1 for a pack that is not there.
 */
package com.gallaria.supply;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.gallaria.cisframework.CISActivity;
import com.gallaria.cisframework.NativeSide;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/**
 * Play's asset pack manager keeps the files dir of the first app it saw in the JVM, so this test
 * stands alone in its class (surefire gives each class its own JVM).
 */
@RunWith(RobolectricTestRunner.class)
public class PadTest {
    @Test
    public void assetLocationOfAnInstalledPack() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The activity is set up first, so the query runs with the app's activity in place.
        Robolectric.buildActivity(CISActivity.class).setup();
        // The path follows assetpacks/<pack>/1/3/assets/<asset name>, and the reported path must
        // equal it exactly.
        File asset = new File(app.getFilesDir(), "assetpacks/level_pack/1/3/assets/levels/one.bin");
        asset.getParentFile().mkdirs();
        // Five bytes are written, so the reported size must be 5.
        Files.write(asset.toPath(), new byte[]{1, 2, 3, 4, 5});

        JsonObject found = NativeSide.call("com.gallaria.pad", "PAD_GetAssetLocation", 40,
                "{\"packName\":\"level_pack\",\"assetName\":\"levels/one.bin\"}").getAsJsonObject("Properties").getAsJsonObject("data");
        assertEquals(asset.getPath(), found.getAsJsonObject("data").get("path").getAsString());
        assertEquals(0, found.getAsJsonObject("data").get("offset").getAsLong());
        assertEquals(5, found.getAsJsonObject("data").get("size").getAsLong());
        JsonObject missing = NativeSide.call("com.gallaria.pad", "PAD_GetAssetLocation", 41,
                "{\"packName\":\"no_pack\",\"assetName\":\"x.bin\"}").getAsJsonObject("Properties").getAsJsonObject("data");
        assertEquals(-1, missing.getAsJsonObject("error").get("code").getAsInt());
    }
}
