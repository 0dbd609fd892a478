package com.zenrarex.jvelaser.io.stl

import com.zenrarex.jvelaser.color.Argb

/**
 * Fixed table of 100 slab heights, stored in hundredths of a millimetre with
 * non-uniform spacing (denser near zero), and 15 level colours.
 */
object StlLevelTable {
    /**
     * Must stay ascending, because heightIndexFor picks the nearest height by scanning
     * neighbouring pairs in order.
     */
    private val heightsHundredthsOfMm = intArrayOf(
        0, 10, 20, 30, 40, 50, 60, 70, 80, 90,
        100, 110, 120, 130, 150, 160, 180, 200, 220, 250,
        270, 300, 330, 370, 400, 450, 500, 550, 600, 650,
        750, 800, 900, 1000, 1100, 1200, 1300, 1500, 1600, 1800,
        2000, 2200, 2500, 2700, 3000, 3300, 3700, 4000, 4500, 5000,
        5500, 6000, 6700, 7400, 8000, 9000, 10000, 11000, 12000, 13500,
        15000, 16500, 18000, 20000, 22000, 24500, 27000, 30000, 33000, 36500,
        40000, 45000, 50000, 55000, 60000, 66000, 73000, 81000, 90000, 100000,
        110000, 120000, 135000, 150000, 165000, 180000, 200000, 220000, 245000, 270000,
        300000, 330000, 365000, 400000, 450000, 500000, 550000, 600000, 650000, 750000,
    )

    /** Slab heights in mm, converted from hundredths of a millimetre by dividing by 100. */
    val heightsMm: DoubleArray = DoubleArray(heightsHundredthsOfMm.size) { heightsHundredthsOfMm[it] / 100.0 }

    val colors: List<Argb> = listOf(
        Argb.of(239, 48, 48), // Red
        Argb.of(239, 239, 48), // Yellow
        Argb.of(48, 239, 48), // Green
        Argb.of(48, 239, 239), // Cyan
        Argb.of(239, 48, 239), // Magenta
        Argb.of(48, 48, 239), // Blue
        Argb.of(144, 144, 144), // Grey
        Argb.of(191, 0, 0),
        Argb.of(191, 111, 0),
        Argb.of(0, 191, 0),
        Argb.of(0, 191, 191),
        Argb.of(191, 0, 191),
        Argb.of(0, 0, 191),
        Argb.of(191, 191, 0),
        Argb.of(207, 207, 207),
    )

    /** The first boundary `b` with
     * `heightMm * 2 < heightsMm[b] + heightsMm[b + 1]`, else the last index. */
    fun heightIndexFor(heightMm: Double): Int {
        for (b in 0 until heightsMm.size - 1) {
            // Compares against the midpoint of two neighbouring heights without dividing, so the
            // nearest slab wins and an exact midpoint goes to the higher one. For 1.42 mm, 2.84 is
            // not below 1.30 + 1.50, so it gives 14 (1.50 mm); 1.38 gives 13.
            if (heightMm * 2 < heightsMm[b] + heightsMm[b + 1]) return b
        }
        // Only heights at or above 7000 mm, the midpoint of the last two slabs, reach this line.
        // Negative heights return 0.
        return heightsMm.size - 1
    }
}
