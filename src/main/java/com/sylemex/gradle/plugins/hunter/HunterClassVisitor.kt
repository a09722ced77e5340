/*
 * Rewrites bytecode for the classes named in a HunterExtension's entities as ASM streams each
 * class through it. visit finds the first entity whose target class name equals the visited class
 * and remembers it. If that entity asks for a generated static initializer, visit emits one at
 * once through createStaticBlock. Otherwise visitMethod wraps the method with the configured name
 * in a HunterMethodVisitor. Every other class and method passes through unchanged to the next
 * visitor.
 */
package com.sylemex.gradle.plugins.hunter

import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Opcodes

/**
 * 类 描 述： Asm中ClassVisitor是观察者模式的应用，ClassVisitor通过接收ClassReader的accept成员方法的参数接收到对应
 * Class的成员信息，然后按visit() -> visitSource() ->visitOuterClass() -> (visitAnnotation() | visitAttribute())*
 * -> (visitInnerClass() | visitField() | visitMethod())* -> visitEnd()的顺序访问这些信息。
 * 所以这里需要重写visit在接收Class基础信息的同时获取该类的ClassName。
 * 后续通过重写visitMethod进行判断，如果类名是需要操作的类，则再判断是否需要方法操作，
 * 这里通过传入一个MethodVisitor对象，通过重写该对象的visitMethodInsn，则该方法会对内部的方法调用指令回调，
 * 此时需要判断是否为需要hook的方法调用，如果是，则向该指令之前插入新的指令。
 * 方法也是可以并存的，每个ClassVisitor实现类可以只订阅自身关注的ClassReader接收到的信息。
 */
class HunterClassVisitor(classVisitor: ClassVisitor, private val hunterExtension: HunterExtension) :
    ClassVisitor(Opcodes.ASM6, classVisitor) {


    /**
     * This is set only when the visited class matches an entity and stays uninitialized otherwise,
     * so visitMethod must check isInitialized before reading it.
     */
    private lateinit var matchedEntity: HunterEntity

    override fun visit(
        version: Int,
        access: Int,
        name: String,
        signature: String?,
        superName: String?,
        interfaces: Array<out String>?
    ) {
        // ASM passes the class name in slash-separated internal form, so configured class names
        // only match when written that way.
        for (hunterEntity in hunterExtension.cattle) {
            if (hunterEntity.codeInsert2Configuration.className != name) {
                continue
            }
            this.matchedEntity = hunterEntity
            if (matchedEntity.codeInsert2Configuration.validateStatus == HunterEntity.ValidateStatus.STATIC_CREATE) {
                createStaticBlock(matchedEntity)
            }
            // The loop stops at the first match, so a later entity for the same class is ignored.
            break
        }
        super.visit(version, access, name, signature, superName, interfaces)
    }

    override fun visitMethod(
        access: Int,
        name: String,
        descriptor: String,
        signature: String?,
        exceptions: Array<out String>?
    ): MethodVisitor {
        if (this::matchedEntity.isInitialized) {
            matchedEntity.let {
                // Only the method name is compared, not the descriptor, so every overload with
                // that name gets wrapped.
                if (it.codeInsert2Configuration.methodName == name && it.codeInsert2Configuration.validateStatus != HunterEntity.ValidateStatus.STATIC_CREATE) {
                    // The downstream visitor is fetched first so the wrapper can forward its
                    // instructions into the real output.
                    val mv = super.visitMethod(access, name, descriptor, signature, exceptions)
                    return HunterMethodVisitor(matchedEntity, mv, access, name, descriptor)
                }
            }
        }
        return super.visitMethod(access, name, descriptor, signature, exceptions)
    }

    /**
     * Writes a new <clinit> straight to the next visitor. For each validate class it creates an
     * instance with its no-argument constructor and passes it to the register method. For a
     * service a/b/Api, the descriptor becomes (La/b/Api;)V. A max stack of 2 covers NEW plus DUP:
     * the constructor call consumes one copy and the static call consumes the other. The method
     * takes no arguments, so it needs no locals.
     */
    private fun createStaticBlock(hunterEntity: HunterEntity) {
        //生成一个方法, <clinit>()V即静态代码块方法
        val mv = cv.visitMethod(
            Opcodes.ACC_STATIC,
            "<clinit>",
            "()V",
            null,
            null
        )
        //开始写入方法代码
        mv.visitCode()
        //接着重点来了, code , 此时最后编译出的.class文件中的code会被编译为以下指令
        /**
         * NEW 待注册类
         * DUP
         * INVOKESPECIAL 待注册类.<init>()V
         * INVOKESTATIC 注册类.注册方法(L服务接口;)V
         * ！！！！！需要注意的是方法描述符中的类路径需要手动以L;方式包裹
         */
        hunterEntity.scanConfiguration.validateClasses.forEach { description ->
            //首先NEW类创建对象
            mv.visitTypeInsn(Opcodes.NEW, description.className)
            //接着DUP复制栈顶
            mv.visitInsn(Opcodes.DUP)
            //INVOKE_SPECIAL调用特殊方法，类的私有方法、实例化方法（构造方法）、都可以被称为特殊方法，这里我们直接调用了无参构造方法
            mv.visitMethodInsn(
                Opcodes.INVOKESPECIAL,
                description.className,
                "<init>",
                "()V",
                false
            )
            //INVOKE_STATIC调用静态方法，这里调用了我们要注入的方法，注意参数的表示, ()内部为方法参数类型，()后面为返回值
            mv.visitMethodInsn(
                Opcodes.INVOKESTATIC,
                hunterEntity.registerConfiguration.className,
                hunterEntity.registerConfiguration.methodName,
                "(L" + hunterEntity.scanConfiguration.service + ";)V",
                false
            )
        }

        //RETURN指令，方法返回
        mv.visitInsn(Opcodes.RETURN)
        //设置最大操作数栈深度与局部变量表大小
        mv.visitMaxs(2, 0)
        //方法结束
        mv.visitEnd()
    }

}
