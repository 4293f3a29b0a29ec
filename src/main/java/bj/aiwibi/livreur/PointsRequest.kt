/*
 * Request body wrapping queued position points, sent in batches of at most 200.
 */
package bj.aiwibi.livreur

data class PointsRequest(
    val points: List<PositionPoint>,
)
