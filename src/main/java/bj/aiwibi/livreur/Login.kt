/*
 * Posts the login request and returns the wrapped app login data response.
 */
package bj.aiwibi.livreur

import retrofit2.Response

suspend fun loginRemote(request: LoginRequest): Response<Envelope<AppLoginData>> = Api.service.appLogin(request)
