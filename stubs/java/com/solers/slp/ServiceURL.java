// Stand-in for the jSLP service URL: the host and port a found service announces.
package com.solers.slp;

public class ServiceURL {
    private final String mHost;
    private final int mPort;

    ServiceURL(String host, int port) {
        mHost = host;
        mPort = port;
    }

    public String getHost() {
        return mHost;
    }

    public int getPort() {
        return mPort;
    }

    @Override
    public String toString() {
        return "service://" + mHost + ":" + mPort;
    }
}
