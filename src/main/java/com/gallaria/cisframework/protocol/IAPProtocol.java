/*
 * Bridges in-app purchase traffic between the CIS message dispatcher and channel-specific payment
 * SDK adapters. Adapters register under a channel ID through RegisterProtocol, which stores them
 * in a static map and registers one shared IAPProtocol instance as the dispatcher's receiver for
 * the IAP category. Incoming messages reach processMessage or processMessageCall, are decoded into
 * the nested request types, and go to the adapter looked up by message.Protocol. Optional
 * extension interfaces are then tried through the Dispatch_ helpers. Replies and events flow back
 * through the static Send_ and Ret_ builders, which address every message to PROTOCOL, while the
 * enums map each wire integer to a named constant.
 */
package com.gallaria.cisframework.protocol;

import com.gallaria.cisframework.APIResult;
import com.gallaria.cisframework.CISApiDispatcher;
import com.gallaria.cisframework.CISApplication;
import com.gallaria.cisframework.Defines;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * One instance serves every registered channel; which adapter handles a message is decided per
 * message from the static map, not from instance state.
 */
public final class IAPProtocol implements CISApiDispatcher.CISApiProtocol {
  /**
   * Created lazily by GetInstance and shared by all RegisterProtocol calls.
   */
  private static IAPProtocol instance;
  /**
   * Protocol name stamped on every outgoing message built below; it is a non-final public static,
   * so reassigning it redirects all later Send_ and Ret_ messages.
   */
  public static String PROTOCOL = "com.gallaria.iap";
  /**
   * Wire integers are fixed by the constructor arguments, and fromInteger must mirror them, so a
   * new constant needs a matching case there or it decodes as null.
   */
  public enum ProductOrigin {
    Client(0),
    Remote(1),
    SDK(2),
    ;

    private final int value;

    public int getValue() {
      return this.value;
    }

    private ProductOrigin(int value) {
      this.value = value;
    }

    /**
     * Inverse of getValue: fromInteger(1) gives Remote, and any value outside 0 to 2 gives null
     * rather than throwing, so callers must check for null.
     */
    public static ProductOrigin fromInteger(int value) {
      switch (value) {
        case 0:
          return Client;
        case 1:
          return Remote;
        case 2:
          return SDK;
        default:
          return null;
      }
    }
  }
  /**
   * Referenced by ProductInfo; its numbering matches IAPProductType one to one (0 Consumable, 1
   * NonConsumable, 2 Subscription), though Java treats the two as separate types.
   */
  public enum ProductType {
    Consumable(0),
    NonConsumable(1),
    Subscription(2),
    ;

    private final int value;

    public int getValue() {
      return this.value;
    }

    private ProductType(int value) {
      this.value = value;
    }

    /**
     * Unknown codes such as 3 or -1 return null.
     */
    public static ProductType fromInteger(int value) {
      switch (value) {
        case 0:
          return Consumable;
        case 1:
          return NonConsumable;
        case 2:
          return Subscription;
        default:
          return null;
      }
    }
  }
  /**
   * Subscription lifecycle codes 0 to 5 carried in SubscriptionInfo.subState.
   */
  public enum SubscriptionState {
    Active(0),
    Cancelled(1),
    InGracePeriod(2),
    OnHold(3),
    Paused(4),
    Expired(5),
    ;

    private final int value;

    public int getValue() {
      return this.value;
    }

    private SubscriptionState(int value) {
      this.value = value;
    }

    /**
     * fromInteger(4) gives Paused; 6 and above, or any negative value, return null.
     */
    public static SubscriptionState fromInteger(int value) {
      switch (value) {
        case 0:
          return Active;
        case 1:
          return Cancelled;
        case 2:
          return InGracePeriod;
        case 3:
          return OnHold;
        case 4:
          return Paused;
        case 5:
          return Expired;
        default:
          return null;
      }
    }
  }
  /**
   * Numbered 0 to 31 with no gaps; IAPSDKEnum below repeats the same numbering for its first 32
   * constants and extends it to 33.
   */
  public enum CISIAPType {
    Dummy(0),
    HuaWei(1),
    YiJie(2),
    Unity(3),
    JinLi(4),
    Oppo(5),
    Vivo(6),
    MeiZu(7),
    UC(8),
    WDJ(9),
    Midas(10),
    ZSY(11),
    YSDK(12),
    DangLe(13),
    Alipay(14),
    Unity2017(15),
    OppoOL(16),
    XiaoMi(17),
    UCOL(18),
    M4399(19),
    TaptapDLC(20),
    Bilibili(21),
    MeiZuOL(22),
    VivoOL(23),
    M4399OL(24),
    WXPay(25),
    Toutiao(26),
    GuoPan(27),
    WeGame(28),
    Steam(29),
    Google(30),
    StoreKit(31),
    ;

    private final int value;

    public int getValue() {
      return this.value;
    }

    private CISIAPType(int value) {
      this.value = value;
    }

    /**
     * Each case returns the constant whose constructor argument equals the case label, so 17 gives
     * XiaoMi; input outside 0 to 31 gives null.
     */
    public static CISIAPType fromInteger(int value) {
      switch (value) {
        case 0:
          return Dummy;
        case 1:
          return HuaWei;
        case 2:
          return YiJie;
        case 3:
          return Unity;
        case 4:
          return JinLi;
        case 5:
          return Oppo;
        case 6:
          return Vivo;
        case 7:
          return MeiZu;
        case 8:
          return UC;
        case 9:
          return WDJ;
        case 10:
          return Midas;
        case 11:
          return ZSY;
        case 12:
          return YSDK;
        case 13:
          return DangLe;
        case 14:
          return Alipay;
        case 15:
          return Unity2017;
        case 16:
          return OppoOL;
        case 17:
          return XiaoMi;
        case 18:
          return UCOL;
        case 19:
          return M4399;
        case 20:
          return TaptapDLC;
        case 21:
          return Bilibili;
        case 22:
          return MeiZuOL;
        case 23:
          return VivoOL;
        case 24:
          return M4399OL;
        case 25:
          return WXPay;
        case 26:
          return Toutiao;
        case 27:
          return GuoPan;
        case 28:
          return WeGame;
        case 29:
          return Steam;
        case 30:
          return Google;
        case 31:
          return StoreKit;
        default:
          return null;
      }
    }
  }
  /**
   * Unlike the other enums, this numbering has gaps: 23 is not assigned, and TEST sits at 1000.
   */
  public enum IAPProviderType {
    NA(0),
    APPLE(1),
    GOOGLE(2),
    ALIPAY(3),
    WECHAT(4),
    BILI(5),
    DOWNJOY(6),
    GUOPAN(7),
    HUAWEI(8),
    TOUTIAO(9),
    MEIZU(10),
    YYB(11),
    MIDAS(12),
    OPPO(13),
    M4399(14),
    STEAM(15),
    UC(16),
    VIVO(17),
    WEGAME(18),
    XIAOMI(19),
    YIJIE(20),
    APPLEPDOWNLOAD(21),
    GIFT(22),
    QIANMIAN(24),
    WECHATMINIGAME(25),
    TEST(1000),
    ;

    private final int value;

    public int getValue() {
      return this.value;
    }

    private IAPProviderType(int value) {
      this.value = value;
    }

    /**
     * Because of those gaps, fromInteger(23) returns null, as does any value from 26 to 999 or
     * above 1000.
     */
    public static IAPProviderType fromInteger(int value) {
      switch (value) {
        case 0:
          return NA;
        case 1:
          return APPLE;
        case 2:
          return GOOGLE;
        case 3:
          return ALIPAY;
        case 4:
          return WECHAT;
        case 5:
          return BILI;
        case 6:
          return DOWNJOY;
        case 7:
          return GUOPAN;
        case 8:
          return HUAWEI;
        case 9:
          return TOUTIAO;
        case 10:
          return MEIZU;
        case 11:
          return YYB;
        case 12:
          return MIDAS;
        case 13:
          return OPPO;
        case 14:
          return M4399;
        case 15:
          return STEAM;
        case 16:
          return UC;
        case 17:
          return VIVO;
        case 18:
          return WEGAME;
        case 19:
          return XIAOMI;
        case 20:
          return YIJIE;
        case 21:
          return APPLEPDOWNLOAD;
        case 22:
          return GIFT;
        case 24:
          return QIANMIAN;
        case 25:
          return WECHATMINIGAME;
        case 1000:
          return TEST;
        default:
          return null;
      }
    }
  }
  /**
   * Values 0 to 31 line up with CISIAPType, so the same integer picks the corresponding entry in
   * both enums; 32 and 33 exist only here.
   */
  public enum IAPSDKEnum {
    DummyIAPSDKInfo(0),
    HuaWeiIAPSDKInfo(1),
    YiJieIAPSDKInfo(2),
    UnityIAPSDKInfo(3),
    JinLiIAPSDKInfo(4),
    OppoIAPSDKInfo(5),
    VivoIAPSDKInfo(6),
    MeiZuIAPSDKInfo(7),
    UCIAPSDKInfo(8),
    WDJIAPSDKInfo(9),
    MidasIAPSDKInfo(10),
    ZSYIAPSDKInfo(11),
    YSDKIAPSDKInfo(12),
    DangLeIAPSDKInfo(13),
    AlipayIAPSDKInfo(14),
    Unity2017IAPSDKInfo(15),
    OppoOLIAPSDKInfo(16),
    XiaoMiIAPSDKInfo(17),
    UCOLIAPSDKInfo(18),
    M4399IAPSDKInfo(19),
    TaptapDLCIAPSDKInfo(20),
    BilibiliIAPSDKInfo(21),
    MeiZuOLIAPSDKInfo(22),
    VivoOLIAPSDKInfo(23),
    M4399OLIAPSDKInfo(24),
    WXPayIAPSDKInfo(25),
    ToutiaoIAPSDKInfo(26),
    GuoPanIAPSDKInfo(27),
    WeGameIAPSDKInfo(28),
    SteamIAPSDKInfo(29),
    GoogleIAPSDKInfo(30),
    StoreKitIAPSDKInfo(31),
    RocketCNPayIAPSDKInfo(32),
    KwaiIAPSDKInfo(33),
    ;

    private final int value;

    public int getValue() {
      return this.value;
    }

    private IAPSDKEnum(int value) {
      this.value = value;
    }

    /**
     * fromInteger(33) gives KwaiIAPSDKInfo; 34 and above return null.
     */
    public static IAPSDKEnum fromInteger(int value) {
      switch (value) {
        case 0:
          return DummyIAPSDKInfo;
        case 1:
          return HuaWeiIAPSDKInfo;
        case 2:
          return YiJieIAPSDKInfo;
        case 3:
          return UnityIAPSDKInfo;
        case 4:
          return JinLiIAPSDKInfo;
        case 5:
          return OppoIAPSDKInfo;
        case 6:
          return VivoIAPSDKInfo;
        case 7:
          return MeiZuIAPSDKInfo;
        case 8:
          return UCIAPSDKInfo;
        case 9:
          return WDJIAPSDKInfo;
        case 10:
          return MidasIAPSDKInfo;
        case 11:
          return ZSYIAPSDKInfo;
        case 12:
          return YSDKIAPSDKInfo;
        case 13:
          return DangLeIAPSDKInfo;
        case 14:
          return AlipayIAPSDKInfo;
        case 15:
          return Unity2017IAPSDKInfo;
        case 16:
          return OppoOLIAPSDKInfo;
        case 17:
          return XiaoMiIAPSDKInfo;
        case 18:
          return UCOLIAPSDKInfo;
        case 19:
          return M4399IAPSDKInfo;
        case 20:
          return TaptapDLCIAPSDKInfo;
        case 21:
          return BilibiliIAPSDKInfo;
        case 22:
          return MeiZuOLIAPSDKInfo;
        case 23:
          return VivoOLIAPSDKInfo;
        case 24:
          return M4399OLIAPSDKInfo;
        case 25:
          return WXPayIAPSDKInfo;
        case 26:
          return ToutiaoIAPSDKInfo;
        case 27:
          return GuoPanIAPSDKInfo;
        case 28:
          return WeGameIAPSDKInfo;
        case 29:
          return SteamIAPSDKInfo;
        case 30:
          return GoogleIAPSDKInfo;
        case 31:
          return StoreKitIAPSDKInfo;
        case 32:
          return RocketCNPayIAPSDKInfo;
        case 33:
          return KwaiIAPSDKInfo;
        default:
          return null;
      }
    }
  }
  public enum IAPProductType {
    Consumable(0),
    NonConsumable(1),
    Subscription(2),
    ;

    private final int value;

    public int getValue() {
      return this.value;
    }

    private IAPProductType(int value) {
      this.value = value;
    }

    public static IAPProductType fromInteger(int value) {
      switch (value) {
        case 0:
          return Consumable;
        case 1:
          return NonConsumable;
        case 2:
          return Subscription;
        default:
          return null;
      }
    }
  }
  /**
   * Same three codes as ProductOrigin, but in a separate type; converting from one to the other
   * has to go through the integer value.
   */
  public enum CISIAPProductOrigin {
    Client(0),
    Remote(1),
    SDK(2),
    ;

    private final int value;

    public int getValue() {
      return this.value;
    }

    private CISIAPProductOrigin(int value) {
      this.value = value;
    }

    public static CISIAPProductOrigin fromInteger(int value) {
      switch (value) {
        case 0:
          return Client;
        case 1:
          return Remote;
        case 2:
          return SDK;
        default:
          return null;
      }
    }
  }
  /**
   * Zero means success, and every failure code falls in the 9001 to 9009 block, so any non-zero
   * value marks a failure.
   */
  public enum CISIAPRetCode {
    Success(0),
    ProductNotFound(9001),
    SDKNotSupported(9002),
    PurchaseFailed(9003),
    PurchaseCancel(9004),
    PurchasePending(9005),
    CreateOrderFailed(9006),
    RequirePermissionGP(9007),
    QRNotSupport(9008),
    NeedLogin(9009),
    ;

    private final int value;

    public int getValue() {
      return this.value;
    }

    private CISIAPRetCode(int value) {
      this.value = value;
    }

    /**
     * Codes from 1 to 9000 or above 9009 come back as null, which callers must not confuse with
     * Success.
     */
    public static CISIAPRetCode fromInteger(int value) {
      switch (value) {
        case 0:
          return Success;
        case 9001:
          return ProductNotFound;
        case 9002:
          return SDKNotSupported;
        case 9003:
          return PurchaseFailed;
        case 9004:
          return PurchaseCancel;
        case 9005:
          return PurchasePending;
        case 9006:
          return CreateOrderFailed;
        case 9007:
          return RequirePermissionGP;
        case 9008:
          return QRNotSupport;
        case 9009:
          return NeedLogin;
        default:
          return null;
      }
    }
  }
  /**
   * Plain mutable field holder referenced from ProductInfo.subscriptionInfo; this class does no
   * validation or conversion of the three date values.
   */
  public static class SubscriptionInfo {
    public String subscriptionID;
    public boolean isTrial;
    public double subPurchaseDate;
    public double subOriginalPurchaseDate;
    public double subExpirationDate;
    public SubscriptionState subState;
  }
  /**
   * moreinfos is a raw HashMap, so its keys and values carry no compile-time types.
   */
  public static class ProductInfo {
    public String sku;
    public String productName;
    public ProductType type;
    public String currencyCode;
    public double price;
    public double price_original;
    public HashMap moreinfos;
    public int quatity;
    public ProductOrigin product_origin;
    public SubscriptionInfo subscriptionInfo;
    public String description;
  }
  /**
   * Decoded from the "request" property of a PurchaseProduct message and passed as is to the
   * adapter; TransactionInfo also embeds it, which lets a confirmation be tied back to its order.
   */
  public static class PurchaseRequest {
    public String cisOrderID;
    public String sku;
    public String desc;
    public String currencyCode;
    public double price;
    public String name;
    public HashMap extra;
    public String meta;
    public String clientID;
  }
  /**
   * Decoded from the "transaction" property of ConfirmPurchase; it also travels back inside the
   * APIResult sent by Send_OnPurchaseResult and Send_OnRestoreResult.
   */
  public static class TransactionInfo {
    public String transactionID;
    public String token;
    public PurchaseRequest purchaseRequest;
    public IAPProviderType ptype;
    public HashMap extra;
  }
  /**
   * Product entry returned in bulk by Send_OnRefreshResult.
   */
  public static class IAPProductInfo {
    public IAPProductType type;
    public String sku;
    public String desc;
    public String currencyCode;
    public double price;
    public String name;
  }


  /**
   * The first call creates the instance and later calls return that same object, so every
   * registered channel shares one receiver.
   */
  private static IAPProtocol GetInstance() {
    if(instance == null)
      instance = new IAPProtocol();
    return instance;
  }

  /**
   * Writes debug output under the CISIAP tag; the rest of this class logs through
   * CISApplication.Log or android.util.Log directly.
   */
  public void Log(String message) {
    android.util.Log.d("CISIAP", message);
  }

  /**
   * Base contract every adapter must implement; the extension interfaces below add optional
   * methods that are reached only through the Dispatch_ helpers.
   */
  public static interface IIAPProtocol {
    public void Receive_SDKInit(HashMap config, Defines.ProtocolCategory protocolCategory);
    /**
     * Synchronous: the message returned here becomes the reply of processMessageCall, and
     * Ret_GetSDKIdRet builds a message in that shape.
     */
    public CISApiDispatcher.CISApiMessage Receive_GetSDKId( Defines.ProtocolCategory protocolCategory);
    public void Receive_PurchaseProduct(PurchaseRequest request);
    public void Receive_RestorePurchase();
    public void Receive_ConfirmPurchase(TransactionInfo transaction);
  }


  /**
   * Keyed by channel ID, which incoming messages carry as message.Protocol; being static, it is
   * shared by the single instance and all static helpers.
   */
  private static HashMap<String, IIAPProtocol> SDKProtocolDict = new HashMap<>();

  /**
   * Registering a second adapter under the same channelID replaces the first in the map, and the
   * dispatcher registration is repeated with the same shared instance.
   */
  public static void RegisterProtocol(String channelID, IIAPProtocol protocol) {
    SDKProtocolDict.put(channelID, protocol);
    CISApplication.Log("CIS", "IAP regist:"+protocol);
    // The receiver passed in is the singleton, not the adapter, so all IAP traffic for the channel
    // goes through processMessage or processMessageCall first.
    CISApiDispatcher.RegistReceiver(channelID, IAPProtocol.GetInstance(),
      new Defines.ProtocolCategory[] {Defines.ProtocolCategory.IAP});
  }

  /**
   * Handles one-way messages: the four core methods are decoded and handed to the adapter, then
   * every message, matched or not, also goes to Dispatch_Message for the extension interfaces,
   * whose boolean result is ignored.
   */
  @Override
  public void processMessage(String methodName, CISApiDispatcher.CISApiMessage message) {
    try {
    switch (methodName) {
      case "SDKInit_IAP": {
        // The payload is read as a raw HashMap, and the category integer is converted with
        // ProtocolCategory.fromInteger before both reach the adapter.
        HashMap p_data = message.getProperty("data", HashMap.class);
        Defines.ProtocolCategory p_category = Defines.ProtocolCategory.fromInteger(message.getPropertyInt("category"));
        // If no adapter is registered under message.Protocol, get returns null and this call
        // throws, which the catch below logs; the same holds for every case.
        SDKProtocolDict.get(message.Protocol).Receive_SDKInit(p_data, p_category);
      }
      break;
      case "PurchaseProduct": {
        PurchaseRequest p_request = message.getProperty("request", PurchaseRequest.class);
        SDKProtocolDict.get(message.Protocol).Receive_PurchaseProduct(p_request);
      }
      break;
      case "RestorePurchase": {
        SDKProtocolDict.get(message.Protocol).Receive_RestorePurchase();
      }
      break;
      case "ConfirmPurchase": {
        TransactionInfo p_transaction = message.getProperty("transaction", TransactionInfo.class);
        SDKProtocolDict.get(message.Protocol).Receive_ConfirmPurchase(p_transaction);
      }
      break;
    }
    // The extension dispatchers switch on message.Method rather than on the methodName argument.
    Dispatch_Message(methodName, message);
    }catch (Exception e){
      // Any exception, including a decode failure or a missing adapter, is logged under the
      // channel's protocol name and swallowed, so the sender gets no error back.
      android.util.Log.e(message.Protocol, "ProcessMsg - " + methodName + "\n " + e);
      e.printStackTrace();
    }
  }

  /**
   * Request/response path: GetSDKId returns the adapter's message directly, any other name goes to
   * the extension call dispatchers, and null comes back when nothing matched or an exception was
   * thrown.
   */
  @Override
  public CISApiDispatcher.CISApiMessage processMessageCall(String methodName, CISApiDispatcher.CISApiMessage message) {
    try {
      switch (methodName) {
      case "GetSDKId": {
        Defines.ProtocolCategory p_category = Defines.ProtocolCategory.fromInteger(message.getPropertyInt("category"));
        return SDKProtocolDict.get(message.Protocol).Receive_GetSDKId(p_category);
      }
      }
      return Dispatch_MessageCall(methodName, message);
    }catch (Exception e) {
      android.util.Log.e(message.Protocol, "ProcessMsg - " + methodName + "\n " + e);
      e.printStackTrace();
    }
    // Reached only after an exception, yet the caller cannot tell that apart from an unmatched
    // method, which also yields null.
    return null;
  }

  /**
   * A null sdkId or extra is left out of the message rather than written as null, while success is
   * always present.
   */
  public static void Send_SDKInitResult(String sdkId, boolean success, HashMap extra) {
    CISApiDispatcher.CISApiMessage sdk_initresult = CISApiDispatcher.CISApiMessage.create(PROTOCOL, "SDKInitResult");
    if(sdkId != null) sdk_initresult.putProperty("sdkId", sdkId);
    sdk_initresult.putProperty("success", success);
    if(extra != null) sdk_initresult.putProperty("extra", extra);
    CISApiDispatcher.SendMessage(sdk_initresult);
  }
  /**
   * The whole APIResult is stored under "res"; its TransactionInfo carries the original
   * PurchaseRequest back to the receiving side.
   */
  public static void Send_OnPurchaseResult(APIResult<TransactionInfo> res) {
    CISApiDispatcher.CISApiMessage onpurchaseresult = CISApiDispatcher.CISApiMessage.create(PROTOCOL, "OnPurchaseResult");
    onpurchaseresult.putProperty("res", res);
    CISApiDispatcher.SendMessage(onpurchaseresult);
  }
  /**
   * Unlike the other result events, this one stores its payload under the key "restoreList", so
   * the receiving side must read that name.
   */
  public static void Send_OnRestoreResult(APIResult<ArrayList<TransactionInfo>> res) {
    CISApiDispatcher.CISApiMessage onrestoreresult = CISApiDispatcher.CISApiMessage.create(PROTOCOL, "OnRestoreResult");
    onrestoreresult.putProperty("restoreList", res);
    CISApiDispatcher.SendMessage(onrestoreresult);
  }
  /**
   * The method name "ret" marks a synchronous reply; a null id produces a reply with no id
   * property.
   */
  public static CISApiDispatcher.CISApiMessage Ret_GetSDKIdRet(String id) {
    CISApiDispatcher.CISApiMessage getsdkid_ret = CISApiDispatcher.CISApiMessage.create(PROTOCOL, "ret");
    if(id != null) getsdkid_ret.putProperty("id", id);
    return getsdkid_ret;
  }


  /**
   * Tries each extension dispatcher in a fixed order (refresh, Huawei, SDK config) and stops at
   * the first that reports the message handled, since each ternary keeps a true result and skips
   * the later calls. Returns false when the channel has no adapter or nothing matched.
   */
  public boolean Dispatch_Message(String methodName, CISApiDispatcher.CISApiMessage message){
    IIAPProtocol selectDelegate = SDKProtocolDict.get(message.Protocol);
    if(selectDelegate != null) {
      boolean hasHandler=false;
      hasHandler = !hasHandler ? Dispatch_IRefreshRequestProtocol(selectDelegate, message) : hasHandler;
      hasHandler = !hasHandler ? Dispatch_IHuaweiIAPProtocol(selectDelegate, message) : hasHandler;
      hasHandler = !hasHandler ? Dispatch_ISDKConfigProtocol(selectDelegate, message) : hasHandler;
      return hasHandler;
    } else {
      return false;
    }
  }
  /**
   * Same first-match chain for calls: the first non-null reply ends the search. Only the refresh
   * and SDK config call dispatchers are part of this chain.
   */
  public CISApiDispatcher.CISApiMessage Dispatch_MessageCall(String methodName, CISApiDispatcher.CISApiMessage message){
    IIAPProtocol selectDelegate = SDKProtocolDict.get(message.Protocol);
    if(selectDelegate != null) {
      CISApiDispatcher.CISApiMessage ret = null;
      ret = ret == null ? DispatchCall_IRefreshRequestProtocol(selectDelegate, message) : ret;
      ret = ret == null ? DispatchCall_ISDKConfigProtocol(selectDelegate, message) : ret;
      return ret;
    } else {
      return null;
    }
  }

  
  /**
   * Optional extension: an adapter that implements it also receives RefreshProducts, and the
   * answer goes back asynchronously through Send_OnRefreshResult.
   */
  public static interface IRefreshRequestProtocol extends IIAPProtocol {
    public void Receive_RefreshProducts(ArrayList<String> products);
  }
  public static void Send_OnRefreshResult(APIResult<ArrayList<IAPProductInfo>> res) {
    CISApiDispatcher.CISApiMessage onrefreshresult = CISApiDispatcher.CISApiMessage.create(PROTOCOL, "OnRefreshResult");
    onrefreshresult.putProperty("res", res);
    CISApiDispatcher.SendMessage(onrefreshresult);
  }
  /**
   * Returns false at once for adapters that lack the interface, so Dispatch_Message moves on;
   * returns true only for a RefreshProducts method.
   */
  private static boolean Dispatch_IRefreshRequestProtocol(IIAPProtocol protocol, CISApiDispatcher.CISApiMessage message){
    if(!(protocol instanceof IRefreshRequestProtocol)){
      return false;
    }
    boolean hasHandled = false;
    IRefreshRequestProtocol delegate = (IRefreshRequestProtocol)protocol;
    switch(message.Method){
      case "RefreshProducts":
        // A TypeToken supplies the generic ArrayList<String> type, which a plain class literal
        // cannot express because of type erasure.
        ArrayList<String> p_products = message.getProperty("products", new TypeToken<ArrayList<String>>(){}.getType());
        delegate.Receive_RefreshProducts(p_products);
        hasHandled = true;
      break;    }
    return hasHandled;
  }
  private static CISApiDispatcher.CISApiMessage DispatchCall_IRefreshRequestProtocol(IIAPProtocol protocol, CISApiDispatcher.CISApiMessage message){
    if(!(protocol instanceof IRefreshRequestProtocol)){
      return null;
    }
    CISApiDispatcher.CISApiMessage ret = null;    IRefreshRequestProtocol delegate = (IRefreshRequestProtocol)protocol;
    switch(message.Method){
    }
    return ret;
  }
  
  /**
   * Optional Huawei extension; the sandbox query is answered later through
   * Send_Huawei_IsSandboxActivatedRet rather than by a return value.
   */
  public static interface IHuaweiIAPProtocol extends IIAPProtocol {
    public void Receive_Huawei_IsSandboxActivated();
  }
  /**
   * The isSanboxClient argument is written under the key "isSandboxUser", while isSanboxAPK uses
   * its own spelling as the key; versionCode is left out when null.
   */
  public static void Send_Huawei_IsSandboxActivatedRet(boolean isSanboxClient, boolean isSanboxAPK, String versionCode) {
    CISApiDispatcher.CISApiMessage huawei_issandboxactivatedret = CISApiDispatcher.CISApiMessage.create(PROTOCOL, "Huawei_IsSandboxActivatedRet");
    huawei_issandboxactivatedret.putProperty("isSandboxUser", isSanboxClient);
    huawei_issandboxactivatedret.putProperty("isSanboxAPK", isSanboxAPK);
    if(versionCode != null) huawei_issandboxactivatedret.putProperty("versionCode", versionCode);
    CISApiDispatcher.SendMessage(huawei_issandboxactivatedret);
  }
  public static void Send_Huawei_ConfirmPurchaseRet(boolean res) {
    CISApiDispatcher.CISApiMessage huawei_confirmpurchaseret = CISApiDispatcher.CISApiMessage.create(PROTOCOL, "Huawei_ConfirmPurchaseRet");
    huawei_confirmpurchaseret.putProperty("res", res);
    CISApiDispatcher.SendMessage(huawei_confirmpurchaseret);
  }
  /**
   * Matches only Huawei_IsSandboxActivated, which has no parameters, so nothing is read from the
   * message.
   */
  private static boolean Dispatch_IHuaweiIAPProtocol(IIAPProtocol protocol, CISApiDispatcher.CISApiMessage message){
    if(!(protocol instanceof IHuaweiIAPProtocol)){
      return false;
    }
    boolean hasHandled = false;
    IHuaweiIAPProtocol delegate = (IHuaweiIAPProtocol)protocol;
    switch(message.Method){
      case "Huawei_IsSandboxActivated":
        
        delegate.Receive_Huawei_IsSandboxActivated();
        hasHandled = true;
      break;    }
    return hasHandled;
  }
  private static CISApiDispatcher.CISApiMessage DispatchCall_IHuaweiIAPProtocol(IIAPProtocol protocol, CISApiDispatcher.CISApiMessage message){
    if(!(protocol instanceof IHuaweiIAPProtocol)){
      return null;
    }
    CISApiDispatcher.CISApiMessage ret = null;    IHuaweiIAPProtocol delegate = (IHuaweiIAPProtocol)protocol;
    switch(message.Method){
    }
    return ret;
  }
  
  /**
   * Optional config extension: SetSDKConfig arrives as a one-way message, while GetSDKConfig is a
   * call whose reply is built with Ret_GetSDKConfigRet.
   */
  public static interface ISDKConfigProtocol extends IIAPProtocol {
    public void Receive_SetSDKConfig(HashMap<String, String> config);
    public CISApiDispatcher.CISApiMessage Receive_GetSDKConfig(String key);
  }
  /**
   * Same "ret" reply shape as Ret_GetSDKIdRet, with the result under "value"; a null value leaves
   * the property absent.
   */
  public static CISApiDispatcher.CISApiMessage Ret_GetSDKConfigRet(String value) {
    CISApiDispatcher.CISApiMessage getsdkconfig_ret = CISApiDispatcher.CISApiMessage.create(PROTOCOL, "ret");
    if(value != null) getsdkconfig_ret.putProperty("value", value);
    return getsdkconfig_ret;
  }
  /**
   * Handles only the one-way SetSDKConfig; GetSDKConfig is served by the call dispatcher below.
   */
  private static boolean Dispatch_ISDKConfigProtocol(IIAPProtocol protocol, CISApiDispatcher.CISApiMessage message){
    if(!(protocol instanceof ISDKConfigProtocol)){
      return false;
    }
    boolean hasHandled = false;
    ISDKConfigProtocol delegate = (ISDKConfigProtocol)protocol;
    switch(message.Method){
      case "SetSDKConfig":
        // Decoded as a string-to-string map through a TypeToken, so the adapter gets typed
        // entries, unlike the raw map passed to Receive_SDKInit.
        HashMap<String, String> p_config = message.getProperty("config", new TypeToken<HashMap<String, String>>(){}.getType());
        delegate.Receive_SetSDKConfig(p_config);
        hasHandled = true;
      break;    }
    return hasHandled;
  }
  /**
   * Returns the adapter's reply for GetSDKConfig and null for every other method, which lets
   * Dispatch_MessageCall treat the message as unmatched here.
   */
  private static CISApiDispatcher.CISApiMessage DispatchCall_ISDKConfigProtocol(IIAPProtocol protocol, CISApiDispatcher.CISApiMessage message){
    if(!(protocol instanceof ISDKConfigProtocol)){
      return null;
    }
    CISApiDispatcher.CISApiMessage ret = null;    ISDKConfigProtocol delegate = (ISDKConfigProtocol)protocol;
    switch(message.Method){
      case "GetSDKConfig":
        
        String p_key = message.getPropertyString("key");
        ret = delegate.Receive_GetSDKConfig(p_key);
        break;    }
    return ret;
  }
  
}
