// Stand-in for EchoSVG's io.sf.carte.echosvg.gvt (an Apache Batik fork), for this project: the
// painters are Apache Batik 1.20's (org.apache.batik.gvt) under EchoSVG's names; the nodes are small
// read-only views of Batik's nodes, because Batik's CompositeGraphicsNode is a raw List and the
// project iterates its children as GraphicsNodes.
package io.sf.carte.echosvg.gvt

import java.awt.Shape
import java.awt.geom.AffineTransform

typealias CompositeShapePainter = org.apache.batik.gvt.CompositeShapePainter
typealias FillShapePainter = org.apache.batik.gvt.FillShapePainter
typealias ShapePainter = org.apache.batik.gvt.ShapePainter
typealias StrokeShapePainter = org.apache.batik.gvt.StrokeShapePainter

/** A Batik graphics node; [of] wraps one as a [ShapeNode], a [CompositeGraphicsNode] or this. */
open class GraphicsNode(val batikNode: org.apache.batik.gvt.GraphicsNode) {
    val isVisible: Boolean get() = batikNode.isVisible
    /** Transform from this node's user space to the root's (identity when Batik has none). */
    val globalTransform: AffineTransform get() = batikNode.globalTransform ?: AffineTransform()

    companion object {
        fun of(node: org.apache.batik.gvt.GraphicsNode): GraphicsNode = when (node) {
            is org.apache.batik.gvt.ShapeNode -> ShapeNode(node)
            is org.apache.batik.gvt.CompositeGraphicsNode -> CompositeGraphicsNode(node)
            else -> GraphicsNode(node)
        }
    }
}

class ShapeNode(private val node: org.apache.batik.gvt.ShapeNode) : GraphicsNode(node) {
    val shape: Shape? get() = node.shape
    val shapePainter: ShapePainter? get() = node.shapePainter
}

/** A group node; iterating it gives its children, in document order. */
class CompositeGraphicsNode(private val node: org.apache.batik.gvt.CompositeGraphicsNode) :
    GraphicsNode(node), Iterable<GraphicsNode> {
    override fun iterator(): Iterator<GraphicsNode> =
        node.filterIsInstance<org.apache.batik.gvt.GraphicsNode>().map { of(it) }.iterator()
}
