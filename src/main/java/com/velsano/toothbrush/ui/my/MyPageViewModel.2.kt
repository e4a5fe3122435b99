package com.velsano.toothbrush.ui.my

import com.velsano.toothbrush.data.network.CurrentUserProfile

internal const val MAX_NICKNAME_LENGTH = 20

/**
 * Blank fields from the server keep the local value, but the three bound flags always take the
 * server's values. An avatar that is blank on both sides becomes null.
 */
private fun UserProfile.merge(profile: CurrentUserProfile): UserProfile {
    return copy(
        id = profile.id.ifBlank { id },
        nickname = profile.nickname.ifBlank { nickname },
        avatarUri = profile.avatarUrl.ifBlank { avatarUri.orEmpty() }.ifBlank { null },
        birthday = profile.birthday.ifBlank { birthday },
        gender = (profile.gender.toCanonicalGender() ?: profile.gender).ifBlank { gender },
        phone = profile.phone.ifBlank { phone },
        email = profile.email.ifBlank { email },
        isWeChatBound = profile.isWeChatBound,
        isGoogleBound = profile.isGoogleBound,
        isFacebookBound = profile.isFacebookBound
    )
}

private fun String.toApiGender(): String? = toCanonicalGender()
