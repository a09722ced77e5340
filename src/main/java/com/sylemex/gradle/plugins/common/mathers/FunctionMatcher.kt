/*
 * Contract for choosing which classes and methods to act on, given ASM-style visit arguments.
 */
package com.sylemex.gradle.plugins.common.mathers

interface FunctionMatcher {

    fun matchClass(version: Int, access: Int, name: String?, signature: String?, superName: String?, interfaces: Array<String>?): Boolean

    fun matchMethod(access: Int, name: String, desc: String, signature: String?, exceptions: Array<String>?): Boolean
}
