/*
 * Fetches user, group and group-member details from a web service with a stored token, parses the
 * JSON replies and passes the results to caller-supplied callbacks. Each request method reads the
 * token through the application instance, builds a request with RequestBuilderUtil and sends it
 * through RequestService with an xUtils CacheCallback. A reply counts as success only when its
 * "code" field equals "200" and Gson yields a non-null data object. Other codes, empty bodies,
 * JSON errors and network errors lead to the callback's onError. A static map keyed by group id
 * holds member lists, which getQunList reads back synchronously.
 */
package com.hyphenate.chatuidemo.cache;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chatuidemo.DemoApplication;
import com.talnoria.jpzclim.MyApplication;
import com.talnoria.jpzclim.bean.GroupUserBean;
import com.talnoria.jpzclim.bean.GroupUserListBean;
import com.talnoria.jpzclim.service.RequestBuilderUtil;
import com.talnoria.jpzclim.service.RequestService;
import com.talnoria.jpzclim.utils.LogUtils;
import com.talnoria.jpzclim.utils.ShareTokenUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;

/**
 * Every member is static, so callers use the class directly and share the one member-list map.
 */
public class UserWebManager {

    /**
     * Maps a group id to its member list and is shared by all callers; getQunList reads from it
     * and recreates it if it is null.
     */
    private static HashMap<String, ArrayList<GroupUserListBean.DataBean>> hashMap = new HashMap<>();

    /**
     * Sends a request only when the token is non-empty and userid is non-empty, differs from the
     * fixed literal and has at least 25 characters; for example, a 24-character id is only logged,
     * and the callback is never called.
     */
    public static void getUserInfoAync(final String userid, final UserCallback callback) {
        DemoApplication myApplication = MyApplication.getInstance();
        final String token = ShareTokenUtils.getToken(myApplication);
        // The isEmpty check on userid comes before length(), so a null id stops the check before
        // length() is called on it.
        if (!TextUtils.isEmpty(token)&&!TextUtils.isEmpty(userid)&&!"系统管理员".equals(userid)&&userid.length()>=25) {
            RequestService.Request req = RequestBuilderUtil.requestgetUserIdInfo(token, userid);
            RequestService.getInstance(myApplication).requestData(req, new Callback.CacheCallback<String>() {
                @Override
                public boolean onCache(String result) {
                    // Returning false tells xUtils not to accept cached data in place of the
                    // network reply, so onSuccess works on a fresh response.
                    return false;
                }

                @Override
                public void onSuccess(String result) {
                    LogUtils.e("UserWeb", result);
                    if (!TextUtils.isEmpty(result)) {
                        try {
                            // The body is parsed twice: first into a JSONObject to read "code",
                            // then by Gson into the bean. getString throws JSONException when
                            // "code" is absent, which lands in the catch and reports onError. A
                            // numeric 200 also matches, because getString turns the number into
                            // the text "200".
                            JSONObject jsonObject = new JSONObject(result);
                            if ("200".equals(jsonObject.getString("code"))) {
                                Gson gson = new Gson();
                                UserWebBean userWebBean = gson.fromJson(result, UserWebBean.class);
                                if (userWebBean != null && userWebBean.getData() != null) {
                                    UserWebBean.DataBean dbBean = userWebBean.getData();
                                    // Only the data object reaches the caller; the raw reply is
                                    // not passed on.
                                    callback.onCompleted(dbBean);
                                }else {
                                    if (callback != null) {
                                        callback.onError();
                                    }
                                }
                            }else {
                                if (callback != null) {
                                    callback.onError();
                                }
                            }
                        }catch (JSONException e) {
                            if (callback != null) {
                                callback.onError();
                            }
                            e.printStackTrace();
                        }
                    }else {
                        if (callback != null) {
                            callback.onError();
                        }
                    }
                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    // A network or server failure from xUtils ends in onError; the exception is
                    // not passed on to the caller.
                    if (callback != null) {
                        callback.onError();
                    }
                    // The message is logged only when there is one, so an exception without a
                    // message is not logged.
                    if (ex != null && !TextUtils.isEmpty(ex.getMessage())) {
                        LogUtils.e("UserWeb", "异常 result:" + ex.getMessage());
                    }
                }

                // Cancel and finish do nothing, so a cancelled request reaches neither onCompleted
                // nor onError.
                @Override
                public void onCancelled(CancelledException cex) {

                }

                @Override
                public void onFinished() {

                }
            });
        }else {
            LogUtils.error("userWeb",userid);
        }
    }
    /**
     * Only the token is checked here; groupid goes to requestGroupDetail as given. With an empty
     * token the method returns without calling the callback at all.
     */
    public static void getGroupInfoAync(final String groupid, final GroupCallback callback) {
        DemoApplication myApplication = MyApplication.getInstance();
        final String token = ShareTokenUtils.getToken(myApplication);
        if (!TextUtils.isEmpty(token)) {
            RequestService.Request req = RequestBuilderUtil.requestGroupDetail(token, groupid);
            RequestService.getInstance(myApplication).requestData(req, new Callback.CacheCallback<String>() {
                @Override
                public boolean onCache(String result) {
                    return false;
                }

                @Override
                public void onSuccess(String result) {
                    LogUtils.e("UserWeb", result);
                    if (!TextUtils.isEmpty(result)) {
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            if ("200".equals(jsonObject.getString("code"))) {
                                Gson gson = new Gson();
                                GroupWebBean groupWebBean = gson.fromJson(result, GroupWebBean.class);
                                if (groupWebBean != null && groupWebBean.getData() != null) {
                                    GroupWebBean.DataBean dbBean = groupWebBean.getData();
                                    // The raw JSON string goes along with the parsed data, so the
                                    // caller can read fields that GroupWebBean does not map.
                                    callback.onCompleted(dbBean,result);
                                }else {
                                    if (callback != null) {
                                        callback.onError();
                                    }
                                }
                            }else if("501".equals(jsonObject.getString("code"))){
                                // A "501" reply deletes the local Hyphenate conversation for this
                                // id, with the flag set to true, before reporting the error. Here
                                // the id in "groupid" is the same one passed to requestGroupDetail.
                                EMClient.getInstance().chatManager().deleteConversation(groupid, true);
                                if (callback != null) {
                                    callback.onError();
                                }
                            }else {
                                if (callback != null) {
                                    callback.onError();
                                }
                            }
                        }catch (JSONException e) {
                            if (callback != null) {
                                callback.onError();
                            }
                            e.printStackTrace();
                        }
                    }else {
                        if (callback != null) {
                            callback.onError();
                        }
                    }
                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    if (callback != null) {
                        callback.onError();
                    }
                    if (ex != null && !TextUtils.isEmpty(ex.getMessage())) {
                        LogUtils.e("UserWeb", "异常 result:" + ex.getMessage());
                    }
                }

                @Override
                public void onCancelled(CancelledException cex) {

                }

                @Override
                public void onFinished() {

                }
            });
        }
    }
    /**
     * Synchronous lookup in the static map, run on the calling thread. The callback fires only for
     * a non-empty list; for an unknown group id or an empty list it is never called.
     */
    public static void getQunList(final String groupid, final QunCallback callback) {
        // Recreates the map if it has been set to null, so the get below cannot fail on a null
        // map.
        if (hashMap == null) {
            hashMap = new HashMap<>();
        }
        ArrayList<GroupUserListBean.DataBean> list = hashMap.get(groupid);
        if (list != null && list.size() > 0) {
            callback.onCompleted(list);
        }
    }
    /**
     * Reads the token and checks it, but sends no request and calls no callback in either case.
     */
    public static void getQunAync(final String groupid, final QunCallback callback) {
        DemoApplication myApplication = MyApplication.getInstance();
        final String token = ShareTokenUtils.getToken(myApplication);
        if (!TextUtils.isEmpty(token)) {
        }
    }

    /**
     * Same request and reply handling as getGroupInfoAync, but an empty token reports onError at
     * once instead of staying silent. Every path calls the callback, so callback must not be null.
     */
    public static void getGroupInfo(final String groupid, final OnGroupsCallback callback) {
        DemoApplication myApplication = MyApplication.getInstance();
        final String token = ShareTokenUtils.getToken(myApplication);
        if(TextUtils.isEmpty(token)) {
            callback.onError();
        }else {
            RequestService.Request req = RequestBuilderUtil.requestGroupDetail(token, groupid);
            RequestService.getInstance(myApplication).requestData(req, new Callback.CacheCallback<String>() {
                @Override
                public boolean onCache(String result) {
                    return false;
                }

                @Override
                public void onSuccess(String result) {
                    LogUtils.e("UserWeb", result);
                    if (!TextUtils.isEmpty(result)) {
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            if ("200".equals(jsonObject.getString("code"))) {
                                Gson gson = new Gson();
                                GroupWebBean groupWebBean = gson.fromJson(result, GroupWebBean.class);
                                if (groupWebBean != null && groupWebBean.getData() != null) {
                                    GroupWebBean.DataBean dbBean = groupWebBean.getData();
                                    // The third argument is an empty string, not the group id.
                                    callback.onCompleted(dbBean, result, "");
                                }else {
                                    callback.onError();
                                }
                            }else if("501".equals(jsonObject.getString("code"))){
                                // The deletion is wrapped in its own try, so an exception thrown
                                // by the chat SDK is only printed, and the onError below still
                                // runs.
                                try{
                                    EMClient.getInstance().chatManager().deleteConversation(groupid, true);
                                }catch (Exception e) {
                                    e.printStackTrace();
                                }
                                callback.onError();
                            }else {
                                callback.onError();
                            }
                        }catch (JSONException e) {
                            callback.onError();
                            e.printStackTrace();
                        }
                    }else {
                        callback.onError();
                    }
                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    // Unlike the earlier methods, this calls onError without a null check, so a
                    // null callback would throw here.
                    callback.onError();

                    if (ex != null && !TextUtils.isEmpty(ex.getMessage())) {
                        LogUtils.e("UserWeb", "异常 result:" + ex.getMessage());
                    }
                }

                @Override
                public void onCancelled(CancelledException cex) {

                }

                @Override
                public void onFinished() {

                }
            });
        }
    }

    /**
     * Private helper: reports onError when the token is empty; otherwise it returns without a
     * request or a callback.
     */
    private static void getQunData(final String groupid, final OnQundataCallback callback) {
        DemoApplication myApplication = MyApplication.getInstance();
        final String token = ShareTokenUtils.getToken(myApplication);
        if(TextUtils.isEmpty(token)) {
            callback.onError();
        }else {
        }
    }
    /**
     * Rejects an empty token, or a userid equal to the fixed literal, with an immediate onError.
     * Otherwise it asks for one member's details within the given group; userid has no length or
     * emptiness check here.
     */
    public static void getGroupUsAync(final String groupid, final String userid, final OnGroupUsCallback callback) {
        DemoApplication myApplication = MyApplication.getInstance();
        final String token = ShareTokenUtils.getToken(myApplication);
        if (TextUtils.isEmpty(token) || "系统管理员".equals(userid)) {
            callback.onError();
        }else {
            RequestService.Request req = RequestBuilderUtil.requestGroupUser(token, groupid, userid);
            RequestService.getInstance(myApplication).requestData(req, new Callback.CacheCallback<String>() {
                @Override
                public boolean onCache(String result) {
                    return false;
                }

                @Override
                public void onSuccess(String result) {
                    LogUtils.e("GroupUserWeb", result);
                    if (!TextUtils.isEmpty(result)) {
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            if ("200".equals(jsonObject.getString("code"))) {
                                Gson gson = new Gson();
                                GroupUserBean groupUserBean = gson.fromJson(result, GroupUserBean.class);
                                if (groupUserBean != null && groupUserBean.getData() != null) {
                                    GroupUserBean.DataBean dataBean = groupUserBean.getData();
                                    // The group id is handed back with the data, so a caller with
                                    // several requests in flight can tell which group each reply
                                    // belongs to.
                                    callback.onSuccess(groupid, dataBean);
                                }else {
                                    callback.onError();
                                }
                            }else {
                                callback.onError();
                            }
                        }catch (JSONException e) {
                            // The stack trace is printed before onError, so the log entry comes
                            // before any work the callback does.
                            e.printStackTrace();
                            callback.onError();
                        }
                    }else {
                        callback.onError();
                    }

                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    callback.onError();

                    if (ex != null && !TextUtils.isEmpty(ex.getMessage())) {
                        LogUtils.e("GroupUserWeb", "异常 result:" + ex.getMessage());
                    }
                }

                @Override
                public void onCancelled(CancelledException cex) {

                }

                @Override
                public void onFinished() {

                }
            });
        }
    }

    /**
     * Receives the parsed user data on success; onError carries no reason, so the caller cannot
     * tell a bad token or id from a failed request.
     */
    public interface UserCallback {
        public void onCompleted(UserWebBean.DataBean dataBean);
        public void onError();
    }
    /**
     * onCompleted gets both the parsed group data and the raw JSON reply it came from.
     */
    public interface GroupCallback {
        public void onCompleted(GroupWebBean.DataBean dataBean, String result);
        public void onError();
    }
    /**
     * Has no error method, so getQunList says nothing on a miss, and callers must not wait for a
     * reply.
     */
    public interface QunCallback {
        public void onCompleted(ArrayList<GroupUserListBean.DataBean> list);
    }
    /**
     * The third parameter is named groupId, but getGroupInfo always passes an empty string for it.
     */
    public interface OnGroupsCallback {
        public void onCompleted(GroupWebBean.DataBean dataBean, String result, String groupId);
        public void onError();
    }
    /**
     * Used by getGroupUsAync; onSuccess gets the group id that was requested, along with the
     * member data.
     */
    public interface OnGroupUsCallback {
        public void onSuccess(String groupId, GroupUserBean.DataBean dataBean);
        public void onError();
    }
    /**
     * Used by getQunData, which in the code shown only ever calls onError.
     */
    public interface OnQundataCallback {
        public void onCompleted(String data);
        public void onError();
    }
}
