/*
 * A named FunctionMatcher that also carries tag, isCoverAnnotation and priority settings.
 */
package com.sylemex.gradle.plugins.stub.adapters

import com.sylemex.gradle.plugins.common.mathers.FunctionMatcher
import org.gradle.api.Named

interface StubAdapter : FunctionMatcher, Named {
    var tag: String?
    var isCoverAnnotation: Boolean
    var priority: Int
}
