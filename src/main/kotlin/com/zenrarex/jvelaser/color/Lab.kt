/*
 * Converts Argb colors to integer Lab values and back, and scores how far apart two Lab colors
 * are. colorToLab raises each channel to a 2.222 power, multiplies the RGB row vector by
 * RGB_TO_XYZ, divides by WHITE and then applies the Lab curve. labToColor runs those steps in
 * reverse using the lazily inverted matrix. Both directions round and clamp, so a round trip may
 * not return the exact input.
 */
package com.zenrarex.jvelaser.color

import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.round

private val RGB_TO_XYZ = arrayOf(
    doubleArrayOf(0.4124564, 0.2126729, 0.0193339), // R
    doubleArrayOf(0.3575761, 0.7151522, 0.1191920), // G
    doubleArrayOf(0.1804375, 0.0721750, 0.9503041)  // B
)
/**
 * Computed once, on first use by labToColor.
 */
private val XYZ_TO_RGB by lazy { RGB_TO_XYZ.invert3x3() }

// white point used to normalize XYZ
private val WHITE = doubleArrayOf(0.95, 1.0, 1.09)

private fun Array<DoubleArray>.invert3x3(): Array<DoubleArray> {
    // Determinant of the 2×2 submatrix at rows r0,r1 and columns c0,c1.
    fun minor(r0: Int, r1: Int, c0: Int, c1: Int) = this[r0][c0] * this[r1][c1] - this[r0][c1] * this[r1][c0]

    // det(A) by expansion along the first row
    val det = this[0][0]*minor(1, 2, 1, 2) - this[0][1]*minor(1, 2, 0, 2) + this[0][2]*minor(1, 2, 0, 1)
    // A⁻¹ === (1/det(A)) ⋅ adjugate(A)

    val cofactor = Array(3) { r ->
        DoubleArray(3) { c ->
            val r0 = (r + 1) % 3
            val r1 = (r + 2) % 3
            val c0 = (c + 1) % 3
            val c1 = (c + 2) % 3
            // -1^(r+c)
            val sign = if ((r + c) % 2 == 0) 1.0 else -1.0
            // Sorting the cyclic indices (for example r=1 gives rows 2,0, sorted to 0,2) yields
            // the standard minor, so the checkerboard sign alone gives the cofactor.
            sign * minor(min(r0, r1), max(r0, r1), min(c0, c1), max(c0, c1))
        }
    }

    // adjugate === transpose of 'cofactor' matrix
    return Array(3) { r ->
        DoubleArray(3) { c -> cofactor[c][r] / det }
    }
}

private fun Int.clampTo(min: Int, max: Int) = coerceIn(min, max)

fun colorToLab(color: Argb): LabColor {
    // remap into 0.0..1.0 range with gamma(1/0.45)
    val linear = DoubleArray(3) { i ->
        val channel = when (i) {
            0 -> color.r
            1 -> color.g
            else -> color.b
        }
        (channel / 255.0).pow(2.2222222222222223)
    }

    // XYZ
    val xyz = DoubleArray(3) { col -> // 0==X,1==Y,2==Z
        (0..2).fold(0.0) { acc, row -> // 0==R,1==G,2==B
            acc + linear[row] * RGB_TO_XYZ[row][col]
        } / WHITE[col] // normalized by white point
    }

    // The cutoff equals (6/29)³, matching the 6/29 test in labToColor's cube, so both directions
    // switch between the cube root and the linear segment at the same point.
    val f = xyz.map { t ->
        if (t >= 0.008856451679035631) t.pow(1/3.0)
        else t * 841.0 / 108.0 + 4/29.0
    }

    // White (255,255,255) gives Y≈1 and f≈1, so L=100; L is clamped to 0..100 and a, b to
    // -128..127.
    val l = round(116*f[1]-16).toInt().clampTo(0, 100)
    val a = round(500*(f[0]-f[1])).toInt().clampTo(-128, 127)
    val b = round(200*(f[1]-f[2])).toInt().clampTo(-128, 127)

    return LabColor(l, a, b)
}

fun labToColor(lab: LabColor): Argb {
    fun cube(x: Double) =
        if (x >= (6/29.0)) x*x*x
        else (108/841.0)*(x - (4/29.0))

    val luma = (lab.l + 16)/116.0
    val f = doubleArrayOf(
        luma + lab.a/500.0,
        luma,
        luma - lab.b/200.0,
    )

    // XYZ
    val xyz = DoubleArray(3) { c -> // 0==X,1==Y,2==Z
        WHITE[c] * cube(f[c])
    }

    // RGB
    val linear = DoubleArray(3) { col -> // 0==R,1==G,2==B
        (0..2).fold(0.0) { acc, row -> // 0==X,1==Y,2==Z
            acc + xyz[row] * XYZ_TO_RGB[row][col]
        }
    }

    // The 0.45 power undoes colorToLab's 2.222 power; non-positive values become 0.
    val channels = linear.map { v ->
        if (v > 0.0) round(255 * v.pow(0.45)).toInt().clampTo(0, 255) else 0
    }
    return Argb.of(channels[0], channels[1], channels[2])
}

fun colorsDistance(left: LabColor, right: LabColor): Int {
    val dl = left.l - right.l
    // Integer division truncates toward zero: L 50 vs 40, a 10 vs 0 and equal b give 100+3²=109.
    val da = (left.a - right.a) / 3
    val db = (left.b - right.b) / 3
    return dl * dl + da * da + db * db
}

fun colorsDistance(left: LabColor, countLeft: Int, right: LabColor, countRight: Int): Int {
    // Each component is divided by its count before differencing, so both counts must be nonzero.
    val dl = left.l / countLeft - right.l / countRight
    val da = (left.a / countLeft - right.a / countRight) / 3
    val db = (left.b / countLeft - right.b / countRight) / 3
    return dl * dl + da * da + db * db
}
