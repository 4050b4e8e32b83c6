// Stand-in for the host's sign-in service: the host's part logs a user in, getUid() tells who it is.
package com.yy.mobile.bizmodel.login

object LoginUtil {

    @Volatile
    private var uid = 0L

    @JvmStatic
    fun login(uid: Long) {
        this.uid = uid
    }

    @JvmStatic
    fun getUid(): Long = uid
}
