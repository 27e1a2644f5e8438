/*
 * Shared request codes and the intent extra key for scan results.
 */
package com.zxing.util;

public class Constant {

    public static final int REQ_QR_CODE = 11002;
    public static final int REQ_PERM_CAMERA = 11003;

    // Intent回傳參數
    public static final String INTENT_EXTRA_KEY_QR_SCAN = "qr_scan_result";
}
