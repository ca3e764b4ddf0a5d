// Stand-in for the maker's base library (com.feisukj.base), written from the app's callers.
package com.feisukj.base.util

import com.google.gson.Gson

object GsonUtils {
    private val gson = Gson()

    @JvmStatic
    fun GsonString(obj: Any?): String = gson.toJson(obj)

    @JvmStatic
    fun <T> parseObject(json: String?, cls: Class<T>): T? = gson.fromJson(json, cls)
}
