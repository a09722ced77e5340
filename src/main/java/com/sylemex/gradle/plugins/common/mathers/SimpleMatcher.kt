/*
 * Matches classes and methods against plain fields that a build script fills through the two
 * Action-taking configurators. Class matching tries an exact name first and falls back to a
 * regular expression. Method matching does the same for the name and then, by default, also
 * requires the descriptor built from argTypes and returnType to equal the visited one.
 */
package com.sylemex.gradle.plugins.common.mathers

import javax.inject.Inject

import org.gradle.api.Action
import org.objectweb.asm.Type

open class SimpleMatcher @Inject constructor(
    name: String,
) : FunctionMatcherBase(
    name,
) {

    class ClassMatcher {
        var className: String? = null
        var classNameRegular: String? = null
    }

    class MethodMatcher {
        var methodName: String? = null
        var methodNameRegular: String? = null
        var isMatchArgs: Boolean = true
        var argTypes: Array<Class<*>>? = null
        var returnType: Class<*>? = null
    }

    internal val classMatcher = ClassMatcher()

    internal val methodMatcher = MethodMatcher()

    fun satisfyClass(action: Action<ClassMatcher>) {
        action.execute(classMatcher)
    }

    fun satisfyMethod(action: Action<MethodMatcher>) {
        action.execute(methodMatcher)
    }

    override fun matchClass(version: Int, access: Int, name: String?, signature: String?, superName: String?, interfaces: Array<String>?): Boolean {
        // className is written with dots and compared after conversion to the internal slash form,
        // so "com.a.B" matches the visited name "com/a/B".
        val isMatched = classMatcher.className?.let { it.replace('.', '/') == name }
        if (isMatched != true) {
            val regular = classMatcher.classNameRegular
            if (regular != null && name != null) {
                // The pattern must match the whole dotted name, such as "com.a.B", and its result
                // replaces the failed exact comparison.
                return Regex(regular).matches(name.replace('/', '.'))
            }
        }
        return isMatched ?: false
    }

    override fun matchMethod(access: Int, name: String, desc: String, signature: String?, exceptions: Array<String>?): Boolean {
        val nameMatched = methodMatcher.methodName?.let { it == name }
        val regular = methodMatcher.methodNameRegular
        val isMatched: Boolean = if (nameMatched != true && regular != null) {
            Regex(regular).matches(name)
        } else {
            nameMatched ?: false
        }

        // Example: argTypes of String and primitive int with returnType unset gives
        // "(Ljava/lang/String;I)" plus "V". With isMatchArgs left true and no types set, only
        // "()V" methods pass; set isMatchArgs to false to match on the name alone.
        return if (isMatched && methodMatcher.isMatchArgs) {
            //对参数检测
            val argsDesc = methodMatcher.argTypes?.joinToString(separator = "", prefix = "(", postfix = ")") { Type.getType(it).descriptor } ?: "()"
            val returnTypeDesc = methodMatcher.returnType?.let { Type.getType(it).descriptor } ?: Type.VOID_TYPE.descriptor
            argsDesc + returnTypeDesc == desc
        } else {
            isMatched
        }
    }
}
