package ru.talterix.parts

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            // Throws ClassCastException if the running Application is not PartsApp, so the shared
            // instances below come from it.
            val app = LocalContext.current.applicationContext as PartsApp
            PartsTheme {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background,
                ) {
                    PartsApp(
                        operations = app.operations,
                        settings = app.settings,
                    )
                }
            }
        }
    }
}
