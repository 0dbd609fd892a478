/*
 * Persists a GCodeConfig as one preferences entry per field and reads it back. Each field has its
 * own key, taken from the shared constants so that load and save always use the same names. Load
 * starts from a default-constructed GCodeConfig and falls back to its value for each key that is
 * absent. A first launch therefore yields all defaults, and a store holding only some keys yields
 * a mix of stored and default values. Save overwrites every field.
 */
package com.zenrarex.jvelaser.app

import com.zenrarex.jvelaser.gcode.GCodeConfig
import com.russhwolf.settings.PreferencesSettings
import com.russhwolf.settings.Settings

import java.util.prefs.Preferences

/** Stores [GCodeConfig] in Java user preferences under the `gcodeConfig` node. */
class PreferencesGCodeConfigStore : GCodeConfigStore {

    /**
     * userNodeForPackage resolves to the node for AppState's package, so every instance of this
     * store reads and writes the same per-user data.
     */
    private val settings: Settings = PreferencesSettings(
        Preferences.userNodeForPackage(AppState::class.java).node("gcodeConfig"),
    )

    override fun load(): GCodeConfig {
        // The values in `d` are only fallbacks: if xOffsetMm was never saved, the loaded config
        // gets d.xOffsetMm.
        val d = GCodeConfig()
        return GCodeConfig(
            headSpeedTemplate = settings.getString(KEY_HEAD_SPEED_TEMPLATE, d.headSpeedTemplate),
            moveHeadTemplate = settings.getString(KEY_MOVE_HEAD_TEMPLATE, d.moveHeadTemplate),
            laserOnTemplate = settings.getString(KEY_LASER_ON_TEMPLATE, d.laserOnTemplate),
            laserOffTemplate = settings.getString(KEY_LASER_OFF_TEMPLATE, d.laserOffTemplate),
            prefix = settings.getString(KEY_PREFIX, d.prefix),
            suffix = settings.getString(KEY_SUFFIX, d.suffix),
            xOffsetMm = settings.getDouble(KEY_X_OFFSET_MM, d.xOffsetMm),
            yOffsetMm = settings.getDouble(KEY_Y_OFFSET_MM, d.yOffsetMm),
            printFromCenter = settings.getBoolean(KEY_PRINT_FROM_CENTER, d.printFromCenter),
            focusPointSizeMm = settings.getDouble(KEY_FOCUS_POINT_SIZE_MM, d.focusPointSizeMm),
            idleTravelSpeedMmPerSec = settings.getDouble(KEY_IDLE_TRAVEL_SPEED_MM_PER_SEC, d.idleTravelSpeedMmPerSec),
        )
    }

    /**
     * Fields are written one at a time with separate put calls, in the same order that load reads
     * them.
     */
    override fun save(config: GCodeConfig) {
        settings.putString(KEY_HEAD_SPEED_TEMPLATE, config.headSpeedTemplate)
        settings.putString(KEY_MOVE_HEAD_TEMPLATE, config.moveHeadTemplate)
        settings.putString(KEY_LASER_ON_TEMPLATE, config.laserOnTemplate)
        settings.putString(KEY_LASER_OFF_TEMPLATE, config.laserOffTemplate)
        settings.putString(KEY_PREFIX, config.prefix)
        settings.putString(KEY_SUFFIX, config.suffix)
        settings.putDouble(KEY_X_OFFSET_MM, config.xOffsetMm)
        settings.putDouble(KEY_Y_OFFSET_MM, config.yOffsetMm)
        settings.putBoolean(KEY_PRINT_FROM_CENTER, config.printFromCenter)
        settings.putDouble(KEY_FOCUS_POINT_SIZE_MM, config.focusPointSizeMm)
        settings.putDouble(KEY_IDLE_TRAVEL_SPEED_MM_PER_SEC, config.idleTravelSpeedMmPerSec)
    }

    /**
     * These strings are the persisted names of the stored values. Changing one makes load ignore
     * the value saved under the old name and return that field's default instead.
     */
    private companion object {
        const val KEY_HEAD_SPEED_TEMPLATE = "headSpeedTemplate"
        const val KEY_MOVE_HEAD_TEMPLATE = "moveHeadTemplate"
        const val KEY_LASER_ON_TEMPLATE = "laserOnTemplate"
        const val KEY_LASER_OFF_TEMPLATE = "laserOffTemplate"
        const val KEY_PREFIX = "prefix"
        const val KEY_SUFFIX = "suffix"
        const val KEY_X_OFFSET_MM = "xOffsetMm"
        const val KEY_Y_OFFSET_MM = "yOffsetMm"
        const val KEY_PRINT_FROM_CENTER = "printFromCenter"
        const val KEY_FOCUS_POINT_SIZE_MM = "focusPointSizeMm"
        const val KEY_IDLE_TRAVEL_SPEED_MM_PER_SEC = "idleTravelSpeedMmPerSec"
    }
}
