package ru.talterix.parts

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

/** Тема приложения: стандартная Material 3. */
@Composable
fun PartsTheme(content: @Composable () -> Unit) = MaterialTheme(content = content)
