package com.zenrarex.jvelaser.io.gerber

import clipper2.core.PathsD

internal class GerberParser(private val mechanical: Boolean) {
    private val state = GerberState().also { registerBuiltinMacros(it) }

    private var board = PathsD()

    fun parse(content: String): PathsD {
        var chars = stripNonPrintable(content)

        var command = ""
        try {
            while (chars.isNotEmpty()) {
                var end = 0
                if (chars[0] == '%') {
                    end = chars.indexOf('%', 1)
                    if (end == -1)
                        throw GerberFormatException("Unterminated '%...%' block")
                    val block = chars.substring(1, end)

                    if (!block.endsWith("*"))
                        throw GerberFormatException("'%...%' block does not end with '*': $block")
                    command = block.substring(0, block.length - 1)
                } else {
                    end = chars.indexOf('*', 0)
                    if (end == -1)
                        throw GerberFormatException("Command is missing its terminating '*'")
                    command = chars.substring(0, end)
                }

                // The consumed command is dropped from the input before it runs, so a stop
                // discards only the unread text.
                chars = chars.substring(end + 1)

                // A true result means M00 or M02, and everything after it is ignored.
                if (executeCommand(command))
                    break
            }
        } catch (e: GerberFormatException) {
            throw GerberFormatException("Invalid command: $command (${e.message})")
        } catch (e: Exception) {
            // Other failures, such as indexing a one-letter "L" or "A" command, are reported with
            // the offending command.
            throw GerberFormatException("Invalid command: $command")
        }

        // A pending centerline is kept only if it has at least two points.
        state.currentCenterline?.let {
            if (it.size >= 2) state.centerlines.add(it)
        }
        state.currentCenterline = null

        return board
    }

    val centerlines: PathsD get() = state.centerlines


    private fun executeCommand(command: String): Boolean {
        val requireGui = command.startsWith("G")
        val g = getArgument(command, 'G').toIntOrNull() ?: -1
        // G01–G03 skip this branch so that they reach the final branch, where they can carry
        // coordinates in the same command.
        if (requireGui && g !in 1..3) {
            when (g) {
                1 -> state.interpolation = 0  // linear
                2 -> state.interpolation = 1  // clockwise arc
                3 -> state.interpolation = -1 // counterclockwise arc

                4 -> {} // comment

                36 -> { // region start
                    state.inRegion = true
                    state.regionPath = null
                }

                37 -> { // region end
                    // An empty command flushes the open region path without moving anywhere.
                    board = moveTo(state, board, "")
                    state.inRegion = false
                }

                54 -> { // tool select
                    // Legacy pre-RS-274X: "G54D11" selects tool 11, an aperture number (D10+).
                    val d = getArgument(command, 'D').toIntOrNull() ?: -1
                    // An unknown aperture number leaves the current aperture selected.
                    if (d >= 10) state.aperture = state.apertureOrFallback(d) ?: state.aperture
                }

                55 -> {} // prepare for flash

                57 -> {} // leg. file name, ignore

                70 -> state.inches = true  // leg. select inches
                71 -> state.inches = false // leg. select mms

                74 -> state.multiQuadrant = false  // leg. single quadrant mode
                75 -> state.multiQuadrant = true   // leg. multi quadrant mode

                90 -> {} // leg. absolute notation
                91 -> throw GerberFormatException("Incremental coordinates (G91) are not supported") // leg. incremental notation

                else -> {}
            }
        } else if (command.startsWith("L")) {
            when (command[1]) {
                'M', 'R', 'S' -> throw GerberFormatException("Unsupported load command: $command") // unsupported load commands

                'P' -> { // polarity dark/clear
                    if (command == "LPC") state.dark = false
                    else if (command == "LPD") state.dark = true
                    else throw GerberFormatException("Unsupported polarity command: $command")
                }

                else -> {}
            }
        } else if (command.startsWith("MO")) {
            // Format: MO(IN|MM) - set units
            if (command == "MOIN") state.inches = true
            else if (command == "MOMM") state.inches = false
            else throw GerberFormatException("Unsupported units command: $command")
        } else if (command.startsWith("M")) {
            // "M02" parses as 2, and a non-numeric suffix falls to the unsupported branch.
            when (command.substring(1).toIntOrNull() ?: -1) {
                0 -> return true // program stop
                1 -> {} // optional stop
                2 -> return true // end of file

                else -> throw GerberFormatException("Unsupported M-code: $command") // unsupported
            }
        } else if (command.startsWith("FS")) {
            // Format: FS(L|T)(A|I)(X|)(n)(m)Y(n)(m)
            if (!command.startsWith("FSLAX") || command.length != 10 ||
                command.substring(5, 7) != command.substring(8, 10)
            ) {
                throw GerberFormatException("Unsupported coordinate format command: $command") // unsupported format
            }

            state.decimals = command[9].digitToIntOrNull()
                ?: throw GerberFormatException("Invalid decimal digit count in: $command")
        } else if (command.startsWith("A")) {
            when (command[1]) {
                'B' -> throw GerberFormatException("Aperture blocks (AB) are not supported")
                'M' -> defineMacro(state, command.substring(2))

                'D' -> defineAperture(state, command.substring(3))

                else -> {}
            }
        } else if (command.startsWith("SR")) {
            // Format: SRX<n>Y<m>I<offset>J<offset>
            state.repeatCountX = getArgument(command, 'X').toIntOrNull()
                ?: throw GerberFormatException("Invalid step-and-repeat X count: $command")
            state.repeatCountY = getArgument(command, 'Y').toIntOrNull()
                ?: throw GerberFormatException("Invalid step-and-repeat Y count: $command")
            // Offsets are scaled by the unit factor, while the repeat counts stay plain integers.
            state.repeatOffsetX = (getArgument(command, 'I').toDoubleOrNull()
                ?: throw GerberFormatException("Invalid step-and-repeat I offset: $command")) * state.unitFactor()
            state.repeatOffsetY = (getArgument(command, 'J').toDoubleOrNull()
                ?: throw GerberFormatException("Invalid step-and-repeat J offset: $command")) * state.unitFactor()
        } else {
            // G-code in the same command as the coordinates fixes the interpolation mode.
            when (getArgument(command, 'G').toIntOrNull() ?: -1) {
                1 -> state.interpolation = 0  // linear
                2 -> state.interpolation = 1  // clockwise arc
                3 -> state.interpolation = -1 // counterclockwise arc
            }

            // flash or linear move with coordinates
            val x = getArgument(command, 'X').toIntOrNull() ?: -1
            val y = getArgument(command, 'Y').toIntOrNull() ?: -1

            // An absent coordinate reads as -1, so only a positive X or Y counts as present.
            val parametricInterp = x > 0 || y > 0

            // if D code is not present but the coordinates are given,
            // add an implicit D01 command (linear interpolation)
            val code = getArgument(command, 'D').toIntOrNull() ?: (if (parametricInterp) 1 else -1)
            // D01 draws, D02 moves and D03 flashes, each returning the updated board. D10 and
            // above selects an aperture, and every other code is ignored.
            if (code in 1..3)
                board = when (code) {
                    1 -> lineTo(state, board, command, mechanical)
                    2 -> moveTo(state, board, command)
                    else -> flashAt(state, board, command)
                }
            else if (code >= 10) { // aperture select
                // An unknown aperture number leaves the current aperture selected.
                state.aperture = state.apertureOrFallback(code) ?: state.aperture
            }
        }

        return false
    }
}
