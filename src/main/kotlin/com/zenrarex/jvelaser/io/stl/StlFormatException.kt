package com.zenrarex.jvelaser.io.stl

/** Thrown when bytes given to the STL importer are not a recognisable binary STL. */
class StlFormatException(message: String) : Exception(message)
