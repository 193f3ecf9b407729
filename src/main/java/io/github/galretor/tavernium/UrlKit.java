package io.github.galretor.tavernium;

import java.net.InetAddress;
import java.net.URI;
import java.util.Locale;

/** URL 安全规则：同源判定、服务器地址与更新源校验。 */
final class UrlKit {
    private UrlKit() {
    }

    /**
     * Returns "" on parse failure or when the URI has no host, and callers treat "" as never
     * matching.
     */
    static String hostOf(String url) {
        try {
            String host = new URI(url).getHost();
            return host == null ? "" : host.toLowerCase(Locale.ROOT);
        } catch (Exception exception) {
            return "";
        }
    }

    static boolean isSameHost(String left, String right) {
        String leftHost = hostOf(left);
        // Two unparseable URLs are not treated as the same host, because an empty left host fails
        // here.
        return !leftHost.isEmpty() && leftHost.equals(hostOf(right));
    }

    /** 主页面 URL 必须与服务器 URL 同源。 */
    static boolean isTrustedMainUrl(String mainUrl, String serverUrl) {
        return isSameOrigin(mainUrl, serverUrl);
    }

    /** 按 originOf 规范化后的 scheme + host + port 比较同源；
     *  只比 host 会把同一主机的不同端口当成同源。 */
    static boolean isSameOrigin(String left, String right) {
        String leftOrigin = originOf(left);
        return !leftOrigin.isEmpty()
                && leftOrigin.equals(originOf(right));
    }

    /** 规范化为 scheme://host[:port]，默认端口（http 80、https 443 或未写）省略；
     *  拒绝 userinfo、非 http(s) scheme、非法端口与不可解析的地址。 */
    static String originOf(String value) {
        try {
            URI uri = new URI(value);
            String scheme = uri.getScheme();
            String host = uri.getHost();
            if (scheme == null || host == null || host.isEmpty()
                    || uri.getRawUserInfo() != null) return "";
            scheme = scheme.toLowerCase(Locale.ROOT);
            if (!"http".equals(scheme) && !"https".equals(scheme)) return "";
            int port = uri.getPort();
            // -1 means no port was written; 0 and values outside 1..65535 are rejected.
            if (port < -1 || port == 0 || port > 65535) return "";
            boolean defaultPort = port == -1
                    || ("https".equals(scheme) ? port == 443 : port == 80);
            return scheme + "://" + host.toLowerCase(Locale.ROOT)
                    + (defaultPort ? "" : ":" + port);
        } catch (Exception exception) {
            return "";
        }
    }

    static boolean isAllowedServerUrl(String value) {
        String origin = originOf(value);
        // isHttps looks only at the raw prefix; originOf has already rejected userinfo and other
        // schemes.
        return !origin.isEmpty() && (isHttps(value) || isPrivateHost(hostOf(value)));
    }

    /** 拦截指向非内网主机的明文 http: 地址。 */
    static boolean isBlockedPublicHttp(String url) {
        // Case-insensitive "http:" prefix check, so https and other schemes are never blocked
        // here.
        return url != null
                && url.regionMatches(true, 0, "http:", 0, 5)
                && !isAllowedServerUrl(url);
    }

    static boolean isAllowedUpdateUrl(String value) {
        if (originOf(value).isEmpty()) return false;
        try {
            // Update URLs that carry a fragment are refused.
            if (new URI(value).getRawFragment() != null) return false;
        } catch (Exception exception) {
            return false;
        }
        String lower = value.toLowerCase(Locale.ROOT);
        if (lower.startsWith("https://")) return true;
        if (!lower.startsWith("http://")) return false;
        return isPrivateHost(hostOf(value));
    }

    /** 判断是否为本机或内网地址：loopback、RFC1918、链路本地与 IPv6 ULA。
     *  只接受 localhost 与 IP 字面量，其他主机名一律不算内网；
     *  IPv4 字面量严格解析（校验 octet 范围并拒绝前导零）。 */
    static boolean isPrivateHost(String host) {
        if (host == null || host.isEmpty()) return false;
        String stripped = host.toLowerCase(Locale.ROOT);
        if (stripped.startsWith("[") && stripped.endsWith("]")) {
            stripped = stripped.substring(1, stripped.length() - 1);
        }
        // These three spellings, also in bracketed form, count as local without any parsing.
        if ("localhost".equals(stripped) || "::1".equals(stripped)
                || "0.0.0.0".equals(stripped)) return true;
        if (stripped.indexOf(':') >= 0) {
            // IPv6 字面量；映射到 IPv4 的地址折叠后走 v4 路径。
            try {
                InetAddress address = InetAddress.getByName(stripped);
                byte[] bytes = address.getAddress();
                if (bytes.length == 4) return isPrivateHost(
                        address.getHostAddress());
                if (address.isLoopbackAddress()) return true;
                // fc00::/7 ULA 与 fe80::/10 链路本地。
                if (bytes.length == 16 && ((bytes[0] & 0xfe) == 0xfc)) return true;
                if (bytes.length == 16 && ((bytes[0] & 0xff) == 0xfe)
                        && ((bytes[1] & 0xc0) == 0x80)) return true;
                return false;
            } catch (Exception exception) {
                return false;
            }
        }
        String[] labels = stripped.split("\\.");
        if (labels.length != 4) return false;
        int[] octets = new int[4];
        for (int i = 0; i < 4; i++) {
            if (!labels[i].matches("0|[1-9][0-9]{0,2}")) return false;
            try {
                octets[i] = Integer.parseInt(labels[i]);
            } catch (NumberFormatException exception) {
                return false;
            }
            if (octets[i] < 0 || octets[i] > 255) return false;
        }
        return octets[0] == 127
                || octets[0] == 10
                || (octets[0] == 192 && octets[1] == 168)
                || (octets[0] == 169 && octets[1] == 254)
                || (octets[0] == 172 && octets[1] >= 16 && octets[1] <= 31);
    }

    /**
     * Case-insensitive prefix test on the raw string; null gives false.
     */
    static boolean isHttps(String value) {
        return value != null && value.toLowerCase(Locale.ROOT).startsWith("https://");
    }
}
