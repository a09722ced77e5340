/*
 * Decides class and method matches through logic the caller supplies rather than through fixed
 * fields. A build script registers either a ComplexGeneralMatcher through satisfy or separate
 * lambdas through satisfyClass and satisfyMethod, and each registration replaces the earlier one
 * of its kind. Both match methods read these slots when they are called, so registration has to
 * happen before matching starts.
 */
package com.sylemex.gradle.plugins.common.mathers

import com.sylemex.gradle.plugins.common.ComplexGeneralMatcher

import javax.inject.Inject

open class ComplexMatcher @Inject constructor(name: String) : FunctionMatcherBase(name) {

    private var complexClassMatcher: ((version: Int, access: Int, name: String?, signature: String?, superName: String?, interfaces: Array<String>?) -> Boolean)? = null
    private var complexMethodMatcher: ((access: Int, name: String, desc: String, signature: String?, exceptions: Array<String>?) -> Boolean)? = null
    private var complexMatcher: ComplexGeneralMatcher? = null

    fun satisfyClass(matcher: (version: Int, access: Int, name: String?, signature: String?, superName: String?, interfaces: Array<String>?) -> Boolean) {
        complexClassMatcher = matcher
    }

    fun satisfyMethod(matcher: (access: Int, name: String, desc: String, signature: String?, exceptions: Array<String>?) -> Boolean) {
        complexMethodMatcher = matcher
    }

    fun satisfy(matcher: ComplexGeneralMatcher) {
        complexMatcher = matcher
    }

    override fun matchClass(version: Int, access: Int, name: String?, signature: String?, superName: String?, interfaces: Array<String>?): Boolean {
        // A registered general matcher answers first; otherwise the class lambda decides, and with
        // neither registered every class is rejected.
        return complexMatcher?.matchClass(version, access, name, signature, superName, interfaces)
            ?: complexClassMatcher?.invoke(version, access, name, signature, superName, interfaces)
            ?: false
    }

    override fun matchMethod(access: Int, name: String, desc: String, signature: String?, exceptions: Array<String>?): Boolean {
        // Same order as matchClass: general matcher first, then the method lambda, then false.
        return complexMatcher?.matchMethod(access, name, desc, signature, exceptions)
            ?: complexMethodMatcher?.invoke(access, name, desc, signature, exceptions)
            ?: false
    }
}
