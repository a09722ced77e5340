/*
 * Shared base for method visitors, built on ASM's AdviceAdapter so subclasses can insert code at
 * method entry and exit.
 */
package com.sylemex.gradle.plugins.common.visitors

import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Opcodes
import org.objectweb.asm.commons.AdviceAdapter

open class BaseMethodVisitor(
    methodVisitor: MethodVisitor,
    access: Int,
    methodName: String,
    desc: String,
) : AdviceAdapter(Opcodes.ASM6, methodVisitor, access, methodName, desc)
