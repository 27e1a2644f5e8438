package com.talnoria.jpzclim;

/**
 * App-wide constants.
 */
public class ApiConstValue {
    /**
     * IM id of the system account whose chat hides the profile button, avatar clicks and the
     * call/location/shake menu items. The stub server sends its notices from this id.
     */
    public static String userAdminid = "系统管理员";
}
