/*
 * Subclasses WebViewClient with no overrides, so every callback keeps the platform default
 * behaviour.
 */
package com.velsano.toothbrush.ui.my

import android.webkit.WebViewClient

class AgreementWebViewClient : WebViewClient()
