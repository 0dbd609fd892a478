package com.zenrarex.jvelaser.io.svg

import clipper2.Clipper
import clipper2.core.FillRule
import clipper2.core.PathD
import clipper2.core.PathsD
import clipper2.core.PointD

import com.zenrarex.jvelaser.color.Argb

import io.sf.carte.echosvg.anim.dom.SAXSVGDocumentFactory
import io.sf.carte.echosvg.bridge.BridgeContext
import io.sf.carte.echosvg.bridge.DocumentLoader
import io.sf.carte.echosvg.bridge.GVTBuilder
import io.sf.carte.echosvg.bridge.UserAgentAdapter
import io.sf.carte.echosvg.gvt.CompositeGraphicsNode
import io.sf.carte.echosvg.gvt.CompositeShapePainter
import io.sf.carte.echosvg.gvt.FillShapePainter
import io.sf.carte.echosvg.gvt.GraphicsNode
import io.sf.carte.echosvg.gvt.ShapeNode
import io.sf.carte.echosvg.gvt.ShapePainter
import io.sf.carte.echosvg.gvt.StrokeShapePainter

import java.awt.Color
import java.awt.Shape
import java.awt.geom.AffineTransform
import java.awt.geom.PathIterator
import java.io.File
import java.io.Reader

import kotlin.math.abs

import org.w3c.dom.Document
import org.w3c.dom.Element

/**
 * Imports an SVG drawing into layers.
 */
object SvgImporter {

    /**
     * Reads an SVG file, decoded as UTF-8, into layers.
     */
    fun import(file: File): SvgImportResult =
        file.inputStream().reader(Charsets.UTF_8).use { import(it, file.toURI().toString()) }

    /**
     * Parses an SVG already present as a string in memory.
     */
    fun import(svgSource: String): SvgImportResult = import(svgSource.reader(), "inline-svg")

    private fun import(reader: Reader, uri: String): SvgImportResult {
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

private val UNITLESS_OR_PX_LENGTH = Regex("^(-?[0-9.]+)(px)?$")

private const val DELPHI_MM_PER_UNIT = 0.25

private const val FLATNESS_MM = 0.01

/** Rewrites a unitless or `px` `width`/`height` of the root element as `mm`, at
 * [DELPHI_MM_PER_UNIT] mm per unit. Without a `width`/`height` attribute, the matching `viewBox`
 * side is used instead. */
internal fun normalizeIntrinsicSizeToDelphiConvention(document: Document) {
    val svgRoot = document.documentElement
    val viewBox: List<String>? =
        svgRoot.getAttribute("viewBox").trim().takeIf { it.isNotEmpty() }?.split(Regex("[\\s,]+"))

    rewriteIntrinsicSize(svgRoot, viewBox, "width", 2)
    rewriteIntrinsicSize(svgRoot, viewBox, "height", 3)
}

private fun rewriteIntrinsicSize(
    svgRoot: Element,
    viewBox: List<String>?,
    attr: String,
    viewBoxIndex: Int,
) {
    val raw = svgRoot.getAttribute(attr).trim()
    val sizeUu: Double? = if (raw.isEmpty()) {
        // Indexes 2 and 3 of the viewBox are its width and height. A viewBox without exactly four
        // parts is ignored.
        viewBox?.takeIf { it.size == 4 }?.get(viewBoxIndex)?.toDoubleOrNull()
    } else {
        UNITLESS_OR_PX_LENGTH.matchEntire(raw)?.groupValues?.get(1)?.toDoubleOrNull()
    }
    // Zero, negative, percentage or other-unit sizes are left unchanged.
    if (sizeUu != null && sizeUu > 0) {
        // For example, width="400" becomes "100.0mm", and a viewBox of "0 0 800 600" with no width
        // or height gives "200.0mm" and "150.0mm".
        svgRoot.setAttribute(attr, "${sizeUu * DELPHI_MM_PER_UNIT}mm")
    }
}

/**
 * Walks a GraphicsNode tree depth-first, skipping invisible nodes, classifying each [ShapeNode]
 * into a [SvgPaintedElement] and appending it to [elements] in document order.
 */
internal fun walkGvt(node: GraphicsNode, pxToMm: Double, elements: MutableList<SvgPaintedElement>) {
    // A hidden group skips its whole subtree.
    if (!node.isVisible) return
    when (node) {
        is ShapeNode -> classifyShapeNode(node, pxToMm, elements)
        is CompositeGraphicsNode -> for (child in node) walkGvt(child, pxToMm, elements)
        else -> {}
    }
}

private fun classifyShapeNode(node: ShapeNode, pxToMm: Double, out: MutableList<SvgPaintedElement>) {
    val shape = node.shape ?: return
    val painters = flattenPainters(node.shapePainter)
    if (painters.isEmpty()) return

    // Only the first fill painter and the first stroke painter are used.
    val fillPainter = painters.filterIsInstance<FillShapePainter>().firstOrNull()
    val strokePainter = painters.filterIsInstance<StrokeShapePainter>().firstOrNull()
    // Paints that are not a plain Color, such as gradients, count as no paint.
    val fill = fillPainter?.paint as? Color
    val stroke = strokePainter?.paint as? Color

    if (fill == null && stroke == null) return

    // Points go through the node's global transform first, then the px-to-mm scale, so both
    // coordinates and FLATNESS_MM are in millimetres.
    val transform = AffineTransform.getScaleInstance(pxToMm, pxToMm).apply { concatenate(node.globalTransform) }
    val outline = shapeToPathsD(shape, transform)
    if (outline.isEmpty()) return

    // A fill with a non-negligible resolved area wins; otherwise the stroke is kept as a line.
    if (fill != null) {
        // The union resolves self-intersections and holes under the shape's own winding rule.
        val resolvedArea = Clipper.union(outline, elementFillRule(shape))
        // A fill that resolves to no area, such as a straight line, falls through to its stroke.
        if (abs(Clipper.area(resolvedArea)) > MIN_FILL_AREA_MM2) {
            out.add(SvgPaintedElement.FillElement(fill.toArgb(), resolvedArea))
            return
        }
    }
    if (stroke != null && strokePainter != null) {
        val strokeFootprint = Clipper.union(shapeToPathsD(strokePainter.paintedArea, transform), FillRule.NonZero)
        out.add(SvgPaintedElement.LineElement(stroke.toArgb(), outline, strokeFootprint))
    }
}

private const val MIN_FILL_AREA_MM2 = 1e-9

private fun elementFillRule(shape: Shape): FillRule =
    if (shape.getPathIterator(null).windingRule == PathIterator.WIND_EVEN_ODD) FillRule.EvenOdd else FillRule.NonZero

/** Expands a CompositeShapePainter into its direct painters, in order; a missing painter yields
 * none. */
private fun flattenPainters(painter: ShapePainter?): List<ShapePainter> = when (painter) {
    null -> emptyList()
    is CompositeShapePainter -> (0 until painter.shapePainterCount).map { painter.getShapePainter(it) }
    else -> listOf(painter)
}

private fun Color.toArgb(): Argb = Argb.of(red, green, blue, alpha)

/**
 * Converts a [Shape] to a [PathsD] under [transform], flattening curves with [FLATNESS_MM]
 * tolerance.
 */
private fun shapeToPathsD(shape: Shape, transform: AffineTransform): PathsD {
    val result = PathsD()
    var current: PathD? = null
    var closeX = 0.0
    var closeY = 0.0
    val coords = DoubleArray(6)
    val iter = shape.getPathIterator(transform, FLATNESS_MM)
    while (!iter.isDone) {
        // The flattening iterator yields no curve segments, so no quad or cubic branch is needed.
        when (iter.currentSegment(coords)) {
            PathIterator.SEG_MOVETO -> {
                current = PathD().also { result.add(it) }
                closeX = coords[0]
                closeY = coords[1]
                current.add(PointD(coords[0], coords[1]))
            }
            PathIterator.SEG_LINETO -> {
                // `?.add` guards against a segment arriving before any SEG_MOVETO.
                current?.add(PointD(coords[0], coords[1]))
            }
            // Closed subpaths therefore end with a copy of their first point.
            PathIterator.SEG_CLOSE -> {
                // Close by repeating the start point of the subpath.
                current?.add(PointD(closeX, closeY))
            }
        }
        iter.next()
    }
    return result
}
