package fileerrors

import java.io.File

object FileErrorMessages {

    /**
     * "file", then " -> dstFile" and ": reason" when they are given.
     */
    fun build(file: File, dstFile: File?, reason: String?): String {
        // Example: files a and b with reason "exists" give "a -> b: exists"; with both nulls the
        // result is just "a".
        val message = StringBuilder(file.toString())
        if (dstFile != null) {
            message.append(" -> ").append(dstFile)
        }
        if (reason != null) {
            message.append(": ").append(reason)
        }
        return message.toString()
    }
}
