/*
 * Stand-in for the package manager's view of an APK file, which Robolectric cannot parse: the
 * package and version that `aapt dump badging` reads from it, and the certificates that verify its
 * JAR signature.
 */
package com.yu.rain;

import android.app.ApplicationPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.Certificate;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

import static org.robolectric.Shadows.shadowOf;

@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class ArchiveInfoShadow extends ShadowApplicationPackageManager {
    @Implementation
    @Override
    protected PackageInfo getPackageArchiveInfo(String path, int flags) {
        try {
            Process aapt = new ProcessBuilder("aapt", "dump", "badging", path).redirectErrorStream(true).start();
            String badging = new String(aapt.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            Matcher found = Pattern.compile("package: name='([^']+)' versionCode='(\\d+)'").matcher(badging);
            if (aapt.waitFor() != 0 || !found.find()) return null;
            Certificate[] signers = null;
            try (JarFile jar = new JarFile(path, true)) {
                for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements();) {
                    JarEntry entry = entries.nextElement();
                    if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) continue;
                    try (InputStream input = jar.getInputStream(entry)) { input.readAllBytes(); }
                    Certificate[] certificates = entry.getCertificates();
                    if (certificates == null) return null;
                    signers = certificates;
                }
            }
            if (signers == null) return null;
            PackageInfo info = new PackageInfo();
            info.packageName = found.group(1);
            info.versionCode = Integer.parseInt(found.group(2));
            info.signatures = new Signature[signers.length];
            for (int i = 0; i < signers.length; i++) info.signatures[i] = new Signature(signers[i].getEncoded());
            info.signingInfo = new SigningInfo();
            shadowOf(info.signingInfo).setSignatures(info.signatures);
            return info;
        } catch (Exception unreadable) {
            return null;
        }
    }
}
