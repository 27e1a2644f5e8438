// Stand-in for the chat SDK's com.hyphenate.chat.EMOptions: the client's settings; here the
// address of the stub chat server (DemoHelper hands in the app's server_url).
package com.hyphenate.chat;

public class EMOptions {
    private String restServer = "http://127.0.0.1:8765";

    public void setRestServer(String restServer) {
        this.restServer = restServer;
    }

    public String getRestServer() {
        return restServer;
    }
}
