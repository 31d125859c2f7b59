/*
 * Connects the framework's IAP protocol to the Google Play Billing client. onCreate registers the
 * instance under PROTOCOL and onActivityCreated keeps the activity. An IAP init request then
 * connects a BillingClient and reports the outcome. Refresh queries in-app SKU details, caches
 * them by SKU and replies with product infos. A purchase looks up its cached SKU and launches the
 * billing flow, and onPurchasesUpdated later answers the stored request. Restore replies with
 * owned purchases, and confirm consumes a purchase cached by order id, so init, refresh, purchase
 * and confirm must come in that order.
 */
package com.gallaria.google.iab;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.gallaria.cisframework.APIResult;
import com.gallaria.cisframework.CISApiDispatcher;
import com.gallaria.cisframework.CISApplication;
import com.gallaria.cisframework.Defines;
import com.gallaria.cisframework.ICIScustomSDK;
import com.gallaria.cisframework.protocol.IAPProtocol;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * One instance serves as the SDK plugin, the purchase listener for its own BillingClient, and both
 * IAP protocol handlers.
 */
public class CISGoogleIAB implements ICIScustomSDK, PurchasesUpdatedListener, IAPProtocol.IIAPProtocol, IAPProtocol.IRefreshRequestProtocol {

    /**
     * Null until InitIAB runs, so every billing request needs a prior IAP init call.
     */
    private BillingClient m_billingClient;
    /**
     * Used as the builder's context in InitIAB and as the host of launchBillingFlow.
     */
    private Activity m_mainActivity;

    private static String TAG = "CISGoogleIAB";

    /**
     * Set to true only on a successful setup, so after a failed connection a later init call
     * builds a new client.
     */
    private boolean m_inited = false;

    /**
     * Latest purchase request; onPurchasesUpdated copies it into the success reply.
     */
    private IAPProtocol.PurchaseRequest m_purchaseRequest;

    /**
     * Filled by UpdateSkuDetails on each successful refresh. Entries for a SKU are replaced, never
     * removed, and Receive_PurchaseProduct can only buy SKUs found here.
     */
    private HashMap<String, SkuDetails> m_skuDetailsMap = new HashMap<String, SkuDetails>();


    /**
     * Keyed by order id and filled from purchase updates and restore. It lets
     * Receive_ConfirmPurchase turn a transaction id back into a Purchase.
     */
    private HashMap<String, Purchase> m_purchaseMap = new HashMap<String, Purchase>();

    /**
     * Dispatcher message ids of the pending purchase and restore. Each is cleared after its one
     * reply, so a request is answered at most once.
     */
    private Long m_PurchaseMsgID;
    private Long m_RestoreMsgID;

    /**
     * Registration key for the IAP protocol, also used as the sender of the redeem-order message
     * in restore.
     */
    private final static String PROTOCOL = "com.gallaria.google.iab";

    @Override
    public void onCreate(Application application) {
        // Registering here lets the framework route IAP and refresh protocol calls to this
        // instance.
        IAPProtocol.RegisterProtocol(PROTOCOL, this);
    }

    @Override
    public void onActivityCreated(Activity activity) {
        m_mainActivity = activity;
    }

    public void Receive_SDKInit(HashMap configs, Defines.ProtocolCategory category)
    {
        // Other categories are ignored, so the billing client is only built for IAP.
        if(category == Defines.ProtocolCategory.IAP)
        {
            this.InitIAB();
        }
    }

    public CISApiDispatcher.CISApiMessage Receive_GetSDKId(Defines.ProtocolCategory category)
    {
        if(category == Defines.ProtocolCategory.IAP)
        {
            // Other categories get null, meaning this SDK does not claim them.
            return IAPProtocol.Ret_GetSDKIdRet(IAPProtocol.IAPSDKEnum.GoogleIAPSDKInfo.toString());
        }

        return null;
    }

    private void InitIAB()
    {
        // Skips a second connection once setup has succeeded.
        if(m_inited)
            return;
        //init google iab
        m_billingClient = BillingClient.newBuilder(m_mainActivity)
                .setListener(this)
                .enablePendingPurchases()
                .build();

        // The connection is asynchronous; the framework learns the result only through
        // Send_SDKInitResult in one of these callbacks.
        m_billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK){
                    Log.d(TAG,"onBillingSetupFinished: Success");
                    m_inited = true;
                    IAPProtocol.Send_SDKInitResult(IAPProtocol.IAPSDKEnum.GoogleIAPSDKInfo.toString(), true, null);
                }else {
                    Log.d(TAG,"onBillingSetupFinished: Failed " + " code:" + billingResult.getResponseCode() + " message:" + billingResult.getDebugMessage());
                    IAPProtocol.Send_SDKInitResult(IAPProtocol.IAPSDKEnum.GoogleIAPSDKInfo.toString(), false, null);
                }

            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.d(TAG,"onBillingServiceDisconnected");
                // A disconnect reports failure but leaves m_inited as it was, so after an earlier
                // success further init calls return early.
                IAPProtocol.Send_SDKInitResult(IAPProtocol.IAPSDKEnum.GoogleIAPSDKInfo.toString(), false, null);
            }
        });
    }


    //IRefreshRequestProtocol
    public void Receive_RefreshProducts(final ArrayList<String> skuIdList){
        // Only INAPP is requested, so subscription SKUs are never returned or cached here.
        SkuDetailsParams.Builder skuDetailsParamsBuilder = SkuDetailsParams.newBuilder();
        //TODO: add other type
        skuDetailsParamsBuilder.setSkusList(skuIdList).setType(BillingClient.SkuType.INAPP);
        m_billingClient.querySkuDetailsAsync(skuDetailsParamsBuilder.build(), new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {

                if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK){
                    CISApplication.LogD(TAG,"onSkuDetailsResponse: Success", false);
                    // The SKUs are cached before the reply so a purchase sent right after the
                    // refresh can find them.
                    UpdateSkuDetails(skuDetailsList);

                    ArrayList<IAPProtocol.IAPProductInfo> products = new ArrayList<IAPProtocol.IAPProductInfo>();
                    for (SkuDetails detail : skuDetailsList) {
                        IAPProtocol.IAPProductInfo product = new IAPProtocol.IAPProductInfo();
                        product.sku = detail.getSku();
                        product.name = detail.getTitle();
                        product.desc = detail.getDescription();
                        // Converts micros to units: 1990000 micros becomes 1.99.
                        product.price = detail.getPriceAmountMicros() / 1000000.0;
                        product.currencyCode = detail.getPriceCurrencyCode();
                        // INAPP maps to Consumable and SUBS to Subscription; any other type falls
                        // back to Consumable.
                        if(detail.getType().equals(BillingClient.SkuType.INAPP))
                            product.type = IAPProtocol.IAPProductType.Consumable;
                        else if(detail.getType().equals(BillingClient.SkuType.SUBS))
                            product.type = IAPProtocol.IAPProductType.Subscription;
                        else
                            product.type = IAPProtocol.IAPProductType.Consumable;
                        products.add(product);
                    }
                    IAPProtocol.Send_OnRefreshResult(APIResult.Success(products));

                }else{
                    // A failed query is only logged, and no refresh result is sent.
                    CISApplication.LogD(TAG,"queryProductsResult failed: " + FormatBillingResult(billingResult),false);
                }
            }

        });
    }

    //IIAPProtocol
    public void Receive_PurchaseProduct(IAPProtocol.PurchaseRequest request){
        CISApplication.LogD(TAG,"Receive_PurchaseItem: "  + request.sku);
        // The request and its message id are stored before the SKU check, so even the not-found
        // failure is routed to this request.
        m_purchaseRequest = request;
        m_PurchaseMsgID = CISApiDispatcher.MsgCtx().MessageId;

        String sku = request.sku;
        //start product purchase flow
        SkuDetails skuDetails = m_skuDetailsMap.get(sku);
        // The SKU is absent if no refresh ran or the refresh did not return it.
        if(skuDetails == null){
            //product not found
            Log.d(TAG,"Receive_PurchaseItem: Failed: sku not found");
            SendPurchaseFailed(IAPProtocol.CISIAPRetCode.ProductNotFound, "sku not found", -1);
            return;
        }
        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).setObfuscatedAccountId(request.cisOrderID).build();
        BillingResult billingResult = m_billingClient.launchBillingFlow(m_mainActivity,billingFlowParams);
        // OK only means the flow opened; the payment outcome arrives later in onPurchasesUpdated.
        if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK){
            Log.d(TAG,"Receive_PurchaseItem: Start Pay");
        }else{
            Log.d(TAG,"Receive_PurchaseItem: Start Pay failed:" + FormatBillingResult(billingResult));
            SendPurchaseFailed(IAPProtocol.CISIAPRetCode.PurchaseFailed, "start billing failed", -1);
        }
    }

    //PurchaseUpdatedListener
    //handle pay result and send it back to the caller
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchaseList){
        int responseCode = billingResult.getResponseCode();
        CISApplication.LogD(TAG,"onPurchasesUpdated:" + responseCode + " purchaseCount:" + purchaseList);
        // These stay null when an OK update carries no purchase list, and the success reply then
        // has empty fields.
        String purchaseOriginalJson = null;
        String purchaseSignature = null;
        String transactionId = null;
        if(responseCode == BillingClient.BillingResponseCode.OK){
            CISApplication.LogD(TAG,"onPurchases Success", false);
            if(purchaseList != null) {
                CISApplication.LogD(TAG, "purchaseItemCount: " + purchaseList.size(), false);
                UpdatePurchaseMap(purchaseList);
                // Each pass overwrites the three values, so with several purchases the reply
                // describes only the last one.
                for (Purchase purchase : purchaseList) {
                    //TODO:multi item support
                    purchaseOriginalJson = purchase.getOriginalJson();
                    purchaseSignature = purchase.getSignature();
                    transactionId = purchase.getOrderId();
                }
            }
            CISApplication.LogD(TAG,"purchaseOriginalJson: " + purchaseOriginalJson);
            CISApplication.LogD(TAG,"purchaseSignature: " + purchaseSignature);

            IAPProtocol.TransactionInfo transInfo = new IAPProtocol.TransactionInfo();
            transInfo.transactionID = transactionId;
            // The token field carries the signature. The purchase token needed for consuming stays
            // in m_purchaseMap.
            transInfo.token = purchaseSignature;
            transInfo.purchaseRequest = m_purchaseRequest;
            transInfo.ptype = IAPProtocol.IAPProviderType.GOOGLE;
            // The raw purchase JSON goes under "purchaseData" for the receiver to check against
            // the signature.
            HashMap extra = new HashMap();
            extra.put("purchaseData", purchaseOriginalJson);
            transInfo.extra = extra;
            SendPurchaseSucceed(transInfo);
        }else if ( responseCode == BillingClient.BillingResponseCode.USER_CANCELED){
            CISApplication.LogD(TAG,"onPurchases UserCancel ", false);
            SendPurchaseFailed(IAPProtocol.CISIAPRetCode.PurchaseCancel, billingResult.getDebugMessage(), billingResult.getResponseCode());
        }else {
            CISApplication.LogD(TAG,"onPurchases Failed: " + FormatBillingResult(billingResult), false);
            // A billing ERROR maps to RequirePermissionGP and every other failure to
            // PurchaseFailed. The billing response code is passed as the sub-error.
            SendPurchaseFailed(responseCode == BillingClient.BillingResponseCode.ERROR ? IAPProtocol.CISIAPRetCode.RequirePermissionGP : IAPProtocol.CISIAPRetCode.PurchaseFailed, billingResult.getDebugMessage(), billingResult.getResponseCode());
        }
    }

    public void Receive_RestorePurchase(){
        Log.d(TAG,"Receive RestorePurchase");
        // Stored so the reply at the end of this method is sent under the request's message id.
        m_RestoreMsgID = CISApiDispatcher.MsgCtx().MessageId;
        Log.d(TAG,"RestoreMsgID: " + m_RestoreMsgID);
        // queryPurchases returns its result directly, with no callback. A non-OK code is only
        // logged, and the list is still read.
        Purchase.PurchasesResult purchasesResult = m_billingClient.queryPurchases(BillingClient.SkuType.INAPP);
        if(purchasesResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            CISApplication.LogD(TAG, "QueryPurchase Result: " + purchasesResult.getResponseCode(), false);
        }
        List<Purchase> purchaseList = purchasesResult.getPurchasesList();
        CISApplication.LogD(TAG, "QueryPurchase PurchaseList: " + purchaseList);
        // With a null or empty list the reply carries an empty list.
        ArrayList<IAPProtocol.TransactionInfo> transInfoList = new ArrayList<IAPProtocol.TransactionInfo>();
        if (purchaseList != null && purchaseList.size() > 0) {
            UpdatePurchaseMap(purchaseList);
            CISApplication.LogD(TAG, "QueryPurchase Result count:" + purchaseList.size(), false);

            for (Purchase purchase : purchaseList) {
                CISApplication.LogD(TAG,"===============begin==============");
                CISApplication.LogD(TAG, "QueryPurchase purchase- status:" + purchase.getPurchaseState() + " sku:" + purchase.getSku() + " devpayload:" + purchase.getDeveloperPayload() + " acknowledge:" + purchase.isAcknowledged());
                CISApplication.LogD(TAG, "QueryPurchase:" + purchase+"   signature: "+purchase.getSignature());
                // Purchases in any other state, such as pending, are skipped without a reply
                // entry.
                if(purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    String devPayload = purchase.getDeveloperPayload();
                    String orderID = purchase.getOrderId();
                    CISApplication.LogD(TAG, "QueryPurchase payload:" + devPayload+" orderID: "+orderID);
                    // An empty or null order id is treated as a redeemed order and reported
                    // through its own message instead of the restore list.
                    if(orderID != null && !orderID.contentEquals("")) {
                        // A purchase with a non-empty developer payload is only logged and left
                        // out of the reply.
                        if (devPayload != null && !devPayload.equals("")) {
                            CISApplication.LogD(TAG, "Unconsumable purchase:" + purchase.getOrderId(), false);
                        } else {
                            CISApplication.LogD(TAG, "QueryPurchase consume" + purchase.getOrderId(), false);

                            IAPProtocol.TransactionInfo transInfo = new IAPProtocol.TransactionInfo();
                            // Restore has no original request, so a fresh one is rebuilt from the
                            // purchase and the cached SKU details.
                            transInfo.purchaseRequest = new IAPProtocol.PurchaseRequest();
                            transInfo.transactionID = orderID;
                            transInfo.ptype = IAPProtocol.IAPProviderType.GOOGLE;
                            HashMap extra = new HashMap();
                            extra.put("purchaseData", purchase.getOriginalJson());
                            transInfo.extra = extra;
                            transInfo.token = purchase.getSignature();
                            transInfo.purchaseRequest.sku = purchase.getSku();
                            //這裡getObfuscatedAccountId 設定finish CIS orderID
                            if(purchase.getAccountIdentifiers() != null) {
                                transInfo.purchaseRequest.cisOrderID = purchase.getAccountIdentifiers().getObfuscatedAccountId();
                                CISApplication.LogD(TAG, "restore getObfuscatedAccountId as cisOrderId: "+transInfo.purchaseRequest.cisOrderID);
                            }

                            // Name, description, price and currency are filled only if a refresh
                            // cached this SKU; otherwise they keep the request's defaults.
                            SkuDetails details = m_skuDetailsMap.get(purchase.getSku());
                            if (details != null) {
                                transInfo.purchaseRequest.name = details.getTitle();
                                transInfo.purchaseRequest.desc = details.getDescription();
                                transInfo.purchaseRequest.price = details.getPriceAmountMicros() / 1000000.0;
                                transInfo.purchaseRequest.currencyCode = details.getPriceCurrencyCode();
                            }

                            transInfoList.add(transInfo);

                        }
                    } else {
                        CISApplication.LogD(TAG, "QueryPurchase Redeem Order:" + purchase.getOrderId(), false);
                        // A separate OnQueryPurchaseAcknowledged message under PROTOCOL; it is not
                        // tied to the restore message id.
                        CISApiDispatcher.CISApiMessage message = CISApiDispatcher.CISApiMessage.create(PROTOCOL, "OnQueryPurchaseAcknowledged");
                        message.putProperty("purchase",purchase.getOriginalJson());
                        message.putProperty("signature",purchase.getSignature());
                        CISApiDispatcher.SendMessage(message);
                    }
                }
                CISApplication.LogD(TAG,"===============end==============");
            }
        }

        // The id is set at the top of this method, so the reply is sent once and the id is then
        // cleared.
        if(m_RestoreMsgID != null) {
            CISApplication.LogD(TAG,"send restore back");
            // Binds the next outgoing message to the restore request so the caller can match the
            // reply.
            CISApiDispatcher.SetNextSendMsgId(m_RestoreMsgID);
            IAPProtocol.Send_OnRestoreResult(APIResult.Success(transInfoList));
            m_RestoreMsgID = null;
        }
    }

    public void Receive_ConfirmPurchase(IAPProtocol.TransactionInfo transactionInfo){

        CISApplication.LogD(TAG,"Receive_ConfirmPurchase: " + transactionInfo.transactionID, false);
        String transactionId = transactionInfo.transactionID;
        // A null or empty id is ignored, and nothing is consumed or sent back.
        if(transactionId != null && !transactionId.equals("")) {
            //start consume
            ConfirmPurchase(transactionId);
        }

    }

    private void UpdateSkuDetails(List<SkuDetails> skuDetailsList){
        // A null list leaves the cache unchanged.
        if(skuDetailsList == null)
            return;
        CISApplication.LogD(TAG,"Update sku details: " + skuDetailsList);
        for(SkuDetails detail : skuDetailsList){
            String sku = detail.getSku();
            m_skuDetailsMap.put(sku, detail);
        }
    }

    private void ConfirmPurchase(String transactionID){
        // Returns null for an order id never seen in a purchase update or restore; the overload
        // below then returns without consuming.
        Purchase purchase = GetPurchase(transactionID);
        ConfirmPurchase(purchase);
    }

    private void ConfirmPurchase(final Purchase purchase){
        if(purchase == null){
            CISApplication.LogD(TAG, "confirm purchase is null return");
            return;
        }

        // Only purchased items are consumed. The consume result is only logged and not reported to
        // the caller.
        if(purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED){
            CISApplication.LogD(TAG,"ConfirmPurchase-ConsumePurchase transId:" + purchase.getOrderId(), false);
            // Consuming needs the purchase token, not the order id used as the map key.
            ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
            m_billingClient.consumeAsync(consumeParams,new ConsumeResponseListener() {
                @Override
                public void onConsumeResponse(BillingResult billingResult, String outToken) {
                    CISApplication.LogD(TAG,"ConfirmPurchase-ConsulePurchase transId:" + purchase.getOrderId() + " result:" + FormatBillingResult(billingResult), false);
                }
            });
        }

    }



    /**
     * Yields a suffix for log lines, e.g. code 1 with message "x" gives " code:1 message:x".
     */
    private String FormatBillingResult(BillingResult result){
        return " code:" + result.getResponseCode() + " message:" +result.getDebugMessage();
    }

    private void UpdatePurchaseMap(List<Purchase> purchaseList){
        if(purchaseList != null && purchaseList.size() != 0){
            for(Purchase purchase : purchaseList){
                String transactionID = purchase.getOrderId();
                // Purchases sharing an order id overwrite each other, so the newest one wins.
                m_purchaseMap.put(transactionID, purchase);
            }
        }
    }

    /**
     * Returns null for an unknown or null transaction id.
     */
    private Purchase GetPurchase(String transactionID){
        return m_purchaseMap.get(transactionID);
    }

    private void SendPurchaseSucceed(IAPProtocol.TransactionInfo transInfo){
        // With no pending purchase, such as a second update after the reply was sent, the result
        // is dropped.
        if(m_PurchaseMsgID == null)
            return;
        CISApiDispatcher.SetNextSendMsgId(m_PurchaseMsgID);
        IAPProtocol.Send_OnPurchaseResult(APIResult.Success(transInfo));
        m_PurchaseMsgID = null;

    }

    private void SendPurchaseFailed(IAPProtocol.CISIAPRetCode code, String msg, int subErrorCode){
        if(m_PurchaseMsgID == null)
            return;
        CISApiDispatcher.SetNextSendMsgId(m_PurchaseMsgID);
        // The framework code is sent as its numeric value. The sub-error is -1 when no billing
        // response code applies.
        IAPProtocol.Send_OnPurchaseResult(APIResult.Error(code.getValue(), msg, subErrorCode));
        m_PurchaseMsgID = null;
    }

    /**
     * The remaining lifecycle callbacks do nothing; only onActivityCreated matters to this plugin.
     */
    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }



}
