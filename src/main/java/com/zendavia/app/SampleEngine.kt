/*
 * Plays piano notes through a SoundPool from WAV samples in the app assets. start builds the pool
 * once and loads one sample per note from MIDI 21 to 108, counting the files that open and those
 * that fail. A load listener marks the engine ready once as many loads have completed as were
 * started. noteOn restarts that note's stream and allNotesOff stops every stream still tracked.
 * release frees the pool and resets all counts, so start can build it again.
 */
package com.zendavia.app

import android.content.Context
import android.media.AudioAttributes
import android.media.SoundPool
import android.util.Log

class SampleEngine(private val context: Context) : PianoEngine {
    private var soundPool: SoundPool? = null
    /**
     * Indexed by MIDI note; 0 stands for no sample or no stream.
     */
    private val soundIds = IntArray(128)
    private val streamIds = IntArray(128)
    private var expectedLoads = 0
    private var loadedCount = 0
    private var missingCount = 0
    private var loaded = false
    private var loggedLoads = false

    override fun start() {
        if (soundPool != null) return
        val attrs = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_GAME)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()
        soundPool = SoundPool.Builder().setMaxStreams(20).setAudioAttributes(attrs).build()
        soundPool?.setOnLoadCompleteListener { _, _, _ ->
            loadedCount += 1
            // Until every opened file has reported in, loaded stays false and noteOn plays
            // nothing.
            if (loadedCount >= expectedLoads) {
                loaded = true
                if (!loggedLoads) {
                    Log.i(TAG, "Loaded $loadedCount samples, missing $missingCount")
                    loggedLoads = true
                }
            }
        }
        loadSamples()
    }

    override fun stop() {
        allNotesOff()
    }

    override fun release() {
        soundPool?.release()
        soundPool = null
        loaded = false
        expectedLoads = 0
        loadedCount = 0
        missingCount = 0
        loggedLoads = false
        for (i in soundIds.indices) {
            soundIds[i] = 0
            streamIds[i] = 0
        }
    }

    override fun noteOn(midi: Int) {
        if (midi !in 0..127) return
        val pool = soundPool ?: return
        val sampleId = soundIds[midi]
        if (sampleId == 0 || !loaded) return
        val previous = streamIds[midi]
        // Stopping the note's last stream first makes a repeated note restart rather than layer
        // over itself.
        if (previous != 0) {
            pool.stop(previous)
        }
        // The arguments are full left and right volume, priority 1, no looping and normal rate.
        streamIds[midi] = pool.play(sampleId, 1f, 1f, 1, 0, 1f)
    }

    override fun noteOff(midi: Int) {
        // Notes are not stopped on release.
    }

    override fun allNotesOff() {
        val pool = soundPool ?: return
        for (i in streamIds.indices) {
            val stream = streamIds[i]
            if (stream != 0) {
                pool.stop(stream)
                streamIds[i] = 0
            }
        }
    }

    private fun loadSamples() {
        val pool = soundPool ?: return
        val assetManager = context.assets
        expectedLoads = 0
        loadedCount = 0
        loaded = false
        missingCount = 0
        loggedLoads = false
        for (midi in 21..108) {
            val name = midiToFlatName(midi)
            // Mapped names load another note's file instead: MIDI 21 becomes A0 and reads the A1
            // file.
            val fileName = SUBSTITUTIONS[name] ?: name
            val path = "piano/Piano.mf.$fileName.wav"
            try {
                assetManager.openFd(path).use { afd -> soundIds[midi] = pool.load(afd, 1) }
                expectedLoads += 1
            } catch (e: Exception) {
                missingCount += 1
            }
        }
        if (expectedLoads == 0) {
            loaded = false
        }
    }

    private fun midiToFlatName(midi: Int): String {
        val names = arrayOf("C", "Db", "D", "Eb", "E", "F", "Gb", "G", "Ab", "A", "Bb", "B")
        val name = names[midi % 12]
        // MIDI 60 gives index 0 and octave 4, so C4; MIDI 21 gives A0.
        val octave = midi / 12 - 1
        return "$name$octave"
    }

    companion object {
        private const val TAG = "SampleEngine"
        private const val DEBUG_LOGS = false
        private val SUBSTITUTIONS = mapOf(
            "A0" to "A1",
            "Bb0" to "Bb1",
            "Gb7" to "Gb6"
        )
    }
}
