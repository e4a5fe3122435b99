/*
 * Lets callers run myPageViewModel.loadCurrentUserProfile as action(). It declares an operator
 * invoke but implements no function type.
 */
package com.velsano.toothbrush.navigation

import com.velsano.toothbrush.ui.my.MyPageViewModel

internal class LoadCurrentUserProfileAction(
    private val myPageViewModel: MyPageViewModel
) {
    operator fun invoke() {
        myPageViewModel.loadCurrentUserProfile()
    }
}
