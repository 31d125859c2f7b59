/*
 * Answers asset-location queries for Play asset packs through the Play Core AssetPackManager.
 * onCreate builds the manager from the Application and onActivityCreated registers this object
 * under PROTOCOL, and a query relies on both having run. Results go back as APIResult values: an
 * error code with a message, or a CISAssetLocation carrying path, offset and size.
 */
package com.gallaria.pad;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.gallaria.cisframework.APIResult;
import com.gallaria.cisframework.CISApiDispatcher;
import com.gallaria.cisframework.CISApplication;
import com.gallaria.cisframework.Defines;
import com.gallaria.cisframework.ICIScustomSDK1;
import com.gallaria.cisframework.protocol.SupplyProtocol;
import com.google.android.play.core.assetpacks.AssetLocation;
import com.google.android.play.core.assetpacks.AssetPackManager;
import com.google.android.play.core.assetpacks.AssetPackManagerFactory;

import java.util.HashMap;

public class CISPAD implements ICIScustomSDK1, SupplyProtocol.IPADProtocol {

    public static final String TAG = CISPAD.class.getName();

    /**
     * Null until onCreate runs.
     */
    AssetPackManager assetPackManager;

    public static final String PROTOCOL = "com.gallaria.pad";

    public CISPAD() {

    }

    @Override
    public void Receive_SDKInit(HashMap configuration, Defines.ProtocolCategory protocolCategory) {
        if (protocolCategory == Defines.ProtocolCategory.Supply) {
            SupplyProtocol.Send_SDKInitResult(
                    SupplyProtocol.SupplementarySDKEnum.PADSupplementarySDKInfo.name(),
                    true,
                    null
            );
        }
    }

    @Override
    public CISApiDispatcher.CISApiMessage Receive_GetSDKId(Defines.ProtocolCategory protocolCategory) {
        if (protocolCategory == Defines.ProtocolCategory.Supply) {
            return SupplyProtocol.Ret_GetSDKIdRet(SupplyProtocol.SupplementarySDKEnum.PADSupplementarySDKInfo.name());
        }
        return null;
    }

    public CISApiDispatcher.CISApiMessage Receive_PAD_GetAssetLocation(String packName, String assetName) {
        CISApplication.LogD(TAG, "get asset location: packName: " + packName + " assetName: " + assetName);
        // The manager returns null when it has no location for that pack and asset name pair,
        // which is reported as error -1.
        AssetLocation assetLocation = assetPackManager.getAssetLocation(packName, assetName);
        if (assetLocation == null) {
            return SupplyProtocol.Ret_PAD_GetAssetLocationRet(APIResult.Error(-1L,
                    "asset location is null, pls check pack name and asset name"));
        }
        SupplyProtocol.CISAssetLocation cisAssetLocation = new SupplyProtocol.CISAssetLocation();
        String path = assetLocation.path();
        if (path == null) {
            // A location without a path is reported as error -2.
            return SupplyProtocol.Ret_PAD_GetAssetLocationRet(APIResult.Error(-2L, "path is null, asset not found"));
        }
        cisAssetLocation.path = path;
        // Offset and size give where the asset's bytes lie within the file at path.
        cisAssetLocation.offset = assetLocation.offset();
        cisAssetLocation.size = assetLocation.size();
        CISApplication.LogD(TAG, "assetLocation:" + cisAssetLocation.toString());
        return SupplyProtocol.Ret_PAD_GetAssetLocationRet(APIResult.Success(cisAssetLocation));
    }


    // Override to register the protocol handler
    public void onActivityCreated(Activity activity) {
        // Runs on each activity creation, so a recreated activity registers the handler again.
        SupplyProtocol.RegisterProtocol(PROTOCOL, this);
    }

    public void onActivityDestroyed(Activity activity) {
    }

    public void onActivityPaused(Activity activity) {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onActivityResumed(Activity activity) {
    }

    public void onActivityStarted(Activity activity) {
    }

    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onCreate(Application app) {
        // Every later asset query goes through this manager.
        assetPackManager = AssetPackManagerFactory.getInstance(app);
    }

    @Override
    public void onCreateInAllProcesses(Application app, boolean isMainProcess) {
    }
}
