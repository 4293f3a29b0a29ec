/*
 * Route payload: optional eta_minutes ETA, plus planned and actual coordinate point lists.
 */
package bj.aiwibi.livreur

import com.google.gson.annotations.SerializedName

data class SvRoute(@SerializedName("eta_minutes") val etaMinutes: Int?, val planned: List<List<Double>>, val actual: List<List<Double>>)
