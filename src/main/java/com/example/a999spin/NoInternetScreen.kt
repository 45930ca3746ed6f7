/*
 * Offline placeholder: a white column that centres an icon, a message and a Retry button
 * vertically, with 16dp gaps between them. The button only calls onRetry, so the caller decides
 * what a retry does.
 */
package com.example.a999spin

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.Composable

/** Shown over the WebView while the device is offline. */
@Composable
fun NoInternetScreen(
    onRetry: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier.background(Color.White),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The null contentDescription makes accessibility services skip the icon, since the text
        // below already says the same thing.
        Image(painter = painterResource(R.drawable.ic_no_internet), contentDescription = null)
        Text("No internet connection")
        // Tests find this button by its "Retry" label, so changing the text breaks them.
        Button(onClick = onRetry) { Text("Retry") }
    }
}
