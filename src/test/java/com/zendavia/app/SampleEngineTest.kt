/*
 * Checks that noteOn plays nothing before the samples finish loading. It also checks that once
 * they have loaded, each of the 88 keys from MIDI 21 to 108 plays exactly one sample, with some
 * keys sharing a file.
 */
package com.zendavia.app

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [AssetSoundPool::class])
class SampleEngineTest {
    @Test
    fun everyKeyFindsItsSampleOnceAllHaveLoaded() {
        val context = RuntimeEnvironment.getApplication()
        val engine = SampleEngine(context)
        engine.start()
        engine.noteOn(60)
        assertEquals(0, AssetSoundPool.playedAll(context.assets))
        // Delivers the load notifications that AssetSoundPool posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle()
        for (midi in 21..108) engine.noteOn(midi)
        // 88 plays for 88 keys, so none is silent and none plays twice.
        assertEquals(88, AssetSoundPool.playedAll(context.assets))
        // A0, Bb0 and Gb7 play the files of the same name an octave away.
        assertEquals(listOf(2, 2, 2, 1), listOf("A1", "Bb1", "Gb6", "C4").map { AssetSoundPool.played(context.assets, it) })
    }
}
