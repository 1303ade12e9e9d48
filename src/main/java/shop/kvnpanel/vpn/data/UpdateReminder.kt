package shop.kvnpanel.vpn.data

object UpdateReminder {
    // A newer release is offered again once its snooze has passed.
    fun isDue(installedCode: Long, releaseCode: Long, snoozedUntil: Long, now: Long): Boolean =
        releaseCode > installedCode && now >= snoozedUntil
}
