package com.sylemex.gradle.plugins.stub.sniffer

import com.sylemex.gradle.plugins.common.ParameterSniffer
import com.sylemex.gradle.plugins.common.mathers.FunctionMatcher
import com.sylemex.gradle.plugins.common.visitors.BaseMatcherClassVisitor
import com.sylemex.gradle.plugins.common.visitors.SnifferMethodVisitor
import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.MethodVisitor

@Suppress("UnstableApiUsage")
internal class SnifferClassVisitor(classVisitor: ClassVisitor, matcher: Collection<FunctionMatcher>) :
    BaseMatcherClassVisitor<SnifferMethodVisitor, FunctionMatcher>(classVisitor, matcher) {

    internal val paramsMap by lazy {
        mutableMapOf<String, List<ParameterSniffer>>()
    }

    // Parameters are recorded for every method in getMethodVisitorInstance.
    override fun onMatched(methodVisitor: SnifferMethodVisitor, matcher: FunctionMatcher, access: Int, name: String, desc: String) {}

    // Every method is recorded, so a method that only its @TrackMethod annotation marks has its parameters too.
    // The key "name|desc", e.g. "foo|(I)V", keeps overloads apart.
    override fun getMethodVisitorInstance(methodVisitor: MethodVisitor, access: Int, name: String, desc: String) =
        SnifferMethodVisitor(methodVisitor, access, name, desc).also { paramsMap["$name|$desc"] = it.params }

}
