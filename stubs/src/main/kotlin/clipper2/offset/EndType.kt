// Stand-in for the Clipper2 library (offset end types), written on JTS for this project.
package clipper2.offset

/**
 * Polygon: the paths are closed areas. The others treat paths as open lines of width delta:
 * Butt stops flat at the ends, Round caps them with half circles.
 */
enum class EndType { Polygon, Butt, Round }
