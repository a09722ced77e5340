/*
 * Checks each class ASM visits against every hunter cattle entry and records the results in that
 * entry's configuration objects. visit matches the class name against each code-insert and
 * register class name, moving a match to CLASS_VALIDATE. It also adds a ClassDescription for each
 * entry whose scan rules the class meets. visitMethod then looks for the configured method names
 * and collects constructors for those descriptions, and visitEnd fails on methods still not found.
 * Statuses live in the shared extension, so an entry settled by one class is skipped by later
 * ones.
 */
package com.sylemex.gradle.plugins.hunter

import com.sylemex.gradle.plugins.common.visitors.SnifferMethodVisitor
import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Opcodes

class ValidationClassVisitor(
    classVisitor: ClassVisitor,
    private val hunterExtension: HunterExtension
) : ClassVisitor(Opcodes.ASM6,classVisitor) {

    /**
     * One description for each entity whose scan check this class passes; every one of them
     * gets the class's constructors.
     */
    private val cds = mutableListOf<HunterEntity.ClassDescription>()

    /**
     * ClassVisitor.visit(int version, int access, String name, String signature, String superName, String[] interfaces)
     */
    override fun visit(
        version: Int,
        access: Int,
        name: String,
        signature: String?,
        superName: String?,
        interfaces: Array<String>?
    ) {
        super.visit(version, access, name, signature, superName, interfaces)
        // Each entry is checked on its own, so one class can match several entries.
        for(cattle in hunterExtension.cattle) {
            val code = cattle.codeInsert2Configuration
            // Entries already settled by an earlier class are skipped, so the empty-name check
            // only runs while an entry is still open.
            if (code.validateStatus != HunterEntity.ValidateStatus.METHOD_VALIDATE
                && code.validateStatus != HunterEntity.ValidateStatus.STATIC_CREATE) {
                if (code.className.isEmpty()) {
                    throw ValidationException("codeInsert2Configuration.className 为空")
                }
                // name is ASM's internal slash-separated form, such as com/foo/Bar, so className
                // must be written that way to match.
                if (code.className == name) {
                    code.validateStatus = HunterEntity.ValidateStatus.CLASS_VALIDATE
                }
            }
            val register = cattle.registerConfiguration
            if (register.validateStatus != HunterEntity.ValidateStatus.METHOD_VALIDATE) {
                if (register.className.isEmpty()) {
                    throw ValidationException("registerConfiguration.className 为空")
                }
                if (register.className == name) {
                    register.validateStatus = HunterEntity.ValidateStatus.CLASS_VALIDATE
                }

            }
            // 扫描校验
            val scanConfiguration = cattle.scanConfiguration
            if (interfaces != null) {
                // The class must implement service and, when superClasses is set, also extend one
                // of them; an empty superClasses list accepts any superclass.
                if (interfaces.contains(scanConfiguration.service)){
                    if (scanConfiguration.superClasses.isNotEmpty()) {
                        if (scanConfiguration.superClasses.contains(superName)) {
                            if (validateScope(name, cattle.scopeConfiguration)) {
                                cds += HunterEntity.ClassDescription(name)
                                scanConfiguration.validateClasses.add(cds.last())
                                // continue skips the superclass test below, so the same class is
                                // not recorded twice for this entry.
                                continue
                            }
                        }
                    } else {
                        if (validateScope(name, cattle.scopeConfiguration)) {
                            cds += HunterEntity.ClassDescription(name)
                            scanConfiguration.validateClasses.add(cds.last())
                            continue
                        }
                    }
                }
            }

            // Otherwise the class qualifies only when its direct superclass is service itself.
            if (superName == scanConfiguration.service) {
                if (validateScope(name, cattle.scopeConfiguration)) {
                    cds += HunterEntity.ClassDescription(name)
                    scanConfiguration.validateClasses.add(cds.last())

                }
            }

        }
    }

    /**
     * Regex.matches needs the whole name to match, and an empty include list admits every class.
     * For example, include [com/foo/.*] with exclude [.*Test] accepts com/foo/Bar and rejects
     * com/foo/BarTest.
     */
    private fun validateScope(className: String, scopeConfiguration: HunterEntity.ScopeConfiguration): Boolean {
        val includeValidate = if (scopeConfiguration.include.isEmpty()) {
            true
        } else {
            scopeConfiguration.include.any { Regex(it).matches(className) }
        }
        if (includeValidate) {
            val excludeValidate = scopeConfiguration.exclude.all { !Regex(it).matches(className) }
            if (excludeValidate) {
                return true
            }
        }
        return false
    }

    /**
     * ClassVisitor.visitMethod(int access,
     * String name,
     * String descriptor,
     * String signature,
     * String[] exceptions)
     */
    override fun visitMethod(
        access: Int,
        name: String,
        descriptor: String,
        signature: String?,
        exceptions: Array<String>?
    ): MethodVisitor {
        for(cattle in hunterExtension.cattle) {
            val code = cattle.codeInsert2Configuration
            // The third test implies the first two, so only an entry whose class was matched in
            // visit looks for its method here.
            if (code.validateStatus != HunterEntity.ValidateStatus.METHOD_VALIDATE
                && code.validateStatus != HunterEntity.ValidateStatus.STATIC_CREATE
                && code.validateStatus == HunterEntity.ValidateStatus.CLASS_VALIDATE) {
                if (code.methodName.isEmpty()) {
                    throw ValidationException("codeInsert2Configuration.methodName 为空")
                }
                if (code.methodName == name) {
                    code.validateStatus = HunterEntity.ValidateStatus.METHOD_VALIDATE
                    val mv = super.visitMethod(access, name, descriptor, signature, exceptions)
                    val smv = SnifferMethodVisitor(mv, access, name, descriptor)
                    code.methodDescription = HunterEntity.MethodDescription(name, descriptor, access, smv.params)
                    // Returning here ends the loop, so the register and constructor checks and any
                    // later entries are not applied to this method.
                    return smv
                }
            }
            val register = cattle.registerConfiguration
            if (register.validateStatus != HunterEntity.ValidateStatus.METHOD_VALIDATE) {
                // Register only records access and descriptor; its method visitor is not wrapped.
                if (register.validateStatus == HunterEntity.ValidateStatus.CLASS_VALIDATE) {
                    if (register.methodName.isEmpty()) {
                        throw ValidationException("registerConfiguration.methodName 为空")
                    }
                    if (register.methodName == name) {
                        register.methodAccess = access
                        register.methodDes = descriptor
                        register.validateStatus = HunterEntity.ValidateStatus.METHOD_VALIDATE
                    }
                }
            }
            // cds is shared by all entries, so any scan match from visit records every constructor
            // on each collected ClassDescription.
            if (cds.isNotEmpty()) {
                if (name == "<init>") {
                    val mv = super.visitMethod(access, name, descriptor, signature, exceptions)
                    val smv = SnifferMethodVisitor(mv, access, name, descriptor)
                    cds.forEach { it.constructors.add(HunterEntity.MethodDescription(name, descriptor, access, smv.params)) }
                    // Returning on the first entry gives each constructor a single wrapper.
                    return smv
                }
            }
        }
        return super.visitMethod(access, name, descriptor, signature, exceptions)
    }

    /**
     * ClassVisitor.visitEnd()
     */

    override fun visitEnd() {
        // ASM calls this after all visitMethod calls, so an entry still in CLASS_VALIDATE had no
        // matching method in its class.
        super.visitEnd()
        for(cattle in hunterExtension.cattle){
            val code = cattle.codeInsert2Configuration
            if (code.validateStatus == HunterEntity.ValidateStatus.CLASS_VALIDATE) {
                // A missing static initializer is accepted: the entry becomes STATIC_CREATE with a
                // static ()V description instead of failing.
                if (code.methodName == "<clinit>") {
                    code.validateStatus = HunterEntity.ValidateStatus.STATIC_CREATE
                    code.methodDescription = HunterEntity.MethodDescription("<clinit>", "()V", Opcodes.ACC_STATIC)
                } else {
                    throw ValidationException("codeInsert2Configuration.method: " + code.methodName + " 未找到")
                }
            }
            val register = cattle.registerConfiguration
            if (register.validateStatus == HunterEntity.ValidateStatus.CLASS_VALIDATE) {
                // Register has no such fallback, so a missing register method always fails.
                throw ValidationException("registerConfiguration.method: " + register.methodName + " 未找到")
            }
        }
    }

}
