/*
 * Posts a chat message tied to the chosen delivery, or general when none is set.
 */
package bj.aiwibi.livreur

suspend fun AppViewModel.sendChatMessage(text: String) {
    val body = text.trim()
    // Text shorter than two characters after trimming, such as " a ", sends no request.
    if (body.length < 2) return
    val r = call { Api.service.sendMessage(MessageRequest(body, chatDelivery?.id)) }
    handle(r) { msg -> chat = chat + msg }
}
