/*
 * Hosts the Compose navigation UI and hands every launch intent to the push navigation manager,
 * both on first creation and when a running activity receives a new intent.
 */
package com.velsano.toothbrush

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import com.velsano.toothbrush.navigation.AppNavigation
import com.velsano.toothbrush.push.PushNavigationManager

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        PushNavigationManager.submitFromIntent(intent)
        enableEdgeToEdge()
        setContent { AppNavigation() }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Keeps getIntent returning this newest intent rather than the original one.
        setIntent(intent)
        PushNavigationManager.submitFromIntent(intent)
    }
}
