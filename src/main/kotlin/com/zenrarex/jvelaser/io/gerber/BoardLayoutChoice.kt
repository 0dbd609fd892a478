package com.zenrarex.jvelaser.io.gerber

/** How (or whether) to build the board layout around the imported copper layer. */
sealed interface BoardLayoutChoice {
    /** Import the copper layer only. */
    data object None : BoardLayoutChoice

    /**
     * Derive the board outline from the mechanical layer in [gerberContent]
     * and use its centerlines, where it has any, as the mechanical layer's paths.
     */
    data class FromMechanicalGerberFile(val gerberContent: String) : BoardLayoutChoice

    /**
     * Import the copper layer and derive a board outline by inflating it by
     * [offsetMm].
     */
    data class FromCopperOffset(val offsetMm: Double = DEFAULT_BOARD_OFFSET_MM) : BoardLayoutChoice {
        init {
            // A zero offset makes the outline follow the copper exactly, while a negative one
            // would shrink it inside the copper.
            require(offsetMm >= 0.0) { "Board offset must be nonnegative, was $offsetMm" }
        }
    }
}
