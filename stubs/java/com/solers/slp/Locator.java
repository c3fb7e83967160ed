// Stand-in for the jSLP locator (no registry serves it): asks only the SLP agent on this machine (SLPv2 over UDP to the loopback address, port 427), so it finds the services that agent knows and none beyond it.
package com.solers.slp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

/**
 * Each call sends one unicast SLPv2 datagram with the next 16-bit transaction id, and ask returns
 * on the first reply whose version, function and id match, so any later answers go unread.
 * Silence, an unreachable port or a timeout each give an empty enumeration rather than an
 * exception; only a reply that cannot be read throws. Service replies have their authentication
 * blocks skipped, and attribute lists are split at commas outside parentheses before each item is
 * parsed.
 */
public class Locator {
    private static final int SLP_PORT = 427;
    private static final int SRV_RQST = 1;
    private static final int SRV_RPLY = 2;
    private static final int ATTR_RQST = 6;
    private static final int ATTR_RPLY = 7;

    private final Locale mLocale;
    private final int mWaitMillis;
    private int mXid = (int) (System.nanoTime() & 0xFFFF);

    Locator(Locale locale, int waitMillis) {
        mLocale = locale;
        mWaitMillis = waitMillis;
    }

    /** The service URLs of the type that the agent on this machine answers (RFC 2608 SrvRqst). */
    public ServiceLocationEnumeration findServices(ServiceType type, Vector scopes, String predicate) throws ServiceLocationException {
        ByteBuffer reply = ask(SRV_RQST, SRV_RPLY, "", type.toString(), join(scopes), predicate == null ? "" : predicate, "");
        List<ServiceURL> urls = new ArrayList<>();
        if (reply != null && (reply.getShort() & 0xFFFF) == 0) {
            int count = reply.getShort() & 0xFFFF;
            for (int i = 0; i < count; i++) {
                reply.get(); // reserved
                reply.getShort(); // lifetime
                ServiceURL url = ServiceURL.parse(string(reply));
                int auths = reply.get() & 0xFF;
                for (int a = 0; a < auths; a++) {
                    reply.getShort(); // block structure descriptor
                    int length = reply.getShort() & 0xFFFF;
                    reply.position(reply.position() + length - 4);
                }
                if (url != null) {
                    urls.add(url);
                }
            }
        }
        return new ServiceLocationEnumeration(urls);
    }

    /** The attributes the agent on this machine gives for a service URL (RFC 2608 AttrRqst). */
    public ServiceLocationEnumeration findAttributes(ServiceURL url, Vector scopes, Vector attributeIds) throws ServiceLocationException {
        ByteBuffer reply = ask(ATTR_RQST, ATTR_RPLY, "", url.toString(), join(scopes), join(attributeIds), "");
        List<ServiceLocationAttribute> attributes = new ArrayList<>();
        if (reply != null && (reply.getShort() & 0xFFFF) == 0) {
            for (String item : split(string(reply))) {
                attributes.add(ServiceLocationAttribute.parse(item));
            }
        }
        return new ServiceLocationEnumeration(attributes);
    }

    /** Sends one request to the agent on this machine; its reply body after the header, or null if none answers. */
    private ByteBuffer ask(int function, int replyFunction, String... fields) throws ServiceLocationException {
        byte[] language = mLocale.getLanguage().getBytes(StandardCharsets.US_ASCII);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (String field : fields) {
            byte[] bytes = field.getBytes(StandardCharsets.UTF_8);
            body.write(bytes.length >> 8);
            body.write(bytes.length);
            body.write(bytes, 0, bytes.length);
        }
        int xid = mXid = (mXid + 1) & 0xFFFF;
        int length = 14 + language.length + body.size();
        ByteBuffer message = ByteBuffer.allocate(length);
        message.put((byte) 2).put((byte) function);
        message.put((byte) (length >> 16)).put((byte) (length >> 8)).put((byte) length);
        message.putShort((short) 0); // flags: unicast
        message.put((byte) 0).put((byte) 0).put((byte) 0); // no extension
        message.putShort((short) xid);
        message.putShort((short) language.length).put(language);
        message.put(body.toByteArray());

        try (DatagramSocket socket = new DatagramSocket()) {
            socket.connect(InetAddress.getLoopbackAddress(), SLP_PORT);
            socket.setSoTimeout(mWaitMillis);
            socket.send(new DatagramPacket(message.array(), length));
            byte[] buffer = new byte[65535];
            long end = System.currentTimeMillis() + mWaitMillis;
            while (System.currentTimeMillis() < end) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                ByteBuffer reply = ByteBuffer.wrap(buffer, 0, packet.getLength());
                if (packet.getLength() < 14 || reply.get() != 2 || reply.get() != replyFunction) {
                    continue;
                }
                reply.position(10);
                if ((reply.getShort() & 0xFFFF) != xid) {
                    continue;
                }
                int languageLength = reply.getShort() & 0xFFFF;
                reply.position(reply.position() + languageLength);
                return reply.slice();
            }
            return null;
        } catch (IOException e) {
            // No agent listens on this machine (port unreachable) or none answered in time.
            return null;
        } catch (RuntimeException e) {
            throw new ServiceLocationException("malformed reply: " + e);
        }
    }

    private static String string(ByteBuffer buffer) {
        int length = buffer.getShort() & 0xFFFF;
        byte[] bytes = new byte[length];
        buffer.get(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private static String join(Vector items) {
        StringBuilder text = new StringBuilder();
        if (items != null) {
            for (Object item : items) {
                if (text.length() > 0) {
                    text.append(',');
                }
                text.append(item);
            }
        }
        return text.toString();
    }

    /** Splits an attribute list at the commas outside parentheses. */
    private static List<String> split(String list) {
        List<String> items = new ArrayList<>();
        int depth = 0;
        int start = 0;
        for (int i = 0; i < list.length(); i++) {
            char c = list.charAt(i);
            if (c == '(') {
                depth++;
            } else if (c == ')') {
                depth--;
            } else if (c == ',' && depth == 0) {
                items.add(list.substring(start, i));
                start = i + 1;
            }
        }
        if (start < list.length()) {
            items.add(list.substring(start));
        }
        return items;
    }
}
