package shop.kvnpanel.vpn.vpn

import kotlinx.coroutines.delay

/**
 * Даём сборщику статистики один цикл и переподключаемся, только если
 * туннель по-прежнему текущий.
 */
internal suspend fun KvnVpnService.failTrafficRecheck(requestEpoch: Long) {
    delay(300)
    // Skip the reconnect if the tunnel was stopped or replaced during the wait.
    if (desired && epoch == requestEpoch) reconnect(userInitiated = true)
}
