/*
 * Sends HTTP requests through the xUtils x.http() client from one shared instance built on the
 * application context. A caller fills a Request with one of the REQ_METHOD_* codes and a
 * RequestParams, then passes it with a cache callback to requestData. requestData checks
 * connectivity with RxNetTool and either starts the request or reports the failure straight to
 * that callback. setHeader adds device, version and time headers to a RequestParams, and the
 * static DownLoadFile starts a resumable download without needing the instance.
 */
package com.talnoria.jpzclim.service;

import android.accounts.NetworkErrorException;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.talnoria.jpzclim.utils.LogUtils;
import com.vondear.rxtools.RxNetTool;
import com.xheng.util.NetworkException;

import java.util.Calendar;

import org.xutils.common.Callback;
import org.xutils.http.HttpMethod;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class RequestService {

    private Context mContext;
    private static RequestService instance;
    private String key = "YOUR_API_KEY";
    
    private RequestService(Context cxt) {
        mContext = cxt;
    }

    /**
     * Creates the instance on the first call only, from the application context so the long-lived
     * singleton keeps no Activity alive; the context passed on later calls is ignored.
     */
    public static RequestService getInstance(Context cxt) {
        if (instance == null) {
            instance = new RequestService(cxt.getApplicationContext());
        }
        return instance;
    }

    /**
     * Plain holder filled by the caller: reqMethod must be one of the REQ_METHOD_* codes below,
     * and params carries the URL and body that xUtils sends.
     */
    public static class Request {

        public static final int REQ_METHOD_GET = 1;
        public static final int REQ_METHOD_POST = 2;
        public static final int REQ_METHOD_PATCH = 3;
        public static final int REQ_METHOD_PUT = 4;
        public static final int REQ_METHOD_DELETE = 5;
        public int reqMethod;
        public RequestParams params;
    }

    /**
     * 请求入口
     * @param request
     * @param dataListener
     */
    public void requestData(final Request request, final Callback.CacheCallback<String> dataListener) {

        // Each branch maps one code to the matching HttpMethod; a reqMethod outside 1 to 5 matches
        // none, so nothing is sent and dataListener is never called.
        if (request.reqMethod == Request.REQ_METHOD_GET) {
            if (RxNetTool.isNetworkAvailable(mContext)) {
                Log.e("http get:", request.params.toString());
                x.http().request(HttpMethod.GET, request.params, dataListener);
            } else {
                NetworkException mException = new NetworkException("没有网络");
                // Without a network the request is not attempted and onError is called
                // synchronously; this GET branch passes a NetworkException while the other
                // branches pass NetworkErrorException, so handlers that check the type see
                // different classes.
                dataListener.onError(mException, true);
            }

        } else if (request.reqMethod == Request.REQ_METHOD_POST) {


            if (RxNetTool.isNetworkAvailable(mContext)) {
                x.http().request(HttpMethod.POST, request.params, dataListener);
            } else {
                NetworkErrorException mException = new NetworkErrorException("没有网络");
                dataListener.onError(mException, true);
            }

        } else if (request.reqMethod == Request.REQ_METHOD_PATCH) {


            if (RxNetTool.isNetworkAvailable(mContext)) {
                x.http().request(HttpMethod.PATCH, request.params, dataListener);
            } else {
                NetworkErrorException mException = new NetworkErrorException("没有网络");
                dataListener.onError(mException, true);
            }

        } else if (request.reqMethod == Request.REQ_METHOD_PUT) {


            if (RxNetTool.isNetworkAvailable(mContext)) {
                x.http().request(HttpMethod.PUT, request.params, dataListener);
            } else {
                NetworkErrorException mException = new NetworkErrorException("没有网络");
                dataListener.onError(mException, true);
            }

        }  else if (request.reqMethod == Request.REQ_METHOD_DELETE) {

            if (RxNetTool.isNetworkAvailable(mContext)) {
                x.http().request(HttpMethod.DELETE, request.params, dataListener);
            } else {
                NetworkErrorException mException = new NetworkErrorException("没有网络");
                dataListener.onError(mException, true);
            }

        }
    }

    @SuppressLint("MissingPermission")
    private void setHeader(RequestParams request) {

        request.addHeader("from", "1");
        try {
            TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
            // If the telephony lookup throws, for example a SecurityException when phone-state
            // permission is not granted, the exception is swallowed and the deviceinfo header is
            // not added.
            String deviceInfo = tm.getDeviceId();
            request.addHeader("deviceinfo", deviceInfo);
        } catch (Exception e) {
        }
        // 请求版本号
        String versionName = "";
        try {
            // If the package lookup fails, the version header is still sent, carrying the initial
            // blank value.
            versionName = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
        }
        request.addHeader("version", versionName);
        // 增加IMEI
        String szImei = "";
        try {
            TelephonyManager TelephonyMgr = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);

            szImei = TelephonyMgr.getDeviceId();
        }catch (Exception e)
        {
            e.printStackTrace();
        }
        // Falls back to Build.SERIAL when the device id is null or empty, and the imei header is
        // added in either case.
        if(szImei==null||szImei.equalsIgnoreCase("")){
            szImei = Build.SERIAL;
        }
        request.addHeader("imei", szImei);
        LogUtils.e("imei",szImei);
        request.addHeader("d_model", Build.MODEL);
        request.addHeader("d_brand", Build.MANUFACTURER);
        request.addHeader("client", "android");
        request.addHeader("os_version", Build.VERSION.RELEASE);

        // fx2：当前时间（秒）
        Calendar cal = Calendar.getInstance();
        // Milliseconds since the epoch divided by 1000 with integer division, e.g. 12345678 ms
        // becomes 12345 s, sent as a decimal string.
        long mTime = cal.getTime().getTime() / 1000;
        request.addHeader("fx2", "" + mTime);
    }


    public  static <T>Callback.Cancelable DownLoadFile(String url,String filepath,Callback.CommonCallback<T> callback){

        RequestParams params = new RequestParams(url);
        //设置是否使用断点续传
        params.setAutoResume(true);
        // Auto-resume lets xUtils continue a partial file at filepath instead of starting over;
        // the returned Cancelable lets the caller stop the download.
        params.setSaveFilePath(filepath);
        Callback.Cancelable cancelable= x.http().get(params,callback);
        return  cancelable;
    }
}
