/*
 * Hosts a stack of piano keyboards that share one SampleEngine and one LoopRecorder, with buttons
 * for octave, recording, stopping and looping, and an options dialog. The keyboard from the layout
 * is layer 0, and setLayers inflates or drops the layers above it. Every change of layers or
 * octave goes through setOctave, so each layer stays one octave above the one below. The engine is
 * started in onStart, stopped in onStop and released in onDestroy, so it can start again after a
 * stop. After each recorder change, showLoopState sets the Rec and Loop buttons to match the
 * recorder.
 */
package com.zendavia.app

import android.app.Activity
import android.app.AlertDialog
import android.graphics.Color
import android.os.Bundle
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

class MainActivity : Activity() {
    /**
     * Created in onCreate and shared by every layer, so all keyboards play and record through the
     * same pair.
     */
    private lateinit var engine: SampleEngine
    private lateinit var loopRecorder: LoopRecorder
    private lateinit var layersContainer: ViewGroup
    private lateinit var txtOctave: TextView
    private lateinit var btnRec: Button
    private lateinit var btnLoop: Button

    /**
     * layers[0] is pianoView; each further layer plays one octave above the one before it.
     */
    private val layers = ArrayList<PianoView>()
    /**
     * Octaves of the first layer from MIDI 60 (C4).
     */
    private var octaveOffset = 0

    /**
     * White, black, pressed white, pressed black, outline, label, black label and background: the
     * view's own colours, then a set from R.color.
     */
    private val keyColourSets = listOf<(PianoView) -> Unit>(
        {
            it.applyTheme(
                Color.WHITE, Color.BLACK, Color.rgb(200, 220, 255), Color.rgb(40, 40, 40),
                Color.BLACK, Color.BLACK, Color.WHITE, Color.TRANSPARENT
            )
        },
        {
            it.applyTheme(
                getColor(R.color.white), getColor(R.color.purple_700),
                getColor(R.color.purple_200), getColor(R.color.teal_700),
                getColor(R.color.purple_500), getColor(R.color.black),
                getColor(R.color.white), getColor(R.color.teal_200)
            )
        }
    )
    /**
     * Applied to each layer that setLayers adds, and replaced from the options dialog.
     */
    private var keyColours = keyColourSets[0]

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        engine = SampleEngine(this)
        loopRecorder = LoopRecorder(engine)
        layersContainer = requireViewById(R.id.layersContainer)
        txtOctave = requireViewById(R.id.txtOctave)
        btnRec = requireViewById(R.id.btnRec)
        btnLoop = requireViewById(R.id.btnLoop)
        val pianoView = requireViewById<PianoView>(R.id.pianoView)
        // Only the keyboard from the layout is wired here; setLayers passes the engine and
        // recorder to later layers through the constructor.
        pianoView.setEngine(engine, loopRecorder)
        layers.add(pianoView)
        // Sets layer 0's octave and shows C4 before any button is pressed.
        setOctave(0)

        requireViewById<Button>(R.id.btnExit).setOnClickListener { finish() }
        requireViewById<Button>(R.id.btnOctDown).setOnClickListener { setOctave(octaveOffset - 1) }
        requireViewById<Button>(R.id.btnOctUp).setOnClickListener { setOctave(octaveOffset + 1) }
        requireViewById<Button>(R.id.btnOptions).setOnClickListener { showOptions() }
        btnRec.setOnClickListener {
            // The playback thread reads the events that startRecording clears.
            loopRecorder.stopPlayback()
            loopRecorder.startRecording()
            showLoopState()
        }
        requireViewById<Button>(R.id.btnStop).setOnClickListener {
            loopRecorder.stopRecording()
            loopRecorder.stopPlayback()
            showLoopState()
        }
        btnLoop.setOnClickListener {
            // Recording ends before playback starts, so the recorder never records and plays at
            // once.
            loopRecorder.stopRecording()
            loopRecorder.startPlayback()
            showLoopState()
        }
    }

    override fun onStart() {
        super.onStart()
        engine.start()
    }

    override fun onStop() {
        // Playback ends before the engine stops, and showLoopState then clears the Loop button's
        // activated look.
        loopRecorder.stopPlayback()
        engine.stop()
        showLoopState()
        super.onStop()
    }

    override fun onDestroy() {
        engine.release()
        super.onDestroy()
    }

    private fun setOctave(offset: Int) {
        // The first layer's C stays at MIDI 0 or above and the top layer's B at 127 or below.
        octaveOffset = offset.coerceIn(-5, 5 - layers.size)
        layers.forEachIndexed { i, layer -> layer.setOctaveOffset(octaveOffset + i) }
        // The octave number counts from C4 at MIDI 60, so an offset of -5 shows C-1.
        txtOctave.text = "C${4 + octaveOffset}"
    }

    private fun setLayers(count: Int) {
        while (layers.size > count) {
            layers.removeAt(layers.size - 1)
            // The top layer is last in layers and child 0 of the container, so both ends go
            // together. The dialog passes a count of at least 1, so layers[0] stays.
            layersContainer.removeViewAt(0)
        }
        while (layers.size < count) {
            // Inflated without attaching, so that addView below can place it at index 0.
            val layer = layoutInflater.inflate(R.layout.view_layer, layersContainer, false)
            val piano = PianoView(this, engine, loopRecorder)
            keyColours(piano)
            layer.requireViewById<ViewGroup>(R.id.layerRoot).addView(piano)
            // Higher layers stack above the ones below them.
            layersContainer.addView(layer, 0)
            layers.add(piano)
        }
        for (layer in layers) {
            layer.setLayerCount(count)
        }
        // Clamps the offset again, because its upper bound depends on the new layer count.
        setOctave(octaveOffset)
    }

    private fun showOptions() {
        // Indices 0 to 2 choose 1 to 3 layers, and indices 3 and 4 choose a colour set.
        val items = arrayOf("1 layer", "2 layers", "3 layers", "Plain keys", "Purple keys")
        AlertDialog.Builder(this)
            .setItems(items) { _, which ->
                if (which < 3) {
                    setLayers(which + 1)
                } else {
                    // Items 3 and 4 pick colour sets 0 and 1. The set is also kept for layers
                    // added later.
                    keyColours = keyColourSets[which - 3]
                    layers.forEach(keyColours)
                }
            }
            .show()
    }

    private fun showLoopState() {
        btnRec.isActivated = loopRecorder.isRecording()
        btnLoop.isActivated = loopRecorder.isPlaying()
    }
}
