/*
 * Downloads the APK at info.url into files/update.apk on a background thread and reports percent
 * progress to UpdateManager listeners. Then, on the main thread, it starts the package installer
 * with an ACTION_VIEW intent. On API 24 and later the file is shared through a FileProvider
 * content URI with read permission; older releases make the file world-readable and pass a file
 * URI. A download failure reports error 4 and an installer launch failure reports error 5.
 * UpdateManager.status is 3 during post-processing and is always reset to 0.
 */
package app.settings2;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import se.quanotec.sparkle.R;

public final class UpdateDownloadTask extends AsyncTask<Void, String, File> {
    public final Context context;
    public final UpdateManager.UpdateInfo info;

    public UpdateDownloadTask(androidx.fragment.app.FragmentActivity context, UpdateManager.UpdateInfo info) {
        this.context = context;
        this.info = info;
    }

    @Override
    public File doInBackground(Void... params) {
        try {
            // The same path is used on every run, so a new download truncates and overwrites the
            // previous file.
            File file = new File(context.getFilesDir(), "update.apk");
            URL url = new URL(info.url);
            // This connection is used only to read the content length, which is -1 when the server
            // does not send it; the bytes come from a second request through url.openStream().
            URLConnection connection = url.openConnection();

            connection.connect();

            int fileLength = connection.getContentLength();
            InputStream input = new BufferedInputStream(url.openStream());
            OutputStream output;

            // If the output file cannot be opened, the input stream is closed before rethrowing,
            // so it is not left open.
            try {
                output = new FileOutputStream(file);
            } catch (Exception e) {
                input.close();
                throw e;
            }

            try {
                byte[] data = new byte[8 * 1024];
                String status = null;
                long downloadBytes = 0;

                while (true) {
                    int numBytes = input.read(data);

                    if (numBytes == -1) {
                        break;
                    }

                    downloadBytes += numBytes;

                    // Percent uses long arithmetic: 3,000,000 of 12,000,000 bytes gives 25. When
                    // the length is unknown (0 or less), the percent stays 0 until the final
                    // report.
                    String newStatus = context.getString(R.string.update_status_downloading, fileLength > 0 ? 100 * downloadBytes / fileLength : 0);

                    // Publishing only on changed text limits updates to at most 101 distinct
                    // percents, instead of one per 8 KiB chunk.
                    if (!newStatus.equals(status)) {
                        status = newStatus;

                        publishProgress(status);
                    }

                    output.write(data, 0, numBytes);
                }
            } finally {
                // The nested finally still closes the input if flushing or closing the output
                // throws.
                try {
                    output.flush();
                    output.close();
                } finally {
                    input.close();
                }
            }

            // Reports 100% even when the length was unknown.
            publishProgress(context.getString(R.string.update_status_downloading, 100));

            return file;
        } catch (Exception e) {
            Log.e("kh.b0", "Error while downloading file from " + info.url, e);

            UpdateManager.notifyError(context, 4);
        }

        return null;
    }

    @Override
    public void onPostExecute(File result) {
        // Set before the null check, so status also returns to 0 when the download failed.
        UpdateManager.status = 3;

        if (result != null) {
            UpdateManager.notifyStatus(context.getString(R.string.update_status_updating));

            try {
                Uri fileUri;
                int flags;

                if (Build.VERSION.SDK_INT >= 24) {
                    // The authority string must match the FileProvider declaration; the read grant
                    // lets the installer open the content URI.
                    fileUri = FileProvider.getUriForFile(context, "se.quanotec.sparkle.files", result);
                    flags = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK;
                } else {
                    // Made world-readable so the installer can read the file from the app's
                    // private directory through a file URI.
                    result.setReadable(true, false);

                    fileUri = Uri.fromFile(result);
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK;
                }

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(fileUri, "application/vnd.android.package-archive");
                intent.setFlags(flags);

                context.startActivity(intent);

                // Sends a null status to listeners once the installer activity has been started.
                UpdateManager.notifyStatus(null);
            } catch (Exception e) {
                Log.e("kh.b0", "Error while updating package", e);

                UpdateManager.notifyError(context, 5);
            }
        }

        UpdateManager.status = 0;
    }

    @Override
    public void onProgressUpdate(String... progress) {
        // Forwards each published string to the listeners in order.
        for (String text : progress) {
            UpdateManager.notifyStatus(text);
        }
    }
}
