/*
 * Checks that building a MediaScanner for a file produces exactly one scan request for that file
 * and leaves its connection closed. A content provider registered under the "media" authority
 * records scan requests in a static list. The test writes a small file, builds the scanner and
 * reads its private connection by reflection. It then polls until a scan is recorded and the
 * connection reports disconnected, or until ten seconds pass.
 */
package evtalio.amazingfacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MediaScannerTest {

    /** Stands in for the device's media store (the MediaProvider system app): it records each path it is asked to scan. */
    public static class RecordingMediaProvider extends ContentProvider {
        /**
         * Static so the test can read what the registered provider instance recorded;
         * copy-on-write lets the polling loop read the list while entries are added.
         */
        static final List<String> scanned = new CopyOnWriteArrayList<>();

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // Only "scan_file" calls are recorded; any other method still gets an empty Bundle.
            if ("scan_file".equals(method)) {
                scanned.add(arg);
            }
            return new Bundle();
        }

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void scansTheFileThenDisconnects() throws Exception {
        Robolectric.setupContentProvider(RecordingMediaProvider.class, "media");
        // The list is static, so without clearing it, entries from earlier tests in the same JVM
        // would break the equality check below.
        RecordingMediaProvider.scanned.clear();
        Context context = RuntimeEnvironment.getApplication();
        File file = new File(context.getFilesDir(), "fact.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Writes a real three-byte file so something exists on disk to scan.
            out.write(new byte[] {1, 2, 3});
        }

        MediaScanner mediaScanner = new MediaScanner(context, file);

        // The name must match MediaScanner's private field; renaming that field makes this throw
        // NoSuchFieldException.
        Field field = MediaScanner.class.getDeclaredField("scanner");
        field.setAccessible(true);
        MediaScannerConnection connection = (MediaScannerConnection) field.get(mediaScanner);
        long deadline = System.currentTimeMillis() + 10_000;
        // Exits once a scan is recorded and the connection is down, or after 10_000 ms; the
        // assertions then show which condition was unmet.
        while ((RecordingMediaProvider.scanned.isEmpty() || connection.isConnected())
                && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        // Expects exactly one entry, equal to the canonical path, so a second scan or a
        // non-canonical path fails.
        assertEquals(List.of(file.getCanonicalPath()), RecordingMediaProvider.scanned);
        assertFalse(connection.isConnected());
    }
}
