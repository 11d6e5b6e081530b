/*
 * Declares the IOException raised when the account session is no longer accepted; its fixed
 * message asks the user to log in again.
 */
package win.niin.sam.hysteria

import java.io.IOException

class AuthorizationException : IOException("账号登录已失效，请重新登录；尚未设置密码请前往 United Portal")
