/*
 * Records note-on and note-off events with their time since recording began, and replays them in a
 * loop through a PianoEngine on a background thread. startRecording clears the list and starts the
 * clock, and onNoteOn and onNoteOff add events only while recording. stopRecording fixes the loop
 * length at the last event's time. startPlayback replays the list on each pass, and stopPlayback
 * ends the thread and silences the engine.
 */
package com.zendavia.app

import android.os.SystemClock

class LoopRecorder(private val synth: PianoEngine) {
    private data class NoteEvent(val timeMs: Long, val midi: Int, val on: Boolean)

    private val events = ArrayList<NoteEvent>(256)
    private var recordStartMs = 0L
    private var loopLengthMs = 0L

    private var recording = false
    @Volatile private var playing = false
    // Each startPlayback gets a new number, so a thread left from an earlier playback ends.
    @Volatile private var playbackRun = 0
    private var playbackThread: Thread? = null

    fun startRecording() {
        recording = true
        events.clear()
        recordStartMs = SystemClock.uptimeMillis()
        loopLengthMs = 0L
    }

    fun stopRecording() {
        if (!recording) return
        recording = false
        if (events.isNotEmpty()) {
            // The loop ends at the last event, so a single event at 0 ms would give a length of
            // zero; maxOf keeps the length at least 1 ms.
            loopLengthMs = maxOf(1L, events[events.size - 1].timeMs)
        }
    }

    fun startPlayback() {
        if (playing) return
        if (events.isEmpty()) return
        // Covers playback started while still recording, when stopRecording has not yet set the
        // length.
        if (loopLengthMs <= 0L) {
            loopLengthMs = maxOf(1L, events[events.size - 1].timeMs)
        }
        playing = true
        val run = ++playbackRun
        playbackThread = Thread {
            while (playing && run == playbackRun) {
                // Every target is measured from base, the start of this pass, so one late event
                // does not push back the ones after it.
                val base = SystemClock.uptimeMillis()
                var i = 0
                while (i < events.size && playing && run == playbackRun) {
                    val event = events[i]
                    val target = base + event.timeMs
                    val wait = target - SystemClock.uptimeMillis()
                    if (wait > 0L) {
                        SystemClock.sleep(wait)
                    }
                    // Checked again after the sleep, since stopPlayback may have run while the
                    // thread slept.
                    if (!playing || run != playbackRun) break
                    if (event.on) {
                        synth.noteOn(event.midi)
                    } else {
                        synth.noteOff(event.midi)
                    }
                    i++
                }
                val loopTarget = base + loopLengthMs
                val waitLoop = loopTarget - SystemClock.uptimeMillis()
                if (waitLoop > 0L) {
                    SystemClock.sleep(waitLoop)
                }
            }
        }.also { it.start() }
    }

    fun stopPlayback() {
        playing = false
        // Waits at most 200 ms for the thread, then silences the engine whether or not the thread
        // has ended.
        playbackThread?.join(200)
        playbackThread = null
        synth.allNotesOff()
    }

    fun isRecording(): Boolean = recording
    fun isPlaying(): Boolean = playing

    fun onNoteOn(midi: Int) {
        if (!recording) return
        val now = SystemClock.uptimeMillis() - recordStartMs
        events.add(NoteEvent(now, midi, true))
    }

    fun onNoteOff(midi: Int) {
        if (!recording) return
        val now = SystemClock.uptimeMillis() - recordStartMs
        events.add(NoteEvent(now, midi, false))
    }
}
