/*
 * Tests the update flow through the app's menu: setting the update source to a loopback Server,
 * listing its releases, downloading the chosen APK, checking its SHA-256 and handing it to the
 * installer through UpdateFileProvider. startWithReleases serves the prebuilt APK as 2.0.1 (201)
 * next to a 2.0.0 (200) entry and waits for the two-item release dialog, which the other tests
 * then click. The PackageManager state that install needs is staged on Robolectric's shadow.
 */
package io.github.galretor.tavernium;

import static io.github.galretor.tavernium.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.widget.ListAdapter;

import java.io.File;
import java.nio.file.Files;
import java.security.CodeSigner;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Check for updates, download and install one. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /** stubs/make-update-apk.sh 在 generate-test-resources 阶段生成。 */
    private static final File APK = new File("target/update-apks/tavernium-2.0.1-201.apk");
    /**
     * Replaced by each test that starts one and stopped in tearDown.
     */
    private Server server;

    @After
    public void tearDown() {
        if (server != null) server.stop();
    }

    /**
     * The JSON lists 200 before 201 and gives size and sha256 only to 201, so the dialog order
     * shows newest-first sorting; the digest is passed in so a test can supply a wrong one.
     */
    private MainActivity startWithReleases(String sha256) throws Exception {
        byte[] apk = Files.readAllBytes(APK.toPath());
        String json = "{\"releases\":[{\"versionName\":\"2.0.0\",\"versionCode\":200,\"url\":\"/apks/old.apk\"},"
                + "{\"versionName\":\"2.0.1\",\"versionCode\":201,\"url\":\"/apks/" + APK.getName()
                + "\",\"size\":" + apk.length + ",\"sha256\":\"" + sha256 + "\"}]}";
        // The /apks/ context matches by prefix, so old.apk and the real file name both return the
        // same bytes.
        server = new Server().serve("/api/apps/tavernium/releases.json", "application/json", json)
                .serve("/apks/", 200, "application/octet-stream", apk);
        // The chat server address only gets past first start; update requests go to the source set
        // through the menu.
        MainActivity activity = start("http://127.0.0.1:8000/");
        clickMenu(activity, "更新源地址");
        fill(0, server.base());
        clickPositive();
        clickMenu(activity, "检查更新");
        // getListView is null for a dialog without a list, hence the check before counting both
        // releases.
        waitFor(() -> latestDialog().getListView() != null && latestDialog().isShowing()
                && latestDialog().getListView().getCount() == 2);
        return activity;
    }

    @Test
    public void checkListsReleasesNewestFirstWithLabels() throws Exception {
        startWithReleases(UpdateManager.sha256Of(APK));
        ListAdapter items = latestDialog().getListView().getAdapter();
        // The 201 entry carries its formatted size and an upgrade label; the 200 entry is labelled
        // as the current version, open to reinstall.
        assertEquals("2.0.1 (201) · " + UpdateManager.formatSize(APK.length()) + " · 可升级", items.getItem(0));
        assertEquals("2.0.0 (200) · 当前版本，可重装", items.getItem(1));
    }

    @Test
    public void checkReportsAnUnreachableSource() throws Exception {
        MainActivity activity = start("http://127.0.0.1:8000/");
        clickMenu(activity, "更新源地址");
        // Nothing is expected to listen on port 1, so the check ends in the failure dialog instead
        // of a list.
        fill(0, "http://127.0.0.1:1");
        clickPositive();
        clickMenu(activity, "检查更新");
        waitFor(() -> "检查更新失败".equals(String.valueOf(shadowOf(latestDialog()).getTitle())));
    }

    @Test
    public void chosenReleaseIsDownloadedAndHandedToTheInstaller() throws Exception {
        MainActivity activity = startWithReleases(UpdateManager.sha256Of(APK));
        // 主机的角色：已安装的本应用与更新包同一签名，且允许安装未知应用
        PackageManager pm = activity.getPackageManager();
        // The installed app is registered again with the update's signing certificate, so the
        // app's signature comparison sees a match.
        PackageInfo installed = pm.getPackageInfo(activity.getPackageName(), 0);
        installed.signatures = new Signature[] {new Signature(signerOf(APK))};
        shadowOf(pm).installPackage(installed);
        shadowOf(pm).setCanRequestPackageInstalls(true);

        // Robolectric 解析不出任何这里能造的 APK（getPackageArchiveInfo 返回 null），
        // 由主机登记下载文件（.part 与最终名）解析出的包信息
        File dir = new File(activity.getCacheDir(), "updates");
        PackageInfo archive = new PackageInfo();
        archive.packageName = activity.getPackageName();
        archive.versionCode = 201;
        archive.signatures = installed.signatures;
        shadowOf(pm).setPackageArchiveInfo(new File(dir, APK.getName() + ".part").getAbsolutePath(), archive);
        shadowOf(pm).setPackageArchiveInfo(new File(dir, APK.getName()).getAbsolutePath(), archive);
        // The first item is 2.0.1; clicking it starts the download, and waitFor idles until the
        // install intent is started.
        shadowOf(latestDialog()).clickOnItem(0);
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The installer gets a content URI from the updates authority ending in the APK's own file
        // name, not a file path.
        Uri uri = Uri.parse("content://io.github.galretor.tavernium.updates/" + APK.getName());
        assertEquals(uri, install.getData());
        // The provider is registered under that authority so the resolver can answer; the served
        // bytes must equal the original APK.
        Robolectric.setupContentProvider(UpdateFileProvider.class, uri.getAuthority());
        assertEquals("application/vnd.android.package-archive",
                activity.getContentResolver().getType(uri));
        assertArrayEquals(Files.readAllBytes(APK.toPath()),
                activity.getContentResolver().openInputStream(uri).readAllBytes());
    }

    @Test
    public void sha256MismatchIsRefused() throws Exception {
        // Sixty-four zeros form a well-formed but wrong hex digest, so the download is refused
        // with a message dialog and no activity starts.
        MainActivity activity = startWithReleases("0".repeat(64));
        shadowOf(latestDialog()).clickOnItem(0);
        waitFor(() -> message(latestDialog()).startsWith("校验失败"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    private static byte[] signerOf(File apk) throws Exception {
        try (JarFile jar = new JarFile(apk)) {
            JarEntry entry = jar.getJarEntry("AndroidManifest.xml");
            // A JarEntry reports its code signers only after its data has been read to the end, so
            // the manifest is read first; the first signer's first certificate becomes the
            // Signature given to the installed package.
            jar.getInputStream(entry).readAllBytes();
            CodeSigner signer = entry.getCodeSigners()[0];
            return signer.getSignerCertPath().getCertificates().get(0).getEncoded();
        }
    }
}
