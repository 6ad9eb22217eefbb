package uk.co.norviria

/** What a login to the program's own backend hands on: the service status and the login configuration. */
data class LoginData(val status: String, val loginData: AppLoginConfig)
