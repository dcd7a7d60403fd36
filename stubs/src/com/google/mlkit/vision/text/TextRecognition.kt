// Stand-in for ML Kit text recognition (its native recognizer can't run on the JVM): finds lines of text, not letters.
package com.google.mlkit.vision.text

import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.common.detect
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import java.io.Closeable

object TextRecognition {
    /**
     * The options are dropped, since this recognizer has no settings to take from them.
     */
    fun getClient(options: TextRecognizerOptions) = TextRecognizer()
}

class Text(val text: String, val textBlocks: List<TextBlock>) {
    class TextBlock(val lines: List<Line>)
    class Line(val text: String)
}

/**
 * A line is a band of 8 or more rows (at most 1/8 of the image height), each with 6 or more strong luma
 * steps (> 60) across the upright image, so text turned on its side gives no lines. Its text has one
 * "x" per ink mark: a run of columns with steps inside the band that don't go on above or below it (as a
 * card's edges do); marks further apart than a third of the band height part words. Lines closer than
 * 1.5 line heights form one block. Letters are not read.
 */
class TextRecognizer internal constructor() : Closeable {

    fun process(image: InputImage): Task<Text> = detect {
        fun step(x: Int, y: Int) = y in 0 until image.height && Math.abs(image.luma(x + 1, y) - image.luma(x, y)) > 60
        val inked = BooleanArray(image.height) { y -> (0 until image.width - 1).count { x -> step(x, y) } >= 6 }
        val bands = mutableListOf<IntRange>()
        var y = 0
        while (y < image.height) {
            val start = y
            while (y < image.height && inked[y]) y++
            if (y - start in 8..image.height / 8) bands += start until y
            y++
        }
        val blocks = mutableListOf<MutableList<Pair<IntRange, String>>>()
        for (band in bands) {
            val ink = (0 until image.width - 1).map { x ->
                band.any { step(x, it) } && !step(x, band.first - 1) && !step(x, band.last + 1)
            }
            val line = StringBuilder()
            var gap = -1
            for (x in ink.indices) {
                if (!ink[x]) { if (gap >= 0) gap++; continue }
                if (gap == 0) continue
                if (gap > (band.last - band.first + 1) / 3) line.append(' ')
                line.append('x')
                gap = 0
            }
            val previous = blocks.lastOrNull()?.last()?.first
            if (previous == null || band.first - previous.last > 1.5 * (previous.last - previous.first + 1)) {
                blocks += mutableListOf<Pair<IntRange, String>>()
            }
            blocks.last() += band to line.toString()
        }
        Text(
            blocks.joinToString("\n") { b -> b.joinToString("\n") { it.second } },
            blocks.map { b -> Text.TextBlock(b.map { Text.Line(it.second) }) }
        )
    }

    /**
     * Closing frees nothing here; ML Kit's recognizer releases its native resources on close.
     */
    override fun close() {}
}
