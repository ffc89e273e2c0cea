/*
 * Screen state shared by the feature view models, their base class, and the readable message of a
 * failure.
 */
package com.example.workbench.core.ui

import androidx.lifecycle.ViewModel
import com.example.workbench.core.network.toApiException

sealed interface UiState<out T> {
    data object Loading : UiState<Nothing>
    data class Error(val message: String) : UiState<Nothing>
    data class Success<T>(val data: T) : UiState<T>
}

/** 各业务页 ViewModel 的共同基类。 */
abstract class BaseViewModel : ViewModel()

/** 给界面展示的错误文案。 */
fun Throwable.displayMessage(): String = toApiException().message
