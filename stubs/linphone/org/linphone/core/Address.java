// Stand-in for the SIP SDK used by VoiceEngine (not the real SDK).
package org.linphone.core;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Parses only bare SIP URIs. A display-name form such as a quoted name before an angle-bracketed
 * URI, or a URI with parameters such as ;transport=tcp, fails the user or host check here and
 * gives null, while the real SDK parses both. Because of this, the display name is always null on
 * any Address that parse returns.
 */
public class Address {
    private static final Pattern HOSTNAME = Pattern.compile(
        "[A-Za-z0-9](?:[A-Za-z0-9-]*[A-Za-z0-9])?(?:\\.[A-Za-z0-9](?:[A-Za-z0-9-]*[A-Za-z0-9])?)*\\.?");
    private static final Pattern IPV6 = Pattern.compile("[0-9A-Fa-f:.]+");

    private final boolean secure;
    private final String displayName;
    private final String username;
    private final String host;
    private final int port;
    private TransportType transport = TransportType.Udp;

    Address(String displayName, String username, String host) {
        this(false, displayName, username, host, 0);
    }

    private Address(boolean secure, String displayName, String username, String host, int port) {
        this.secure = secure;
        this.displayName = displayName;
        this.username = username;
        this.host = host;
        this.port = port;
    }

    /** Accepts "user@host", "host", "[ipv6]" and ":port" forms, with an optional sip:/sips: prefix. */
    static Address parse(String text) {
        if (text == null) return null;
        String rest = text.trim();
        boolean secure = false;
        String lower = rest.toLowerCase(Locale.ROOT);
        if (lower.startsWith("sips:")) {
            secure = true;
            rest = rest.substring(5);
        } else if (lower.startsWith("sip:")) {
            rest = rest.substring(4);
        }
        String user = null;
        int at = rest.indexOf('@');
        if (at >= 0) {
            user = rest.substring(0, at);
            rest = rest.substring(at + 1);
            if (!validUser(user)) return null;
        }
        String host;
        String portText = null;
        if (rest.startsWith("[")) {
            int close = rest.indexOf(']');
            if (close < 0) return null;
            String inner = rest.substring(1, close);
            if (!validIpv6(inner)) return null;
            host = "[" + inner + "]";
            String tail = rest.substring(close + 1);
            if (!tail.isEmpty()) {
                if (!tail.startsWith(":")) return null;
                portText = tail.substring(1);
            }
        } else {
            int colon = rest.indexOf(':');
            host = colon >= 0 ? rest.substring(0, colon) : rest;
            if (colon >= 0) portText = rest.substring(colon + 1);
            if (!HOSTNAME.matcher(host).matches()) return null;
        }
        int port = 0;
        if (portText != null) {
            port = parsePort(portText);
            if (port <= 0) return null;
        }
        return new Address(secure, null, user, host, port);
    }

    private static boolean validUser(String user) {
        if (user.isEmpty()) return false;
        for (int i = 0; i < user.length(); i++) {
            char c = user.charAt(i);
            if (Character.isWhitespace(c) || "@:<>\"[]".indexOf(c) >= 0) return false;
        }
        return true;
    }

    private static boolean validIpv6(String inner) {
        if (!IPV6.matcher(inner).matches()) return false;
        if (inner.contains(":::")) return false;
        if (inner.indexOf("::") != inner.lastIndexOf("::")) return false;
        return inner.indexOf(':') != inner.lastIndexOf(':');
    }

    private static int parsePort(String text) {
        if (text.isEmpty() || text.length() > 5) return -1;
        for (int i = 0; i < text.length(); i++) {
            if (!Character.isDigit(text.charAt(i))) return -1;
        }
        int port = Integer.parseInt(text);
        return port <= 65535 ? port : -1;
    }

    /** Host without IPv6 brackets, lower case, for comparisons. */
    static String bareHost(String host) {
        if (host == null) return "";
        String value = host.trim();
        if (value.startsWith("[") && value.endsWith("]")) value = value.substring(1, value.length() - 1);
        return value.toLowerCase(Locale.ROOT);
    }

    Address copy() {
        Address copy = new Address(secure, displayName, username, host, port);
        copy.transport = transport;
        return copy;
    }

    String getHost() {
        return host;
    }

    public String getUsername() {
        return username;
    }

    public String getDisplayName() {
        return displayName;
    }

    public TransportType getTransport() {
        return transport;
    }

    public void setTransport(TransportType transport) {
        this.transport = transport == null ? TransportType.Udp : transport;
    }

    public String asStringUriOnly() {
        StringBuilder uri = new StringBuilder(secure ? "sips:" : "sip:");
        if (username != null) uri.append(username).append('@');
        uri.append(host);
        if (port > 0) uri.append(':').append(port);
        if (transport != TransportType.Udp) {
            uri.append(";transport=").append(transport.name().toLowerCase(Locale.ROOT));
        }
        return uri.toString();
    }
}
