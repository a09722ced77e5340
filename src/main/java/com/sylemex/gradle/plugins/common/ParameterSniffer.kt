/*
 * Holds one parameter's name, descriptor and index, and renders them as a JSON object string.
 */
package com.sylemex.gradle.plugins.common

data class ParameterSniffer(
        val paramName: String,
        val paramDescriptor: String,
        val paramIndex: Int
) {
    override fun toString() = StringBuilder().run {
        append("{\"paramName\":\"$paramName\",")
        append("\"paramDescriptor\":\"$paramDescriptor\",")
        append("\"paramIndex\":$paramIndex}")
        toString()
    }
}
