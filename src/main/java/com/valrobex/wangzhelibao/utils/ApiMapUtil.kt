package com.valrobex.wangzhelibao.utils

/** Builds the form of one call: the endpoint key under "api", then the body and the params. */
object ApiMapUtil {
    @JvmStatic
    fun setMapValues(
        key: String,
        body: MutableMap<String, String>,
        params: MutableMap<String, String> = mutableMapOf()
    ): Map<String, String> {
        val map = linkedMapOf("api" to key)
        map.putAll(body)
        map.putAll(params)
        return map
    }
}
