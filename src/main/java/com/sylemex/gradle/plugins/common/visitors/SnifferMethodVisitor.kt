/*
 * Collects a method's parameter names, descriptors and slots from its local variable table and
 * passes every event on unchanged. ASM delivers local variable entries after the instructions, so
 * firstLabel already holds the method's opening label when they arrive.
 */
package com.sylemex.gradle.plugins.common.visitors

import com.sylemex.gradle.plugins.common.ParameterSniffer

import org.objectweb.asm.Label
import org.objectweb.asm.MethodVisitor

/**
 *
 * 方法参数嗅探
 *
 */
class SnifferMethodVisitor(
    methodVisitor: MethodVisitor,
    access: Int,
    methodName: String,
    desc: String,
) : BaseMethodVisitor(methodVisitor, access, methodName, desc) {

    private var firstLabel: Label? = null

    val params by lazy {
        mutableListOf<ParameterSniffer>()
    }

    override fun visitLocalVariable(name: String?, descriptor: String?, signature: String?, start: Label?, end: Label?, index: Int) {
        // Entries whose scope starts at the opening label are taken as parameters, and the
        // receiver named "this" is skipped.
        if (name != "this" && name != null && descriptor != null && start == firstLabel) {
            params += ParameterSniffer(name, descriptor, index)
        }
        super.visitLocalVariable(name, descriptor, signature, start, end, index)
    }

    override fun visitLabel(label: Label?) {
        if (firstLabel == null) {
            firstLabel = label
        }
        super.visitLabel(label)
    }
}
