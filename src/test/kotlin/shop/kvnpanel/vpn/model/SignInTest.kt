/*
 * Covers the model's four sign-in paths against the test server: email with a wrong and then a
 * right password, registration that needs the emailed code, a Telegram link that outlives the
 * model and later expires, and a TV code flow that polls only while the app is visible. Models
 * come from ModelTest.model(), which waits out the start-up refresh, so the state checked follows
 * from the login calls alone.
 */
package shop.kvnpanel.vpn.model

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import shop.kvnpanel.vpn.data.AppVisibility

@RunWith(RobolectricTestRunner::class)
class SignInTest : ModelTest() {
    @Test
    fun emailSignIn() {
        server.addAccount("mail@kvn.example", "secret1")
        val model = model()
        model.login("mail@kvn.example", "wrong-one")
        until { !model.state.value.loading }
        assertEquals("Проверьте email и пароль.", model.state.value.message)
        assertFalse(model.state.value.authenticated)
        model.login("mail@kvn.example", "secret1")
        until { model.state.value.servers.isNotEmpty() && !model.state.value.loading }
        assertTrue(model.state.value.authenticated)
        assertTrue(model.store.read("cookie").isNotBlank())
        assertEquals("mail@kvn.example", model.state.value.cabinet.optString("email"))
    }

    @Test
    fun registrationAsksForTheEmailedCode() {
        val model = model()
        model.login("new@kvn.example", "secret1", register = true)
        until { !model.state.value.loading }
        assertTrue(model.state.value.needsCode)
        assertEquals("Введите код из письма.", model.state.value.message)
        // The same credentials are sent again with register still true, now with the code the
        // server recorded for that address.
        model.login("new@kvn.example", "secret1", register = true, code = server.lastEmailCode("new@kvn.example")!!)
        until { model.state.value.servers.isNotEmpty() && !model.state.value.loading }
        assertTrue(model.state.value.authenticated)
        assertFalse(model.state.value.needsCode)
        assertEquals("free", model.state.value.access.optString("kind"))
    }

    @Test
    fun telegramSignInResumesAfterRestartAndExpires() {
        val first = model()
        var opened = ""
        first.telegramLogin { opened = it }
        until { opened.isNotEmpty() }
        assertTrue(opened.startsWith("https://t.me/"))
        // Keeps the pending record written when the link was made, so it can be restored with its
        // expiry changed for the third model.
        val pending = JSONObject(first.store.read("telegramLoginPending"))
        clear(first)
        // Approval happens while no model exists. The second model must complete the sign-in on
        // its own at start-up and leave the pending record empty.
        server.approveTelegram(server.lastTelegramToken()!!)
        val second = model()
        until { second.state.value.servers.isNotEmpty() && !second.state.value.loading }
        assertTrue(second.state.value.authenticated)
        assertEquals("", second.store.read("telegramLoginPending"))
        clear(second)
        // An expires value of 1 makes the restored record count as expired, so the third model
        // shows the timeout message instead of signing in.
        second.store.write("telegramLoginPending", pending.put("expires", 1L).toString())
        val third = model()
        until { third.state.value.message.isNotEmpty() }
        assertEquals("Время входа истекло. Нажмите «Войти через Telegram» ещё раз.", third.state.value.message)
    }

    @Test
    fun tvCodeSignInPollsWhileVisible() {
        AppVisibility.set(true)
        val model = model()
        model.startCodeLogin()
        until { model.codeLogin.value?.qr != null }
        val first = model.codeLogin.value!!
        assertEquals("tunnel-service.example/tv", first.url)
        // Expiring the shown code must make the model fetch a new one by itself.
        server.expireCode(first.code)
        until { model.codeLogin.value?.code.orEmpty().let { it.isNotEmpty() && it != first.code } }
        AppVisibility.set(false)
        // While hidden, nothing signs in, even after approval and 10 s of main-looper time.
        // Sign-in completes only once visibility returns.
        idle(4_000)
        server.approveCode(model.codeLogin.value!!.code)
        idle(10_000)
        assertFalse(model.state.value.authenticated)
        AppVisibility.set(true)
        until { model.state.value.servers.isNotEmpty() }
        assertNull(model.codeLogin.value)
        model.startCodeLogin()
        until { model.codeLogin.value?.code.orEmpty().isNotEmpty() }
        assertNotNull(model.codeLogin.value)
        model.cancelCodeLogin()
        assertNull(model.codeLogin.value)
        assertNotEquals("", model.store.read("cookie"))
    }
}
