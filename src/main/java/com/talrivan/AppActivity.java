/*
 * Hosts the Cocos2d-x game view and exposes public methods for device, voice, location, login and
 * update services. Most of them answer through ExtensionApi.callBackOnGLThread with a string built
 * by bindMsg that carries a type, a status and a code. On creation it starts install tracking,
 * reads a roomid query parameter from any deep link, holds a screen wake lock and starts a
 * location client whose first successful fix is cached for getLocation. Battery and cellular
 * signal requests register a receiver or listener that removes itself after the first value, so
 * each request yields one reply. APK updates download on a background thread with progress replies
 * and then open the system installer.
 */
package com.talrivan;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.ActivityCompat;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.quadatra.voice.lib.QuadaTraLib;
import com.quadatra.voice.lib.interfaces.PlayCallback;
import com.quadatra.voice.lib.interfaces.RecordCallback;
import com.quadatra.voice.lib.model.RecordParam;
import com.quadatra.voice.lib.model.VoiceFileInfo;
import com.quadatra.voice.lib.model.VoiceParam;
import com.talrivan.extension.ExtensionApi;
import com.lib.commonlib.dispatch.MessageCallback;
import com.linecorp.linesdk.auth.LineLoginApi;
import com.linecorp.linesdk.auth.LineLoginResult;
import com.norletix.audio.interfaces.VolumeCallback;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Map;

import javax.microedition.khronos.opengles.GL10;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class AppActivity extends Cocos2dxActivity{
    /**
     * Key passed to AppsFlyerLib.startTracking in onCreate.
     */
    private static final String AF_DEV_KEY = "YOUR_APPSFLYER_DEV_KEY";
    /**
     * onActivityResult accepts only LINE login results with this code, and
     * onRequestPermissionsResult treats it as the device-id permission request; voiceStart asks
     * for its permissions with code 2 instead.
     */
    private static final int REQUEST_CODE = 1;

    public static GL10 gl10;
    /**
     * Static so it can be read without an activity instance; getURLParame overwrites it from each
     * deep link that carries data, and keeps the old value when the intent has no data.
     */
    public static String roomid = "";

    private AMapLocationClient locationClient = null;
    private AMapLocationClientOption locationOption = new AMapLocationClientOption();
    private String userId = "";
    private String name = "";
    private String imgUrl = "";
    private VoiceFileInfo voiceFileInfo = null;
    private PowerManager.WakeLock wakeLock;
    /**
     * Last battery level and scale seen by mBatInfoReveiver; the reply sends only the level.
     */
    private int intLevel;
    private int intScale;
    /**
     * Registered by getBattery and unregistered by onBatteryInfoReceiver on its first battery
     * broadcast, so each getBattery call produces one "getBattery" reply.
     */
    private BroadcastReceiver mBatInfoReveiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                // The defaults 0 and 100 are used when the broadcast lacks the extra.
                intLevel = intent.getIntExtra("level", 0);
                intScale = intent.getIntExtra("scale", 100);
                onBatteryInfoReceiver(intLevel, intScale);
            }
        }
    };


    /**
     * Registered by getSignalStrength; the first strength change is reduced to a level by
     * getSignalLevel and handed to onSingalStrengthReceiver, which stops the listening.
     */
    private PhoneStateListener phoneStateListener = new PhoneStateListener() {

        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            super.onSignalStrengthsChanged(signalStrength);
            int strength = getSignalLevel(signalStrength);
            Log.d("yunzong",strength+"");
            onSingalStrengthReceiver(strength);
            System.out.println("========================="+strength);
        }
    };
    @Override
    public Cocos2dxGLSurfaceView onCreateView() {
        Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);
        // TestCpp should create stencil buffer
        glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);
		// Publishes this activity through a static field on ExtensionApi, so code there can reach
		// these public methods.
		ExtensionApi.appActivity=this;
        return glSurfaceView;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppsFlyerConversionListener conversionListener = new AppsFlyerConversionListener() {
            @Override
            public void onInstallConversionDataLoaded(Map<String, String> map) {

            }

            @Override
            public void onInstallConversionFailure(String s) {

            }

            @Override
            public void onAppOpenAttribution(Map<String, String> map) {

            }

            @Override
            public void onAttributionFailure(String s) {

            }
        };

        // The conversion listener built above is not passed here; only the application and the dev
        // key are.
        AppsFlyerLib.getInstance().startTracking(this.getApplication(),AF_DEV_KEY);
        // Reads the launch deep link before the wake lock and location client are set up.
        getURLParame();
        keepScreenOn(this,true);
        initLocation();

        // Lets the analytics library record uncaught exceptions; sendError reports handled ones
        // through the same library.
        MobclickAgent.setCatchUncaughtExceptions(true);
    }

    @Override
    protected void onNewIntent(Intent intent){
        super.onNewIntent(intent);

        // getURLParame reads getIntent(), so the new intent must replace the stored one first or
        // the previous deep link would be parsed again.
        setIntent(intent);

        if (getIntent() != null) {
            getURLParame();
        }
    }

    private void getURLParame(){
        Intent intent = getIntent();
        Uri deeplink = intent.getData();

        if (deeplink != null)
        {
            // getQueryParameter returns null when the link has no roomid parameter, so roomid can
            // become null here.
            roomid = deeplink.getQueryParameter("roomid");
        }
    }

    /**
     * Builds the location client on the application context, applies getDefaultOption and starts
     * continuous updates; locationListener destroys the client after the first successful fix.
     */
    private void initLocation(){
        AppActivity.this.locationClient = new AMapLocationClient(getApplicationContext());
        AppActivity.this.locationClient.setLocationOption(getDefaultOption());
        AppActivity.this.locationClient.setLocationListener(locationListener);
        AppActivity.this.locationClient.startLocation();
    }

    /**
     * High-accuracy, repeating updates every 2000 ms with reverse-geocoded address fields, a 30000
     * ms network timeout, Wi-Fi scanning and cached locations enabled.
     */
    private AMapLocationClientOption getDefaultOption(){
        AMapLocationClientOption mOption = new AMapLocationClientOption();
        mOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);//可选，设置定位模式为高精度
        mOption.setGpsFirst(false);//可选，设置是否gps优先
        mOption.setHttpTimeOut(30000);//可选，设置网络请求超时时间
        mOption.setInterval(2000);//可选，设置定位间隔
        mOption.setNeedAddress(true);//可选，设置是否返回逆地理地址信息
        mOption.setOnceLocation(false);//可选，设置是否单次定位
        mOption.setOnceLocationLatest(false);//可选，设置是否等待wifi刷新
        // setLocationProtocol is a static setter, so it affects the client globally and not just
        // mOption.
        AMapLocationClientOption.setLocationProtocol(AMapLocationClientOption.AMapLocationProtocol.HTTP);//可选， 设置网络请求的协议
        mOption.setSensorEnable(false);//可选，设置是否使用传感器
        mOption.setWifiScan(true); //可选，设置是否开启wifi扫描
        mOption.setLocationCacheEnable(true); //可选，设置是否使用缓存定位
        return mOption;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Paired with MobclickAgent.onPause in onPause, so each foreground period has a start and
        // an end.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        MobclickAgent.onPause(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Detaches the callbacks added in initYunvaImSdk before release, then drops the wake lock
        // taken in onCreate.
        QuadaTraLib.getInstance().removeMessageCallback(messageCallback);
        QuadaTraLib.getInstance().setVolumeCallback(null);
        QuadaTraLib.getInstance().release();
        keepScreenOn(this,false);
    }

    /**
     * Configures the voice library for the voice-call audio stream with format byte 1, env 1 and
     * sample size 8000, registers messageCallback and a volume callback that only logs, then
     * initialises with the given appid; the istest flag is not read.
     */
    public void initYunvaImSdk(String appid, boolean istest)
    {
        VoiceParam.Builder params = VoiceParam.create();
        params.setStreamType(AudioManager.STREAM_VOICE_CALL);
        VoiceParam voiceParam = params.setAudioFormat((byte) 1).setEnv(1).setSampleSize(8000).builder();
        // The callback is added before init so status or error messages raised during
        // initialisation reach it; onDestroy removes this same instance.
        QuadaTraLib.getInstance().addMessageCallback(messageCallback);
        QuadaTraLib.getInstance().init(this, appid , voiceParam);
        QuadaTraLib.getInstance().setVolumeCallback(new VolumeCallback(){
            public void onVolumeLevel(String uid, int volume){
                Log.i("onVolumeLevel : ", uid + " , level : " + volume);
            }
        });
    }


    /**
     * Every voice library message, status, error and send result is only logged; none is forwarded
     * to the game.
     */
    private MessageCallback messageCallback = new MessageCallback() {
        /**
         * 状态消息回调
         */
        @Override
        public void onStatus(int code, Object jsonObject) {
            Log.i("messageCallback", "=============onStatus : " + code + "  =  " + jsonObject);
        }
        /**
         * 错误消息回调
         */
        @Override
        public void onError(int code, Object jsonObject) {
            Log.i("messageCallback", "=============onError : " + code + "  =  " + jsonObject);
        }
        /**
         * 消息回调
         */
        @Override
        public void onMessage(int code, Object jsonObject) {
            Log.i("messageCallback", "=============onMessage : " + code + "  =  " + jsonObject);
        }
        /**
         * 发送消息回调
         */
        @Override
        public void onSend(boolean isSuccess, int code, Object jsonObject) {
            Log.i("messageCallback", "=============onSend : " + isSuccess + "  =  " + code);
        }
    };

    /**
     * Returns false without recording if any of the three permissions is missing, after asking for
     * all three under request code 2; the caller must call again once they are granted. The
     * finished recording arrives asynchronously in onFinish.
     */
    public boolean voiceStart()
    {
        String[] PERMISSIONS_STORAGE = { Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO };

        boolean start = false;
        try {
            // Checked in order record audio, read storage, write storage; the first missing one
            // triggers the request and the return.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, PERMISSIONS_STORAGE,2);
                return false;
            }

            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, PERMISSIONS_STORAGE,2);
                return false;
            }

            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, PERMISSIONS_STORAGE,2);
                return false;
            }

            // Set before starting so the return is true once the record call is made; an exception
            // from it is caught below and turns the result back to false.
            start = true;
            RecordParam recordParam = RecordParam.create().setMode(2).builder();
            QuadaTraLib.getInstance().getVoiceFileService().startVoiceRecord(recordParam, new RecordCallback() {
                @Override
                public void onStart(RecordParam recordParam) {
                    Log.i("onStart" , "开始录制");
                }

                @Override
                public void onFinish(VoiceFileInfo voiceFileInfo) {
                    Log.i("=====onFinish======", "" + voiceFileInfo);
                    // Kept until voiceupload consumes it; a newer recording replaces an unconsumed
                    // one.
                    AppActivity.this.voiceFileInfo = voiceFileInfo;
                    String code = "path_url#2019";
                    // Tells the game the recording ended with status 1 and a fixed code; the file
                    // URL is only sent later by voiceupload.
                    ExtensionApi.callBackOnGLThread(bindMsg("voice_finish", 1, code ));
                }

                @Override
                public void onError(int errcode, String msg, RecordParam recordParam) {
                    Log.i("onError" , " : " + errcode + "errorInfo : " + msg);
                }

                @Override
                public void onVolume(int volume, float second) {

                }
            });
        }catch (Exception e){
            e.printStackTrace();
            start = false;
        }
        return start;
    }

    /**
     * Only asks the library to stop; the result of the recording arrives through the
     * RecordCallback given in voiceStart.
     */
    public boolean voiceStop()
    {
        QuadaTraLib.getInstance().getVoiceFileService().stopVoiceRecord();
        return true;
    }

    /**
     * Hands the game the stored recording's URL with "#2019" appended under type "voice_url" and
     * status 1, or status 0 with an empty code when nothing is stored; path and roomID are not
     * read.
     */
    public void voiceupload(String path, String roomID)
    {
        if (voiceFileInfo != null) {
            String code = voiceFileInfo.getUrl() + "#2019";
            ExtensionApi.callBackOnGLThread(bindMsg("voice_url", 1, code));
            // Clearing it makes a second call without a new recording answer status 0.
            voiceFileInfo = null;
        }else{
            ExtensionApi.callBackOnGLThread(bindMsg("voice_url", 0, ""));
        }
    }

    /**
     * Streams the voice file at url; only a normal finish is reported to the game, as
     * "voice_finishplay" with status 1, while errors are just logged.
     */
    public void voicePlay(String url) {
        QuadaTraLib.getInstance().getVoiceFileService().startPlayVoiceByUrl(url, null, new PlayCallback() {
            @Override
            public void onStart() {
                Log.i("startPlayVoiceByUrl", "onStart");
            }

            @Override
            public void onFinish() {
                Log.i("startPlayVoiceByUrl", "onFinish");
                ExtensionApi.callBackOnGLThread(bindMsg("voice_finishplay", 1, ""));
            }

            @Override
            public void onError(int errcode, String msg) {
                Log.i("startPlayVoiceByUrl", "onError");
            }

            @Override
            public void onVolume(int volume, float second) {

            }
        });
    }

    public void yayaLogin(String uid, String unick){
        String s="{\"uid\":\""+uid+"\",\"nickname\"" +unick+"\"}";
    }

    /**
     * Builds the reply string passed to ExtensionApi.callBackOnGLThread, inserting code as is
     * between quotes; for example bindMsg("getBattery", 1, "57") gives {type:"getBattery",
     * "status":1, "code":"57"}.
     */
    private String bindMsg(String type, int status, String code){
        return "{type:\""+type+"\", \"status\":"+status+", \"code\":\""+code+"\"}";
    }

    public void sendError(String error){
        // Sends the given text to the analytics library as an error report.
        MobclickAgent.reportError(this, error);
    }

    /**
     * Battery changes are a sticky broadcast, so registering delivers the current state to
     * mBatInfoReveiver right away.
     */
    public void getBattery()
    {
        registerReceiver(mBatInfoReveiver,new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    /**
     * Starts listening for signal strengths; the reply is sent from onSingalStrengthReceiver, not
     * from here.
     */
    public void getSignalStrength()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
    }

    /**
     * Returns a Wi-Fi level from 0 to 3 and also sends it as a "getSignalStrength" reply, the same
     * type the cellular path uses.
     */
    public int getWifiStrength()
    {
        int level = 0;
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        // A null BSSID means no access point is associated; then the method returns 0 and sends no
        // reply.
        if(wifiInfo.getBSSID() != null){
            // calculateSignalLevel with 4 levels maps the RSSI onto 0 to 3, weakest to strongest.
            level = WifiManager.calculateSignalLevel(wifiInfo.getRssi(),4);
            String code = "" + level;
            ExtensionApi.callBackOnGLThread(bindMsg("getSignalStrength", 1, code));
        }
        return level;
    }

    /**
     * Stops the phone state listener after its first value, so each getSignalStrength call yields
     * one reply with the level as code.
     */
    public void onSingalStrengthReceiver(int level)
    {
        String code = "" + level;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        ExtensionApi.callBackOnGLThread(bindMsg("getSignalStrength", 1, code));
    }

    /**
     * Unregisters the receiver before replying so later battery broadcasts do not send further
     * "getBattery" replies until getBattery is called again.
     */
    public void onBatteryInfoReceiver(int level, int scale)
    {
        String code = "" + level;
        unregisterReceiver(mBatInfoReveiver);
        ExtensionApi.callBackOnGLThread(bindMsg("getBattery", 1, code));
    }


    /**
     * 获取当前网络类型
     */
    public int getNet() {

        // Returns 0 for Wi-Fi, 1, 2 or 3 for the 2G, 3G and LTE subtype groups below, and -1 when
        // there is no active network, another network type, or a mobile subtype outside these
        // groups.
        int status = -1;
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkINfo = cm.getActiveNetworkInfo();
        if (networkINfo != null && networkINfo.getType()==ConnectivityManager.TYPE_WIFI) {
            status = 0;
        } else if (networkINfo != null && networkINfo.getType()==ConnectivityManager.TYPE_MOBILE) {
            // For example a mobile connection whose subtype name is "HSPA" falls in the second
            // group and yields 2.
            String subtypeName = networkINfo.getSubtypeName();
            Log.i("yunzong",subtypeName);
            if (subtypeName.equals("GPRS")||subtypeName.equals("EDGE")||subtypeName.equals("CDMA")||
                    subtypeName.equals("1xRTT")||subtypeName.equals("IDEN")) {
                status = 1;//2g
            } else if (subtypeName.equals("UMTS") || subtypeName.equals("EVDO_0")||
                    subtypeName.equals("EVDO_A")||subtypeName.equals("HSDPA")||subtypeName.equals("HSUPA")||
                    subtypeName.equals("HSPA")||subtypeName.equals("EVDO_B")||subtypeName.equals("EHRPD")||
                    subtypeName.equals("HSPAP")||subtypeName.equals("TD-SCDMA")||subtypeName.equals("WCDMA")||
                    subtypeName.equals("CDMA2000")){
                status = 2;//3g
            } else if (subtypeName.equals("LTE")) {
                status = 3;//4g
            }
        }
        return status;
    }

    /**
     * Null until the first location callback, the '#'-joined record after a successful fix, and
     * empty after a failed one; getLocation reports it.
     */
    private String locationInfo;
    /**
     * Each field is URL-encoded before joining, so any '#' inside a value becomes %23 and the '#'
     * separators stay unambiguous.
     */
    AMapLocationListener locationListener = new AMapLocationListener() {
        @Override
        public void onLocationChanged(AMapLocation location) {
            if (location != null) {
                if (location.getErrorCode() == 0) {
                    // The record holds 15 fields in the order of the lines below, each followed by
                    // '#', so it ends with a trailing '#'.
                    String Latitude="", Longitude="", Altitude="", Accuracy="", Address="", Country="", Province="", City="", CityCode="", District="", Street="", StreetNumber="", AdCode="", AoiName="",addressRecord="",Time="";
                    try {
                        Latitude    = URLEncoder.encode(String.valueOf(location.getLatitude()),"utf-8");   addressRecord += Latitude    + "#";
                        Longitude   = URLEncoder.encode(String.valueOf(location.getLongitude()),"utf-8");  addressRecord += Longitude   + "#";
                        // This third field holds city, district, street and street number joined
                        // without separators, not an altitude value.
                        Altitude    = URLEncoder.encode(String.valueOf(location.getCity()+
                                location.getDistrict()+location.getStreet()+location.getStreetNum()),"utf-8");  addressRecord += Altitude    + "#";
                        Accuracy    = URLEncoder.encode(String.valueOf(location.getAccuracy()),"utf-8");   addressRecord += Accuracy    + "#";
                        // String.valueOf turns a null field into the text "null" before encoding.
                        Address     = URLEncoder.encode(String.valueOf(location.getAddress()),"utf-8");    addressRecord += Address     + "#";
                        Country     = URLEncoder.encode(String.valueOf(location.getCountry()),"utf-8");    addressRecord += Country     + "#";
                        Province    = URLEncoder.encode(String.valueOf(location.getProvince()),"utf-8");   addressRecord += Province    + "#";
                        City        = URLEncoder.encode(String.valueOf(location.getCity()),"utf-8");       addressRecord += City        + "#";
                        District    = URLEncoder.encode(String.valueOf(location.getDistrict()),"utf-8");   addressRecord += District    + "#";
                        Street      = URLEncoder.encode(String.valueOf(location.getStreet()),"utf-8");     addressRecord += Street      + "#";
                        StreetNumber= URLEncoder.encode(String.valueOf(location.getStreetNum()),"utf-8");  addressRecord += StreetNumber+ "#";
                        CityCode    = URLEncoder.encode(String.valueOf(location.getCityCode()),"utf-8");   addressRecord += CityCode    + "#";
                        AdCode      = URLEncoder.encode(String.valueOf(location.getAdCode()),"utf-8");     addressRecord += AdCode      + "#";
                        AoiName     = URLEncoder.encode(String.valueOf(location.getAoiName()),"utf-8");    addressRecord += AoiName     + "#";
                        Time        = URLEncoder.encode(String.valueOf(location.getTime()),"utf-8");       addressRecord += Time        + "#";
                        // Assigned before the client is destroyed, so getLocation can report this
                        // fix even though no further updates arrive.
                        locationInfo = addressRecord;
                        // Stops the repeating updates set in getDefaultOption after the first
                        // successful fix.
                        locationClient.onDestroy();
                        Log.d("LOC",addressRecord);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }else {
                    //定位失败
                    Log.e("AmapError","location Error, ErrCode:"
                            + location.getErrorCode() + ", errInfo:"
                            + location.getErrorInfo());
                    // A failed fix clears any cached record, so getLocation then reports status
                    // -1.
                    locationInfo = "";
                }
            }
        }
    };

    /**
     * Replies with type "location", status 1 and the cached record, or status -1 when no record is
     * cached; it never triggers a new fix.
     */
    public void getLocation()
    {
        int status = 1;
        if(locationInfo == null || locationInfo.equals("")){
            status = -1;
        }
        String code = locationInfo;
        ExtensionApi.callBackOnGLThread(bindMsg("location", status, code));
    }



    /**
     * On true creates and acquires a bright-screen wake lock with no timeout, held until a call
     * with false; on false it releases the lock if one is held and clears the field.
     */
    public void keepScreenOn(Context context, boolean on) {
        if (on) {
            PowerManager pm = (PowerManager) context
                    .getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                    | PowerManager.ON_AFTER_RELEASE, "==KeepScreenOn==");
            wakeLock.acquire();
        } else {
            if (wakeLock != null) {
                wakeLock.release();
                wakeLock = null;
            }
        }
    }

    /**
     * Uses reflection to call the isGsm and per-technology level methods of SignalStrength, and
     * returns 0 if any lookup or call fails.
     */
    private int getSignalLevel(SignalStrength signalStrength)
    {
        try {
            //for GSM
            Method isGsm = signalStrength.getClass().getDeclaredMethod("isGsm");
            // getMethod finds only public methods, while isGsm above is looked up with
            // getDeclaredMethod.
            Method getLteLevel = signalStrength.getClass().getMethod("getLteLevel");
            Method getGsmLevel = signalStrength.getClass().getMethod("getGsmLevel");
            Method getCdmaLevel = signalStrength.getClass().getMethod("getCdmaLevel");
            Method getEvdoLevel = signalStrength.getClass().getMethod("getEvdoLevel");

            // Chooses the GSM/LTE branch or the CDMA/EVDO branch.
            boolean isGsm2 = (Boolean) isGsm.invoke(signalStrength, new Object[]{});

            int level;

            if( isGsm2 )
            {
                //for LTE
                level =  (Integer) getLteLevel.invoke(signalStrength);
                Log.d("yunzong", "ltelevel"+level);
                // LTE takes precedence; a zero LTE level falls back to GSM, for example LTE 0 and
                // GSM 3 give 3.
                if( level == 0 )
                {
                    //GSM
                    level =  (Integer) getGsmLevel.invoke(signalStrength);
                }

            }
            else
            {
                //for CDMA
                level =  (Integer) getCdmaLevel.invoke(signalStrength);
                Log.d("yunzong", "cdma asu level  "+level);
                int temp =  (Integer) getEvdoLevel.invoke(signalStrength);
                Log.d("yunzong", "evdo asu level  "+temp);
                // Zero EVDO keeps the CDMA level; otherwise the smaller non-zero level wins, for
                // example CDMA 3 and EVDO 2 give 2, and CDMA 0 and EVDO 2 give 2.
                if (temp ==0){
                }else {
                    if (level == 0){
                        level = temp;
                    }else {
                        level = level < temp ? level : temp;
                    }
                }
            }

            return level;

        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        // Reached only after one of the reflective exceptions above.
        return 0;
    }


    /**
     * Runs the download on a new thread so the network reads stay off the calling thread, then
     * opens the installer only when a file came back.
     */
    public void DownloadApk(String url, String save_path)
    {
        new Thread(new Runnable() {
            @Override
            public void run() {
                File file=DownLoadFile(url,save_path);
                if (file != null) {
                    InstallApk(file);//安装下载的文件
                }
            }
        }).start();
    }

    /**
     * Downloads httpUrl into the app's external files directory and returns the file, or null on
     * failure. Replies under type "apkDownload": status 1 with the percent as progress, 2 at 100
     * percent, 3 for an HTTP error response, and -1 for any exception.
     */
    protected File DownLoadFile(String httpUrl, String save_path)
    {
        //创建一个 File类型对象 并指向 updata.apk 文件
        File file = null;
        File saveDir = getExternalFilesDir(null); //保存在应用自己的外部存储目录中
        if (!saveDir.exists())
        { //如果文件夹不存在
            saveDir.mkdir(); //创建文件夹
        }
        // The name is fixed, so each download overwrites the previous one; save_path is not used.
        file = new File(saveDir + "/" + "updata.apk"); //新的文件名为 updata.apk

        //创建URL
        URL url = null;
        try
        {
            url = new URL (httpUrl);
            try
            {
                // 利用HttpURLConnection对象去做网络连接
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                InputStream in = connection.getInputStream();	//获取输入流

                if (in == null)
                {
                    throw new RuntimeException("无法获取文件");
                }
                int filesize = connection.getContentLength(); //根据响应获取文件大小

                // getContentLength returns -1 when the size is unknown, which throws here and ends
                // as a status -1 reply because the catch below handles RuntimeException.
                if (filesize <= 0)
                {
                    throw new RuntimeException("无法获知文件大小 ");
                }
                FileOutputStream fos = new FileOutputStream(file); //创建输出流
                byte[] buf = new byte[512]; //创建缓冲区

                connection.connect();
                double count = 0;
                // Codes of 400 and above send status 3 and return null without reading the body.
                if(connection.getResponseCode() >= HttpURLConnection.HTTP_BAD_REQUEST)
                {
                    ExtensionApi.callBackOnGLThread(bindMsg("apkDownload", 3, ""));
                    file = null;
                }else
                {
                    int old_persent = 0;
                    while (true)
                    {
                        int numread = in.read(buf);
                        if (numread == -1) {	//下载完成的话 退出循环
                            break;
                        }
                        fos.write(buf, 0 , numread);	//写入文件
                        count += numread;	//更新文件下载进度
                        // Float division keeps the fraction, for example with filesize 1000 and
                        // 512 bytes read, 512 / 1000 * 100 = 51.2, cast to 51.
                        int persent = (int)((float) count / filesize * 100 );	//计算进度条位置
                        // Sends progress only when the whole-number percent changes, which limits
                        // replies to at most one per percent.
                        if (old_persent != persent) {	//如果进度与之前保存的进度不相等则更新进度
                            ExtensionApi.callBackOnGLThread(bindMsg("apkDownload", 1, String.valueOf(persent) ));
                            //更新进度信息
                            old_persent = persent;
                        }
                        // Sent while the computed percent is 100, which happens once count reaches
                        // filesize.
                        if(persent == 100 )
                        {
                            ExtensionApi.callBackOnGLThread(bindMsg("apkDownload", 2, ""));
                        }

                    }
                    connection.disconnect();
                    fos.close();
                    in.close();
                }
            } catch (IOException | RuntimeException e)
            {
                e.printStackTrace();
                // Any I/O failure or one of the RuntimeExceptions thrown above lands here, so the
                // caller gets null and the installer is not opened.
                ExtensionApi.callBackOnGLThread(bindMsg("apkDownload", -1, ""));
                file = null;
            }
        } catch (MalformedURLException e1)
        {
            e1.printStackTrace();
            ExtensionApi.callBackOnGLThread(bindMsg("apkDownload", -1, ""));
            file = null;
        }
        return file;
    }

    //安装文件
    private void InstallApk(File file)
    {
        // FLAG_ACTIVITY_NEW_TASK is added because the activity is started from the download
        // thread's call; the data uses the APK MIME type so the system package installer handles
        // it.
        Intent intent = new Intent();
        //执行动作
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_VIEW);
        //执行的数据类型
        intent.setDataAndType(Uri.fromFile(file),"application/vnd.android.package-archive");
        startActivity(intent);
    }

    /**
     * Posts to the Cocos2d-x GL thread via runOnGLThread, which then opens the URL with a view
     * intent; url is final so the Runnable can capture it.
     */
    public void OpenUrl(final String url)
    {
        AppActivity.this.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Uri uri = Uri.parse(url);
                Intent it = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(it);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        Log.i("yunzong","call LoginLine huidiao");

        // Only REQUEST_CODE is handled; other results are just logged.
        if (requestCode != REQUEST_CODE) {
            Log.e("ERROR", "Unsupported Request");
        } else {
            final LineLoginResult result = LineLoginApi.getLoginResultFromIntent(intent);
            switch (result.getResponseCode()) {
                case SUCCESS:
                    // Login successful
                    final String accessToken = result.getLineCredential().getAccessToken().getAccessToken();
                    Log.i("yunzong","call LoginLine SUCCESS");
                    name = result.getLineProfile().getDisplayName();
                    userId = result.getLineProfile().getUserId();
                    // Passes the access token, not the profile user id, to goLogin; name and
                    // userId are kept only in fields.
                    goLogin(accessToken);
                    break;

                case CANCEL:
                    // Login canceled by user
                    Log.e("ERROR", "LINE Login Canceled by user!!");
                    break;

                default:
                    // Login canceled due to other error
                    Log.e("ERROR", "Login FAILED!");
                    Log.e("ERROR", result.getErrorData().toString());
                    break;
            }
        }
    }

    /**
     * Request code 1 with exactly one granted result reads the device id and sends it as
     * "type_device" with status 1. Otherwise status 0 is sent unless this is request code 2 with
     * every permission granted, in which case nothing is sent. For example, code 1 denied sends
     * status 0, while the three grants from voiceStart send nothing and voiceStart must be called
     * again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // 这里是申请android 6.0之后要求的动态权限
        if (requestCode == REQUEST_CODE && grantResults.length == 1
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            try {
                TelephonyManager tel = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                String imei = tel.getDeviceId();
                ExtensionApi.callBackOnGLThread(bindMsg("type_device", 1, imei));
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        else if (requestCode != 2 || grantResults.length == 0
                || Arrays.stream(grantResults).anyMatch(r -> r != PackageManager.PERMISSION_GRANTED))
        {
            //除录音权限获准外，均回调失败
            ExtensionApi.callBackOnGLThread(bindMsg("type_device", 0, ""));
        }
    }

    /**
     * The parameter receives the LINE access token and is sent as the code of a "line_token" reply
     * with status 1.
     */
    private void goLogin(String userId){
        ExtensionApi.callBackOnGLThread(bindMsg("line_token", 1, userId));
    }
}
