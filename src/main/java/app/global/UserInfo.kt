/*
 * Holds one nullable access token for the current user.
 */
package app.global

class UserInfo(val access_token: String?)
