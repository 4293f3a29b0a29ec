package bj.aiwibi.livreur

internal suspend fun registerPushToken(token: String) {
    // The app version is sent with every token registration.
    call { Api.service.pushToken(PushTokenRequest(token, BuildConfig.VERSION_NAME)) }
}
