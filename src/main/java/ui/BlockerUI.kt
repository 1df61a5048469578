/*
 * Composes a full-screen page on the theme's background colour: a centred column holding a
 * headline with the given app name, a line of body text and one button.
 */
package ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * The blocker screen: says that the app is blocked and offers a button that calls onGoHome.
 */
@Composable
fun BlockerUI(appName: String, onGoHome: () -> Unit) {
    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        // Centring on both axes keeps the group in the middle of the screen, and the 24 dp padding
        // keeps long text away from the edges.
        Column(
            modifier = Modifier.fillMaxSize().padding(24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = "$appName is blocked",
                style = MaterialTheme.typography.headlineSmall,
                textAlign = TextAlign.Center
            )
            Spacer(modifier = Modifier.height(8.dp))
            Text(
                text = "Time to get back to your lessons.",
                style = MaterialTheme.typography.bodyLarge,
                textAlign = TextAlign.Center
            )
            // A wider 24 dp gap than the 8 dp above sets the button apart from the two lines of
            // text.
            Spacer(modifier = Modifier.height(24.dp))
            // The click goes straight to onGoHome; the screen itself does no navigation.
            Button(onClick = onGoHome) {
                Text(text = "Go Home")
            }
        }
    }
}
