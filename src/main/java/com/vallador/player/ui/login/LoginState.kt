/*
 * States of a login attempt; being sealed, a when over them can be exhaustive, and Success holds
 * the account info.
 */
package com.vallador.player.ui.login

import com.vallador.player.data.models.AccountInfoResponse

sealed class LoginState {
    object Idle : LoginState()
    object Loading : LoginState()
    data class Success(val accountInfo: AccountInfoResponse) : LoginState()
    data class Error(val message: String) : LoginState()
}
