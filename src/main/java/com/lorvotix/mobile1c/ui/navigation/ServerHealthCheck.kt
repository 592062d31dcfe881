package com.lorvotix.mobile1c.ui.navigation

import com.lorvotix.mobile1c.core.di.AppContainer

// Checks the given server URL through the app container.
internal class ServerHealthCheck(private val container: AppContainer) :
  suspend (String) -> Result<String> {
  /**
   * This is a suspend call, so it needs a coroutine; the URL passes through unchanged.
   */
  override suspend fun invoke(url: String) = container.checkServer(url)
}
