package bj.aiwibi.livreur

import com.google.gson.annotations.SerializedName

/**
 * Message d'une conversation.
 */
data class ChatMessage(
    val id: Int,
    val direction: String,
    val body: String,
    val author: String?,
    val delivery: String?,
    @SerializedName("created_at") val createdAt: String,
    @SerializedName("read_at") val readAt: String? = null,
)
