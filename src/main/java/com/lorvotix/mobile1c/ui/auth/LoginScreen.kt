/*
 * Login form driven by LoginViewModel. On first composition it asks the view model to try an
 * automatic login. It then shows login and password fields, an error line, a submit button with a
 * spinner while loading, links to activation and settings, and the device code. All form state
 * lives in the view model. The automatic login and the manual submit both receive the same
 * onLoggedIn callback, whose Boolean tells the caller whether a password change must come next.
 */
package com.lorvotix.mobile1c.ui.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

/**
 * Вход: логин и пароль, одна попытка автовхода по сохранённым данным,
 * ссылки на активацию и настройки, код устройства внизу.
 */
@Composable
fun LoginScreen(
    viewModel: LoginViewModel,
    onLoggedIn: (mustChangePassword: Boolean) -> Unit,
    onActivation: () -> Unit,
    onSettings: () -> Unit,
) {
    // Keyed on Unit, so it runs when the screen enters composition and is not restarted by
    // recomposition. It runs again only if the screen leaves composition and comes back.
    LaunchedEffect(Unit) { viewModel.tryAutoLogin(onLoggedIn) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp)
            .verticalScroll(rememberScrollState()),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Text("Mobile1C", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
        Text("Вход в систему", style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(24.dp))
        // Both fields are disabled while loading, so the login and password can't be edited during
        // an attempt.
        OutlinedTextField(
            value = viewModel.login,
            onValueChange = viewModel::onLoginChange,
            label = { Text("Логин") },
            singleLine = true,
            enabled = !viewModel.loading,
            modifier = Modifier.fillMaxWidth(),
        )
        Spacer(Modifier.height(8.dp))
        OutlinedTextField(
            value = viewModel.password,
            onValueChange = viewModel::onPasswordChange,
            label = { Text("Пароль") },
            singleLine = true,
            enabled = !viewModel.loading,
            visualTransformation = PasswordVisualTransformation(),
            modifier = Modifier.fillMaxWidth(),
        )
        // The error text and its spacer are shown only when viewModel.error is non-null.
        viewModel.error?.let {
            Spacer(Modifier.height(8.dp))
            Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
        }
        Spacer(Modifier.height(16.dp))
        // The button is disabled while loading, which keeps repeated taps from calling submit
        // again before the current attempt ends.
        Button(
            onClick = { viewModel.submit(onLoggedIn) },
            enabled = !viewModel.loading,
            modifier = Modifier.fillMaxWidth(),
        ) {
            // While loading, the spinner replaces the label inside the same button, with only its
            // height fixed to 20 dp.
            if (viewModel.loading) CircularProgressIndicator(Modifier.height(20.dp)) else Text("Войти")
        }
        Spacer(Modifier.height(16.dp))
        // Activation and settings can be reached without logging in.
        Row {
            TextButton(onClick = onActivation) { Text("Активация") }
            TextButton(onClick = onSettings) { Text("Настройки") }
        }
        Spacer(Modifier.height(8.dp))
        // Monospace gives every character the same width, which makes a long device code easier to
        // read and compare.
        Text(
            "Код устройства: ${viewModel.deviceCode}",
            fontFamily = FontFamily.Monospace,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
