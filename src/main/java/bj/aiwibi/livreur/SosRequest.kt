/*
 * Carries an SOS alert's kind, an optional note and an optional latitude and longitude.
 */
package bj.aiwibi.livreur

data class SosRequest(val kind: String, val note: String?, val lat: Double?, val lng: Double?)
