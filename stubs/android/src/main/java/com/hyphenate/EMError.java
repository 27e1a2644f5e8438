// Stand-in for the chat SDK's com.hyphenate.EMError: the error codes the stand-in reports (the
// stub chat server answers with the same numbers).
package com.hyphenate;

public class EMError {
    public static final int GENERAL_ERROR = 1;
    public static final int USER_ALREADY_LOGIN = 200;
    public static final int USER_NOT_LOGIN = 201;
    public static final int USER_AUTHENTICATION_FAILED = 202;
    public static final int USER_NOT_FOUND = 204;
    public static final int USER_ILLEGAL_ARGUMENT = 205;
    public static final int USER_LOGIN_ANOTHER_DEVICE = 206;
    public static final int USER_REMOVED = 207;
    public static final int SERVER_NOT_REACHABLE = 300;
    public static final int SERVER_SERVICE_RESTRICTED = 305;
    public static final int FILE_NOT_FOUND = 400;
    public static final int FILE_UPLOAD_FAILED = 402;
    public static final int FILE_DOWNLOAD_FAILED = 403;
    public static final int MESSAGE_INVALID = 500;

    private EMError() {
    }
}
