package com.example.a999spin

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

/** The site that the app shows: set this to its address. */
const val START_URL = "https://example.com/"

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { WebViewScreen(url = START_URL) }
    }
}
