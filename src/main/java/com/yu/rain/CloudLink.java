/*
 * Extracts the first http(s) URL from free text. The URL is accepted only if it is a plain https
 * link, with no port or port 443, on a known cloud-drive host. A share key is then taken from its
 * path and an optional extraction code from anywhere in the text. Any rejection or parse error
 * returns null instead of throwing. id() maps the provider to a short identifier.
 */
package com.yu.rain;

import java.net.URL;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Parses share links of supported cloud drive providers without contacting them. */
final class CloudLink {
    enum Provider {
        BAIDU, PAN123, QUARK, UC, ALIYUN, XUNLEI, C139, PAN115, T189, UNKNOWN
    }

    final Provider provider;
    final String url;
    final String shareKey;
    final String password;

    private CloudLink(Provider provider, String url, String shareKey, String password) {
        this.provider = provider;
        this.url = url;
        this.shareKey = shareKey;
        this.password = password;
    }

    static CloudLink parse(String text) {
        if (text == null) return null;
        Matcher urlMatcher = Pattern.compile("https?://[^\\s<>\"“”]+", Pattern.CASE_INSENSITIVE)
                .matcher(text);
        if (!urlMatcher.find()) return null;
        String raw = urlMatcher.group().replaceAll("[，。！；、）)]+$", "");
        try {
            URL parsed = new URL(raw);
            String host = parsed.getHost().toLowerCase(Locale.ROOT);
            String path = parsed.getPath();
            // Rejects http, embedded user info, and any explicit port other than 443.
            if (!parsed.getProtocol().equalsIgnoreCase("https")
                    || parsed.getUserInfo() != null
                    || (parsed.getPort() != -1 && parsed.getPort() != 443)) return null;
            Provider provider = is(host, "pan.baidu.com") ? Provider.BAIDU
                    : is(host, "123pan.com") || is(host, "123pan.cn")
                    || is(host, "123865.com") ? Provider.PAN123
                    : is(host, "pan.quark.cn") ? Provider.QUARK
                    : is(host, "drive.uc.cn") ? Provider.UC
                    : is(host, "alipan.com") || is(host, "aliyundrive.com") ? Provider.ALIYUN
                    : is(host, "pan.xunlei.com") ? Provider.XUNLEI
                    : is(host, "yun.139.com") ? Provider.C139
                    : is(host, "115.com") ? Provider.PAN115
                    : is(host, "cloud.189.cn") ? Provider.T189 : Provider.UNKNOWN;
            if (provider == Provider.UNKNOWN) return null;
            // The key is the segment after /s/, /t/ or /share/. It must either start with "1" and
            // have at least two characters, or have at least four characters. For example,
            // "/s/1AbC" yields "1AbC".
            Matcher keyMatcher = Pattern.compile(
                    "/(?:s|t|share)/(?:1[A-Za-z0-9_-]+|[A-Za-z0-9_-]{4,})",
                    Pattern.CASE_INSENSITIVE).matcher(path);
            String key = keyMatcher.find() ? keyMatcher.group()
                    .substring(keyMatcher.group().lastIndexOf('/') + 1) : "";
            // The whole text is searched, not just the URL, so "提取码: ab12" after the link yields
            // "ab12". Only the first match counts, and it must be 4 to 8 alphanumerics.
            Matcher pwdMatcher = Pattern.compile(
                    "(?:提取码|密码|pwd|passcode)\\s*[:：]?\\s*([A-Za-z0-9]{4,8})",
                    Pattern.CASE_INSENSITIVE).matcher(text);
            // A link with no key is rejected. The password defaults to an empty string and is
            // never null.
            return key.isEmpty() ? null : new CloudLink(provider, raw, key,
                    pwdMatcher.find() ? pwdMatcher.group(1) : "");
        } catch (Exception ignored) {
            return null;
        }
    }

    private static boolean is(String host, String domain) {
        // The leading dot stops a host such as "x123pan.com" from matching "123pan.com".
        return host.equals(domain) || host.endsWith("." + domain);
    }

    String id() {
        // UNKNOWN maps to an empty string, but parse never returns an UNKNOWN link.
        switch (provider) {
            case BAIDU: return "baidu";
            case PAN123: return "123";
            case QUARK: return "quark";
            case UC: return "uc";
            case ALIYUN: return "aliyun";
            case XUNLEI: return "xunlei";
            case C139: return "139";
            case PAN115: return "115";
            case T189: return "189";
            default: return "";
        }
    }
}
