package com.zendavia.app

import android.content.res.AssetManager
import android.media.SoundPool
import android.os.Handler
import android.os.Looper
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowSoundPool
import java.io.FileDescriptor

/**
 * Test shadow: Robolectric leaves SoundPool's asset loading native, so each asset is loaded under
 * the path "offset:length" and its load completes on the main looper, as on a device.
 */
@Implements(SoundPool::class)
class AssetSoundPool : ShadowSoundPool() {
    @Implementation
    protected fun _load(fd: FileDescriptor, offset: Long, length: Long, priority: Int): Int {
        last = this
        val path = "$offset:$length"
        Handler(Looper.getMainLooper()).post { notifyPathLoaded(path, true) }
        return load(path, priority)
    }

    companion object {
        var last: AssetSoundPool? = null

        /** Times the last pool played the sample of this note name, such as C4. */
        fun played(assets: AssetManager, name: String): Int =
            assets.openFd("piano/Piano.mf.$name.wav").use {
                last!!.getPathPlaybacks("${it.startOffset}:${it.length}").size
            }

        fun playedAll(assets: AssetManager): Int = assets.list("piano")!!.sumOf {
            played(assets, it.removePrefix("Piano.mf.").removeSuffix(".wav"))
        }
    }
}
