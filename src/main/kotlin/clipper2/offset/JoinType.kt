/*
 * Enumerates three join styles: Square, Round and Miter.
 */
package clipper2.offset

enum class JoinType { Square, Round, Miter }
