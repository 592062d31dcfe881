package com.lorvotix.mobile1c

import android.os.Bundle
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.lorvotix.mobile1c.ui.navigation.AppNav
import com.lorvotix.mobile1c.ui.theme.Mobile1CTheme

/**
 * The single activity: hosts [AppNav], feeds hardware keys to the keyboard-wedge scanner and the
 * undo key (volume down) to [com.lorvotix.mobile1c.core.scanner.HardwareActionHub], and runs the
 * broadcast scanner while started.
 */
class MainActivity : ComponentActivity() {

    private val container get() = (application as App).container

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { Mobile1CTheme { AppNav(container) } }
    }

    override fun onStart() {
        super.onStart()
        container.broadcastScanner.start()
    }

    override fun onStop() {
        container.broadcastScanner.stop()
        super.onStop()
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (container.keyboardWedge.onKeyEvent(event)) return true
        if (event.keyCode == KeyEvent.KEYCODE_VOLUME_DOWN && event.action == KeyEvent.ACTION_DOWN &&
            container.hardwareActions.decrease()
        ) return true
        return super.dispatchKeyEvent(event)
    }
}
