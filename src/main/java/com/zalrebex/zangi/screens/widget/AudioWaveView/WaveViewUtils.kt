package com.zalrebex.zangi.screens.widget.AudioWaveView

import android.os.Handler
import android.os.Looper
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Posts to this handler run on the main thread, whatever thread posts them.
 */
private val mainHandler = Handler(Looper.getMainLooper())
/**
 * One worker thread, so submitted tasks run one at a time in submission order.
 */
private val backgroundExecutor = Executors.newSingleThreadExecutor()

public fun getMainHandler(): Handler {
    return mainHandler
}


public fun getBackgroundExecutor(): ExecutorService {
    return backgroundExecutor
}

// Copies the bytes of other over this array where their indices overlap; the rest stays as it is.
public fun ByteArray.paste(other: ByteArray): ByteArray {
    // An empty receiver returns a new empty array, not itself.
    if (this.isEmpty()) return byteArrayOf()
    var pos = 0

    // Writes in place and returns the same array; bytes of other beyond this array's size are
    // dropped.
    for (byte in this) {
        val currentPos = pos++

        if (currentPos in 0..other.lastIndex) {
            this.set(currentPos, other[currentPos])
        } else {
            this.set(currentPos, byte)
        }
    }

    return this
}
