package bj.aiwibi.livreur

internal suspend fun registerPushToken(token: String) {
    // The literal "1.3.0" is sent with every token registration.
    call { Api.service.pushToken(PushTokenRequest(token, "1.3.0")) }
}
