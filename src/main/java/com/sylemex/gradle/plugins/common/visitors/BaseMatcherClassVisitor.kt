/*
 * Applies to a class's methods only the matchers that accept that class. ASM calls visit before
 * visitMethod, so visit narrows the matcher list first. Each method is then wrapped by the
 * subclass's visitor and handed, together with the first matcher that accepts it, to onMatched.
 * Subclasses supply the wrapper and the reaction, and may adjust the narrowed list in
 * afterFiltering.
 */
package com.sylemex.gradle.plugins.common.visitors

import com.sylemex.gradle.plugins.common.mathers.FunctionMatcher

import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Opcodes

abstract class BaseMatcherClassVisitor<T : BaseMethodVisitor, V : FunctionMatcher> constructor(
    classVisitor: ClassVisitor,
    private val matchers: Collection<V>,
) : ClassVisitor(Opcodes.ASM6, classVisitor) {

    private val filteringMatchers by lazy {
        mutableListOf<V>()
    }

    override fun visitMethod(access: Int, name: String, desc: String, signature: String?, exceptions: Array<String>?): MethodVisitor? {
        val methodVisitor = super.visitMethod(access, name, desc, signature, exceptions)
        val proxyVisitor = getMethodVisitorInstance(methodVisitor, access, name, desc)
        // Matchers are tried in the order the collection gave them in visit, and only the first
        // match triggers onMatched. Methods that no matcher accepts still get the wrapper.
        for (matcher in filteringMatchers) {
            if (matcher.matchMethod(access, name, desc, signature, exceptions)) {
                onMatched(proxyVisitor, matcher, access, name, desc)
                break
            }
        }
        return proxyVisitor
    }

    override fun visit(version: Int, access: Int, name: String?, signature: String?, superName: String?, interfaces: Array<String>?) {
        matchers.forEach {
            if (it.matchClass(version, access, name, signature, superName, interfaces)) {
                filteringMatchers += it
            }
        }
        // Runs before the header is forwarded downstream; any change the hook makes to the list
        // decides which matchers visitMethod tries.
        afterFiltering(filteringMatchers)
        super.visit(version, access, name, signature, superName, interfaces)
    }

    abstract fun onMatched(methodVisitor: T, matcher: V, access: Int, name: String, desc: String)

    abstract fun getMethodVisitorInstance(methodVisitor: MethodVisitor, access: Int, name: String, desc: String): T

    open fun afterFiltering(filteringMatchers: MutableList<V>) {}
}
