package com.zenrarex.jvelaser.io.svg

import io.sf.carte.echosvg.anim.dom.SAXSVGDocumentFactory
import io.sf.carte.echosvg.bridge.BridgeContext
import io.sf.carte.echosvg.bridge.DocumentLoader
import io.sf.carte.echosvg.bridge.GVTBuilder
import io.sf.carte.echosvg.bridge.UserAgentAdapter

import java.io.File
import java.io.Reader

/**
 * Imports an SVG drawing into layers.
 */
object SvgImporter {

    /**
     * Reads an SVG file, decoded as UTF-8, into layers.
     */
    fun `import`(file: File): SvgImportResult =
        file.inputStream().reader(Charsets.UTF_8).use { `import`(it, file.toURI().toString()) }

    /**
     * Parses an SVG already present as a string in memory.
     */
    fun `import`(svgSource: String): SvgImportResult = `import`(svgSource.reader(), "inline-svg")

    private fun `import`(reader: Reader, uri: String): SvgImportResult {
        // The uri serves as the document's base URI; in-memory strings get "inline-svg".
        val document = SAXSVGDocumentFactory().createDocument(uri, reader)!!
        // Runs before the GVT is built, so the built tree already uses the rewritten millimetre
        // sizes.
        normalizeIntrinsicSizeToDelphiConvention(document)

        val userAgent = UserAgentAdapter()
        val bridgeContext = BridgeContext(userAgent, DocumentLoader(userAgent))
        // The document is built once, for its geometry only, with no scripting or animation.
        bridgeContext.setDynamic(false)
        val rootNode = GVTBuilder().build(bridgeContext, document)
        val pxToMm = bridgeContext.pixelUnitToMillimeter

        val elements = mutableListOf<SvgPaintedElement>()
        // Elements are kept in document order, the order the occlusion step below works in.
        walkGvt(rootNode, pxToMm, elements)

        // Remove occluded areas in document order, then flip the Y axis.
        val (occludedFills, occludedLines) = applyOcclusion(elements)
        val (fills, lines) = flipYAxis(occludedFills, occludedLines)

        return SvgImportResult(buildLayers(fills, lines))
    }
}
