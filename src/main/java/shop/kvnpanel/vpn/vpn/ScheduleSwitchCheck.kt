package shop.kvnpanel.vpn.vpn

import kotlinx.coroutines.delay

/**
 * После смены сети ждём и, если туннель по-прежнему текущий, сбрасываем
 * отметку последней проверки и запрашиваем [requestCheck] заново.
 */
internal suspend fun KvnVpnService.scheduleSwitchCheck(switchEpoch: Long) {
    delay(3_000)
    // A stop or a newer connection since the switch makes this check stale.
    if (!desired || epoch != switchEpoch) return
    requestedCheckAt = 0L
    requestCheck()
}
