// Stand-in for the jSLP service URL: the host and port a found service announces.
package com.solers.slp;

/**
 * Takes host and port from the text after "://", dropping any user part and path. Port is 0 when
 * none is written.
 */
public class ServiceURL {
    private final String mUrl;
    private final String mHost;
    private final int mPort;

    ServiceURL(String url, String host, int port) {
        mUrl = url;
        mHost = host;
        mPort = port;
    }

    /** "service:type://host[:port][/path]"; null if it names no host. */
    static ServiceURL parse(String url) {
        int start = url.indexOf("://");
        if (start < 0) {
            return null;
        }
        String rest = url.substring(start + 3);
        int slash = rest.indexOf('/');
        String address = slash < 0 ? rest : rest.substring(0, slash);
        int at = address.lastIndexOf('@');
        address = address.substring(at + 1);
        int colon = address.lastIndexOf(':');
        int port = 0;
        if (colon > 0 && address.indexOf(']') < colon) {
            try {
                port = Integer.parseInt(address.substring(colon + 1));
            } catch (NumberFormatException e) {
                return null;
            }
            address = address.substring(0, colon);
        }
        return address.isEmpty() ? null : new ServiceURL(url, address, port);
    }

    public String getHost() {
        return mHost;
    }

    public int getPort() {
        return mPort;
    }

    @Override
    public String toString() {
        return mUrl;
    }
}
