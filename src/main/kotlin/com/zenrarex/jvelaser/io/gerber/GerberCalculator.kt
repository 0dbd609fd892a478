package com.zenrarex.jvelaser.io.gerber

import kotlin.math.min

/**
 * Evaluates an aperture macro arithmetic expression: numbers, `$N` variable
 * references (0 when unset), `+`, `-`, `X` (multiply), `/`, `V` (minimum) and
 * parentheses. `X` and `/` bind tighter than the other operators; operators of
 * equal precedence apply left to right.
 */
internal fun calculate(expression: String, values: Map<Int, Double>): Double {
    // Tokenization.
    val tokens = ArrayList<Token>()
    var index = 0
    var expectingOperator = false
    while (index < expression.length) {
        if (expectingOperator) {
            tokens += Token(
                when (val char = expression[index]) {
                    '+' -> TokenKind.ADD
                    '-' -> TokenKind.SUBTRACT
                    'X' -> TokenKind.MULTIPLY
                    '/' -> TokenKind.DIVIDE
                    'V' -> TokenKind.MINIMUM
                    else -> throw GerberFormatException("Invalid operator '$char' in expression: $expression")
                },
                0.0,
            )
            ++index
        } else {
            val value = when (expression[index]) {
                '$' -> {
                    var end = index + 1
                    while (end < expression.length && isAsciiDigit(expression[end])) ++end
                    val reference = expression.substring(index + 1, end)
                    val number = reference.toIntOrNull()
                        ?: throw GerberFormatException("Invalid variable reference in expression: $expression")
                    index = end
                    values[number] ?: 0.0
                }
                '(' -> {
                    // Find the parenthesis matching this one, skipping nested pairs.
                    var depth = 0
                    var closingParen = index
                    while (closingParen < expression.length) {
                        if (expression[closingParen] == '(') ++depth
                        else if (expression[closingParen] == ')' && --depth == 0) break
                        ++closingParen
                    }
                    if (closingParen == expression.length) throw GerberFormatException("Unbalanced parenthesis in expression: $expression")
                    val value = calculate(expression.substring(index + 1, closingParen), values)
                    index = closingParen + 1
                    value
                }
                else -> {
                    // A sign is part of the number only at its start or after an exponent.
                    val rest = expression.substring(index)
                    var end = 0
                    while (end < rest.length && isNumberChar(rest, end)) ++end
                    if (end == 0) throw GerberFormatException("Expected a number in expression: $expression")
                    val number = rest.substring(0, end).toDoubleOrNull()
                        ?: throw GerberFormatException("Invalid number in expression: $expression")
                    index += end
                    number
                }
            }
            tokens += Token(TokenKind.NUMBER, value)
        }
        expectingOperator = !expectingOperator
    }
    if (!expectingOperator) {
        throw GerberFormatException("Expression ends with an operator: $expression")
    }
    // Evaluate the highest-precedence operators first. Only odd indices can
    // hold an operator, so starting at 1 and advancing by 2 on pass-through
    // skips the operands in between.
    run {
        var i = 1
        while (i < tokens.size) {
            when (tokens[i].kind) {
                TokenKind.MULTIPLY -> {
                    tokens[i - 1] = Token(TokenKind.NUMBER, tokens[i - 1].value * tokens[i + 1].value)
                    repeat(2) { tokens.removeAt(i) }
                    continue
                }
                TokenKind.DIVIDE -> {
                    tokens[i - 1] = Token(TokenKind.NUMBER, tokens[i - 1].value / tokens[i + 1].value)
                    repeat(2) { tokens.removeAt(i) }
                    continue
                }
                else -> Unit
            }
            i += 2
        }
    }
    // Then the remaining, left to right.
    var value = tokens[0].value
    while (tokens.size > 1) {
        value = when (tokens[1].kind) {
            TokenKind.ADD -> value + tokens[2].value
            TokenKind.SUBTRACT -> value - tokens[2].value
            TokenKind.MINIMUM -> min(value, tokens[2].value)
            else -> value
        }
        repeat(2) { tokens.removeAt(1) }
    }
    return value
}

private fun isAsciiDigit(char: Char) = char in '0'..'9'

private fun isNumberChar(expression: String, index: Int): Boolean = when (val char = expression[index]) {
    '.', 'E' -> true
    '-', '+' -> index == 0 || expression[index - 1] == 'E'
    else -> isAsciiDigit(char)
}
