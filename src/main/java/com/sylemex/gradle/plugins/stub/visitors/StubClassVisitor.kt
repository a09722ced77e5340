/*
 * Adds hook calls to selected methods by handing each visited method a StubMethodVisitor and
 * setting it up for injection. Every method gets the parameter list stored under its "name|desc"
 * key. When an adapter matches, the method is flagged for injection and takes that adapter's tag
 * and cover flag. Filtered adapters are ordered so that the highest priority comes first.
 */
package com.sylemex.gradle.plugins.stub.visitors

import com.sylemex.gradle.plugins.common.ParameterSniffer
import com.sylemex.gradle.plugins.common.visitors.BaseMatcherClassVisitor
import com.sylemex.gradle.plugins.stub.adapters.StubAdapter
import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.MethodVisitor

class StubClassVisitor(
    classVisitor: ClassVisitor,
    stubAdapters: Collection<StubAdapter>,
    private val paramsMap: Map<String, List<ParameterSniffer>>
) : BaseMatcherClassVisitor<StubMethodVisitor, StubAdapter>(classVisitor, stubAdapters) {

    /**
     * Sets needInject together with the adapter's tag and cover flag. When isCoverAnnotation is
     * true, StubMethodVisitor.visitAnnotation skips the TrackMethod branch.
     */
    override fun onMatched(methodVisitor: StubMethodVisitor, matcher: StubAdapter, access: Int, name: String, desc: String) {
        methodVisitor.needInject = true
        methodVisitor.tag = matcher.tag
        methodVisitor.isCoverAnnotation = matcher.isCoverAnnotation
    }

    // Parameters are keyed by "name|desc", e.g. "foo|(I)V", for matched and annotated methods alike.
    override fun getMethodVisitorInstance(methodVisitor: MethodVisitor, access: Int, name: String, desc: String): StubMethodVisitor =
        StubMethodVisitor(methodVisitor, access, name, desc).also { it.params = paramsMap["$name|$desc"] }

    override fun afterFiltering(filteringMatchers: MutableList<StubAdapter>) {
        super.afterFiltering(filteringMatchers)
        // Two or more adapters get sorted, so priorities 1, 5, 3 become 5, 3, 1; a single adapter
        // needs no reordering.
        if (filteringMatchers.size > 1)
            filteringMatchers.sortByDescending { it.priority }
    }
}
