package shop.kvnpanel.vpn.data

// Ошибка бэкенда с понятным пользователю сообщением по её коду.
class ApiException(val status: Int, val code: String) : Exception(
    when (code) {
        "invalid_credentials" -> "Проверьте email и пароль."
        "email_unavailable" -> "Письмо пока не удаётся отправить. Попробуйте позже."
        "payment_unavailable", "platega_unavailable" -> "Оплата сейчас недоступна. Попробуйте позже."
        "invalid_code", "expired_code" -> "Код неверный или истёк. Запросите новый."
        "verification_required" -> "Введите код из письма."
        "already_exists" -> "Этот email уже зарегистрирован. Нажмите «Войти»."
        "unauthorized" -> "Войдите в аккаунт ещё раз."
        "invalid_login_proof" -> "Время входа истекло. Запросите вход ещё раз."
        "device_limit_reached" -> "Лимит устройств превышен. Удалите ненужное устройство в профиле."
        "plan_unavailable" -> "Тариф изменился. Обновите кабинет."
        "too_many_attempts", "rate_limited" -> "Слишком много попыток. Подождите немного."
        "free_pool_unavailable" -> "Бесплатные серверы пока недоступны. Попробуйте позже."
        "daily_limit_reached" -> "На сегодня бесплатный пакет закончился. Новый будет в 00:00 МСК."
        "device_revoked" -> "Доступ этого устройства отключён. Откройте устройства в профиле."
        // Код с кириллицей уже является готовым сообщением.
        else -> if (code.any { it in 'А'..'я' }) code else "Сервер не ответил. Повторите попытку."
    },
)
