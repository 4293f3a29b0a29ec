/*
 * Payload of the driver/map response: the showrooms placed on the map.
 */
package bj.aiwibi.livreur

data class DriverMapData(val showrooms: List<MapShowroom>)
