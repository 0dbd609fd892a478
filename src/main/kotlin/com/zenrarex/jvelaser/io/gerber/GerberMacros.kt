/*
 * Builds polygon geometry for Gerber apertures from macro templates. defineMacro stores a macro
 * body as '*'-separated statements under its name, and registerBuiltinMacros seeds the C, P, R and
 * O templates, which must exist before any aperture refers to them. defineAperture binds an
 * aperture's parameters to numbered variables, runs the macro's statements in order and merges
 * each primitive's shape into one PathsD stored under the D-code. The private helpers read a
 * primitive's argument list for its shape, rotation and exposure.
 */
package com.zenrarex.jvelaser.io.gerber

import clipper2.core.PathsD
import kotlin.math.round

fun defineMacro(state: GerberState, command: String) {
    // Only the first '*' ends the name; the rest is uppercased, so any letters inside expressions
    // reach calculate in upper case.
    val separator = command.indexOf('*')
    if (separator == -1) throw GerberFormatException("Malformed macro definition (missing '*'): $command")
    val id = command.substring(0, separator)
    state.macros[id] = command.substring(separator + 1).uppercase().split('*')
}

// Registers the standard apertures as macros.
fun registerBuiltinMacros(state: GerberState) {
    // Each statement is a primitive code, an exposure, then shape arguments; the exposure 0
    // statement comes last so it cuts its hole from the shape built before it.
    defineMacro(state, "C*1,1,\$1,0,0,0*1,0,\$2,0,0,0")                       // circle
    // The hole circle has only five arguments and relies on evaluatePrimitive treating a circle's
    // rotation as optional.
    defineMacro(state, "P*5,1,\$2,0,0,\$1,\$3*1,0,\$4,0,0")                   // regular polygon
    defineMacro(state, "R*21,1,\$1,\$2,0,0,0*1,0,\$3,0,0")                    // rectangle
    // $4 is assigned first so that the rectangles and end circles after it can use it.
    defineMacro(state, "O*\$4=\$1v\$2*21,1,\$1,\$2-\$4,0,0,0*21,1,\$1-\$4,\$2,0,0,0*1,1,\$4,(\$1-\$4)/2,(\$2-\$4)/2,0*1,1,\$4,(\$4-\$1)/2,(\$4-\$2)/2,0*1,0,\$3,0,0") // obround
}

/**
 * Interprets the body of an aperture definition (without the leading "ADD").
 *
 * Note: We PRESUME that macro and aperture names don't start with a digit.
 */
fun defineAperture(state: GerberState, command: String) {
    // This strips the leading D-code digits. For example, "10C,0.5" leaves "C,0.5", so separator
    // is 2 and dCode is 10.
    val template = command.dropWhile { it in '0'..'9' }
    val separator = command.length - template.length
    if (separator == 0)
        throw GerberFormatException("Aperture definition is missing its D-code number: $command")
    val dCode = command.substring(0, separator).toIntOrNull()
        ?: throw GerberFormatException("Invalid D-code number in aperture definition: $command")
    // D-codes below 10 are reserved for operations in Gerber, and a D-code that already exists is
    // rejected rather than overwritten.
    if (dCode < 10 || state.apertures.containsKey(dCode))
        throw GerberFormatException("Aperture D$dCode is invalid or already defined")

    val variables = LinkedHashMap<Int, Double>()

    // Parameters after the comma are X-separated and become $1, $2, ...
    val parameterIndex = template.indexOf(',')
    var macroId = template
    if (parameterIndex != -1) {
        // For "10C,0.5X0.2" this binds $1=0.5 and $2=0.2 and leaves macroId as "C"; a value that
        // does not parse binds 0.0.
        template.substring(parameterIndex + 1).split('X').forEachIndexed { i, value ->
            variables[i + 1] = value.toDoubleOrNull() ?: 0.0
        }
        macroId = template.substring(0, parameterIndex)
    }

    val macro = state.macros[macroId] ?: throw GerberFormatException("Aperture template '$macroId' was never defined")
    // Read once here; only positions and sizes pass through coordinate, while codes, exposures,
    // counts and rotations stay unscaled.
    val unit = state.unitFactor()

    // Primitive coordinates are scaled by the current unit factor.
    fun coordinate(args: List<Double>, i: Int): Double = args[i] * unit

    var geometry = PathsD()
    // Statements run in order, so an assignment affects only later statements, and each primitive
    // is added to or cut from the geometry accumulated so far.
    for (statement in macro) {
        if (statement.startsWith("$")) {
            val equals = statement.indexOf('=')
            if (equals == -1) throw GerberFormatException("Malformed macro variable assignment: $statement")
            val variable = statement.substring(1, equals).toIntOrNull()
                ?: throw GerberFormatException("Malformed macro variable assignment: $statement")
            variables[variable] = calculate(statement.substring(equals + 1), variables)
        } else if (!statement.startsWith("0")) {
            // Statements starting with 0 are Gerber comment primitives and are skipped; every
            // other argument is evaluated against the variables as they stand.
            val arguments = statement.split(',').map { calculate(it, variables) }
            geometry = addArea(geometry, evaluatePrimitive(arguments, ::coordinate),
                primitiveAngle(arguments), primitiveAdd(arguments))
        }
    }
    state.apertures[dCode] = geometry
}

/** Whether the primitive adds area; moiré and thermal always do, the others follow their exposure. */
private fun primitiveAdd(arguments: List<Double>) = when (round(arguments[0]).toInt()) {
    6 -> true
    7 -> true
    else -> arguments[1] == 1.0
}

private fun primitiveAngle(arguments: List<Double>): Double = when (round(arguments[0]).toInt()) {
    // Gives the index of each primitive's rotation argument; a circle with no sixth argument is
    // unrotated.
    1 -> if (arguments.size == 5) 0.0 else arguments[5]
    2, 20 -> arguments[7]
    4 -> arguments.last()
    5 -> arguments[6]
    6 -> arguments[9]
    7 -> arguments[6]
    21 -> arguments[6]
    22 -> arguments[6]
    else -> throw GerberFormatException("Unsupported macro primitive code: ${arguments[0]}")
}

private fun evaluatePrimitive(arguments: List<Double>, coordinate: (List<Double>, Int) -> Double): PathsD {
    val code = round(arguments[0]).toInt()
    return when (code) {
        1 -> {
            // The rotation of a circle is optional.
            val args = if (arguments.size == 5) arguments + 0.0 else arguments
            gerberCircle(coordinate(args, 2), coordinate(args, 3), coordinate(args, 4))
        }
        2, 20 -> gerberLine(coordinate(arguments, 2), coordinate(arguments, 3), coordinate(arguments, 4),
            coordinate(arguments, 5), coordinate(arguments, 6))
        4 -> {
            // An outline holds code, exposure, vertex count n, n+1 point pairs including the
            // closing point, then rotation, so it has 2n+6 arguments; n=3 needs 12.
            if ((arguments.size - 6).toDouble() != arguments[2] * 2)
                throw GerberFormatException("Outline vertex count does not match its coordinate list: $arguments")
            val scaled = arguments.toMutableList()
            // The leading code, exposure and count and the trailing rotation reach gerberOutline
            // unscaled.
            for (i in 3..arguments.size - 2) scaled[i] = coordinate(arguments, i)
            gerberOutline(scaled)
        }
        5 -> gerberPolygon(round(arguments[2]).toInt(), coordinate(arguments, 3), coordinate(arguments, 4),
            coordinate(arguments, 5))
        // The ring count at index 6 is rounded, not scaled.
        6 -> gerberMoire(coordinate(arguments, 1), coordinate(arguments, 2), coordinate(arguments, 3),
            coordinate(arguments, 4), coordinate(arguments, 5), round(arguments[6]).toInt(),
            coordinate(arguments, 7), coordinate(arguments, 8))
        7 -> gerberThermal(coordinate(arguments, 1), coordinate(arguments, 2), coordinate(arguments, 3),
            coordinate(arguments, 4), coordinate(arguments, 5))
        21 -> gerberRect(coordinate(arguments, 2), coordinate(arguments, 3), coordinate(arguments, 4),
            coordinate(arguments, 5))
        // Lower-left corner given; convert to the centre.
        22 -> gerberRect(coordinate(arguments, 2), coordinate(arguments, 3),
            coordinate(arguments, 4) + coordinate(arguments, 2) / 2.0,
            coordinate(arguments, 5) + coordinate(arguments, 3) / 2.0)
        else -> throw GerberFormatException("Unsupported macro primitive code: $code")
    }
}
