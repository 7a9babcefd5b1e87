package com.alvinia

import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge

/**
 * The single activity. It enables edge-to-edge drawing and hosts the Compose content.
 */
class MainActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Called before setContent so the first composed frame already lays out behind the system
        // bars.
        enableEdgeToEdge()
        setContent { AppRoot() }
    }
}
