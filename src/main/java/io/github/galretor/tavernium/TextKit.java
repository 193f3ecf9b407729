/*
 * Pure string helpers for downloads and logging. guessFileName picks a name from
 * Content-Disposition, then from the URL path via pathOf, then adds an extension from
 * extensionFromMime. sanitizeFileName turns any name into a single safe path segment of at most
 * 100 characters. shortUrl shortens URLs for log lines.
 */
package io.github.galretor.tavernium;

import java.util.Locale;

/** 纯字符串规则：文件名、URL 清洗与日志摘要。 */
final class TextKit {
    private TextKit() {
    }

    /**
     * Null or a result that cleans down to nothing yields "download". Only the part after the last
     * slash or backslash is kept, so "../a:b.txt" becomes "a_b.txt".
     */
    static String sanitizeFileName(String value) {
        if (value == null) return "download";
        String result = value;
        int slash = Math.max(result.lastIndexOf('/'), result.lastIndexOf('\\'));
        if (slash >= 0) result = result.substring(slash + 1);

        StringBuilder safe = new StringBuilder(result.length());
        for (int i = 0; i < result.length(); i++) {
            char current = result.charAt(i);
            // Control characters and DEL are dropped; reserved characters become underscores.
            if (current < 32 || current == 127) continue;
            safe.append("/\\:*?\"<>|".indexOf(current) >= 0 ? '_' : current);
        }

        result = safe.toString().trim();
        // Leading dots are stripped, so ".env" becomes "env" and "..." becomes empty.
        while (result.startsWith(".")) {
            result = result.substring(1);
        }
        result = result.trim();
        if (result.isEmpty()) return "download";
        // Long names keep an extension of up to 12 characters including the dot: a 150-character
        // name ending ".gz" becomes its first 97 characters plus ".gz".
        if (result.length() > 100) {
            int dot = result.lastIndexOf('.');
            String extension = dot > 0 && result.length() - dot <= 12
                    ? result.substring(dot)
                    : "";
            result = result.substring(0, 100 - extension.length())
                    + extension;
        }
        return result;
    }

    static String guessFileName(String url, String disposition, String mimeType) {
        String fileName = null;
        if (disposition != null) {
            int index = disposition.toLowerCase(Locale.ROOT).indexOf("filename=");
            if (index >= 0) {
                // Skips the 9 characters of "filename=", drops quotes and anything after ';':
                // `attachment; filename="a b.pdf"; size=3` gives "a b.pdf".
                fileName = disposition.substring(index + 9).replace("\"", "").split(";")[0].trim();
            }
        }
        if (fileName == null || fileName.isEmpty()) {
            String path = pathOf(url);
            if (path != null) {
                int slash = path.lastIndexOf('/');
                fileName = slash >= 0 ? path.substring(slash + 1) : path;
                // Removes any leftover query or fragment from the last path segment.
                fileName = fileName.split("[?#]")[0];
            }
        }
        if (fileName == null || fileName.isEmpty()) fileName = "download";
        if (fileName.lastIndexOf('.') < 0 && mimeType != null) {
            String extension = extensionFromMime(mimeType);
            if (extension != null) fileName += "." + extension;
        }
        // A name still without a dot gets a millisecond timestamp suffix.
        if (!fileName.contains(".")) fileName += "_" + System.currentTimeMillis();
        return fileName;
    }

    /** 去掉 query/fragment 与 scheme/host，返回路径部分。 */
    static String pathOf(String url) {
        if (url == null) return null;
        String rest = url;
        int query = rest.indexOf('?');
        if (query >= 0) rest = rest.substring(0, query);
        int fragment = rest.indexOf('#');
        if (fragment >= 0) rest = rest.substring(0, fragment);

        int scheme = rest.indexOf("://");
        if (scheme < 0) return rest;
        int pathStart = rest.indexOf('/', scheme + 3);
        return pathStart < 0 ? "" : rest.substring(pathStart);
    }

    /**
     * Substring tests, first match wins: "image/svg+xml" gives svg and "application/ld+json" gives
     * json, since json is tested before javascript.
     */
    static String extensionFromMime(String mime) {
        if (mime == null) return null;
        String value = mime.toLowerCase(Locale.ROOT);
        if (value.contains("json")) return "json";
        if (value.contains("javascript")) return "js";
        if (value.contains("css")) return "css";
        if (value.contains("png")) return "png";
        if (value.contains("jpeg")) return "jpg";
        if (value.contains("gif")) return "gif";
        if (value.contains("webp")) return "webp";
        if (value.contains("svg")) return "svg";
        if (value.contains("pdf")) return "pdf";
        if (value.contains("zip")) return "zip";
        if (value.contains("text/plain")) return "txt";
        if (value.contains("html")) return "html";
        return null;
    }

    static String shortUrl(String url) {
        if (url == null) return "null";
        String value = url;
        // Only URLs longer than 100 characters lose their query, and a '?' at index 0 is left
        // alone; anything still over 120 is cut to 117 characters plus "...", which makes 120.
        if (value.length() > 100) {
            int query = value.indexOf('?');
            if (query > 0) value = value.substring(0, query) + "?…";
        }
        return value.length() <= 120 ? value : value.substring(0, 117) + "...";
    }
}
