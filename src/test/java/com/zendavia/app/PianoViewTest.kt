/*
 * Sends multi-pointer touch events straight to a 700 by 400 PianoView whose fake engine logs each
 * note on and off. The tests check three cases: two pointers on one key, a pointer sliding off a
 * key and off the view, and a cancel while keys are held.
 */
package com.zendavia.app

import android.view.MotionEvent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PianoViewTest {
    private val log = ArrayList<String>()
    private val engine = object : PianoEngine {
        override fun start() {}
        override fun stop() {}
        override fun release() {}
        override fun noteOn(midi: Int) { log.add("on $midi") }
        override fun noteOff(midi: Int) { log.add("off $midi") }
        override fun allNotesOff() {}
    }
    // White keys are 100 wide: C at x 50, D at 150, E at 250.
    private val view = PianoView(RuntimeEnvironment.getApplication(), engine, LoopRecorder(engine)).apply {
        layout(0, 0, 700, 400)
    }

    /** Sends an event whose pointers, ids 0, 1, ..., stand at the given x, all at y 350. */
    private fun send(action: Int, index: Int, vararg xs: Float) {
        val properties = Array(xs.size) { MotionEvent.PointerProperties().apply { id = it } }
        val coords = Array(xs.size) { MotionEvent.PointerCoords().apply { x = xs[it]; y = 350f } }
        // The pointer index is shifted into the action, so index 1 with ACTION_POINTER_DOWN marks
        // pointer 1 as the new one.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action or (index shl MotionEvent.ACTION_POINTER_INDEX_SHIFT),
            xs.size, properties, coords, 0, 0, 1f, 1f, 0, 0, 0, 0))
    }

    @Test
    fun twoPointersOnOneKeySoundItOnceAndReleaseItWithTheLast() {
        send(MotionEvent.ACTION_DOWN, 0, 50f)
        send(MotionEvent.ACTION_POINTER_DOWN, 1, 50f, 60f)
        send(MotionEvent.ACTION_POINTER_UP, 1, 50f, 60f)
        // Pointer 1's arrival and departure on the same key sent nothing, because pointer 0 still
        // holds it.
        assertEquals(listOf("on 60"), log)
        send(MotionEvent.ACTION_UP, 0, 50f)
        assertEquals(listOf("on 60", "off 60"), log)
    }

    @Test
    fun slidingOntoAnotherKeyReleasesTheOldOne() {
        send(MotionEvent.ACTION_DOWN, 0, 50f)
        send(MotionEvent.ACTION_MOVE, 0, 150f)
        // x 800 lies beyond the 700-wide view, so D is released with no new note.
        send(MotionEvent.ACTION_MOVE, 0, 800f)
        assertEquals(listOf("on 60", "off 60", "on 62", "off 62"), log)
    }

    @Test
    fun cancelReleasesEveryHeldKey() {
        send(MotionEvent.ACTION_DOWN, 0, 50f)
        send(MotionEvent.ACTION_POINTER_DOWN, 1, 50f, 250f)
        send(MotionEvent.ACTION_CANCEL, 0, 50f, 250f)
        // Cancel releases both keys in the order they were pressed.
        assertEquals(listOf("on 60", "on 64", "off 60", "off 64"), log)
    }
}
