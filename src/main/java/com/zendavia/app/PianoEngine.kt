/*
 * Sound engine contract used by the view and the loop recorder.
 */
package com.zendavia.app

interface PianoEngine {
    fun start()
    fun stop()
    fun release()
    fun noteOn(midi: Int)
    fun noteOff(midi: Int)
    fun allNotesOff()
}
