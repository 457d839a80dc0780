package ovh.emu.zion

import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Context
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import java.io.File

/** "Copy image": puts an image on the system clipboard, shared through the app's FileProvider. */
object ImageClipboard {

    fun copy(context: Context, mime: String, bytes: ByteArray) {
        val extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mime) ?: "png"
        val file = File(context.cacheDir, "clipboard.$extension").apply { writeBytes(bytes) }
        // The authority must match the FileProvider declared as "<package>.files".
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", file)
        context.getSystemService(ClipboardManager::class.java)
            .setPrimaryClip(ClipData(ClipDescription("image", arrayOf(mime)), ClipData.Item(uri)))
    }
}
