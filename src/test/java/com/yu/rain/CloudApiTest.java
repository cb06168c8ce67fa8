package com.yu.rain;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

public class CloudApiTest {
    private static final String QUARK = "__pus=quark-pus-7f3a; __puus=quark-puus-1";
    private static final String TOKEN = "eyJhbGciOiJIUzI1NiJ9.eyJ1c2VyIjoicmFpbiJ9.c2lnbmF0dXJl";

    @After public void unhook() { CloudApi.cookieSink = null; }

    @Test public void setCookieLinesReplaceExpireAndAppend() {
        assertEquals("b=3; c=4", CloudApi.mergeCookies("a=1; b=2", List.of("b=3", "a=gone; Max-Age=0", "c=4; Path=/")));
        assertEquals("a=1", CloudApi.mergeCookies("a=1", List.of("=broken")));
    }

    @Test public void wrapped123AddressesAreUnpackedAndMustBeHttps() throws Exception {
        String real = "https://files.123pan.cn/file/1?auto_redirect=0";
        String wrapped = "https://download.123pan.cn/a?params=" + Base64.getUrlEncoder().encodeToString(real.getBytes());
        assertEquals("https://files.123pan.cn/file/1?auto_redirect=1", CloudApi.unwrap123(wrapped));
        String plain = Base64.getEncoder().encodeToString("http://files.123pan.cn/file/1".getBytes());
        assertThrows(IOException.class, () -> CloudApi.unwrap123(plain));
    }

    @Test public void signed123RequestsAreAcceptedAndBadTokensRefused() throws Exception {
        CloudApi.Provider pan = CloudApi.provider("123");
        JSONObject account = CloudApi.account(pan, TOKEN);
        assertEquals("123雨友", account.getString("name"));
        assertEquals(2147483648L, account.getLong("total"));
        assertTrue(assertThrows(IOException.class, () -> CloudApi.account(pan, "a.b.c")).getMessage().contains("401"));
        assertTrue(assertThrows(IOException.class, () -> CloudApi.list(pan, TOKEN, "0", 2)).getMessage().contains("刷新"));
        assertThrows(IOException.class, () -> CloudApi.request(pan, TOKEN, "https://evil.example/b/api/user/info", null));
        assertThrows(IOException.class, () -> CloudApi.provider("dropbox"));
    }

    @Test public void rotatedCookiesReachTheSinkAndKeepTheSessionAlive() throws Exception {
        CloudApi.Provider quark = CloudApi.provider("quark");
        List<String> rotated = new ArrayList<>();
        CloudApi.cookieSink = (id, old, cookies) -> { assertEquals(QUARK, old); rotated.addAll(cookies); };
        assertEquals(2, CloudApi.list(quark, QUARK, "0", 1).getJSONArray("files").length());
        String next = CloudApi.mergeCookies(QUARK, rotated);
        assertTrue(next.matches("__pus=quark-pus-7f3a; __puus=quark-puus-\\d+"));
        CloudApi.cookieSink = null;
        JSONObject file = CloudApi.list(quark, next, "100", 1).getJSONArray("files").getJSONObject(0);
        assertTrue(CloudApi.downloadTicket(quark, next, file).address.startsWith("https://dl.quark.cn/file/102/"));
        assertThrows(IOException.class, () -> CloudApi.list(quark, "__pus=quark-pus-7f3a; __puus=forged", "0", 1));
    }
}
