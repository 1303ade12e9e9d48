/*
 * Holds fixed composable lambdas for the routing settings sheet as fields of one object, so each
 * lambda is created once and the same instance is passed to every slot that uses it. The receiver
 * type decides where each lambda can go: LazyItemScope lambdas are lazy list items, RowScope
 * lambdas fill a row such as a button body, and plain lambdas fit label, icon or placeholder
 * slots.
 */
package shop.kvnpanel.vpn

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.UploadFile
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.SnackbarData
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Shared composable lambdas used by the routing settings sheet.
internal object ComposableSingletonsRoutingSheet {
    val backIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = "Назад")
    }

    /**
     * Receives the SnackbarData of the snackbar being shown and draws it with GlassNotice instead
     * of the default snackbar look.
     */
    val noticeSnackbar: @Composable (SnackbarData) -> Unit = { data ->
        GlassNotice(data)
    }

    val connectionHeading: @Composable LazyItemScope.() -> Unit = {
        SettingsHeading("Подключение")
    }

    val routingHeading: @Composable LazyItemScope.() -> Unit = {
        SettingsHeading("Что идёт через VPN")
    }

    val supportHeading: @Composable LazyItemScope.() -> Unit = {
        SettingsHeading("Поддержка")
    }

    /**
     * The fixed amber color sets this warning apart from the hints further down, which use
     * SettingMuted.
     */
    val lockdownWarning: @Composable LazyItemScope.() -> Unit = {
        Text(text = "Защита Android может блокировать приложения, которые работают без VPN.", color = Color(0xFFFFD277), fontSize = 13.sp, lineHeight = 18.sp)
    }

    val appSearchLabel: @Composable () -> Unit = {
        Text(text = "Найти приложение")
    }

    /**
     * The 22 dp size and 2 dp stroke keep the spinner small enough to sit in the list as a single
     * item.
     */
    val loadingSpinner: @Composable LazyItemScope.() -> Unit = {
        CircularProgressIndicator(modifier = Modifier.size(22.dp), strokeWidth = 2.dp)
    }

    val customAddressesHeading: @Composable LazyItemScope.() -> Unit = {
        SettingsHeading("Свои адреса")
    }

    val addressesLabel: @Composable () -> Unit = {
        Text(text = "По одному адресу в строке")
    }

    /**
     * The three lines show one example of each form the hint allows: a domain, a single IP address
     * and a CIDR subnet.
     */
    val addressesPlaceholder: @Composable () -> Unit = {
        Text(text = "example.com\n1.1.1.1\n10.0.0.0/8")
    }

    val addressesHint: @Composable LazyItemScope.() -> Unit = {
        Text(text = "Можно указать сайт, IP или подсеть. Ваши правила важнее готового списка.", color = SettingMuted, fontSize = 12.sp, lineHeight = 16.sp)
    }

    /**
     * The icon has a null content description, so screen readers skip it and read only the text.
     * The 8 dp spacer separates the icon from the text inside the row.
     */
    val uploadFileContent: @Composable RowScope.() -> Unit = {
        Icon(imageVector = Icons.Outlined.UploadFile, contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(modifier = Modifier.width(8.dp))
        Text(text = "Загрузить из файла")
    }

    val protectionSteps: @Composable LazyItemScope.() -> Unit = {
        Text(text = "В настройках Android выберите КВН и включите «Постоянный VPN» и «Блокировать соединения без VPN».", fontSize = 14.sp, lineHeight = 20.sp)
    }

    val openSettingsLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Открыть настройки Android")
    }

    val protectionHint: @Composable LazyItemScope.() -> Unit = {
        Text(text = "При включённой защите приложения «Без VPN» могут остаться без интернета. Чтобы отключить защиту, вернитесь в этот раздел Android.", color = SettingMuted, fontSize = 12.sp, lineHeight = 16.sp)
    }
}
