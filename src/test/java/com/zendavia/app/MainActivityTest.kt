/*
 * Drives MainActivity through Robolectric, with AssetSoundPool counting how often each note name's
 * sample is played. The helpers touch keys at given points and choose dialog items. They also find
 * a layer's keyboard in the container and record the colours a view draws. JUnit makes a new
 * instance for each test, so every test builds and starts its own activity through the property
 * initialisers.
 */
package com.zendavia.app

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [AssetSoundPool::class])
class MainActivityTest {
    /**
     * setup() runs the activity through create, start and resume, so onStart has already started
     * the engine.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()
    private val pianoView = activity.requireViewById<PianoView>(R.id.pianoView)
    private val txtOctave = activity.requireViewById<TextView>(R.id.txtOctave)
    private val btnRec = activity.requireViewById<View>(R.id.btnRec)
    private val btnLoop = activity.requireViewById<View>(R.id.btnLoop)

    private fun played(name: String) = AssetSoundPool.played(activity.assets, name)

    private fun touch(view: View, action: Int, x: Float, y: Float) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))
    }

    /** Taps the first white key, C, near its bottom. */
    private fun tapC(view: View) {
        // x 5 falls inside the first white key, and y 5 pixels above the bottom edge.
        touch(view, MotionEvent.ACTION_DOWN, 5f, view.height - 5f)
        touch(view, MotionEvent.ACTION_UP, 5f, view.height - 5f)
    }

    private fun click(id: Int, times: Int = 1) = repeat(times) {
        activity.requireViewById<View>(id).performClick()
    }

    private fun pickOption(index: Int) {
        click(R.id.btnOptions)
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index)
        // Lets work posted to the main looper during the click run before the test reads the
        // views.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The keyboard of a layer, 0 being the lowest. */
    private fun keyboard(layer: Int): PianoView {
        val container = activity.requireViewById<ViewGroup>(R.id.layersContainer)
        // Layers are added at index 0, so layer 0 is the last child. With three layers, layer 2 is
        // child 0.
        val child = container.getChildAt(container.childCount - 1 - layer)
        // A child is either the keyboard itself or a wrapper whose first child is the keyboard.
        return child as? PianoView ?: (child as ViewGroup).getChildAt(0) as PianoView
    }

    /** The colours of the keys and outlines that a view draws, in order. */
    private fun drawnColours(view: View): List<Int> {
        val colours = ArrayList<Int>()
        // Records the paint colour of every drawRect(RectF, Paint) call and ignores all other
        // drawing.
        view.draw(object : Canvas() {
            override fun drawRect(rect: RectF, paint: Paint) {
                colours.add(paint.color)
            }
        })
        return colours
    }

    @Test
    fun startShowsKeyboardAndControlBar() {
        assertTrue(pianoView.isShown && pianoView.width > 0 && pianoView.height > 0)
        assertEquals(8, activity.requireViewById<ViewGroup>(R.id.controlsContainer).childCount)
        assertEquals("C4", txtOctave.text.toString())
    }

    @Test
    fun touchingKeysPlaysTheirSamples() {
        // A press at y -5 lies above the view, so it plays nothing.
        touch(pianoView, MotionEvent.ACTION_DOWN, 5f, -5f)
        assertEquals(0, AssetSoundPool.playedAll(activity.assets))
        tapC(pianoView)
        // The top of the boundary between C and D lies on the black key Db.
        touch(pianoView, MotionEvent.ACTION_DOWN, pianoView.width / 7f, 5f)
        // The tap plays C4 once and the press at the top plays Db4 once, so two in all.
        assertEquals(listOf(1, 1, 2), listOf(played("C4"), played("Db4"), AssetSoundPool.playedAll(activity.assets)))
    }

    @Test
    fun octaveButtonsMoveTheKeyboard() {
        click(R.id.btnOctUp)
        assertEquals("C5", txtOctave.text.toString())
        tapC(pianoView)
        // Two presses take the offset from 1 to -1, which shows C3.
        click(R.id.btnOctDown, 2)
        assertEquals("C3", txtOctave.text.toString())
        tapC(pianoView)
        assertEquals(listOf(1, 1), listOf(played("C5"), played("C3")))
    }

    @Test
    fun octaveKeepsEveryLayerInsideMidiRange() {
        // Ten presses stop at offset 4 (C8) with one layer. Three layers clamp it to 2 (C6), and
        // the top layer at offset 4 still plays C8. Twenty presses down stop at -5 (C-1).
        click(R.id.btnOctUp, 10)
        assertEquals("C8", txtOctave.text.toString())
        pickOption(2)
        assertEquals("C6", txtOctave.text.toString())
        tapC(keyboard(2))
        assertEquals(1, played("C8"))
        click(R.id.btnOctDown, 20)
        assertEquals("C-1", txtOctave.text.toString())
    }

    @Test
    fun optionsSetLayersAnOctaveApart() {
        pickOption(1)
        assertEquals(2, activity.requireViewById<ViewGroup>(R.id.layersContainer).childCount)
        tapC(keyboard(0))
        tapC(keyboard(1))
        assertEquals(listOf(1, 1), listOf(played("C4"), played("C5")))
        // Going back to one layer removes the added layer view from the container.
        pickOption(0)
        assertEquals(1, activity.requireViewById<ViewGroup>(R.id.layersContainer).childCount)
    }

    @Test
    fun optionsSetKeyColours() {
        val colour = { id: Int -> activity.getColor(id) }
        pickOption(1)
        pickOption(4)
        // Holding C draws it in the pressed colour: first the pressed C and its outline, then six
        // white keys with outlines, then five black keys.
        touch(pianoView, MotionEvent.ACTION_DOWN, 5f, pianoView.height - 5f)
        val keys = List(6) { listOf(colour(R.color.white), colour(R.color.purple_500)) }.flatten() +
            List(5) { colour(R.color.purple_700) }
        assertEquals(listOf(colour(R.color.purple_200), colour(R.color.purple_500)) + keys,
            drawnColours(pianoView))
        assertEquals(listOf(colour(R.color.white), colour(R.color.purple_500)) + keys,
            drawnColours(keyboard(1)))
        pickOption(3)
        val plain = drawnColours(pianoView)
        // The plain set draws pressed C in light blue with a black outline, then a white key. The
        // last rectangle is a black key.
        assertEquals(listOf(Color.rgb(200, 220, 255), Color.BLACK, Color.WHITE), plain.take(3))
        assertEquals(Color.BLACK, plain.last())
    }

    @Test
    fun loopPlaysTheRecordingAgain() {
        click(R.id.btnRec)
        assertTrue(btnRec.isActivated)
        tapC(keyboard(0))
        click(R.id.btnLoop)
        assertEquals(listOf(false, true), listOf(btnRec.isActivated, btnLoop.isActivated))
        // Gives the playback thread time to repeat the recording, so C4 is counted more than once.
        Thread.sleep(200)
        click(R.id.btnStop)
        assertFalse(btnLoop.isActivated)
        assertTrue(played("C4") > 1)
    }

    @Test
    fun loopNeedsARecordingAndRecStopsPlayback() {
        click(R.id.btnLoop)
        assertFalse(btnLoop.isActivated)
        click(R.id.btnRec)
        tapC(pianoView)
        click(R.id.btnLoop)
        click(R.id.btnRec)
        assertEquals(listOf(true, false), listOf(btnRec.isActivated, btnLoop.isActivated))
        val count = played("C4")
        Thread.sleep(50)
        // Rec stopped the loop, so the count does not change over the wait.
        assertEquals(count, played("C4"))
        click(R.id.btnStop)
        // The take started by the second Rec held no notes, so Loop stays inactive.
        click(R.id.btnLoop)
        assertEquals(listOf(false, false), listOf(btnRec.isActivated, btnLoop.isActivated))
    }

    @Test
    fun exitFinishesAndTheEngineEndsWithTheActivity() {
        click(R.id.btnRec)
        tapC(pianoView)
        click(R.id.btnLoop)
        click(R.id.btnExit)
        assertTrue(activity.isFinishing)
        // Pausing and stopping runs onStop, which ends playback and clears the Loop button.
        controller.pause().stop()
        assertFalse(btnLoop.isActivated)
        controller.destroy()
        val count = played("C4")
        // After onDestroy has released the engine, a tap adds no plays.
        tapC(pianoView)
        assertEquals(count, played("C4"))
    }
}
