/*
 * Wraps a method body in calls to MethodEventManager. On entry it pushes the tag, the method name
 * and a list of ParamSeeker objects built from params, then calls notifyMethodEnter. Before each
 * normal return it wraps the return value in a ParamSeeker named "result" and calls
 * notifyMethodExit. Injection happens only when needInject is true and tag is non-null. Those come
 * from the class visitor's onMatched or from a TrackMethod annotation, and ASM visits annotations
 * before code, so both are settled before onMethodEnter runs. The entry code also creates the
 * result local that every exit reuses.
 */
package com.sylemex.gradle.plugins.stub.visitors

import com.sylemex.gradle.plugins.common.ParameterSniffer
import com.sylemex.gradle.plugins.common.visitors.BaseMethodVisitor
import org.objectweb.asm.AnnotationVisitor
import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Opcodes
import org.objectweb.asm.Type

class StubMethodVisitor(
    methodVisitor: MethodVisitor,
    access: Int,
    methodName: String,
    desc: String
) : BaseMethodVisitor(methodVisitor, access, methodName, desc) {
    /**
     * The six CONST_NUM values pick the single-byte ICONST_0..ICONST_5 opcodes in
     * visitInsnWithConstNum.
     */
    companion object {
        private val STR_DESC = Type.getType(String::class.java).descriptor
        private val VOID_DESC = Type.VOID_TYPE.descriptor
        private val LIST_DESC = Type.getType(List::class.java).descriptor

        private const val CONST_NUM_0 = 0
        private const val CONST_NUM_1 = 1
        private const val CONST_NUM_2 = 2
        private const val CONST_NUM_3 = 3
        private const val CONST_NUM_4 = 4
        private const val CONST_NUM_5 = 5
    }

    /**
     * Set by onMatched or by a TrackMethod annotation, and read only at method entry and exit.
     */
    internal var needInject = false
    internal var tag: String? = null
    /**
     * When true, a TrackMethod annotation neither turns on injection nor changes tag.
     */
    internal var isCoverAnnotation = false

    /**
     * Parameters to report on entry. Both null and an empty list make the entry call receive null
     * instead of a list.
     */
    internal var params: List<ParameterSniffer>? = null

    /**
     * The local that holds the return value at each exit. It is made once on entry, before any
     * branch, and set to the type's zero there, so every stack map frame after it agrees on it.
     */
    private var result = -1

    override fun visitAnnotation(desc: String, visible: Boolean): AnnotationVisitor? {
        val visitor = super.visitAnnotation(desc, visible)
        if (desc == "Lcom/sylemex/hook/api/TrackMethod;" && !isCoverAnnotation) {
            needInject = true
            // Wraps the delegate visitor so that a String "tag" element replaces the tag, while
            // every value still reaches the delegate.
            return object : AnnotationVisitor(Opcodes.ASM6, visitor) {
                override fun visit(name: String, value: Any) {
                    super.visit(name, value)
                    if (name == "tag" && value is String)
                        tag = value
                }
            }
        }
        return visitor
    }

    override fun onMethodEnter() {
        // Runs the base class's entry handling first, then emits the hook code.
        super.onMethodEnter()
        handleMethodEnter()
    }

    override fun onMethodExit(opcode: Int) {
        super.onMethodExit(opcode)
        handleMethodExit(opcode)
    }

    private fun handleMethodEnter() {
        if (needInject && tag != null) {
            mv.apply {
                // This sequence leaves tag, name and the list (or null) on the stack, which
                // matches notifyMethodEnter(String, String, List)V.
                visitLdcInsn(tag)
                visitLdcInsn(name)
                buildParamsList()

                visitMethodInsn(
                    Opcodes.INVOKESTATIC,
                    "com/sylemex/hook/api/MethodEventManager",
                    "notifyMethodEnter",
                    "($STR_DESC$STR_DESC${LIST_DESC})$VOID_DESC",
                    false
                )
            }
            // A long method gets LCONST_0 then LSTORE. Boolean, char, byte, short and int all take
            // ICONST_0, and objects and arrays take null.
            if (returnType.sort != Type.VOID) {
                result = newLocal(returnType)
                when (returnType.sort) {
                    Type.LONG -> mv.visitInsn(Opcodes.LCONST_0)
                    Type.FLOAT -> mv.visitInsn(Opcodes.FCONST_0)
                    Type.DOUBLE -> mv.visitInsn(Opcodes.DCONST_0)
                    Type.OBJECT, Type.ARRAY -> mv.visitInsn(Opcodes.ACONST_NULL)
                    else -> mv.visitInsn(Opcodes.ICONST_0)
                }
                mv.visitVarInsn(returnType.getOpcode(Opcodes.ISTORE), result)
            }
        }
    }

    /**
     * Only the opcode equal to this method's own return opcode is handled, so an ATHROW exit or a
     * void method's plain return inside a non-void method gets no exit call.
     */
    private fun handleMethodExit(opcode: Int) {
        if (needInject && tag != null) {
            val returnOpcode: Int
            val loadOpcode: Int
            val storeOpcode: Int
            if (returnType.sort != Type.VOID) {
                returnOpcode = returnType.getOpcode(Opcodes.IRETURN)
                loadOpcode = returnType.getOpcode(Opcodes.ILOAD)
                storeOpcode = returnType.getOpcode(Opcodes.ISTORE)
            } else {
                returnOpcode = Opcodes.RETURN
                loadOpcode = Opcodes.ALOAD
                storeOpcode = Opcodes.ASTORE
            }
            if (opcode == returnOpcode) {
                if (opcode != Opcodes.RETURN) {
                    // The return value sits on the stack. It is parked in the result local so the
                    // notify call can use the stack, then reloaded below for the original return
                    // instruction.
                    mv.visitVarInsn(storeOpcode, result)
                }
                mv.apply {
                    visitLdcInsn(tag)
                    visitLdcInsn(name)
                    // NEW then DUP leaves two references: the constructor consumes one, and the
                    // other remains as the notifyMethodExit argument.
                    visitTypeInsn(Opcodes.NEW, "com/sylemex/hook/api/ParamSeeker")
                    visitInsn(Opcodes.DUP)
                    visitLdcInsn("result")

                    // An int method pushes Integer.TYPE, then ILOAD of result, then
                    // Integer.valueOf. A void method pushes Void.TYPE and null, so the unset
                    // result index (-1) is never read.
                    visitValueWithDesc(returnType.descriptor, result)

                    visitMethodInsn(
                        Opcodes.INVOKESPECIAL,
                        "com/sylemex/hook/api/ParamSeeker",
                        "<init>",
                        "(Ljava/lang/String;Ljava/lang/Class;Ljava/lang/Object;)V",
                        false
                    )

                    visitMethodInsn(
                        Opcodes.INVOKESTATIC,
                        "com/sylemex/hook/api/MethodEventManager",
                        "notifyMethodExit",
                        "($STR_DESC$STR_DESC" +
                                "Lcom/sylemex/hook/api/ParamSeeker;" +
                                ")V",
                        false
                    )
                }
                // Restores the parked value so the original return instruction that follows still
                // finds it on the stack.
                if (opcode != Opcodes.RETURN)
                    mv.visitVarInsn(loadOpcode, result)
            }
        }
    }

    /**
     * 源码:
     * val list = mutableListOf(
     *  ParamSeeker("flag", java.lang.Boolean.TYPE, flag),
     *  ParamSeeker("code", java.lang.Integer.TYPE, code),
     */
    private fun buildParamsList() {
        // Pushing null keeps the stack shape that notifyMethodEnter expects when no parameters are
        // known.
        val list = params ?: run {
            mv.visitInsn(Opcodes.ACONST_NULL)
            return
        }
        if (list.size <= 0) {
            mv.visitInsn(Opcodes.ACONST_NULL)
            return
        }
        //创建数组
        visitInsnWithConstNum(list.size)

        // Two parameters produce ICONST_2 then ANEWARRAY, which leaves a ParamSeeker[2] on the
        // stack.
        mv.visitTypeInsn(Opcodes.ANEWARRAY, "com/sylemex/hook/api/ParamSeeker")
        // This keeps an array reference under each AASTORE, since AASTORE consumes the array, the
        // index and the element.
        mv.visitInsn(Opcodes.DUP)

        // Sorts the list in place by paramIndex, so array order follows slot order. This also
        // reorders the list held in the class visitor's paramsMap.
        if (list.size > 1)
            (list as MutableList<ParameterSniffer>).sortBy { it.paramIndex }

        // Each pass pushes the index and a newly built ParamSeeker above the array copy, and
        // AASTORE then stores it into that copy.
        list.forEachIndexed { index, paramSeeker ->
            visitInsnWithConstNum(index)
            mv.visitTypeInsn(Opcodes.NEW, "com/sylemex/hook/api/ParamSeeker")
            mv.visitInsn(Opcodes.DUP)
            mv.visitLdcInsn(paramSeeker.paramName)
            // paramIndex is used directly as the local variable slot that the value is loaded
            // from.
            visitValueWithDesc(paramSeeker.paramDescriptor, paramSeeker.paramIndex)
            mv.visitMethodInsn(
                Opcodes.INVOKESPECIAL,
                "com/sylemex/hook/api/ParamSeeker",
                "<init>",
                "(Ljava/lang/String;Ljava/lang/Class;Ljava/lang/Object;)V",
                false
            )
            mv.visitInsn(Opcodes.AASTORE)

            // For two elements the DUP runs after element 0 only, so exactly one array reference
            // is left for mutableListOf.
            if (index != list.size - 1)
                mv.visitInsn(Opcodes.DUP)
        }
        // The ParamSeeker array is passed as the Object[] vararg, and the returned List becomes
        // the third argument of notifyMethodEnter.
        mv.visitMethodInsn(
            Opcodes.INVOKESTATIC,
            "kotlin/collections/CollectionsKt",
            "mutableListOf",
            "([Ljava/lang/Object;)Ljava/util/List;",
            false
        )
    }

    /**
     * Values from 0 to 5 use ICONST opcodes and anything else uses BIPUSH, whose operand is a
     * signed byte, so callers pass counts and indexes up to 127.
     */
    private fun visitInsnWithConstNum(constNum: Int) {
        when (constNum) {
            CONST_NUM_0 -> mv.visitInsn(Opcodes.ICONST_0)
            CONST_NUM_1 -> mv.visitInsn(Opcodes.ICONST_1)
            CONST_NUM_2 -> mv.visitInsn(Opcodes.ICONST_2)
            CONST_NUM_3 -> mv.visitInsn(Opcodes.ICONST_3)
            CONST_NUM_4 -> mv.visitInsn(Opcodes.ICONST_4)
            CONST_NUM_5 -> mv.visitInsn(Opcodes.ICONST_5)
            else -> mv.visitIntInsn(Opcodes.BIPUSH, constNum)
        }
    }

    /**
     * Pushes two values, a Class and a boxed value. Primitives use the wrapper's TYPE field plus
     * the load opcode of their type and valueOf, so a double at slot 2 becomes Double.TYPE, DLOAD
     * 2, Double.valueOf.
     */
    private fun visitValueWithDesc(desc: String, paramIndex: Int) {
        mv.apply {
            val type = Type.getType(desc)
            when (type.sort) {
                Type.VOID -> {
                    // No local is read for void; the value pushed is null.
                    visitFieldInsn(Opcodes.GETSTATIC, "java/lang/Void", "TYPE", "Ljava/lang/Class;")
                    visitInsn(Opcodes.ACONST_NULL)
                }
                Type.BOOLEAN -> {
                    visitFieldInsn(Opcodes.GETSTATIC, "java/lang/Boolean", "TYPE", "Ljava/lang/Class;")
                    visitVarInsn(Opcodes.ILOAD, paramIndex)
                    visitMethodInsn(
                        Opcodes.INVOKESTATIC,
                        "java/lang/Boolean",
                        "valueOf",
                        "(Z)Ljava/lang/Boolean;",
                        false
                    )
                }
                Type.CHAR -> {
                    visitFieldInsn(Opcodes.GETSTATIC, "java/lang/Character", "TYPE", "Ljava/lang/Class;")
                    visitVarInsn(Opcodes.ILOAD, paramIndex)
                    visitMethodInsn(
                        Opcodes.INVOKESTATIC,
                        "java/lang/Character",
                        "valueOf",
                        "(C)Ljava/lang/Character;",
                        false
                    )
                }
                Type.BYTE -> {
                    visitFieldInsn(Opcodes.GETSTATIC, "java/lang/Byte", "TYPE", "Ljava/lang/Class;")
                    visitVarInsn(Opcodes.ILOAD, paramIndex)
                    visitMethodInsn(
                        Opcodes.INVOKESTATIC,
                        "java/lang/Byte",
                        "valueOf",
                        "(B)Ljava/lang/Byte;",
                        false
                    )
                }
                Type.SHORT -> {
                    visitFieldInsn(Opcodes.GETSTATIC, "java/lang/Short", "TYPE", "Ljava/lang/Class;")
                    visitVarInsn(Opcodes.ILOAD, paramIndex)
                    visitMethodInsn(
                        Opcodes.INVOKESTATIC,
                        "java/lang/Short",
                        "valueOf",
                        "(S)Ljava/lang/Short;",
                        false
                    )
                }
                Type.INT -> {
                    visitFieldInsn(Opcodes.GETSTATIC, "java/lang/Integer", "TYPE", "Ljava/lang/Class;")
                    visitVarInsn(Opcodes.ILOAD, paramIndex)
                    visitMethodInsn(
                        Opcodes.INVOKESTATIC,
                        "java/lang/Integer",
                        "valueOf",
                        "(I)Ljava/lang/Integer;",
                        false
                    )
                }
                Type.FLOAT -> {
                    visitFieldInsn(Opcodes.GETSTATIC, "java/lang/Float", "TYPE", "Ljava/lang/Class;")
                    visitVarInsn(Opcodes.FLOAD, paramIndex)
                    visitMethodInsn(
                        Opcodes.INVOKESTATIC,
                        "java/lang/Float",
                        "valueOf",
                        "(F)Ljava/lang/Float;",
                        false
                    )
                }
                Type.LONG -> {
                    visitFieldInsn(Opcodes.GETSTATIC, "java/lang/Long", "TYPE", "Ljava/lang/Class;")
                    // A long fills two slots, and LLOAD reads paramIndex together with the slot
                    // after it.
                    visitVarInsn(Opcodes.LLOAD, paramIndex)
                    visitMethodInsn(
                        Opcodes.INVOKESTATIC,
                        "java/lang/Long",
                        "valueOf",
                        "(J)Ljava/lang/Long;",
                        false
                    )
                }
                Type.DOUBLE -> {
                    visitFieldInsn(Opcodes.GETSTATIC, "java/lang/Double", "TYPE", "Ljava/lang/Class;")
                    visitVarInsn(Opcodes.DLOAD, paramIndex)
                    visitMethodInsn(
                        Opcodes.INVOKESTATIC,
                        "java/lang/Double",
                        "valueOf",
                        "(D)Ljava/lang/Double;",
                        false
                    )
                }
                else -> {
                    // For objects and arrays, LDC of the Type pushes its Class constant, for
                    // example String.class for Ljava/lang/String;. The reference is then loaded as
                    // is, without boxing.
                    visitLdcInsn(type)
                    visitVarInsn(Opcodes.ALOAD, paramIndex)
                }
            }
        }
    }
}
