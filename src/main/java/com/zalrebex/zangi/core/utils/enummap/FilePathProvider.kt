/*
 * Builds the path of a message's attached file from its id or file name plus its file type. The
 * file is looked for first under the incoming alias directory and then under the hidden incoming
 * directory.
 */
package com.zalrebex.zangi.core.utils.enummap

import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.services.impl.StoragePaths
import java.io.File

class FilePathProvider : MediaPathBuilder(), MediaPathProvider {

    override fun getSubFolder() = FilesFolder.folderName

    override fun getFilePath(message: ZangiMessage?): String {
        if (message == null) return ""

        val fileInfo = message.zangiFileInfo ?: return ""

        val msgId = message.msgId
        val fileName = fileInfo.fileName
        val fileType = fileInfo.fileType

        return resolveFile(msgId, fileName, fileType)
    }

    companion object {
        /**
         * The name is fileName + "." + fileType when a name is present. Example: "doc" and "pdf"
         * give "doc.pdf". With no name it is msgId + fileType, with no dot added.
         */
        fun resolveFile(msgId: String?, fileName: String?, fileType: String?): String {

            var filepath = if (fileName.isNullOrEmpty()) {
                StoragePaths.incomingDirAlias + msgId + fileType
            } else {
                StoragePaths.incomingDirAlias + fileName + "." + fileType
            }

            // Any name that resolves outside the incoming alias directory returns "".
            if (!isWithin(StoragePaths.incomingDirAlias, filepath)) {
                return ""
            }

            // The hidden-directory path is used only if it stays inside that directory and exists.
            // Otherwise the alias path is returned even though the file is missing.
            if (!File(filepath).exists()) {
                val nPath = if (fileName.isNullOrEmpty()) {
                    StoragePaths.incomingDirHidden + msgId + fileType
                } else {
                    StoragePaths.incomingDirHidden + fileName + "." + fileType
                }

                if (isWithin(StoragePaths.incomingDirHidden, nPath) && File(nPath).exists()) {
                    filepath = nPath
                }
            }

            return filepath
        }

        /**
         * Compares canonical paths, so ".." segments are resolved first. The base directory itself
         * is not counted as inside. Example: base /a with path /a/../b/x gives /b/x, which is
         * rejected.
         */
        private fun isWithin(base: String, path: String): Boolean {
            val baseDir = File(base).canonicalFile
            val target = File(path).canonicalFile
            return target.path.startsWith(baseDir.path + File.separator)
        }
    }

}
