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

    override fun toString() = stubAdapter2Json(this)
}
