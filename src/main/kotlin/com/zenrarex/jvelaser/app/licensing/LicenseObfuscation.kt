package com.zenrarex.jvelaser.app.licensing

import java.security.MessageDigest
import java.util.Base64

// Obfuscates values for storing at rest via [encodeWithMachineId], and deobfuscates them with [decodeWithMachineId].

private const val VALUE_SALT = "jvelaser-license-value-salt-9f2a"
private const val MACHINE_ID_SALT = "jvelaser-license-machine-salt-4d71"

/**
 * XOR's [value] (with [VALUE_SALT] appended before XOR'ing) against a key derived from [machineId]
 * (SHA-256 of the machineId + [MACHINE_ID_SALT]), then Base64-encodes the result for storage.
 */
fun encodeWithMachineId(value: String, machineId: String): String {
    // The suffix lets decode recognize a wrong machineId or corrupted data by checking that the
    // suffix comes back.
    val valueBytes = (value + VALUE_SALT).toByteArray(Charsets.UTF_8)
    return Base64.getEncoder().encodeToString(xor(valueBytes, deriveKey(machineId)))
}

/**
 * Inverse of [encodeWithMachineId]: Base64-decodes [encoded], XOR's it back against the same
 * [machineId]-derived key, and strips the [VALUE_SALT] suffix. Returns `null` if the input isn't
 * valid Base64 or the suffix is missing.
 */
fun decodeWithMachineId(encoded: String, machineId: String): String? {
    val cipherBytes = runCatching { Base64.getDecoder().decode(encoded) }.getOrNull() ?: return null
    // Bytes that aren't valid UTF-8 are replaced, not thrown, so a wrong key shows up as a failed
    // suffix check.
    val plainWithSalt = String(xor(cipherBytes, deriveKey(machineId)), Charsets.UTF_8)
    return if (plainWithSalt.endsWith(VALUE_SALT)) plainWithSalt.removeSuffix(VALUE_SALT) else null
}

private fun deriveKey(machineId: String): ByteArray {
    val material = (machineId + MACHINE_ID_SALT).toByteArray(Charsets.UTF_8)
    return MessageDigest.getInstance("SHA-256").digest(material)
}

private fun xor(data: ByteArray, key: ByteArray): ByteArray {
    require(key.isNotEmpty()) { "key must not be empty" }
    val out = ByteArray(data.size)
    for (i in data.indices) {
        // The key is a 32-byte SHA-256 digest, repeated over the data: byte 32 reuses key[0].
        out[i] = (data[i].toInt() xor key[i % key.size].toInt()).toByte()
    }
    return out
}
