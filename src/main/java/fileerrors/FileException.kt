package fileerrors

import java.io.File
import java.io.IOException

/**
 * Base exception for file operations.
 *
 * @param file File the failure relates to (required).
 * @param dstFile Other file involved in the operation, if any.
 * @param reason Description of the failure, if any.
 */
open class FileException(
    private val file: File,
    private val dstFile: File?,
    private val reason: String?,
) : IOException(FileErrorMessages.build(file, dstFile, reason))
