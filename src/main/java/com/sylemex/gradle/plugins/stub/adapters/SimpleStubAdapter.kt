package com.sylemex.gradle.plugins.stub.adapters

import com.sylemex.gradle.plugins.common.mathers.SimpleMatcher
import javax.inject.Inject

/**
 * A SimpleMatcher that the stub extension's container creates by type.
 */
open class SimpleStubAdapter @Inject constructor(name: String) : SimpleMatcher(name), StubAdapter {
    override var tag: String? = null
    override var isCoverAnnotation: Boolean = false
    override var priority: Int = 0

    /**
     * The class and method rules are written too, so that a changed rule changes the transform's
     * parameter inputs.
     */
    override fun toString() = stubAdapter2Json(
        this, mapOf(
            "className" to classMatcher.className, "classNameRegular" to classMatcher.classNameRegular,
            "methodName" to methodMatcher.methodName, "methodNameRegular" to methodMatcher.methodNameRegular,
            "isMatchArgs" to methodMatcher.isMatchArgs, "argTypes" to methodMatcher.argTypes?.map { it.name },
            "returnType" to methodMatcher.returnType?.name
        )
    )
}
