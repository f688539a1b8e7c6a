/*
 * Draws a one-octave keyboard from a KeyLayout and turns multi-touch input into note-on and
 * note-off calls on a PianoEngine and a LoopRecorder. Each pointer id maps to the note under it. A
 * count per note lets several fingers hold one key, while only the first press and the last
 * release reach the engine and the recorder. Keys have no size until onSizeChanged runs, and the
 * setters for base note, octave and layer count either lay the keys out again or repaint them. The
 * engine comes through the first constructor or later through setEngine; until then, touches only
 * change what is drawn.
 */
package com.zendavia.app

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.util.SparseIntArray
import android.view.MotionEvent
import android.view.View

class PianoView : View {

    private val keyLayout = KeyLayout()
    /**
     * Maps each pointer id to the MIDI note that pointer holds; a pointer that is on no key has no
     * entry.
     */
    private val pointerToMidi = SparseIntArray()
    /**
     * Number of pointers holding each MIDI note from 0 to 127; any count above zero draws the key
     * as pressed.
     */
    private val pressedCounts = IntArray(128)

    private var baseMidi = 60
    private var blackHeightFactor = 0.6f
    private var labelScale = 1.0f

    private val whitePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = Color.WHITE
    }
    private val blackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = Color.BLACK
    }
    private val whitePressedPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = Color.rgb(200, 220, 255)
    }
    private val blackPressedPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = Color.rgb(40, 40, 40)
    }
    private val outlinePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = Color.BLACK
        strokeWidth = 2f
    }
    private val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.BLACK
        textAlign = Paint.Align.CENTER
        textSize = 28f
    }
    private val blackLabelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        textAlign = Paint.Align.CENTER
        textSize = 22f
    }

    private val whiteLabels = arrayOf("C", "D", "E", "F", "G", "A", "B")
    private val blackLabels = arrayOf("C#", "D#", "F#", "G#", "A#")

    private var synth: PianoEngine? = null
    private var loopRecorder: LoopRecorder? = null

    constructor(context: Context, synth: PianoEngine, loopRecorder: LoopRecorder) : super(context) {
        this.synth = synth
        this.loopRecorder = loopRecorder
    }

    /**
     * Built from XML, this view has no engine until setEngine is called, and pressKey skips the
     * engine calls while synth and loopRecorder are null.
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    fun setEngine(synth: PianoEngine, loopRecorder: LoopRecorder) {
        this.synth = synth
        this.loopRecorder = loopRecorder
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        keyLayout.setBaseMidi(baseMidi)
        keyLayout.update(w, h, blackHeightFactor)
        // Label sizes follow the view height: at 500 px and labelScale 1, white labels are 40 and
        // black labels 30.
        labelPaint.textSize = h * 0.08f * labelScale
        blackLabelPaint.textSize = h * 0.06f * labelScale
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Whites are drawn before blacks so the shorter black keys paint over them.
        for (i in 0 until 7) {
            val midi = keyLayout.whiteMidis[i]
            val rect = keyLayout.whiteKeys[i]
            val paint = if (pressedCounts[midi] > 0) whitePressedPaint else whitePaint
            canvas.drawRect(rect, paint)
            canvas.drawRect(rect, outlinePaint)
            val x = rect.centerX()
            val y = rect.bottom - rect.height() * 0.08f
            canvas.drawText(whiteLabels[i], x, y, labelPaint)
        }

        for (i in 0 until 5) {
            val midi = keyLayout.blackMidis[i]
            val rect = keyLayout.blackKeys[i]
            val paint = if (pressedCounts[midi] > 0) blackPressedPaint else blackPaint
            canvas.drawRect(rect, paint)
            val x = rect.centerX()
            val y = rect.bottom - rect.height() * 0.12f
            canvas.drawText(blackLabels[i], x, y, blackLabelPaint)
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> {
                val index = event.actionIndex
                val pointerId = event.getPointerId(index)
                val midi = keyLayout.findKey(event.getX(index), event.getY(index))
                // A touch that lands on no key is not tracked, but a later ACTION_MOVE can still
                // pick that pointer up once it reaches a key.
                if (midi != -1) {
                    pointerToMidi.put(pointerId, midi)
                    pressKey(midi)
                }
                invalidate()
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                var changed = false
                for (i in 0 until event.pointerCount) {
                    val pointerId = event.getPointerId(i)
                    // Each move checks every pointer, so sliding a finger across keys releases the
                    // old note before sounding the new one.
                    val prevMidi = pointerToMidi.get(pointerId, -1)
                    val midi = keyLayout.findKey(event.getX(i), event.getY(i))
                    if (midi != prevMidi) {
                        if (prevMidi != -1) {
                            releaseKey(prevMidi)
                        }
                        if (midi != -1) {
                            pressKey(midi)
                            pointerToMidi.put(pointerId, midi)
                        } else {
                            pointerToMidi.delete(pointerId)
                        }
                        changed = true
                    }
                }
                if (changed) {
                    invalidate()
                }
                return true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP, MotionEvent.ACTION_CANCEL -> {
                val index = event.actionIndex
                val pointerId = event.getPointerId(index)
                val prevMidi = pointerToMidi.get(pointerId, -1)
                if (prevMidi != -1) {
                    releaseKey(prevMidi)
                    pointerToMidi.delete(pointerId)
                }
                // ACTION_CANCEL also releases the notes held by every other tracked pointer, since
                // no further up events follow for them.
                if (event.actionMasked == MotionEvent.ACTION_CANCEL) {
                    releaseAllPointers()
                }
                invalidate()
                return true
            }
        }
        return super.onTouchEvent(event)
    }

    private fun pressKey(midi: Int) {
        // Notes outside 0 to 127 are ignored, which keeps the pressedCounts index in range.
        if (midi < 0 || midi >= pressedCounts.size) return
        val before = pressedCounts[midi]
        pressedCounts[midi] = before + 1
        // Only the step from 0 to 1 sounds the note, so a second finger on a held key raises the
        // count but adds nothing to the sound or the recording.
        if (before == 0) {
            synth?.noteOn(midi)
            loopRecorder?.onNoteOn(midi)
        }
    }

    private fun releaseKey(midi: Int) {
        if (midi < 0 || midi >= pressedCounts.size) return
        val before = pressedCounts[midi]
        if (before > 0) {
            pressedCounts[midi] = before - 1
            // Only the last pointer to leave a note releases it, as the first one sounded it.
            if (before == 1) {
                synth?.noteOff(midi)
                loopRecorder?.onNoteOff(midi)
            }
        }
    }

    private fun releaseAllPointers() {
        // Releasing through releaseKey lowers a count by one per pointer, so a note held by two
        // pointers reaches zero only after both are released.
        for (i in 0 until pointerToMidi.size()) {
            val midi = pointerToMidi.valueAt(i)
            if (midi != -1) {
                releaseKey(midi)
            }
        }
        pointerToMidi.clear()
    }

    fun setOctaveOffset(offset: Int) {
        // Offset 0 keeps middle C at 60; offset -1 gives 48 and offset 1 gives 72.
        baseMidi = 60 + offset * 12
        keyLayout.setBaseMidi(baseMidi)
        invalidate()
    }

    fun setBaseMidi(midi: Int) {
        baseMidi = midi
        keyLayout.setBaseMidi(baseMidi)
        invalidate()
    }

    fun setLayerCount(layerCount: Int) {
        // Layer counts other than 2 and 3 fall back to the default black height of 0.6 and label
        // scale of 1.
        blackHeightFactor = when (layerCount) {
            2 -> 0.5f
            3 -> 0.45f
            else -> 0.6f
        }
        labelScale = when (layerCount) {
            2 -> 0.85f
            3 -> 0.75f
            else -> 1.0f
        }
        labelPaint.textSize = height * 0.08f * labelScale
        blackLabelPaint.textSize = height * 0.06f * labelScale
        // Before layout, width and height are 0 and update does nothing; onSizeChanged applies
        // blackHeightFactor and labelScale later.
        keyLayout.update(width, height, blackHeightFactor)
        invalidate()
    }

    /**
     * Sets each paint's color and the background, then repaints; sizes and layout stay as they
     * are.
     */
    fun applyTheme(
        whiteKey: Int,
        blackKey: Int,
        whitePressed: Int,
        blackPressed: Int,
        outline: Int,
        label: Int,
        blackLabel: Int,
        background: Int
    ) {
        whitePaint.color = whiteKey
        blackPaint.color = blackKey
        whitePressedPaint.color = whitePressed
        blackPressedPaint.color = blackPressed
        outlinePaint.color = outline
        labelPaint.color = label
        blackLabelPaint.color = blackLabel
        setBackgroundColor(background)
        invalidate()
    }

    companion object {
        private const val DEBUG_LOGS = false
        private const val TAG = "PianoView"
    }
}
