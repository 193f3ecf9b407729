/*
 * Serves the downloaded update APKs in cache/updates read-only at
 * content://<package>.updates/<apk name>, the URI that UpdateManager.install hands to the system
 * installer together with a read grant.
 */
package io.github.galretor.tavernium;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

public final class UpdateFileProvider extends ContentProvider {
    private static final String MIME_APK = "application/vnd.android.package-archive";

    @Override
    public boolean onCreate() {
        return true;
    }

    /** 只读打开 cache/updates 下的同名文件；写模式与目录外路径一律拒绝。 */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Any mode other than exactly "r" is refused, including write and read-write modes.
        if (!"r".equals(mode)) throw new SecurityException("只读：" + mode);
        File dir = new File(getContext().getCacheDir(), "updates");
        // Only the last path segment is used as the file name. It must resolve to a regular file
        // directly inside cache/updates; anything else is reported as not found.
        String name = uri.getLastPathSegment();
        File file = name == null ? null : new File(dir, name);
        if (file == null || !dir.equals(file.getParentFile()) || !file.isFile()) {
            throw new FileNotFoundException(uri.toString());
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        // Every URI reports the APK MIME type, so the installer treats the stream as a package.
        return MIME_APK;
    }

    /**
     * The provider has no table. query and insert return null and delete and update change
     * nothing, leaving openFile as the only working access.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
