/*
 * Compose screen for managing users: it lists the users held by UsersViewModel, with a progress
 * bar while loading and any message on top, and opens dialogs to create, edit or reset a password.
 * Three local state values decide which dialog is shown. Each dialog gathers input and passes it
 * to vm.save or vm.reset. The trailing lambda given to those calls clears the state, which closes
 * the dialog, while dismissing clears it directly without calling the view model.
 */
package com.lorvotix.mobile1c.ui.users

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.lorvotix.mobile1c.core.backend.ManagedUserDto
import com.lorvotix.mobile1c.core.model.TsdRole

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun UsersScreen(vm: UsersViewModel, onBack: () -> Unit) {
    // The row the user tapped, or null when no edit is open; creating is set by the add button,
    // and both drive the single UserDialog below.
    var editing by remember { mutableStateOf<ManagedUserDto?>(null) }
    var creating by remember { mutableStateOf(false) }
    // The user whose password-reset dialog is open; null hides it.
    var resetting by remember { mutableStateOf<ManagedUserDto?>(null) }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Пользователи") },
                navigationIcon = { TextButton(onClick = onBack) { Text("Назад") } },
            )
        },
        floatingActionButton = {
            FloatingActionButton(onClick = { creating = true }) { Text("+") }
        },
    ) { padding ->
        Column(
            Modifier
                .padding(padding)
                .fillMaxSize(),
        ) {
            vm.message?.let { Text(it, color = MaterialTheme.colorScheme.primary, modifier = Modifier.padding(12.dp)) }
            if (vm.loading) LinearProgressIndicator(Modifier.fillMaxWidth())
            LazyColumn {
                // Keys come from user ids, so ids must be unique in vm.users, because LazyColumn
                // rejects duplicate keys.
                items(vm.users, key = { it.id }) { user ->
                    ListItem(
                        headlineContent = { Text(user.login) },
                        supportingContent = {
                            val active = if (user.isActive) "активен" else "отключён"
                            Text("${user.role.label} · $active")
                        },
                        modifier = Modifier.clickable { editing = user },
                        // The switch is the only caller of setActive: it turns the user on or off.
                        leadingContent = { Switch(checked = user.isActive, onCheckedChange = { vm.setActive(user, it) }) },
                        trailingContent = {
                            Text("пароль", modifier = Modifier.clickable { resetting = user })
                        },
                    )
                }
            }
        }
    }
    // One dialog serves both modes: a non-null editing puts it in edit mode even if creating is
    // also set. Both callbacks clear both flags, so the dialog can't reopen in a stale mode.
    if (creating || editing != null) {
        // On save the dialog stays open until vm.save calls the trailing lambda.
        UserDialog(
            user = editing,
            onDismiss = { creating = false; editing = null },
            onSave = { login, name, role, password -> vm.save(login, name, role, password) { creating = false; editing = null } },
        )
    }
    resetting?.let { user ->
        ResetDialog(user, onDismiss = { resetting = null }, onReset = { vm.reset(user, it) { resetting = null } })
    }
}

@Composable
private fun UserDialog(
    user: ManagedUserDto?,
    onDismiss: () -> Unit,
    onSave: (String, String, TsdRole, String) -> Unit,
) {
    // remember has no keys, so these start values are read from user only when the dialog enters
    // composition; closing removes it, so each opening starts again from the chosen user.
    var login by remember { mutableStateOf(user?.login ?: "") }
    var name by remember { mutableStateOf(user?.name ?: "") }
    // A new user starts with the VIEWER role.
    var role by remember { mutableStateOf(user?.role ?: TsdRole.VIEWER) }
    var password by remember { mutableStateOf("") }
    var roleMenuExpanded by remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(if (user == null) "Новый сотрудник" else "Изменить сотрудника") },
        text = {
            Column {
                // The login can only be typed for a new user; an edit keeps the existing login.
                OutlinedTextField(login, { login = it }, enabled = user == null, label = { Text("Логин") })
                OutlinedTextField(name, { name = it }, label = { Text("Имя") })
                Box {
                    OutlinedButton(onClick = { roleMenuExpanded = true }) { Text(role.label) }
                    DropdownMenu(roleMenuExpanded, onDismissRequest = { roleMenuExpanded = false }) {
                        // Lists every TsdRole value; picking one sets the role and closes the
                        // menu.
                        TsdRole.entries.forEach { entry ->
                            DropdownMenuItem(text = { Text(entry.label) }, onClick = { role = entry; roleMenuExpanded = false })
                        }
                    }
                }
                // The password field appears only when creating; an edit still passes the empty
                // password to onSave. Save is enabled when the login has at least 3 characters
                // and, for a new user, the password has at least 8. For example, login "bob" with
                // password "1234567" stays disabled when creating, but "bob" is enabled when
                // editing.
                if (user == null) {
                    OutlinedTextField(password, { password = it }, label = { Text("Пароль") })
                }
            }
        },
        confirmButton = {
            Button(
                enabled = login.length >= 3 && (user != null || password.length >= 8),
                onClick = { onSave(login, name, role, password) },
            ) { Text("Сохранить") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Отмена") } },
    )
}

/**
 * Asks for a new password for one user and enables the reset button only once it has at least 8
 * characters; vm.reset's trailing lambda then closes the dialog.
 */
@Composable
private fun ResetDialog(user: ManagedUserDto, onDismiss: () -> Unit, onReset: (String) -> Unit) {
    var password by remember { mutableStateOf("") }
    AlertDialog(onDismissRequest = onDismiss,
        title = { Text("Сброс пароля: ${user.login}") },
        text = { OutlinedTextField(password, { password = it }, label = { Text("Новый пароль") }) },
        confirmButton = { Button(enabled = password.length >= 8, onClick = { onReset(password) }) { Text("Сбросить") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Отмена") } })
}
