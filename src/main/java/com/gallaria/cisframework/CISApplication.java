/*
 * Boots a plugin framework inside an Android Application, taking the host Application as an
 * argument. attachBaseContext reads two asset files into config maps, then creates the configured
 * SDK classes by reflection and forwards the attach step to them. onCreate creates the remaining
 * SDKs, registers the native and protocol-verify receivers with CISApiDispatcher, calls onCreate
 * on every SDK, and installs a lifecycle callback that relays only the launch activity's events.
 * Static helpers fan later main-activity events out to the shared mSDKs list, and also serve
 * config lookups, global string data, logging, and dev-tool flags kept in SharedPreferences.
 * attachBaseContext must run before onCreate, because onCreate appends to the mSDKs, mSDKdata and
 * mConfig state that attachBaseContext builds.
 */
package com.gallaria.cisframework;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import androidx.multidex.MultiDex;

import com.gallaria.cisframework.protocol.SocialProtocol;
import com.gallaria.cisframework.utility.AESUtil;
import com.gallaria.cisframework.utility.RSAUtil;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CISApplication
{
    /**
     * Shared instance read by the static helpers; GetConfigData and GetAPPConfigData return null
     * while it is still unset.
     */
    public static CISApplication mApplication = null;
    public static CISNative nativeImpl = null;
    public static SocialProtocol socialImpl = null;

    /**
     * Creates the instance on first call and returns the same object afterwards, so every static
     * dispatcher walks one mSDKs list.
     */
    public static CISApplication getInstance()
    {
        if( mApplication == null )
            mApplication = new CISApplication();
        return mApplication;
    }

    /**
     * SDK objects in creation order: attach-time SDKs first, then those created in onCreate, then
     * CISNative last; every lifecycle fan-out walks the list in this order.
     */
    public List<ICIScustomSDK> mSDKs;
    /**
     * Keyed by each sdk entry's "package" value and holding the whole entry object, including its
     * "instancing" flag and "data" object; stays null if the CISFrameworkData asset cannot be
     * opened.
     */
    private HashMap<String, JSONObject> mSDKdata;

    public static String LOG_TAG="CISFramework";

    /**
     * Flat string settings taken from the "config" object of CISFrameworkData and read by the
     * one-argument GetConfigData.
     */
    public HashMap<String,String> mConfig;

    private HashMap<String, JSONObject> mSDKConfig;

    public HashMap<String,String> mAPPConfig;

    /**
     * Loaded by name in attachBaseContext; if that load fails, onActivityCreated fills it from the
     * first launch activity that is created.
     */
    public static Class<?> mainActivityClass = null;
    public static String mainActivityName = null;

    /**
     * Process-wide key/value strings shared through setGlobalData and getGlobalData.
     */
    public static HashMap<String,String> globalData = new HashMap<String,String>();

    private static Application app = null;

    public static Application getApplication(){ return app;}

    private static Gson gson = new Gson();

    /**
     * Serializes any object with the one static Gson instance.
     */
    public static String JSONEncode(final Object obj){
        return gson.toJson(obj);
    }

    public void attachBaseContext(Application _app,Context base)
    {
        Log.d(LOG_TAG,"attachBaseContext");
        // Must be set before anything else, because getApplication and getSharedPrefernce read
        // this static field.
        app = _app;
        Log(LOG_TAG,"=====Entry=====");


        // Fills mSDKdata and mConfig; the returned text is used only for the log line below.
        String nativeData = LoadConfigData(app,base);

        // Fills mSDKConfig and mAPPConfig from the second, signed asset.
        LoadConfig(app,base);

        // Verbose logging can only be switched on after the config maps exist, so LogD calls
        // before this point print nothing. The match is exact and case-sensitive: "true" enables
        // it, while "True" leaves it off.
        String cfgLog = GetConfigData("autobuild-nativelog");
        if( cfgLog != null && cfgLog.equals("true") )
        {
            s_logVerb = true;
            Log(LOG_TAG,"logVerb");
        }

        LogD(LOG_TAG,"NativeData:"+nativeData);
        // This flag is matched against "True" with a capital T, unlike the "true" used for the
        // native-log flag above.
        String multidex = GetConfigData("autobuild-MultiDex");
        if( multidex != null && multidex.equals("True") )
        {
            MultiDex.install(app);
            Log(LOG_TAG,"install multidex");
        }
        // The launch activity's class name becomes mainActivityName, which the lifecycle callback
        // later uses to filter which activity's events reach the SDKs.
        String activityname = base.getPackageName();
        PackageManager pmg = base.getPackageManager();
        Intent intent = pmg.getLaunchIntentForPackage(activityname);
        mainActivityName = intent.getComponent().getClassName();
        Log(LOG_TAG, "packagename :"+activityname);
        Log(LOG_TAG, "main activity classname:"+mainActivityName);

        ClassLoader classLoader = app.getClassLoader();

        // A failed load is only logged and leaves the field null; onActivityCreated can still set
        // it later.
        if( mainActivityClass == null ) {
            try {
                mainActivityClass = classLoader.loadClass(mainActivityName);
                Log(LOG_TAG, "main activity class:" + mainActivityClass.toString());
            }catch( Exception ex )
            {
                LogE(LOG_TAG, "main activity class load fail");
            }
        }

        // The list is rebuilt here, which is why onCreate, which appends to it, has to run after
        // this method.
        mSDKs = new ArrayList<ICIScustomSDK>();

        // Secondary processes only get the crash hook, and no SDK is created at attach time;
        // onCreate still creates multi-process SDKs in those processes.
        boolean bMainProcess = isMainProcess(base);

        if(!bMainProcess)
        {
            InitXCrash(base);
            return;
        }

        // Without SDK data the method ends with mSDKs empty, and onCreate will log "no sdk data".
        if( mSDKdata == null )
            return;

        // An entry is skipped when "instancing" is false or missing; a missing flag makes
        // getBoolean throw, which the catch turns into a skip.
        for( String val : mSDKdata.keySet() )
        {
            JSONObject sdkobj = mSDKdata.get(val);

            try {
                if (sdkobj == null)
                    LogE(LOG_TAG,"get sdkerror " + val);
                boolean instancing = sdkobj.getBoolean("instancing");
                if(!instancing)
                {
                    Log(LOG_TAG,"skip instancing "+val);
                    continue;
                }
            }
            catch(Exception ex) {
                LogE(LOG_TAG, "get instancing error " + ex );
                continue;
            }

            try {
                Class customSDK = classLoader.loadClass(val);
                if (customSDK == null) {
                    LogE(LOG_TAG, "sdk class not found:" + val);
                    continue;
                }

                boolean bSDKFind = false;
                // getInterfaces lists only the interfaces the class itself declares, so an
                // ICISAttachBaseContext inherited from a superclass is not seen, and that class is
                // left for onCreate.
                Class[] interfaces = customSDK.getInterfaces();
                for (Class cc : interfaces) {
                    if (cc == ICISAttachBaseContext.class) {
                        bSDKFind = true;
                        break;
                    }
                }

                if (bSDKFind) {
                    // newInstance needs an accessible no-argument constructor; any failure is
                    // caught below and only that entry is skipped.
                    Object obj = customSDK.newInstance();
                    LogD(LOG_TAG, "create sdk success:" + val);
                    mSDKs.add((ICIScustomSDK)obj);
                }
            } catch (Exception ex) {
                LogE(LOG_TAG, "create sdk: " + val + " error:" + ex.getMessage()
                        + " " + ex.getStackTrace());
            }
        }


        // Exceptions are caught per SDK, so one failing attachBaseContext does not stop the rest.
        for( ICIScustomSDK obj :mSDKs )
        {
            LogD(LOG_TAG,"call attachBaseContext "+obj.getClass().getName());
            try {
                // The CISCustomSDK check comes first, so its subclasses get their own
                // attachBaseContext overload even if they also declare the interface.
                if( obj instanceof CISCustomSDK ) {
                    ((CISCustomSDK) obj).attachBaseContext(app,base);
                }
                else if( obj instanceof ICISAttachBaseContext ) {
                    ((ICISAttachBaseContext) obj).attachBaseContext(app,base);
                }
            }
            catch( Exception ex )
            {
                LogE(LOG_TAG,"call attachBaseContext exception:"+ex.getMessage());
            }
        }

    }
    public void onCreate(Application _app)
    {
        Log.d(LOG_TAG,"onCraete");

        // Reads the build UUID before any SDK's onCreate runs.
        ParseUUID(_app);
        boolean bMainProcess = isMainProcess(_app.getApplicationContext());

        // When a stored autodbg is true, the stored logverb replaces whatever the
        // autobuild-nativelog config set in attachBaseContext, in either direction.
        LoadDevToolSettings();

        if( bMainProcess ) {
           LogD("ConfigData",new Gson().toJson(mApplication.mConfig));
           CISUnitTest.Init();
        }

        ArrayList<ICISMutltiProcessSDK> multiProcessSDKs = new ArrayList<ICISMutltiProcessSDK>();
        ClassLoader classLoader = _app.getClassLoader();
        // Applies the same instancing filter as attachBaseContext.
        if( mSDKdata != null ) {

            for( String val : mSDKdata.keySet() )
            {
                    JSONObject sdkobj = mSDKdata.get(val);
                    try {
                        if( sdkobj == null )
                            LogE(LOG_TAG,"get sdkerror " + val);
                        boolean instancing = sdkobj.getBoolean("instancing");
                        if(!instancing)
                        {
                            Log(LOG_TAG,"skip instancing "+val);
                            continue;
                        }
                    }
                    catch(Exception ex) {
                        LogE(LOG_TAG, "get instancing error " + ex );
                        continue;
                    }

                    try {
                        Class customSDK = classLoader.loadClass(val);
                        if( customSDK == null ) {
                            LogE(LOG_TAG,"sdk class not found:"+val);
                            continue;
                        }

                        boolean bMultiProcessSDK = false;
                        boolean bAttachBaseContextSDK = false;
                        Class[] interfaces = customSDK.getInterfaces();
                        for (Class cc : interfaces) {
                            if (cc == ICISMutltiProcessSDK.class) {
                                bMultiProcessSDK = true;
                            } else if (cc == ICISAttachBaseContext.class) {
                                bAttachBaseContextSDK = true;
                            }
                        }

                        // Creation rules: classes declaring ICISMutltiProcessSDK are created in
                        // every process, unless attachBaseContext already created them. Other
                        // classes are created only in the main process, and only when they do not
                        // declare ICISAttachBaseContext, because attachBaseContext already created
                        // those.
                        if (bMultiProcessSDK) {
                            Object obj = null;
                            // Matches on the exact class so that a class already made by
                            // attachBaseContext is reused rather than created twice. In a
                            // secondary process mSDKs is still empty here, so a new object is
                            // made.
                            if (bAttachBaseContextSDK)
                                for (ICIScustomSDK sdk : mSDKs)
                                    if (sdk.getClass() == customSDK)
                                        obj = sdk;
                            if (obj == null) {
                                obj = customSDK.newInstance();
                                mSDKs.add((ICIScustomSDK) obj);
                            }
                            // Each multi-process SDK, whether reused or new, is kept for the
                            // onCreateInAllProcesses pass below.
                            multiProcessSDKs.add((ICISMutltiProcessSDK) obj);
                            Log(LOG_TAG, "create multi process sdk success:" + val);
                        } else {
                            // In secondary processes, SDKs without the multi-process interface are
                            // not created at all.
                            if( bMainProcess )
                            {
                                if( bAttachBaseContextSDK == false ) {
                                    Object obj = customSDK.newInstance();
                                    LogD(LOG_TAG, "create sdk success:" + val);
                                    mSDKs.add((ICIScustomSDK) obj);
                                }
                                else
                                {
                                    LogE(LOG_TAG, "create sdk success failed(not impl interface):" + val);
                                }
                            }
                        }
                    } catch (Exception ex) {
                        LogE(LOG_TAG, "create sdk: " + val + " error:" + ex.getMessage()
                                + " "+ex.getStackTrace());
                    }
            }
        }
        else
        {
            LogE(LOG_TAG,"no sdk data");
        }

        // CISNative is created in every process and appended last, so it gets onCreate and
        // lifecycle calls after all configured SDKs. ShowDevInfo also shows its toast through this
        // field.
        nativeImpl = new CISNative();
        mSDKs.add(nativeImpl);

        // Makes CISNative and the verify object reachable through the dispatcher under their
        // PROTOCOL keys.
        CISApiDispatcher.RegistReceiver(CISNative.PROTOCOL,nativeImpl);

        CISProtocolVerify protV = new CISProtocolVerify();
        CISApiDispatcher.RegistReceiver(CISProtocolVerify.PROTOCOL,protV);

        // Runs onCreate on attach-time SDKs, onCreate-time SDKs and CISNative alike, catching each
        // exception separately.
        for( ICIScustomSDK obj :mSDKs )
        {
            LogD(LOG_TAG,"call onCreate "+obj.getClass().getName());
            try {
                obj.onCreate(_app);
            }
            catch( Exception ex )
            {
                LogE(LOG_TAG,"call oncrate exception:"+ex.getMessage());
            }
        }

        Log(LOG_TAG,"Call onCreateInAllProcess");

        // Only multi-process SDKs that also implement ICIScustomSDK1 get this second call, and
        // bMainProcess tells them which kind of process they are in.
        for( ICISMutltiProcessSDK obj:multiProcessSDKs )
        {
            if( obj instanceof ICIScustomSDK1 ) {
                try {
                    ((ICIScustomSDK1) obj).onCreateInAllProcesses(_app, bMainProcess);
                } catch (Exception ex) {
                    LogE(LOG_TAG, "call onCreateInAllProcesses exception:" + ex.getMessage());
                }
            }
        }

        // Registered in every process; the callback forwards events only for the activity named in
        // mainActivityName.
        mActivityLifecycleCallbacks = new CISActivityLifecycleCallbacks(mainActivityName);
        _app.registerActivityLifecycleCallbacks(mActivityLifecycleCallbacks);


    }

    /**
     * The main process is the one whose name equals the package name. For example, a process
     * declared as ":remote" is named "pkg:remote" and returns false, and so does the "" that
     * getProcessName returns when no match is found.
     */
    public boolean isMainProcess(Context context)
    {
        String pkName = context.getPackageName();
        String procName = getProcessName(context);
        return pkName.equals(procName);
    }

    /**
     * Compares Looper identity; a thread that has no Looper gets null from myLooper and returns
     * false.
     */
    public boolean isMainThread()
    {
        Looper mainLooper = Looper.getMainLooper(); // 主线程的Looper对象
        Looper myLooper = Looper.myLooper();
        if (mainLooper == myLooper){
            return true;
        }
        return false;
    }

    public static int getProcessId()
    {
        return android.os.Process.myPid();
    }

    /**
     * Scans the running app processes for this pid and returns that process's name.
     */
    public static String getProcessName(Context context)
    {
        String currentProcName = "";
        int currentPID = android.os.Process.myPid();

        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningApps = manager.getRunningAppProcesses();
        // A null process list and an unmatched pid both end with "".
        if (runningApps == null) {
            return "";
        }
        Iterator<ActivityManager.RunningAppProcessInfo> iterator = runningApps.iterator();
        while (iterator.hasNext()) {
            ActivityManager.RunningAppProcessInfo procInfo = iterator.next();
            if (procInfo.pid == currentPID) {
                currentProcName = procInfo.processName;
                break;
            }
        }

        return currentProcName;
    }

    /**
     * Only in the main process, and only to CISCustomSDK subclasses, with each exception caught
     * separately.
     */
    public void onTerminate(Application _app)
    {
        if( isMainProcess(_app))
        {
            if (mSDKs != null) {
                for (ICIScustomSDK obj : mSDKs) {
                    LogD(LOG_TAG, "call onTerminate " + obj.getClass().getName());
                    try {
                        // SDKs that implement only ICIScustomSDK receive no terminate call.
                        if (obj instanceof CISCustomSDK)
                            ((CISCustomSDK) obj).onTerminate(_app);
                    } catch (Exception ex) {
                        LogE(LOG_TAG, "call onTerminate exception:" + ex.getMessage());
                    }
                }
            }
        }
    }

    public void onConfigurationChanged(Application _app, Configuration newConfig)
    {
        if( isMainProcess(_app))
        {
            if (mSDKs != null) {
                for (ICIScustomSDK obj : mSDKs) {
                    LogD(LOG_TAG, "call onConfigurationChanged " + obj.getClass().getName());
                    try {
                        if (obj instanceof CISCustomSDK)
                            ((CISCustomSDK) obj).onConfigurationChanged(_app, newConfig);
                    } catch (Exception ex) {
                        LogE(LOG_TAG, "call onConfigurationChanged exception:" + ex.getMessage());
                    }
                }
            }
        }
    }

    /**
     * First checks the new intent for the crash-tool shortcut, then relays it to CISCustomSDK
     * subclasses.
     */
    public static void onMainActivityNewIntent(Activity activity, Intent intent)
    {
        RegisterXCrash(activity,intent);

        // These static fan-outs have no try/catch, so an exception from one SDK reaches the caller
        // and skips the SDKs after it.
        for( ICIScustomSDK sdk : CISApplication.getInstance().mSDKs )
        {
            if( sdk instanceof CISCustomSDK )
                ((CISCustomSDK) sdk).onActivityNewIntent(activity,intent);
        }
    }

    public static void onMainActivityRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults)
    {
        for( ICIScustomSDK sdk : CISApplication.getInstance().mSDKs ) {
            if (sdk instanceof CISCustomSDK)
                ((CISCustomSDK) sdk).onRequestPermissionsResult(activity, requestCode, permissions, grantResults);
        }
    }

    /**
     * Each SDK gets at most one call, chosen in this order: the extend interface, then
     * ICIScustomSDK1, then CISCustomSDK. Only the last of these receives the activity.
     */
    public static void onMainActivityResult(Activity activity,int requestCode, int resultCode, Intent data)
    {
        for( ICIScustomSDK sdk : CISApplication.getInstance().mSDKs ) {

            if (sdk instanceof ICISCustomSDKExtend_OnActivityResult) {
                ((ICISCustomSDKExtend_OnActivityResult) sdk).onActivityResult(requestCode, resultCode, data);
            }
            else if( sdk instanceof ICIScustomSDK1 )
            {
                ((ICIScustomSDK1) sdk).onActivityResult(requestCode, resultCode, data);
            }
            else if (sdk instanceof CISCustomSDK)
                ((CISCustomSDK) sdk).onActivityResult(activity,requestCode, resultCode, data);
        }
    }

    public static void onMainActivityConfigurationChanged(Activity activity,Configuration newConfig)
    {
        for( ICIScustomSDK sdk : CISApplication.getInstance().mSDKs ) {
            if (sdk instanceof CISCustomSDK)
                ((CISCustomSDK) sdk).onActivityConfigurationChanged(activity,newConfig);
        }
    }

    public static void onMainActivityRestart(Activity activity)
    {
        for( ICIScustomSDK sdk : CISApplication.getInstance().mSDKs ) {
            if (sdk instanceof CISCustomSDK)
                ((CISCustomSDK) sdk).onActivityRestart(activity);
        }
    }

    public static void onMainActivityBackPressed(Activity activity)
    {
        for( ICIScustomSDK sdk : CISApplication.getInstance().mSDKs ) {
            if (sdk instanceof CISCustomSDK)
                ((CISCustomSDK) sdk).onBackPressed(activity);
        }
    }

    /**
     * Returns the whole sdk entry object for a package name, or null. It reads mApplication
     * directly, so getInstance must already have run.
     */
    public static Object getSDKObject( String name )
    {
        if( mApplication.mSDKdata == null )
            return null;
        if(mApplication.mSDKdata.containsKey(name))
        {
           return mApplication.mSDKdata.get(name);
        }
        return null;
    }
    public static void setGlobalData( String key,String val )
    {
        LogD(LOG_TAG, "set globalData " + key + " val:"+val);
        globalData.put(key,val);
    }
    /**
     * Returns null both for absent keys and for keys stored with a null value.
     */
    public static String getGlobalData( String key )
    {
        LogD(LOG_TAG,"get globalData "+key);
        if(globalData.containsKey(key))
        {
            return globalData.get(key);
        }
        return null;
    }

    /**
     * Looks up a flat value from the "config" object of CISFrameworkData.
     */
    public static String GetConfigData(String s)
    {
        if(mApplication==null) {
            LogE(LOG_TAG, "get config error: app is null");
            return null;
        }
        if(!mApplication.mConfig.containsKey(s))
        {
            LogE(LOG_TAG,"get config error: "+s+" data not found");
            return null;
        }
        return mApplication.mConfig.get(s);
    }

    /**
     * Reads from the "data" object of one sdk entry. For example, GetConfigData(pkg, "appId")
     * returns data.appId of the entry whose "package" is pkg.
     */
    public static String GetConfigData( String sdk,String s )
    {
        if(mApplication==null) {
            LogE(LOG_TAG, "get config error: app is null");
            return null;
        }
        if(!mApplication.mSDKdata.containsKey(sdk))
        {
            LogE(LOG_TAG,"get config error: "+sdk+" data not found");
            return null;
        }

        JSONObject config;
        try {
            // An entry without a "data" object makes getJSONObject throw, and the outer catch
            // returns null without logging.
            config = mApplication.mSDKdata.get(sdk).getJSONObject("data");

            if (!config.has(s)) {
                LogE(LOG_TAG, "get config error: data for key " + s + " in " + sdk + " not found");
                return null;
            }
            try {

                String ret = config.getString(s);
                LogD(LOG_TAG,"get config success:"+s);
                return ret;
            } catch (JSONException ex) {
                LogE(LOG_TAG, "not data:" + s + " p:" + sdk);
            }
        }
        catch( Exception ex )
        {
            return null;
        }
        return null;
    }

    /**
     * Reads the whole CISFrameworkData asset and passes it through RC4.Encrypt, keyed by the
     * package name; the result must be JSON with a "config" object and an "sdk" array. It returns
     * the transformed text, or null if the asset cannot be read.
     */
    private String LoadConfigData(Application _app, Context base) {
        String object = null;
        try {
            // available() is taken as the full length, and one read call fills the buffer.
            InputStream inputStream = _app.getAssets().open("CISFrameworkData");
            int length = inputStream.available();
            byte[] buffer = new byte[length];
            inputStream.read(buffer);
            inputStream.close();
            object = new String(buffer);
            LogD(LOG_TAG, object);

            String pkname = base.getPackageName();
            // The result is what gets parsed as JSON below, so the key has to be the package name
            // for parsing to succeed.
            object = RC4.Encrypt(object,pkname);
            LogD(LOG_TAG, object);

            mSDKdata = new HashMap<String, JSONObject>();
            mConfig = new HashMap<String, String>();

            try {
                JSONObject root = new JSONObject(object);
                JSONObject config = root.getJSONObject("config");
                // getJSONObject throws rather than returning null, so a missing "config" jumps to
                // the catch and the "sdk" array is not read either.
                if (config != null) {
                    Iterator<String> iter = config.keys();
                    while (iter.hasNext()) {
                        String key = iter.next();
                        String val = null;
                        try {
                            val = config.getString(key);
                        } catch (JSONException e) {
                            // Something went wrong!
                            e.printStackTrace();
                        }
                        mConfig.put(key, val);
                    }
                }

                // A JSON error partway through keeps the entries already stored and drops the
                // rest.
                JSONArray sdks = root.getJSONArray("sdk");
                if (sdks != null) {
                    for (int i = 0; i < sdks.length(); i++) {
                        JSONObject sdkdata = sdks.getJSONObject(i);
                        if (sdkdata != null) {
                            // Here "data" is only logged; the two-argument GetConfigData reads it
                            // later.
                            if (sdkdata.isNull("data") == false) {
                                JSONObject data = sdkdata.getJSONObject("data");
                                LogD(LOG_TAG, data.toString());
                            }
                            String packagename = sdkdata.getString("package");
                            // An entry must have a "package" string. A later entry with the same
                            // package replaces the earlier one.
                            mSDKdata.put(packagename, sdkdata);
                            LogD(LOG_TAG,"add sdk "+packagename);
                        }
                    }
                }
            }
            catch ( JSONException e){
                LogE(LOG_TAG, "json parse exception:" + e.getMessage());
            }
        }
        catch (IOException ex) {

            LogE(LOG_TAG, "load data exception: " + ex.getMessage());
        }

        Log.d(LOG_TAG,"Load data done!");
        return object;
    }


    /**
     * Static, so the single callback registered in onCreate stays referenced for the life of the
     * process.
     */
    private static CISActivityLifecycleCallbacks mActivityLifecycleCallbacks;
    /**
     * Each callback forwards to every SDK only when the activity's class name equals mainActName;
     * other activities are ignored. Save-instance-state is not forwarded.
     */
    public class CISActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks
    {
        public String mainActName = null;
        public CISActivityLifecycleCallbacks(String name)
        {
            mainActName = name;
        }
        @Override
        public void onActivityCreated(Activity activity, Bundle bundle) {
            LogD(LOG_TAG,activity+"   "+mainActName);
            // compareTo equal to 0 means the two names are identical strings.
            if( activity.getClass().getName().compareTo(mainActName) == 0 )
            {
                // Checks the activity's own launching intent for the crash-tool shortcut.
                RegisterXCrash(activity,null);

                if(mainActivityClass == null)
                    mainActivityClass = activity.getClass();

                // Here each SDK's exception is caught separately; the started, resumed, paused,
                // stopped and destroyed loops below have no such catch.
                for (ICIScustomSDK val : mSDKs) {
                    try {
                        LogD(LOG_TAG,"on activity create:"+val);
                        val.onActivityCreated(activity);
                    } catch (Exception ex) {
                        LogE(LOG_TAG, "call activity oncreate failed:" + ex.getMessage() );
                    }
                }
                // With autodbg on, the dev-tool flags are shown as a toast each time the launch
                // activity is created.
                if( s_autoDbg )
                    ShowDevInfo();
            }
        }

        @Override
        public void onActivityStarted(Activity activity) {
            if( activity.getClass().getName().compareTo(mainActName) == 0 )
            {
                for (ICIScustomSDK val : mSDKs) {
                    val.onActivityStarted(activity);
                }
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {
            LogD(LOG_TAG,"onActivityResume");
            if( activity.getClass().getName().compareTo(mainActName) == 0 ) {
                for (ICIScustomSDK val : mSDKs) {
                    val.onActivityResumed(activity);
                }
            }
        }

        @Override
        public void onActivityPaused(Activity activity) {
            if( activity.getClass().getName().compareTo(mainActName) == 0 ) {
                for (ICIScustomSDK val : mSDKs) {
                    val.onActivityPaused(activity);
                }
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
            if( activity.getClass().getName().compareTo(mainActName) == 0 ) {
                for (ICIScustomSDK val : mSDKs) {
                    val.onActivityStopped(activity);
                }
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            if( activity.getClass().getName().compareTo(mainActName) == 0 ) {
                for (ICIScustomSDK val : mSDKs) {
                    val.onActivityDestroyed(activity);
                }
            }
        }
    }

    /**
     * Copies the CIS_BUILD_UUID build config value into CISNative.CIS_BUILD_UUID, and leaves it
     * unchanged when the lookup returns null.
     */
    private static void ParseUUID(Application _app)
    {
        Object id = CISNative.getBuildConfigValue(_app,"CIS_BUILD_UUID");
        if( id != null )
        {
            String uuid_id = (String)id;
            Log(LOG_TAG,"CIS_BUILD_UUID: "+uuid_id);
            CISNative.CIS_BUILD_UUID=uuid_id;
        }
    }


    /**
     * Always prints, with "CIS-" prefixed to the tag; for example, tag "CISFramework" logs as
     * "CIS-CISFramework".
     */
    public static void Log( String Tag,String msg )
    {
        Log.d("CIS-"+Tag,msg);
    }
    public static void LogD( String Tag,String msg )
    {
        // Debug lines are dropped unless s_logVerb is true, which comes from config, a devtool URL
        // or the stored settings.
        if( !s_logVerb )
            return;
        Log.d("CIS-"+Tag,msg);
    }
    /**
     * Passing check=false prints regardless of s_logVerb.
     */
    public static void LogD( String Tag,String msg,boolean check )
    {
        if( check )
        {
            if( s_logVerb == false ) {
                return;
            }
        }
        Log.d("CIS-"+Tag,msg);
    }

    public static void LogE( String Tag,String msg )
    {
        Log.e("CIS-"+Tag,msg);
    }

    public static void LogE( String Tag,String msg,Throwable t)
    {
        Log.e("CIS-"+Tag,msg,t);
    }

    /**
     * Uses the "[CIS]" prefix instead of "CIS-" and logs only the exception's toString, with no
     * stack trace.
     */
    public static void LogE( String Tag,Exception ex )
    {
        Log.e("[CIS]"+Tag,ex.toString());
    }

    private static Class cls_xcrash = null;

    /**
     * Only this method sets cls_xcrash, and only when com.gallaria.xcrash.CISXcrash is packaged. It is
     * called only from attachBaseContext in non-main processes, and otherwise RegisterXCrash
     * returns at once.
     */
    private static void InitXCrash(Context context)
    {
        Class cls = null;
        try{
            cls = Class.forName("com.gallaria.xcrash.CISXcrash");
        }
        catch(ClassNotFoundException ex){
            cls = null;
            Log("CISXCrash","not enabled");
        }

        if( cls != null ) {
            try {
                cls_xcrash = cls;
                // mainActivityClass may still be null here if loading it in attachBaseContext
                // failed.
                Method method = cls.getMethod("InitAttachBaseContext", Context.class, Class.class);
                if (method != null)
                    method.invoke(null, context, mainActivityClass);
            } catch (Exception ex) {
                LogE("CISXCrash", ex);
            }
        }
    }

    /**
     * Calls the static Register method of the crash class only when the intent extra "shortcut" is
     * exactly "xcrash".
     */
    private static void RegisterXCrash(Activity activity,Intent intent)
    {
        if( cls_xcrash == null )
            return;

        if( activity == null )
            return;

        Intent t_intent = intent;
        // With no intent passed, as from onActivityCreated, the activity's own launching intent is
        // used.
        if( t_intent == null )
            t_intent = activity.getIntent();

        String shortcut = t_intent.getStringExtra("shortcut");
        if( shortcut != null ) {
            if(shortcut.equals("xcrash") ) {
                try {
                    Method method = cls_xcrash.getMethod("Register");
                    if (method != null)
                        method.invoke(null);
                } catch (Exception ex) {
                    LogE("CISXCrash", ex);
                }
            }
        }
    }

    public static final String KEY_NATIVE_REFERRAL_ID = "cis.native.data.referral_id";
    public static final String KEY_NATIVE_REFERRAL_CODE = "cis.native.data.referral_code";
    /**
     * These three names serve as both devtool URL query parameters and SharedPreferences keys.
     */
    private static final String KEY_SDK_DBG  = "sdkdbg";
    private static final String KEY_LOGVERB  = "logverb";
    private static final String KEY_AUTODBG  = "autodbg";
    private static final String KEY_PRIVACY_GRANTED = "privacy.granted";
    /*
    Handles a data url; the devtoolui host applies dev tool settings
     */
    protected static void HandleURLQuery(String full)
    {
        // Null or empty input is ignored. Only a URI whose host is devtoolui acts, for example one
        // with query logverb=true; any other host does nothing.
        if( full == null || full.equals("") )
            return;
        Uri url = Uri.parse(full);
        LogD(LOG_TAG,url.toString());
        if( url == null )
            return;

        String host = url.getHost();
        if( host != null && host.equals("devtoolui") )
        {
            ProcessDevTool(url);
            return;
        }

    }

    public static boolean getIsDevTool()
    {
        return s_devTool;
    }

    public static boolean getLogVerb()
    {
        return s_logVerb;
    }

    public static boolean getSDKDbg()
    {
        return s_sdkDbg;
    }

    public static boolean getPrivacyGranted()
    {
        return CISNative.SharedPrefGetBool(KEY_PRIVACY_GRANTED);
    }

    /**
     * Opens the private "ciscfg" preferences on first use through app, so attachBaseContext must
     * have set app before this is called.
     */
    private static SharedPreferences s_sharedPref = null;
    public static SharedPreferences getSharedPrefernce()
    {
        if( s_sharedPref == null ) {
            s_sharedPref = app.getSharedPreferences("ciscfg", Context.MODE_PRIVATE);
        }
        return s_sharedPref;
    }

    /**
     * Runtime dev-tool flags. s_devTool is never written to preferences; it becomes true from a
     * devtool URL or from a stored autodbg.
     */
    public static boolean s_devTool = false;
    private static boolean s_logVerb = false;
    private static boolean s_sdkDbg = false;
    private static boolean s_autoDbg = false;

    /**
     * Updates the three flags from the URL's query, saves them, then shows them as a toast.
     */
    protected static void ProcessDevTool(Uri url)
    {
        Set<String> names = url.getQueryParameterNames();

        // Any devtoolui URL turns dev-tool mode on for this process, even one with no recognized
        // parameters.
        s_devTool = true;

        // A flag changes only when its parameter is present. Present with anything other than
        // exactly "true", even an empty value, sets it false.
        if( names.contains(KEY_SDK_DBG) )
        {
            String v = url.getQueryParameter(KEY_SDK_DBG);
            if( v!= null && v.equals("true"))
            {
                s_sdkDbg = true;
            }
            else
            {
                 s_sdkDbg = false;
            }

        }

        if( names.contains(KEY_LOGVERB) )
        {
            String v = url.getQueryParameter(KEY_LOGVERB);
            if( v!= null && v.equals("true"))
            {
                s_logVerb = true;
            }
            else
            {
                s_logVerb = false;
            }
        }

        if( names.contains(KEY_AUTODBG) )
        {
            String v = url.getQueryParameter(KEY_AUTODBG);
            if( v!= null && v.equals("true"))
            {
                s_autoDbg = true;
            }
            else
            {
                s_autoDbg = false;
            }
        }

        // All three current values are saved, including ones this URL did not touch. For example,
        // a query of only logverb=true stores logverb true plus the existing autodbg and sdkdbg
        // values.
        SharedPreferences sharedPref = getSharedPrefernce();

        SharedPreferences.Editor editor = sharedPref.edit();

        editor.putBoolean(KEY_AUTODBG,s_autoDbg);
        editor.putBoolean(KEY_LOGVERB,s_logVerb);
        editor.putBoolean(KEY_SDK_DBG,s_sdkDbg);
        editor.apply();
        /*
        SharedPreference INSERT for devtool sdk dbg logverb autodbg
         */
        ShowDevInfo();

    }

    /**
     * Formats the three flags as name:value lines and shows them through nativeImpl, which
     * onCreate sets.
     */
    protected static void ShowDevInfo()
    {
        String f = "%s:%s \n %s:%s \n %s:%s \n";
        String str = String.format(f,KEY_SDK_DBG,s_sdkDbg,
                                KEY_LOGVERB,s_logVerb,
                                KEY_AUTODBG,s_autoDbg);
        LogD(LOG_TAG,str);
        nativeImpl.Receive_ShowToast("DevTool",str);
    }

    /**
     * Restores stored flags at onCreate, but only when the stored autodbg is true.
     */
    protected static void LoadDevToolSettings()
    {

        /*
        SharedPreference READ for devtool sdk dbg logverb autodbg
         */

        SharedPreferences sp = getSharedPrefernce();

        s_autoDbg = sp.getBoolean(KEY_AUTODBG,false);
        // With autodbg false, the stored logverb and sdkdbg are ignored, and s_logVerb keeps the
        // value the config gave it.
        if(s_autoDbg)
        {
                s_logVerb = sp.getBoolean(KEY_LOGVERB,false);
            s_sdkDbg = sp.getBoolean(KEY_SDK_DBG,false);
            s_devTool = true;
       }
    }


    /**
     * Both maps are created before any read, so they exist as empty maps whenever the asset fails
     * to load, decrypt or verify.
     */
    public void LoadConfig(Application _app,Context context)
    {
        mSDKConfig = new HashMap<String, JSONObject>();
        mAPPConfig = new HashMap<String, String>();
        try
        {
            InputStream inputStream  = _app.getAssets().open("CISFrameworkConfig");
            int length = inputStream.available();
            byte[] buffer = new byte[length];
            inputStream.read(buffer);
            inputStream.close();
            String object = new String(buffer,"UTF-8");

            // The asset must contain exactly one comma, separating the encrypted payload from its
            // signature; text that splits into three parts is rejected.
            String[] configlist = object.split(",");

            if( configlist == null || configlist.length != 2)
            {
                LogE(LOG_TAG,"cis framework config data error");
                return;
            }

            object = configlist[0];

            String signature = configlist[1];

            // The payload is decrypted to UTF-8 JSON text, and that decrypted text is what the
            // signature is checked against.
            byte[] decrypt_config = AESUtil.aesDecrypt(object);
            String config =new String(decrypt_config,"UTF-8");

            // On a failed check nothing is parsed, and both maps stay empty.
            if(RSAUtil.rsaVerify(config,signature) == false )
            {
                LogE(LOG_TAG,"rsa sign verify failed");
                return;
            }

            try {
                JSONObject sdks = new JSONObject(config);
                Iterator<String> iter = sdks.keys();
                while( iter.hasNext() ) {
                    String key = iter.next();

                    // a malformed entry is skipped, the remaining keys are still read
                    try {
                        JSONObject sdkobj = sdks.getJSONObject(key);
                        // Each top-level key, "@app" included, must map to an object, or
                        // getJSONObject throws and that key is skipped.
                        if(key.equals("@app")) {
                            Iterator<String> appIter = sdks.getJSONObject("@app").keys();
                            while (appIter.hasNext()) {
                                key = appIter.next();
                                String val = null;
                                try {
                                    val = sdkobj.getString(key);
                                } catch (JSONException e) {
                                    // Something went wrong!
                                    e.printStackTrace();
                                }
                                mAPPConfig.put(key, val);
                            }
                        }
                        else {

                            // The whole object is stored; GetConfigData(sdk, p, s) later reads its
                            // "data" member.
                            mSDKConfig.put(key,sdkobj);
                        }
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
            catch (JSONException e)
            {
                LogE(LOG_TAG, "json parse exception:" + e.getMessage());
            }
        }
        catch (IOException ex) {
            LogE(LOG_TAG, "load data exception: " + ex.getMessage());
        }

        // Prints every entry to standard output regardless of s_logVerb.
        for (String key : mAPPConfig.keySet()) {
            System.out.println("key=" + key + " value=" + mAPPConfig.get(key));
        }

        for (String key : mSDKConfig.keySet()) {
            System.out.println("key=" + key + " value=" + mSDKConfig.get(key));
        }

    }

    public static String GetAPPConfigData(String s)
    {
        if(mApplication==null) {
            LogE(LOG_TAG, "get config error: app is null");
            return null;
        }
        if(!mApplication.mAPPConfig.containsKey(s))
        {
            LogE(LOG_TAG,"get config error: "+s+" data not found");
            return null;
        }
        return mApplication.mAPPConfig.get(s);
    }

    /**
     * Reads from the "data" object of an mSDKConfig entry, using a dotted key.
     */
    public static String GetConfigData( String sdk,String p,String s )
    {
        if(mApplication==null) {
            LogE(LOG_TAG, "get config error: app is null");
            return null;
        }
        if(!mApplication.mSDKConfig.containsKey(sdk))
        {
            LogE(LOG_TAG,"get config error: "+sdk+" data not found");
            return null;
        }

        JSONObject config;

        try {
            // The key is built as p + "." + s; for example, p "android" and s "appKey" look up
            // "android.appKey".
            String key = p+"."+s;
            config = mApplication.mSDKConfig.get(sdk).getJSONObject("data");

            if (!config.has(key)) {
                LogE(LOG_TAG, "get config error: data for key " + key + " in " + sdk + " not found");
                return null;
            }
            try {

                String ret = config.getString(key);
                LogD(LOG_TAG, "get config success:" + key);
                return ret;
            } catch (JSONException ex) {
                LogE(LOG_TAG, "not data:" + key + " p:" + sdk);
            }
        }
        catch( Exception ex )
        {
            return null;
        }
        return null;
    }
}
