/*
 * Mutable process-wide singleton holding pay flags, WeChat app ids and current user.
 */
package app.global

object GlobalState {
    var isPaying = false
    var wxPayAppId = ""
    var wxAppId = ""
    var userInfo: UserInfo? = null
}
