/*
 * Checks that stopping and restarting playback ends the earlier playback thread. The fake engine
 * holds the first thread that calls noteOn on a latch, and the test restarts playback while that
 * thread is held. If the first thread kept looping after the latch opens, it would call noteOn
 * again and firstNotes would exceed 1.
 */
package com.zendavia.app

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

@RunWith(RobolectricTestRunner::class)
class LoopRecorderTest {
    @Test
    fun restartingPlaybackEndsTheEarlierLoop() {
        val hold = CountDownLatch(1)
        val first = AtomicReference<Thread>()
        val firstNotes = AtomicInteger()
        val engine = object : PianoEngine {
            override fun start() {}
            override fun stop() {}
            override fun release() {}
            // The first playback thread stays in its first note until playback has restarted.
            override fun noteOn(midi: Int) {
                first.compareAndSet(null, Thread.currentThread())
                if (first.get() === Thread.currentThread()) {
                    firstNotes.incrementAndGet()
                    hold.await()
                }
            }
            override fun noteOff(midi: Int) {}
            override fun allNotesOff() {}
        }
        val recorder = LoopRecorder(engine)
        recorder.startRecording()
        recorder.onNoteOn(60)
        recorder.stopRecording()
        recorder.startPlayback()
        // Waits until the first thread is inside noteOn, so stopPlayback lands mid-note.
        while (first.get() == null) Thread.sleep(1)
        recorder.stopPlayback()
        recorder.startPlayback()
        hold.countDown()
        // Gives the first thread time to play again if it had not ended. Notes from the second
        // thread are not counted, because compareAndSet keeps only the first thread.
        Thread.sleep(100)
        recorder.stopPlayback()
        assertEquals(1, firstNotes.get())
    }
}
