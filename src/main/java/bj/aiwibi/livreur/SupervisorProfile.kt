/*
 * Describes a supervisor: id, name, role names, scope, an optional showroom and an assignment
 * permission flag.
 */
package bj.aiwibi.livreur

import com.google.gson.annotations.SerializedName

data class SupervisorProfile(
    val id: Int,
    val name: String,
    val roles: List<String>,
    val scope: String,
    val showroom: String?,
    @SerializedName("can_assign") val canAssign: Boolean
)
