/*
 * Holds the rectangles and MIDI numbers of a seven-white, five-black octave: update lays the keys
 * out for a size, setBaseMidi moves the octave, and findKey turns a touch point into a note.
 */
package com.zendavia.app

import android.graphics.RectF

class KeyLayout {
    /**
     * Semitone offsets from baseMidi; together, the white and black offsets cover all twelve steps
     * of one octave.
     */
    private val whiteBase = intArrayOf(0, 2, 4, 5, 7, 9, 11)
    private val blackBase = intArrayOf(1, 3, 6, 8, 10)

    val whiteMidis = IntArray(7)
    val blackMidis = IntArray(5)

    val whiteKeys = Array(7) { RectF() }
    val blackKeys = Array(5) { RectF() }

    private var baseMidi = 60

    fun update(width: Int, height: Int, blackHeightFactor: Float) {
        if (width <= 0 || height <= 0) return
        updateMidis()
        // For width 700, whites are 100 wide and blacks 60, so the first black spans 70 to 130
        // around its center at 100.
        val whiteWidth = width / 7f
        val blackWidth = whiteWidth * 0.6f
        val blackHeight = height * blackHeightFactor

        for (i in 0 until 7) {
            val left = i * whiteWidth
            whiteKeys[i].set(left, 0f, left + whiteWidth, height.toFloat())
        }

        // Centers sit on the boundaries at 1, 2, 4, 5 and 6 white widths; boundary 3, between
        // offsets 4 and 5, gets no black key.
        val blackCenters = floatArrayOf(
            1 * whiteWidth,
            2 * whiteWidth,
            4 * whiteWidth,
            5 * whiteWidth,
            6 * whiteWidth
        )

        for (i in 0 until 5) {
            val center = blackCenters[i]
            val left = center - blackWidth / 2f
            val right = center + blackWidth / 2f
            blackKeys[i].set(left, 0f, right, blackHeight)
        }
    }

    fun setBaseMidi(midi: Int) {
        baseMidi = midi
        updateMidis()
    }

    fun findKey(x: Float, y: Float): Int {
        // Blacks are tested first because they lie over the top of the whites; -1 means the point
        // is on no key.
        for (i in 0 until 5) {
            if (blackKeys[i].contains(x, y)) {
                return blackMidis[i]
            }
        }
        for (i in 0 until 7) {
            if (whiteKeys[i].contains(x, y)) {
                return whiteMidis[i]
            }
        }
        return -1
    }

    private fun updateMidis() {
        for (i in 0 until 7) {
            whiteMidis[i] = baseMidi + whiteBase[i]
        }
        for (i in 0 until 5) {
            blackMidis[i] = baseMidi + blackBase[i]
        }
    }
}
