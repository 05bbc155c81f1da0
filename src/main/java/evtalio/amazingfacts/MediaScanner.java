/*
 * Indexes one file with the Android media scanner: the constructor connects, the connect callback
 * starts the scan, and the completion callback disconnects.
 */
package evtalio.amazingfacts;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import java.io.File;

public class MediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {
    private MediaScannerConnection scanner;
    private File file;
    public MediaScanner(Context context, File file) {
        this.file = file;
        scanner = new MediaScannerConnection(context, this);
        scanner.connect();
    }

    public void onMediaScannerConnected() {
        // A null MIME type lets the scanner infer the type from the file extension.
        scanner.scanFile(file.getAbsolutePath(), null);
    }

    public void onScanCompleted(String path, Uri uri) {
        scanner.disconnect();
    }
}
