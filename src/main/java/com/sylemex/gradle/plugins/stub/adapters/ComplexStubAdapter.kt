package com.sylemex.gradle.plugins.stub.adapters

import com.sylemex.gradle.plugins.common.mathers.ComplexMatcher
import groovy.json.JsonOutput
import javax.inject.Inject

/**
 * A ComplexMatcher that the stub extension's container creates by type.
 */
open class ComplexStubAdapter @Inject constructor(name: String) : ComplexMatcher(name), StubAdapter {
    override var tag: String? = null
    override var isCoverAnnotation: Boolean = false
    override var priority: Int = 0

    override fun toString() = stubAdapter2Json(this)
}

/**
 * One adapter as a JSON object, the element form that PaodingExtension.toString joins, with the
 * adapter's own rules after its common fields. A ComplexStubAdapter's lambdas cannot be written.
 */
internal fun stubAdapter2Json(adapter: StubAdapter, rules: Map<String, Any?> = emptyMap()) = JsonOutput.toJson(
    mapOf("name" to adapter.name, "tag" to adapter.tag, "isCoverAnnotation" to adapter.isCoverAnnotation, "priority" to adapter.priority) + rules
)
