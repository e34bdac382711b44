package app.helpers

import android.content.Context
import java.io.File
import java.io.FileInputStream
import java.io.FileWriter
import java.io.IOException
import java.io.Writer

/**
 * A missing file is a no-op. The delete result is not checked.
 */
fun deleteDataFile(context: Context) {
    val file = File(
        context.applicationInfo.dataDir + "/" +
                adDataFileKey
    )
    if (file.exists())
        file.delete()
}

fun Context.readDataFile(): String {
    return try {
        val fileInputStream = FileInputStream(
            File(
                applicationInfo.dataDir + "/" + adDataFileKey
            )
        )
        // Buffer is sized from available(), the bytes left in the file, and decoded as UTF-8.
        // use closes the stream whether or not the read fails.
        fileInputStream.use {
            val buffer = ByteArray(fileInputStream.available())
            fileInputStream.read(buffer)
            String(buffer, charset = Charsets.UTF_8)
        }
    } catch (e: IOException) {
        e.printStackTrace()
        ""
    }
}

fun writeDataFile(context: Context, mJsonResponse: String) {
    try {
        // FileWriter truncates any existing file. Write failures are printed and dropped.
        val fileWriter: Writer = FileWriter(
            context.applicationInfo.dataDir + "/" +
                    adDataFileKey
        )
        // use closes the writer whether or not the write fails.
        fileWriter.use {
            fileWriter.write(mJsonResponse)
            fileWriter.flush()
        }
    } catch (e: IOException) {
        e.printStackTrace()
    }
}
