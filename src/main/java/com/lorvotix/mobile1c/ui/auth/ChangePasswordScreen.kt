/*
 * Renders the forced password-change form on top of ChangePasswordViewModel: three masked fields,
 * an optional error line and a submit button. The view model holds all the state. Each field takes
 * its value from vm.current, vm.next or vm.repeat and passes the member reference of the same name
 * as its change handler, so every edit goes back through the view model before it is redrawn.
 * Checking and submitting the passwords happen in vm.submit, which also receives onNavigateToMenu.
 */
package com.lorvotix.mobile1c.ui.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

/** Обязательная смена пароля после входа: текущий, новый и повтор. */
@Composable
fun ChangePasswordScreen(vm: ChangePasswordViewModel, onNavigateToMenu: () -> Unit) {
    // verticalScroll keeps every field reachable when the screen or the space left by the keyboard
    // is too short for the whole form.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Center,
    ) {
        Text("Смена пароля", style = MaterialTheme.typography.headlineSmall)
        Text(
            "Администратор требует сменить пароль перед работой",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
        Spacer(Modifier.height(16.dp))
        PasswordField("Текущий пароль", vm.current, vm::current)
        PasswordField("Новый пароль", vm.next, vm::next)
        PasswordField("Повторите новый пароль", vm.repeat, vm::repeat)
        // The error text and its spacer appear only while vm.error is non-null.
        vm.error?.let {
            Spacer(Modifier.height(8.dp))
            Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
        }
        Spacer(Modifier.height(16.dp))
        // The button is disabled while vm.loading is true, so repeated taps can't start a second
        // submit before the first one finishes loading.
        Button(
            onClick = { vm.submit(onNavigateToMenu) },
            enabled = !vm.loading,
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Сменить пароль") }
    }
}

/**
 * Shared single-line field for all three passwords. PasswordVisualTransformation only masks what
 * is drawn; the value passed to onChange is the plain text.
 */
@Composable
private fun PasswordField(label: String, value: String, onChange: (String) -> Unit) {
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        label = { Text(label) },
        singleLine = true,
        visualTransformation = PasswordVisualTransformation(),
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
    )
}
