package shop.kvnpanel.vpn.ui

import android.content.Intent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LoginScreenTest : UiTest() {
    private fun field(label: String, text: String) = ui.onNode(hasSetTextAction() and hasText(label)).performTextInput(text)

    @Test
    fun signedOutLoginReachesTheModel() {
        shows("Войти в КВН")
        // Telegram: the t.me link opens outside the app.
        click("Войти через Telegram")
        until { shadowOf(ui.activity).peekNextStartedActivity() != null }
        val link = shadowOf(ui.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, link.action)
        assertTrue(link.dataString!!, link.dataString!!.startsWith("https://t.me/") || link.data!!.scheme == "tg")
        // Code for a TV: the code screen, then back to the form.
        click("Войти по коду на ТВ")
        shows("Вход по коду")
        until { model.codeLogin.value?.code.orEmpty().isNotBlank() }
        shows(model.codeLogin.value!!.code)
        click("Отмена")
        shows("Войти в КВН")
        // A wrong password comes back as the server's message.
        server.addAccount("old@kvn.example", "secret1", "free")
        field("Email", "old@kvn.example")
        field("Пароль", "wrong-one")
        click("Войти")
        until { !model.state.value.loading && model.state.value.message.isNotBlank() }
        // Its snackbar covers the bottom of the form until it closes.
        gone(model.state.value.message)
        // Registration asks for the emailed code, then signs in.
        click("Нет аккаунта? Зарегистрироваться")
        ui.onNode(hasSetTextAction() and hasText("Email")).performTextClearance()
        field("Email", "new@kvn.example")
        click("Зарегистрироваться")
        until { model.state.value.needsCode }
        field("6-значный код из письма", server.lastEmailCode("new@kvn.example")!!)
        click("Подтвердить email")
        until { model.state.value.authenticated }
        shows("Подключить")
    }
}
