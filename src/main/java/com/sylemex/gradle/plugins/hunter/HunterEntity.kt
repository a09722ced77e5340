/*
 * Defines a named Gradle configuration entry that holds four mutable sub-configurations (scanning,
 * code insertion, registration and scope) and renders itself and each of them as a JSON-shaped
 * string. Build scripts fill the sub-configurations through the Action-taking methods, which
 * change the current instance in place. The internal fields sit in class bodies rather than
 * constructors, so only code in the same module can set them, and they reach the outside only
 * through toString. Each toString builds one JSON object and embeds its children's output.
 */
package com.sylemex.gradle.plugins.hunter

import com.sylemex.gradle.plugins.common.PaodingExtension
import com.sylemex.gradle.plugins.common.ParameterSniffer
import javax.inject.Inject
import org.gradle.api.Action
import org.gradle.api.Named
import org.objectweb.asm.Opcodes

/**
 * The name comes in through the injected constructor, and implementing Named lets Gradle's named
 * containers key each entry by getName().
 */
open class HunterEntity @Inject constructor(private val name: String) : Named {
    /**
     * These are vars, so a script may swap in a whole new object; the Action methods below act on
     * whichever instance is current at call time.
     */
    var scanConfiguration: ScanConfiguration = ScanConfiguration()
    var codeInsert2Configuration: CodeInsert2Configuration = CodeInsert2Configuration()
    var registerConfiguration: RegisterConfiguration = RegisterConfiguration()
    var scopeConfiguration: ScopeConfiguration = ScopeConfiguration()

    override fun getName(): String = this.name

    /**
     * Both CodeInsert2Configuration and RegisterConfiguration start at NONE and print the chosen
     * constant's name as a quoted string.
     */
    enum class ValidateStatus {
        NONE,
        CLASS_VALIDATE,
        METHOD_VALIDATE,
        STATIC_CREATE
    }

    /**
     * With the defaults it prints
     * {"methodName":"","methodDes":"()V","methodAcc":1,"methodParams":[]}, since ASM's ACC_PUBLIC
     * is 1 and "()V" is the JVM descriptor of a no-argument void method.
     */
    data class MethodDescription(
        val methodName: String = "",
        val methodDes: String = "()V",
        val methodAcc: Int = Opcodes.ACC_PUBLIC,
        val methodParams: MutableList<ParameterSniffer> = mutableListOf()
    ) {
        override fun toString(): String {
            return StringBuilder().apply {
                append("{\"methodName\":\"$methodName\",")
                append("\"methodDes\":\"$methodDes\",")
                append("\"methodAcc\":$methodAcc,")
                append("\"methodParams\":[")
                // A comma goes before every element but the first, so the array never ends with a
                // trailing comma; each parameter is written with its own toString.
                methodParams.forEachIndexed { index, parameter ->
                    if (index != 0) append(",")
                    append(parameter)
                }
                append("]}")
            }.toString()
        }
    }

    data class ClassDescription(
        val className: String = "",
        val constructors: MutableList<MethodDescription> = mutableListOf()
    ) {
        override fun toString(): String {
            return StringBuilder().apply {
                append("{\"className\":\"$className\",")
                append("\"constructors\":[")
                constructors.forEachIndexed { index, constructor ->
                    if (index != 0) append(",")
                    append(constructor)
                }
                append("]}")
            }.toString()
        }
    }

    /**
     * Scan func configuration
     */
    data class ScanConfiguration(
        var service: String = "",
        var superClasses: Array<String> = arrayOf()
    ) {
        /**
         * Declared in the body, so data-class equals, hashCode and copy ignore it; lazy creates
         * the empty list on first access, which toString triggers.
         */
        internal val validateClasses by lazy { mutableListOf<ClassDescription>() }

        override fun toString(): String {
            return StringBuilder().apply {
                append("{\"service\":\"$service\",")
                append("\"superClasses\":${PaodingExtension.stringArray2Json(superClasses)},")
                append("\"validateClasses\":[")
                validateClasses.forEachIndexed { index, classDescription ->
                    if (index != 0) append(",")
                    append(classDescription)
                }
                append("]}")
            }.toString()
        }
    }

    /**
     * CodeInsert func configuration
     */
    data class CodeInsert2Configuration(
        var className: String = "",
        var methodName: String = ""
    ) {
        override fun toString(): String {
            return StringBuilder().apply {
                append("{\"className\":\"$className\",")
                append("\"methodName\":\"$methodName\",")
                // Reading an unassigned lateinit throws UninitializedPropertyAccessException, so
                // the key is left out until it is set; the comma stays valid because
                // validateStatus always follows.
                if (::methodDescription.isInitialized) {
                    append("\"methodDescription\":$methodDescription,")
                }
                append("\"validateStatus\":\"${validateStatus.name}\"}")
            }.toString()
        }

        internal var validateStatus = ValidateStatus.NONE

        internal lateinit var methodDescription: MethodDescription
    }

    /**
     * Register func configuration
     */
    data class RegisterConfiguration(
        var className: String = "",
        var methodName: String = ""
    ) {
        override fun toString(): String {
            return StringBuilder().apply {
                append("{\"className\":\"$className\",")
                append("\"methodName\":\"$methodName\",")
                // The access flags are written as a bare number and the descriptor as a quoted
                // string, matching MethodDescription's layout.
                append("\"methodAccess\":$methodAccess,")
                append("\"methodDes\":\"$methodDes\",")
                append("\"validateStatus\":\"${validateStatus.name}\"}")
            }.toString()
        }

        internal var validateStatus = ValidateStatus.NONE

        internal var methodAccess: Int = Opcodes.ACC_PUBLIC

        internal var methodDes: String = "()V"
    }

    /**
     * Scope configuration
     */
    data class ScopeConfiguration(
        var include: Array<String> = arrayOf(),
        var exclude: Array<String> = arrayOf()
    ) {
        override fun toString(): String {
            return StringBuilder().apply {
                append("{\"include\":${PaodingExtension.stringArray2Json(include)},")
                append("\"exclude\":${PaodingExtension.stringArray2Json(exclude)}}")
            }.toString()
        }
    }

    /**
     * The action gets the existing object, so several configuration blocks add to each other's
     * settings instead of resetting them.
     */
    fun scanConfiguration(action: Action<ScanConfiguration>) {
        action.execute(scanConfiguration)
    }

    fun codeInsert2Configuration(action: Action<CodeInsert2Configuration>) {
        action.execute(codeInsert2Configuration)
    }

    fun registerConfiguration(action: Action<RegisterConfiguration>) {
        action.execute(registerConfiguration)
    }

    fun scopeConfiguration(action: Action<ScopeConfiguration>) {
        action.execute(scopeConfiguration)
    }

    /**
     * The children's toString output is spliced in without quotes, so the result is one nested
     * object such as {"name" : "x","scanConfiguration":{...},...}.
     */
    override fun toString(): String {
        return StringBuffer().apply {
            append("{\"name\" : \"$name\",")
            append("\"scanConfiguration\":$scanConfiguration,")
            append("\"codeInsert2Configuration\":$codeInsert2Configuration,")
            append("\"registerConfiguration\":$registerConfiguration,")
            append("\"scopeConfiguration\":$scopeConfiguration}")
        }.toString()
    }
}
