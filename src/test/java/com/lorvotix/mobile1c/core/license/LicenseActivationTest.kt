/*
 * Drives license activation through the UI, the verifier and the renewal path against a local
 * license server whose URL is set before each test and cleared after. Tokens are assembled here
 * with a fixed 64-byte signature the verifier cannot check. A well-formed token for this device
 * therefore fails last, on the missing issuer key. The verifier test shows that earlier checks
 * (prefix, payload, device, status, expiry) each refuse first with their own reason.
 */
package com.lorvotix.mobile1c.core.license

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.lorvotix.mobile1c.MainActivity
import com.lorvotix.mobile1c.core.scanner.ScanSource
import com.lorvotix.mobile1c.stubs.license.LicenseStubServer
import com.lorvotix.mobile1c.ui.auth.container
import com.lorvotix.mobile1c.ui.auth.waitText
import java.util.Base64
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** A token in the EAMLIC1 form with the given payload JSON and an arbitrary (unverifiable) signature. */
private fun token(payloadJson: String): String {
    // URL-safe Base64 without padding. The token is prefix, payload and signature joined by dots,
    // with the signature being 64 bytes of value 7.
    val b64 = Base64.getUrlEncoder().withoutPadding()
    return "EAMLIC1." + b64.encodeToString(payloadJson.toByteArray()) + "." + b64.encodeToString(ByteArray(64) { 7 })
}

/**
 * The payload of an active PRO license bound to the given device code.
 */
private fun tokenFor(device: String) =
    token("""{"v":1,"seller":"ABC","plan":"PRO","operations":["RECEIPT"],"deviceCode":"$device","status":"ACTIVE"}""")

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1600dp")
class LicenseActivationTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    // Started when the test instance is created; the stop method shuts it down after each test.
    private val stub = LicenseStubServer(0).start()

    @Before fun pointAtStandIn() = runBlocking { container.settings.setLicenseApiUrl(stub.baseUrl) }

    @After fun stop() = runBlocking {
        stub.stop()
        container.settings.setLicenseApiUrl("")
    }

    @Test
    fun activationScreenRefusesOnlineAndTypedTokens() {
        // The activation screen is reached from the login screen's button and shows the device
        // code.
        compose.onNodeWithText("Активация").performClick()
        compose.waitText("Код устройства")
        compose.onNodeWithText(container.deviceCode).assertExists()
        compose.onNodeWithText("Лицензия не активирована").assertExists()

        compose.onNodeWithText("Код продавца").performTextInput("abc")
        compose.onNodeWithText("Email").performTextInput("shop@example.com")
        compose.onNodeWithText("Активировать").performClick()
        // The seller code typed as abc comes back upper-cased in the server's refusal.
        compose.waitText("Активация не удалась: Сервер лицензий: продавец «ABC» не найден", substring = true)

        // A token typed on the hardware keyboard goes through the verifier, which holds no issuer key.
        container.scannerHub.submit(tokenFor(container.deviceCode) + "\n", ScanSource.KEYBOARD_WEDGE)
        // The token arrives like a wedge scan ending in a newline, and the screen reports the
        // missing issuer key.
        compose.waitText("нет ключа издателя", substring = true)
        compose.onNodeWithText("Лицензия не активирована").assertExists()
        // A refused token leaves the status at NONE.
        assertEquals(LicenseState.Status.NONE, container.licenseManager.state.value.status)
    }

    @Test
    fun verifierGivesEachRefusalItsOwnReason() {
        val device = container.deviceCode
        // Every case must return Invalid; any other result fails the cast and the test.
        fun reason(t: String) = (LicenseVerifier.verify(t, device) as LicenseVerifier.Result.Invalid).reason
        assertTrue(reason("LIC.abc").contains("нет префикса"))
        // %%% is not Base64, so the payload cannot be read.
        assertTrue(reason("EAMLIC1.%%%.AAAA").contains("данные лицензии не читаются"))
        // A device mismatch is reported before the signature is ever checked.
        assertTrue(reason(tokenFor("OTHER-0000")).contains("другого устройства"))
        assertTrue(reason(token("""{"deviceCode":"$device","status":"REVOKED"}""")).contains("REVOKED"))
        assertTrue(reason(token("""{"deviceCode":"$device","validUntil":"2020-01-01T00:00:00Z"}""")).contains("истёк"))
        // A token that passes all other checks still fails on the missing issuer key.
        assertTrue(reason(tokenFor(device)).contains("нет ключа издателя"))
    }

    @Test
    fun renewalAtStartLeavesStateAsItWas() = runBlocking {
        // A stored token that cannot be verified makes load report INVALID, not NONE.
        container.licenseStore.saveToken(tokenFor(container.deviceCode))
        container.licenseManager.load()
        val before = container.licenseManager.state.value
        assertEquals(LicenseState.Status.INVALID, before.status)
        // renew returns false against the local server and leaves both the state and the stored
        // token exactly as before.
        assertFalse(container.licenseManager.renew { container.licenseRenewClient.renew(stub.baseUrl, it) })
        assertEquals(before, container.licenseManager.state.value)
        assertEquals(tokenFor(container.deviceCode), container.licenseStore.token())
        container.licenseManager.deactivate()
    }
}
