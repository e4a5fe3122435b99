package com.velsano.toothbrush.ui.login

/** What the profile-selection page is currently doing. */
enum class ProfileSelection {
    /** The signed-in account's default profile. */
    DEFAULT,

    /** Creating a new profile. */
    NEW,
}
