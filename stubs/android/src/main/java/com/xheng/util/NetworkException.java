// Stand-in for com.xheng.util.NetworkException (private xheng library): the error reported when a
// request cannot be sent because the device has no network.
package com.xheng.util;

public class NetworkException extends Exception {

    public NetworkException(String message) {
        super(message);
    }
}
