/*
 * Keeps the user-management screen's state in Compose state and fills it from OperationBackend
 * calls launched in viewModelScope. Each action sets loading and calls the backend. On failure it
 * stores the error text in message and clears loading. On success it reloads the list through
 * refresh.
 */
package com.lorvotix.mobile1c.ui.users

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lorvotix.mobile1c.core.backend.ManagedUserDto
import com.lorvotix.mobile1c.core.backend.OperationBackend
import com.lorvotix.mobile1c.core.backend.SaveUserRequestDto
import com.lorvotix.mobile1c.core.model.OperationType
import com.lorvotix.mobile1c.core.model.TsdRole
import kotlinx.coroutines.launch

class UsersViewModel(private val backend: OperationBackend) : ViewModel() {
    var users by mutableStateOf<List<ManagedUserDto>>(emptyList())
        private set
    var loading by mutableStateOf(false)
        private set
    var message by mutableStateOf<String?>(null)
        private set

    /**
     * Loads the list as soon as the view model is created.
     */
    init { refresh() }

    fun refresh() {
        loading = true
        // On failure users keeps its previous value; nothing in this class clears message.
        viewModelScope.launch { backend.getManagedUsers().onSuccess { users = it; loading = false }.onFailure { message = it.message; loading = false } }
    }

    fun save(login: String, name: String, role: TsdRole, password: String, done: () -> Unit) {
        // Matches the trimmed login case-insensitively, so " A01 " finds cached "a01". A match
        // keeps its active flag, warehouses and operations even when the role changes. A new login
        // starts active, with no warehouses and role-based operations.
        val existing = users.firstOrNull { it.login.equals(login.trim(), ignoreCase = true) }
        val request = SaveUserRequestDto(
            login = login.trim(),
            name = name.trim(),
            role = role,
            isActive = existing?.isActive ?: true,
            warehouseIds = existing?.warehouseIds.orEmpty(),
            operations = existing?.operations ?: operationsFor(role),
            temporaryPassword = password.ifBlank { null },
        )
        loading = true
        viewModelScope.launch {
            // loading stays true after success until refresh's reload finishes, and done runs
            // before that.
            backend.saveManagedUser(request).onSuccess { refresh(); done() }.onFailure { message = it.message; loading = false }
        }
    }

    fun setActive(user: ManagedUserDto, active: Boolean) {
        loading = true
        viewModelScope.launch {
            // Resends the user's current fields with only isActive changed and no temporary
            // password.
            backend.saveManagedUser(
                SaveUserRequestDto(
                    login = user.login,
                    name = user.name,
                    role = user.role,
                    isActive = active,
                    warehouseIds = user.warehouseIds,
                    operations = user.operations,
                )
            ).onSuccess { refresh() }.onFailure { message = it.message; loading = false }
        }
    }

    fun reset(user: ManagedUserDto, password: String, done: () -> Unit) {
        loading = true
        viewModelScope.launch {
            // refresh sets loading back to true right after it is cleared here.
            backend.resetManagedPassword(user.login, password).onSuccess { message = "Временный пароль установлен"; loading = false; refresh(); done() }
                .onFailure { message = it.message; loading = false }
        }
    }

    private fun operationsFor(role: TsdRole): List<OperationType> = when (role) {
        // Other roles get a fixed subset that always includes CHECK_ITEM.
        TsdRole.ADMIN, TsdRole.STOREKEEPER -> OperationType.entries.toList()
        TsdRole.RECEIVER -> listOf(OperationType.RECEIPT, OperationType.CHECK_ITEM)
        TsdRole.SHIPPER -> listOf(OperationType.PICKING, OperationType.SHIPMENT, OperationType.CHECK_ITEM)
        TsdRole.INVENTORY_CHECKER -> listOf(OperationType.INVENTORY, OperationType.CHECK_ITEM)
        TsdRole.VIEWER -> listOf(OperationType.CHECK_ITEM)
    }
}
