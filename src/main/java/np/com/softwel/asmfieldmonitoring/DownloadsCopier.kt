/*
 * Copies a local file into the shared Downloads collection and returns a content URI for the copy,
 * or null when no destination could be created. On Android Q and later it inserts a MediaStore
 * Downloads row with the file's name, its size and an APK MIME type. On older versions it builds a
 * FileProvider URI for a file of the same name in the public Downloads directory. In both cases
 * the bytes are then streamed through the ContentResolver in 1 KB chunks.
 */
package np.com.softwel.asmfieldmonitoring

import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.annotation.RequiresApi
import androidx.core.content.FileProvider
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream

class DownloadsCopier {
    /**
     * Resolved once per instance, and only the pre-Q branch uses it.
     */
    private val DOWNLOAD_DIR = Environment
        .getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)

    @RequiresApi(Build.VERSION_CODES.N)
    fun copyFileToDownloads(
        context: Context,
        downloadedFile: File
    ): Uri? {
        val resolver: ContentResolver = context.getContentResolver()

        val contentUri: Uri?
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val contentValues = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, downloadedFile.name)
                put(
                    MediaStore.MediaColumns.MIME_TYPE,
                    "application/vnd.android.package-archive"
                )
                put(MediaStore.MediaColumns.SIZE, downloadedFile.length())
            }

            // insert returns null if the provider refuses the row; the copy is then skipped and
            // the method returns null.
            contentUri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, contentValues)
        } else {
            // The authority is the package name plus ".provider", so the manifest must declare a
            // FileProvider with that authority.
            contentUri = FileProvider.getUriForFile(
                context, context.getPackageName() + ".provider",
                File(DOWNLOAD_DIR, downloadedFile.name)
            )

        }

        if (contentUri != null) {
            resolver.openOutputStream(contentUri)
                .use { out ->
                    val buf = ByteArray(1024)
                    var sz: Int
                    BufferedInputStream(FileInputStream(downloadedFile.absoluteFile)).use { input ->
                        while (input.read(buf, 0, buf.size).also { sz = it } != -1) {
                            out?.write(buf, 0, sz)
                        }

                        out?.flush()
                    }
                }
        }

        return contentUri
    }
}
