package com.zalrebex.zangi.core.FileWorker

import com.zalrebex.zangi.core.file.FileManager
import com.zalrebex.zangi.core.services.impl.StoragePaths
import java.net.URL

private val TAG = "FileWorkerStatic"

object FileWorkerStatic {

    /**
     * A plain HashMap; every access locks on the map itself, so one id always maps to one lock
     * object.
     */
    private val syncronizationObjects: HashMap<String, Any> = HashMap()

    internal fun getDocumentsDirectory(): String {
        return StoragePaths.getZangiDir() + "/.temp"
    }

    fun getFileLenght(path: String?): Long? {
        return FileManager.getFileSize(path)
    }

    /**
     * Returns the same object for an id once it is stored, so callers can synchronize on it per
     * id.
     */
    fun getSyncObj(id: String): Any {
        synchronized(syncronizationObjects) {
            var result = syncronizationObjects[id]
            if (result == null) {
                result = Any()
                syncronizationObjects[id] = result
            }
            return result
        }
    }

    fun getFileLenght(url: URL?): Long? {
        return FileManager.getFileSize(url?.path)
    }
}
