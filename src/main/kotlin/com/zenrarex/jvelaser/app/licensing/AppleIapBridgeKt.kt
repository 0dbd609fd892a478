/*
 * Holds the App Store product id that AppleIapBridge uses by default.
 */
@file:JvmName("AppleIapBridgeKt")

package com.zenrarex.jvelaser.app.licensing

const val APPLE_IAP_PRODUCT_ID = "Mac.Laser3D"
