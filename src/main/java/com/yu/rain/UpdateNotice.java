/*
 * Fetches a release manifest and a notice feed from one fixed HTTPS host, offers a newer APK,
 * downloads and verifies it into the cache, then hands it to the system package installer. Network
 * work runs on a single worker thread, and each result is posted back with runOnUiThread, where
 * dialogs are built and shown. The staged file's version and the install phase are kept in
 * SharedPreferences, so a later instance can resume the install or discard the file. Callers use
 * check to poll, resume when the activity comes back to the foreground, and close when it goes
 * away; after close, no new check starts and any running transfer aborts.
 */
package com.yu.rain;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

final class UpdateNotice {
    /**
     * The trailing slash lets json append relative paths; download strips it because manifest
     * download paths start with "/".
     */
    private static final String HOME = "https://updates.example/";
    private final Activity activity;
    private final SharedPreferences prefs;
    /**
     * A single thread means a download queued while a check is running waits until the check
     * finishes.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * checking and downloading each admit one run at a time through compareAndSet; cancel is
     * polled on every buffer of a transfer.
     */
    private final AtomicBoolean checking = new AtomicBoolean();
    private final AtomicBoolean downloading = new AtomicBoolean();
    private final AtomicBoolean cancel = new AtomicBoolean();
    private final UpdateInstallFlow installFlow;
    private AlertDialog installDialog;
    private AlertDialog downloadDialog;
    /**
     * Volatile because the worker reads it while the UI thread sets it in close.
     */
    private volatile boolean closed;
    /**
     * Uptime in milliseconds of the last settings or installer launch; 0 means none, which turns
     * off the one-second debounce in install.
     */
    private long installLaunched;
    /**
     * Published so the cancel button or close can disconnect from the UI thread and break a
     * blocked read.
     */
    private volatile HttpURLConnection active;
    private File ready;
    private int readyVersion;
    /**
     * True while an offer, notice or install dialog is up; check then drops its result so dialogs
     * never stack.
     */
    private boolean showing;

    UpdateNotice(Activity activity, SharedPreferences prefs) {
        this.activity = activity;
        this.prefs = prefs;
        installFlow = new UpdateInstallFlow(this.prefs.getInt("update-install-phase", UpdateInstallFlow.READY));
        readyVersion = this.prefs.getInt("update-ready-version", 0);
        // The staged file is kept only if its recorded version is newer than the installed one:
        // recorded 42, installed 41 keeps it; after 42 is installed it is deleted. A missing
        // preference reads as 0, which is never newer, so the file is discarded.
        File staged = new File(this.activity.getCacheDir(), "rain-update.apk");
        if (readyVersion > installedVersion() && staged.isFile()) ready = staged;
        else {
            if (staged.exists()) staged.delete();
            readyVersion = 0;
            installFlow.reset();
            this.prefs.edit().remove("update-ready-version").remove("update-install-phase").apply();
        }
    }

    void check(boolean foreground) {
        // A second call while a check is in flight returns at once. foreground decides whether
        // failure or up-to-date messages appear and whether an already seen notice is shown again.
        if (closed || !checking.compareAndSet(false, true)) return;
        worker.execute(() -> {
            JSONObject updateInfo = null;
            JSONObject notice = null;
            try {
                updateInfo = json("release.json").optJSONObject("android");
            } catch (Exception ignored) {
            }
            // Notices are fetched only when the manifest failed or offers nothing newer, so an
            // update always takes precedence over a notice.
            if (updateInfo == null || updateInfo.optInt("versionCode") <= installedVersion())
                try {
                    notice = json("api/notices");
                } catch (Exception ignored) {
                }
            JSONObject finalUpdate = updateInfo;
            JSONObject finalNotice = notice;
            activity.runOnUiThread(() -> {
                // Checked again on the UI thread because the activity may have finished, or
                // another dialog may have opened, during the network calls.
                if (!alive() || showing || downloading.get()) return;
                if (finalUpdate != null && finalUpdate.optInt("versionCode") > installedVersion()) {
                    // If the same version is already staged, it skips the download and goes
                    // straight to the install prompt.
                    if (ready != null && ready.isFile()
                            && readyVersion == finalUpdate.optInt("versionCode")) showReady();
                    else offer(finalUpdate);
                } else if (finalNotice != null && finalNotice.optBoolean("active")
                        && (foreground || !finalNotice.optString("revision").equals(prefs
                                .getString("notice-revision", ""))))
                    announce(finalNotice);
                else if (foreground)
                    message(finalUpdate == null ? "暂时无法检查更新，请稍后重试。" : "已是最新版本。");
            });
            // Cleared right after posting, so a new check may start before this result reaches the
            // UI thread.
            checking.set(false);
        });
    }

    private boolean alive() {
        return !closed && !activity.isFinishing() && !activity.isDestroyed();
    }

    private int installedVersion() {
        try {
            // Any failure returns 0, so every positive remote versionCode then counts as newer.
            return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
        } catch (Exception ignored) {
            return 0;
        }
    }

    private HttpURLConnection connection(String value) throws Exception {
        URL parsed = new URL(value);
        // Only HTTPS on the default port of the update host, without credentials.
        if (!"https".equals(parsed.getProtocol())
                || !"updates.example".equals(parsed.getHost())
                || parsed.getUserInfo() != null
                || (parsed.getPort() != -1 && parsed.getPort() != 443))
            throw new IOException("更新地址无效");
        HttpURLConnection connection = (HttpURLConnection) parsed.openConnection();
        // With redirects off, a 3xx response stays a non-200 code, which both callers reject, so
        // requests never leave the checked host.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(12000);
        connection.setReadTimeout(20000);
        connection.setUseCaches(false);
        // Identity encoding keeps the declared content length equal to the bytes read, which
        // download compares exactly.
        connection.setRequestProperty("Accept-Encoding", "identity");
        return connection;
    }

    private JSONObject json(String path) throws Exception {
        HttpURLConnection connection = connection(HOME + path);
        try {
            if (connection.getResponseCode() != 200) throw new IOException();
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            try (InputStream input = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // Caps the body at 32 KiB; for example, 30 KiB already read plus a 4 KiB chunk
                    // throws before writing.
                    if (output.size() + read > 32 * 1024) throw new IOException();
                    output.write(buffer, 0, read);
                }
            }
            return new JSONObject(output.toString("UTF-8"));
        } finally {
            connection.disconnect();
        }
    }

    private void offer(JSONObject update) {
        String digest = update.optString("sha256");
        String path = update.optString("url");
        // Requires 64 hex digits in either case and a single plain file name under /downloads/;
        // anything else gives a message instead of an offer.
        if (!digest.matches("(?i)[a-f0-9]{64}") || !path.matches("/downloads/[A-Za-z0-9._-]+\\.apk")) {
            message("新版信息尚未准备好，请稍后再试。");
            return;
        }
        showing = true;
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("雨 " + update.optString("version") + " 已发布")
                .setMessage(update.optString("notes",
                        "下载完成后，可直接覆盖安装，保留现有数据。"))
                .setNegativeButton("稍后", null)
                .setPositiveButton("下载更新", (ignored, which) -> download(update))
                .create();
        // Dismissal clears showing for both buttons, including the download path, because download
        // opens its own dialog.
        dialog.setOnDismissListener(ignored -> showing = false);
        dialog.show();
    }

    private void announce(JSONObject notice) {
        showing = true;
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(notice.optString("title", "雨的新消息"))
                .setMessage(notice.optString("message"))
                .setPositiveButton("知道了", null)
                .create();
        dialog.setOnDismissListener(ignored -> showing = false);
        dialog.show();
        // The revision is stored as soon as the notice is shown, so background checks skip it
        // afterwards.
        prefs.edit().putString("notice-revision", notice.optString("revision")).apply();
    }

    private void download(JSONObject update) {
        // Drops a second tap while a download is running; cancel is reset so an earlier
        // cancellation does not abort this run.
        if (!alive() || !downloading.compareAndSet(false, true)) return;
        cancel.set(false);
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        // 24 dp converted to pixels, for example 48 px at density 2.0.
        int pad = (int) (24 * activity.getResources().getDisplayMetrics().density);
        layout.setPadding(pad, pad, pad, pad);
        TextView progress = new TextView(activity);
        progress.setText("正在连接更新服务器…");
        progress.setPadding(0, 0, 0, pad / 2);
        ProgressBar bar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        // A maximum of 1000 gives a resolution of a tenth of a percent.
        bar.setMax(1000);
        bar.setIndeterminate(true);
        layout.addView(progress);
        layout.addView(bar, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        downloadDialog = new AlertDialog.Builder(activity)
                .setTitle("下载雨 " + update.optString("version"))
                .setView(layout)
                .setNegativeButton("取消", (ignored, which) -> {
                    // Setting the flag alone would wait for the next read to return; disconnecting
                    // breaks a read that is blocked.
                    cancel.set(true);
                    HttpURLConnection connection = active;
                    if (connection != null) connection.disconnect();
                })
                .setCancelable(false)
                .create();
        downloadDialog.show();
        worker.execute(() -> {
            // The download goes to a .part file and is renamed only after every check, so the
            // staged name never holds an unverified file.
            File temporary = new File(activity.getCacheDir(), "rain-update.apk.part");
            try {
                HttpURLConnection connection = connection(HOME.substring(0, HOME.length() - 1)
                        + update.getString("url"));
                active = connection;
                try {
                    if (connection.getResponseCode() != 200) throw new IOException("更新包暂时不可用");
                    // -1 when the server gives no length; each length check below then applies
                    // only the 100 MiB cap.
                    long contentLength = connection.getContentLengthLong();
                    if (contentLength > 100L * 1024 * 1024) throw new IOException("更新包大小异常");
                    MessageDigest digest = MessageDigest.getInstance("SHA-256");
                    long total = 0;
                    long updated = 0;
                    try (InputStream input = connection.getInputStream();
                            OutputStream output = new FileOutputStream(temporary)) {
                        byte[] buffer = new byte[64 * 1024];
                        int read;
                        while ((read = input.read(buffer)) != -1) {
                            // Checked after each read returns, so cancel, close or shutdownNow's
                            // interrupt stops the loop at the next chunk.
                            if (cancel.get() || closed || Thread.currentThread().isInterrupted())
                                throw new InterruptedIOException();
                            total += read;
                            // For example, a declared 10 MiB body that keeps sending aborts at the
                            // first chunk beyond 10 MiB.
                            if (total > 100L * 1024 * 1024
                                    || (contentLength >= 0 && total > contentLength))
                                throw new IOException("更新包大小异常");
                            output.write(buffer, 0, read);
                            digest.update(buffer, 0, read);
                            long now = SystemClock.uptimeMillis();
                            // Throttles UI posts to about one every 80 ms; current is copied
                            // because the lambda cannot capture the changing total.
                            if (now - updated > 80) {
                                long current = total;
                                activity.runOnUiThread(() -> {
                                    if (!alive()) return;
                                    bar.setIndeterminate(contentLength <= 0);
                                    if (contentLength > 0)
                                        bar.setProgress((int) (1000 * current / contentLength));
                                    progress.setText((contentLength > 0
                                            ? String.format(Locale.ROOT, "%.1f%% · ",
                                                    100.0 * current / contentLength)
                                            : "") + size(current)
                                            + (contentLength > 0 ? " / " + size(contentLength) : ""));
                                });
                                updated = now;
                            }
                        }
                    }
                    // Checked again because a disconnect during the last read can end the stream
                    // normally instead of throwing.
                    if (cancel.get() || closed)
                        throw new InterruptedIOException();
                    // Catches a stream that ended early, which the loop's checks cannot detect.
                    if (contentLength >= 0 && total != contentLength)
                        throw new IOException("更新包未下载完整");
                    // hex gives lowercase, while the manifest pattern allows uppercase, so the
                    // digests are compared ignoring case.
                    if (!hex(digest.digest()).equalsIgnoreCase(update.getString("sha256")))
                        throw new IOException("更新包校验失败，请重新下载");
                    // Package identity, version and signers are checked before the file takes the
                    // staged name.
                    verify(temporary, update.getInt("versionCode"));
                    File staged = new File(activity.getCacheDir(), "rain-update.apk");
                    // An existing staged file must be deleted first; if the delete or the rename
                    // fails, the error path removes the .part file.
                    if ((!staged.exists() || staged.delete()) && temporary.renameTo(staged)) {
                        ready = staged;
                        readyVersion = update.getInt("versionCode");
                        installFlow.reset();
                        // The version and a reset phase are stored together so the constructor can
                        // restore this staged file later.
                        prefs.edit().putInt("update-ready-version", readyVersion)
                                .putInt("update-install-phase", installFlow.phase()).apply();
                    } else throw new IOException("无法保存更新包");
                } catch (Throwable failure) {
                    // Clears and disconnects on every failure, then rethrows so the outer handler
                    // cleans up and reports.
                    active = null;
                    connection.disconnect();
                    throw failure;
                }
                active = null;
                connection.disconnect();
                activity.runOnUiThread(() -> {
                    if (!alive()) return;
                    if (downloadDialog != null) downloadDialog.dismiss();
                    showReady();
                });
            } catch (Exception error) {
                // The partial file is removed on every failure, including cancellation.
                temporary.delete();
                // Cancellation and close stay silent; only real failures show their message.
                if (!cancel.get() && !closed)
                    activity.runOnUiThread(() -> {
                        if (downloadDialog != null) downloadDialog.dismiss();
                        message(error.getMessage() == null ? "下载失败，请重试。"
                                : error.getMessage());
                    });
            } finally {
                // Always released, so a later download can start after success, failure or
                // cancellation.
                downloading.set(false);
            }
        });
    }

    private void verify(File file, int expectedVersion) throws Exception {
        PackageManager packages = activity.getPackageManager();
        // API 28 and later use signingInfo; older versions use the legacy signatures array, and
        // both reads below follow the same split.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? PackageManager.GET_SIGNING_CERTIFICATES
                : PackageManager.GET_SIGNATURES;
        PackageInfo archive = packages.getPackageArchiveInfo(file.getPath(), flags);
        PackageInfo installed = packages.getPackageInfo(activity.getPackageName(), flags);
        // The archive must have this package name, exactly the manifest's versionCode, and a
        // version above the installed one.
        if (archive == null || !activity.getPackageName().equals(archive.packageName)
                || archive.versionCode != expectedVersion
                || archive.versionCode <= installed.versionCode)
            throw new IOException("更新包版本或应用身份不匹配");
        Signature[] fileSigners = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? archive.signingInfo.getApkContentsSigners() : archive.signatures;
        Signature[] installedSigners = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? installed.signingInfo.getApkContentsSigners() : installed.signatures;
        if (fileSigners == null || installedSigners == null
                || fileSigners.length != installedSigners.length) throw new IOException("更新签名不匹配");
        // The archive must be signed by exactly the same set of signers as the installed app.
        Set<String> expected = new HashSet<>();
        for (Signature signer : installedSigners) expected.add(signer.toCharsString());
        // Removing matches also rejects duplicates: installed {A, B} against archive {A, A} has
        // equal lengths, but the second A finds nothing left to remove.
        for (Signature signer : fileSigners)
            if (!expected.remove(signer.toCharsString())) throw new IOException("更新签名不匹配");
    }

    private void persistFlow() {
        prefs.edit().putInt("update-install-phase", installFlow.phase()).apply();
    }

    private void showReady() {
        if (!alive() || ready == null || !ready.isFile()) return;
        // The dialog is built once; later calls only refresh its message and button label.
        if (installDialog == null) {
            installDialog = new AlertDialog.Builder(activity)
                    .setTitle("更新已准备好")
                    .setMessage("文件与签名校验通过，点击安装以覆盖更新。")
                    .setPositiveButton("安装更新", null)
                    .setNegativeButton("稍后", null)
                    .create();
            installDialog.setCanceledOnTouchOutside(false);
            installDialog.setOnDismissListener(ignored -> {
                installDialog = null;
                showing = false;
                // close sets closed before dismissing, so the persisted phase survives for the
                // next instance; a user dismissal resets it.
                if (!closed) {
                    installFlow.reset();
                    persistFlow();
                }
            });
            installDialog.show();
            showing = true;
            installDialog.getButton(AlertDialog.BUTTON_POSITIVE)
                    .setOnClickListener(view -> install());
        }
        // Without the permission, the button sends the user to settings instead of the installer.
        boolean allowed = activity.getPackageManager().canRequestPackageInstalls();
        installDialog.setMessage(allowed
                ? "更新包已保留，点击继续覆盖安装。"
                : "更新包已保留。请先允许雨安装应用，返回后会继续安装。");
        installDialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setText(allowed ? "安装更新" : "允许安装并继续");
    }

    private void install() {
        if (!alive() || ready == null) return;
        long now = SystemClock.uptimeMillis();
        // Debounces repeated taps: a second tap 300 ms after a launch is ignored.
        if (installLaunched != 0 && now - installLaunched < 1000) return;
        try {
            // The staged file is verified again before every launch because it may have changed on
            // disk since the download.
            verify(ready, readyVersion);
            showReady();
            if (!activity.getPackageManager().canRequestPackageInstalls()) {
                // Records that the permission screen was opened, so resume can continue once the
                // user returns.
                installFlow.permission();
                persistFlow();
                installLaunched = now;
                activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        android.net.Uri.parse("package:" + activity.getPackageName())));
                return;
            }
            Intent action = new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(UpdateApkProvider.URI,
                            "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // ClipData carries the URI together with the read-grant flag to the installer.
            action.setClipData(ClipData.newRawUri("Rain update", UpdateApkProvider.URI));
            installFlow.installer();
            persistFlow();
            installLaunched = now;
            activity.startActivity(action);
        } catch (Exception error) {
            // Any failure, including a failed verify, resets the flow so resume does not relaunch.
            installFlow.reset();
            persistFlow();
            message("无法安装更新：" + error.getMessage());
        }
    }

    void resume() {
        if (!alive() || ready == null) return;
        // The flow gets the current permission state; NONE shows nothing, and INSTALL also
        // launches the installer.
        UpdateInstallFlow.Return result = installFlow.resume(
                activity.getPackageManager().canRequestPackageInstalls());
        persistFlow();
        if (result != UpdateInstallFlow.Return.NONE) showReady();
        if (result == UpdateInstallFlow.Return.INSTALL) {
            // Clears the debounce so an immediate return from settings is not taken for a repeated
            // tap.
            installLaunched = 0;
            install();
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder value = new StringBuilder();
        for (byte item : bytes)
            value.append(String.format(Locale.ROOT, "%02x", item & 255));
        return value.toString();
    }

    private static String size(long bytes) {
        // Divides by 2^20, so 1572864 bytes shows as "1.50 MB".
        return String.format(Locale.ROOT, "%.2f MB", bytes / 1048576.0);
    }

    private void message(String value) {
        // Shown only while the activity is alive, so messages posted late are dropped.
        if (alive()) new AlertDialog.Builder(activity)
                .setTitle("雨 · 更新与公告")
                .setMessage(value)
                .setPositiveButton("知道了", null)
                .show();
    }

    void close() {
        // closed and cancel are set before the disconnect, so the worker treats the resulting
        // exception as a silent cancellation.
        closed = true;
        cancel.set(true);
        HttpURLConnection connection = active;
        if (connection != null) connection.disconnect();
        // Interrupts the worker and drops queued tasks, so no further checks or downloads run.
        worker.shutdownNow();
        if (downloadDialog != null) downloadDialog.dismiss();
        if (installDialog != null) installDialog.dismiss();
    }
}
