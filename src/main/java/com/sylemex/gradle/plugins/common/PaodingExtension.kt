/*
 * Holds plugin flags and a container of configured items, lets build scripts configure that
 * container, and renders both as pretty-printed JSON; companion helpers turn string arrays or
 * lists into JSON arrays.
 */
package com.sylemex.gradle.plugins.common

import groovy.json.JsonOutput
import org.gradle.api.Action
import org.gradle.api.ExtensiblePolymorphicDomainObjectContainer

public open class PaodingExtension<T> {
    var isIncremental: Boolean = true
    var isConcurrent: Boolean = true
    var isCache: Boolean = false

    internal lateinit var cattle : ExtensiblePolymorphicDomainObjectContainer<T>
    /**
     * Runs the action only once cattle has been set; otherwise it does nothing and returns Unit.
     */
    fun assemble(action: Action<ExtensiblePolymorphicDomainObjectContainer<T>>) = if(::cattle.isInitialized) action.execute(cattle) else Unit

    override fun toString() = StringBuffer().run {
        append("{")
        append("\"isIncremental\":$isIncremental,")
        append("\"isConcurrent\":$isConcurrent,")
        append("\"isCache\":$isCache,")
        append("\"cattle\":[")
        // Reads cattle directly, so it must be set before toString; an empty container yields
        // "cattle":[].
        cattle.takeIf { it.isEmpty().not() }?.forEachIndexed { index, t ->
            if (index!=0) append(",")
            append(t)
        }
        append("]")
        append("}")
        JsonOutput.prettyPrint(toString())
    }

    companion object {
        fun stringArray2Json(arr: Array<String>) = StringBuilder().run {
            append("[")
            arr.forEachIndexed { index, string ->
                if (index!=0) append(",")
                // toJson quotes and escapes each entry, so a and b become ["a","b"].
                append(JsonOutput.toJson(string))
            }
            append("]")
            toString()
        }
        fun stringList2Json(list: List<String>) = stringArray2Json(list.toTypedArray())
    }
}
