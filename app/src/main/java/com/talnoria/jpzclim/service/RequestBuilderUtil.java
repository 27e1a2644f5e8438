package com.talnoria.jpzclim.service;

import com.talnoria.jpzclim.MyApplication;
import com.talnoria.jpzclim.R;

import org.xutils.http.RequestParams;

import java.io.File;

/**
 * Builds every request the app sends to its backend. Each endpoint is /api/&lt;name&gt; on the address in
 * R.string.server_url, where name is the factory's name without "request". Reads go as GET with
 * query parameters, changes as POST with form parameters; the token, when there is one, is the
 * parameter "token". The answer is {"code":…,"message":…,"data":…}.
 */
public class RequestBuilderUtil {

    private static RequestService.Request build(int method, String name, String... keyValues) {
        RequestParams params = new RequestParams(MyApplication.getInstance().getString(R.string.server_url) + "/api/" + name);
        for (int i = 0; i < keyValues.length; i += 2) {
            String value = keyValues[i + 1] == null ? "" : keyValues[i + 1];
            if (method == RequestService.Request.REQ_METHOD_GET) {
                params.addQueryStringParameter(keyValues[i], value);
            } else {
                params.addBodyParameter(keyValues[i], value);
            }
        }
        RequestService.Request request = new RequestService.Request();
        request.reqMethod = method;
        request.params = params;
        return request;
    }

    private static RequestService.Request get(String name, String... keyValues) {
        return build(RequestService.Request.REQ_METHOD_GET, name, keyValues);
    }

    private static RequestService.Request post(String name, String... keyValues) {
        return build(RequestService.Request.REQ_METHOD_POST, name, keyValues);
    }

    // ---------------------------------------------------------------- account

    /** countryCode: dialling code without "+". data = SMS session id. */
    public static RequestService.Request requestsendSms(String mobile, String countryCode) {
        return post("sendSms", "mobile", mobile, "country_code", countryCode);
    }

    public static RequestService.Request requestVerifySms(String sessionId, String code) {
        return post("VerifySms", "session_id", sessionId, "code", code);
    }

    /** SMS login, after requestVerifySms passed for this mobile. data = {token, username, password}. */
    public static RequestService.Request requestLogin(String mobile) {
        return post("Login", "mobile", mobile);
    }

    /** Password login; account = mobile or account number. */
    public static RequestService.Request requestNewLogin(String type, String account, String password) {
        return post("NewLogin", "type", type, "account", account, "password", password);
    }

    public static RequestService.Request requestRegisterNew(String mobile, String password) {
        return post("RegisterNew", "mobile", mobile, "password", password);
    }

    /** Newest app version: data.android_code. */
    public static RequestService.Request requestApp() {
        return get("App");
    }

    /** Adverts for the guide page: data = [{picture_url}]. */
    public static RequestService.Request requestAdvert() {
        return get("Advert");
    }

    /** Uploads an image; data = the name to send back in requestupPortrait, requestCreateGroup, … */
    public static RequestService.Request requestUpload(String token, File file) {
        RequestService.Request request = post("upload", "token", token);
        request.params.setMultipart(true);
        request.params.addBodyParameter("file", file);
        return request;
    }

    public static RequestService.Request requestUserInfo(String token) {
        return get("UserInfo", "token", token);
    }

    public static RequestService.Request requestupPortrait(String token, String portrait) {
        return post("upPortrait", "token", token, "portrait", portrait);
    }

    public static RequestService.Request requestUpName(String token, String nickname) {
        return post("UpName", "token", token, "nickname", nickname);
    }

    public static RequestService.Request requestUpMobile(String token, String mobile) {
        return post("UpMobile", "token", token, "mobile", mobile);
    }

    public static RequestService.Request requestSetPass(String token, String password) {
        return post("SetPass", "token", token, "password", password);
    }

    // ---------------------------------------------------------------- users and friends

    /** Search by mobile or account number. */
    public static RequestService.Request requestgetUserInfo(String token, String keyword) {
        return get("getUserInfo", "token", token, "keyword", keyword);
    }

    public static RequestService.Request requestgetUserIdInfo(String token, String userId) {
        return get("getUserIdInfo", "token", token, "user_id", userId);
    }

    public static RequestService.Request requestFriendList(String token) {
        return get("FriendList", "token", token);
    }

    public static RequestService.Request requestInviteList(String token) {
        return get("InviteList", "token", token);
    }

    public static RequestService.Request requestAgree(String token, String userId) {
        return post("Agree", "token", token, "user_id", userId);
    }

    public static RequestService.Request requestRefuse(String token, String userId) {
        return post("Refuse", "token", token, "user_id", userId);
    }

    public static RequestService.Request requestDelFriend(String token, String userId) {
        return post("DelFriend", "token", token, "user_id", userId);
    }

    public static RequestService.Request requestEditFriendName(String token, String userId, String remark) {
        return post("EditFriendName", "token", token, "user_id", userId, "remark", remark);
    }

    /** Toggles the star on a friend. */
    public static RequestService.Request requestChangStar(String token, String userId) {
        return post("ChangStar", "token", token, "user_id", userId);
    }

    /** Toggles muted notifications for a friend. */
    public static RequestService.Request requestChangShield(String token, String userId) {
        return post("ChangShield", "token", token, "user_id", userId);
    }

    /** type "1" single chat (id = friend), "2" group chat (id = group). data.type "1" = pinned. */
    public static RequestService.Request requestCheckZhiDing(String token, String id, String type) {
        return get("CheckZhiDing", "token", token, "id", id, "type", type);
    }

    public static RequestService.Request requestZhiDing(String token, String id, String type) {
        return post("ZhiDing", "token", token, "id", id, "type", type);
    }

    public static RequestService.Request requestDelZhiDing(String token, String id, String type) {
        return post("DelZhiDing", "token", token, "id", id, "type", type);
    }

    /** Report; reasons "1".."5" comma-joined, type "1" user / "2" group. Failure text in "msg". */
    public static RequestService.Request requestInfoRm(String token, String id, String reasons, String content, String type) {
        return post("InfoRm", "token", token, "id", id, "reasons", reasons, "content", content, "type", type);
    }

    // ---------------------------------------------------------------- groups

    public static RequestService.Request requestMyGroup(String token) {
        return get("MyGroup", "token", token);
    }

    public static RequestService.Request requestGroupSlist(String token) {
        return get("GroupSlist", "token", token);
    }

    /** 501 when the group no longer exists. */
    public static RequestService.Request requestGroupDetail(String token, String groupId) {
        return get("GroupDetail", "token", token, "group_id", groupId);
    }

    /** 500 when the user is not in the group. */
    public static RequestService.Request requestGroupUser(String token, String groupId, String userId) {
        return get("GroupUser", "token", token, "group_id", groupId, "user_id", userId);
    }

    public static RequestService.Request requestGroupUList(String token, String groupId) {
        return get("GroupUList", "token", token, "group_id", groupId);
    }

    /** One page (from "1") of 20 members. */
    public static RequestService.Request requestGroupUserList(String token, String groupId, String page) {
        return get("GroupUserList", "token", token, "group_id", groupId, "page", page);
    }

    /** type 1 public, 2 private; portrait = uploaded name. data = the new group id. */
    public static RequestService.Request requestCreateGroup(String token, String name, String portrait, int type) {
        return post("CreateGroup", "token", token, "group_name", name, "group_portrait", portrait, "group_type", String.valueOf(type));
    }

    /** userIds comma-joined. */
    public static RequestService.Request requestAddGroupUser(String token, String groupId, String userIds) {
        return post("AddGroupUser", "token", token, "group_id", groupId, "user_ids", userIds);
    }

    /** Removes the members (comma-joined ids). */
    public static RequestService.Request requestdelGroup(String token, String groupId, String userIds) {
        return post("delGroup", "token", token, "group_id", groupId, "user_ids", userIds);
    }

    public static RequestService.Request requestGroupUserExit(String token, String groupId) {
        return post("GroupUserExit", "token", token, "group_id", groupId);
    }

    public static RequestService.Request requestGroupDel(String token, String groupId) {
        return post("GroupDel", "token", token, "group_id", groupId);
    }

    /** Changes the name or (uploaded name) the portrait; "" leaves that one as it is. */
    public static RequestService.Request requestGroupEdit(String token, String groupId, String name, String portrait) {
        return post("GroupEdit", "token", token, "group_id", groupId, "group_name", name, "group_portrait", portrait);
    }

    public static RequestService.Request requestEditMyGroup(String token, String groupId, String nickname) {
        return post("EditMyGroup", "token", token, "group_id", groupId, "nickname", nickname);
    }

    public static RequestService.Request requestEditGroupName(String token, String groupId, String nickname, String userId) {
        return post("EditGroupName", "token", token, "group_id", groupId, "nickname", nickname, "user_id", userId);
    }

    /** The notice comes back at the top level as "notice". */
    public static RequestService.Request requestGetNotice(String token, String groupId) {
        return get("GetNotice", "token", token, "group_id", groupId);
    }

    public static RequestService.Request requestEditNotice(String token, String groupId, String notice) {
        return post("EditNotice", "token", token, "group_id", groupId, "notice", notice);
    }

    public static RequestService.Request requestSetPing(String token, String groupId) {
        return post("SetPing", "token", token, "group_id", groupId);
    }

    public static RequestService.Request requestCancelPing(String token, String groupId) {
        return post("CancelPing", "token", token, "group_id", groupId);
    }

    /** Mute-all on; 501 with data 1/2 when it already was on/off. */
    public static RequestService.Request requestGroupSheild(String token, String groupId) {
        return post("GroupSheild", "token", token, "group_id", groupId);
    }

    public static RequestService.Request requestCancelGroupSheild(String token, String groupId) {
        return post("CancelGroupSheild", "token", token, "group_id", groupId);
    }

    public static RequestService.Request requestsetShield(String token, String groupId, String userId) {
        return post("setShield", "token", token, "group_id", groupId, "user_id", userId);
    }

    public static RequestService.Request requestcancelShield(String token, String groupId, String userId) {
        return post("cancelShield", "token", token, "group_id", groupId, "user_id", userId);
    }

    /** Follow a member; 501 with data 1/2 when already following / not following. */
    public static RequestService.Request requestsetFocus(String token, String groupId, String userId) {
        return post("setFocus", "token", token, "group_id", groupId, "user_id", userId);
    }

    public static RequestService.Request requestcancelFocus(String token, String groupId, String userId) {
        return post("cancelFocus", "token", token, "group_id", groupId, "user_id", userId);
    }

    public static RequestService.Request requestAddManager(String token, String groupId, String userId) {
        return post("AddManager", "token", token, "group_id", groupId, "user_id", userId);
    }

    public static RequestService.Request requestOldManager(String token, String groupId, String userId) {
        return post("OldManager", "token", token, "group_id", groupId, "user_id", userId);
    }

    /** Hands the group over to userId. */
    public static RequestService.Request requestChatGroup(String token, String groupId, String userId) {
        return post("ChatGroup", "token", token, "group_id", groupId, "user_id", userId);
    }

    /** Per group of mine: data = [{group_id, admin, isSpeak}]. */
    public static RequestService.Request requestForward(String token) {
        return get("Forward", "token", token);
    }

    // ---------------------------------------------------------------- stickers

    public static RequestService.Request requestPhizList(String token) {
        return get("PhizList", "token", token);
    }

    /** type "1": image = uploaded name; "2": image = URL of a sticker seen in a chat. */
    public static RequestService.Request requestAddPhiz(String token, String image, String type) {
        return post("AddPhiz", "token", token, "image", image, "type", type);
    }

    /** phizIds comma-joined. */
    public static RequestService.Request requestDelePhiz(String token, String phizIds) {
        return post("DelePhiz", "token", token, "phiz_ids", phizIds);
    }
}
