package com.zenrarex.jvelaser.io.stl

import com.zenrarex.jvelaser.model.FillLayer
import java.io.File

/** Reads [file] and imports its bytes as fill layers through [importStlModel]. */
fun importStlFile(file: File): List<FillLayer> = importStlModel(file.readBytes())
