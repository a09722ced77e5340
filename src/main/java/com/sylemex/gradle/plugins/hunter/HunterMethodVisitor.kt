package com.sylemex.gradle.plugins.hunter

import com.sylemex.gradle.plugins.common.visitors.BaseMethodVisitor
import java.lang.reflect.Modifier
import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Opcodes
import org.objectweb.asm.Type

class HunterMethodVisitor(private val entity: HunterEntity,
                          methodVisitor: MethodVisitor,
                          access: Int, methodName: String, desc: String)
    : BaseMethodVisitor(methodVisitor, access, methodName, desc) {

    /**
     * For each validate class, emits new Class(args) and passes it to the register method. Stack
     * per pass: [this,] obj, obj; the constructor consumes one obj and the register call consumes
     * the rest.
     */
    override fun onMethodExit(opcode: Int) {
        super.onMethodExit(opcode)
        val isStatic: Boolean = Modifier.isStatic(entity.registerConfiguration.methodAccess)
        entity.scanConfiguration.validateClasses.forEach {
            //load this
            if (!isStatic) mv.visitVarInsn(Opcodes.ALOAD, 0)
            //1. new class
            mv.visitTypeInsn(Opcodes.NEW, it.className)
            //2. dup class
            mv.visitInsn(Opcodes.DUP)
            //3. construct class parameter(with/without parameter)
            if (entity.codeInsert2Configuration.methodDescription.methodDes == "()V") {
                mv.visitMethodInsn(Opcodes.INVOKESPECIAL, it.className, "<init>", "()V", false)
            } else {
                entity.codeInsert2Configuration.methodDescription.methodParams.forEach { ps ->
                    mv.visitVarInsn(Type.getType(ps.paramDescriptor).getOpcode(Opcodes.ILOAD), ps.paramIndex)
                }
                // A constructor takes the target's arguments and returns void, whatever the target returns.
                mv.visitMethodInsn(Opcodes.INVOKESPECIAL, it.className, "<init>", Type.getMethodDescriptor(Type.VOID_TYPE,
                        *Type.getArgumentTypes(entity.codeInsert2Configuration.methodDescription.methodDes)), false)
            }
            //invoke register method
            if (isStatic) mv.visitMethodInsn(Opcodes.INVOKESTATIC, entity.registerConfiguration.className,
                    entity.registerConfiguration.methodName, "(L${entity.scanConfiguration.service};)V", false)
            else mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, entity.registerConfiguration.className,
                    entity.registerConfiguration.methodName, "(L${entity.scanConfiguration.service};)V", false)
        }
    }

    override fun visitMaxs(maxStack: Int, maxLocals: Int) {
        var maxIdx = 0
        entity.codeInsert2Configuration.methodDescription.methodParams.forEach {
            maxIdx = maxIdx.coerceAtLeast(it.paramIndex + Type.getType(it.paramDescriptor).size - 1)
        }
        // 3 covers receiver, new and dup; the last slot the params take bounds the argument size,
        // e.g. params at slots 1 and 2 add 5, and a long at slots 1 and 2 adds 5 too.
        super.visitMaxs(maxStack + 3 + maxIdx, maxLocals)
    }
}
