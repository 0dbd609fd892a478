// Stand-in for EchoSVG's io.sf.carte.echosvg.bridge (an Apache Batik fork), for this project: maps the
// names the project imports onto Apache Batik 1.20 (org.apache.batik.bridge).
package io.sf.carte.echosvg.bridge

import io.sf.carte.echosvg.gvt.GraphicsNode
import org.apache.batik.bridge.UserAgent
import org.w3c.dom.Document

typealias DocumentLoader = org.apache.batik.bridge.DocumentLoader
typealias UserAgentAdapter = org.apache.batik.bridge.UserAgentAdapter

/** Batik's BridgeContext, with [pixelUnitToMillimeter] as the Double the project reads (Batik: float). */
open class BridgeContext(userAgent: UserAgent, loader: DocumentLoader) :
    org.apache.batik.bridge.BridgeContext(userAgent, loader) {
    val pixelUnitToMillimeter: Double
        @JvmName("getPixelUnitToMillimeterDouble") get() = getPixelUnitToMillimeter().toDouble()
}

/** Batik's GVTBuilder, returning the tree as this project's [GraphicsNode] views. */
class GVTBuilder {
    fun build(context: BridgeContext, document: Document): GraphicsNode =
        GraphicsNode.of(org.apache.batik.bridge.GVTBuilder().build(context, document))
}
