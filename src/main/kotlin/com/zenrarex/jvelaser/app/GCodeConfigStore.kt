/*
 * Declares a contract for loading and saving a single GCodeConfig.
 */
package com.zenrarex.jvelaser.app

import com.zenrarex.jvelaser.gcode.GCodeConfig

interface GCodeConfigStore {
    fun load(): GCodeConfig
    fun save(config: GCodeConfig)
}
