/*
 * Keeps per-project settings in the project's extra properties as four string-keyed maps:
 * versions, dependencies, androidConfiguration and others. Writers build a ProjectGroupKey with
 * ver, dependency, configuration or other and assign a value with `to`. Readers such as v, d, ci
 * and os fetch the value and cast it. A missing group or key makes a reader throw
 * RuntimeException. The remaining functions forward messages to the project's logger.
 */
package com.sylemex.gradle.plugins

import com.sylemex.gradle.plugins.dependency.DependencyCenter
import org.gradle.api.Project
import org.gradle.api.logging.LogLevel
import org.gradle.api.plugins.ExtraPropertiesExtension
import org.gradle.kotlin.dsl.extra

fun Project.quiet(message: String) {
    logger.quiet(message)
}

@JvmName("quietFor")
fun quiet(project: Project, message: String) = project.quiet(message)

fun Project.debug(message: String) {
    logger.log(LogLevel.DEBUG, message)
}

fun Project.log(logLevel: LogLevel, message: String) {
    logger.log(logLevel, message)
}


@JvmOverloads
fun Project.extConfiguration(extraConfig: ((ExtraPropertiesExtension) -> Unit)? = null): ExtraPropertiesExtension {
    DependencyCenter.extraConfiguration(this)
    val extra = extra
    extraConfig?.invoke(extra)
    return extra
}

fun Project.ver(key: String): ProjectGroupKey = ProjectGroupKey(this, "versions", key)

fun Project.dependency(key: String): ProjectGroupKey = ProjectGroupKey(this, "dependencies", key)

fun Project.configuration(key: String): ProjectGroupKey = ProjectGroupKey(this, "androidConfiguration", key)

fun Project.other(key: String): ProjectGroupKey = ProjectGroupKey(this, "others", key)

/**
 * If the group exists with a non-null map, target is stored there under key. Otherwise
 * extConfiguration runs and the value is written into that group. For example,
 * project.ver("kotlin") to "1.3" sets versions["kotlin"] to "1.3".
 */
infix fun ProjectGroupKey.to(target: Any) {
    project.extra.run { if (has(group)) this else null }?.run {
        val map = get(group)
        if (map != null) {
            (map as MutableMap<String, Any>)[key] = target
            return
        }
    }
    // The group is not registered yet: run the full extra configuration first
    (project.extConfiguration()[group] as MutableMap<String, Any>)[key] = target
}

/**
 * 获取版本号
 */
@Throws(RuntimeException::class)
fun Project.v(key: String): String = getConfigFromGroup(this, "versions", key) as String

/**
 * key 值 依赖包名
 */
@Throws(RuntimeException::class)
fun Project.d(key: String): String = getConfigFromGroup(this, "dependencies", key) as String

/**
 * key 值 匹配配置项目key
 */
@Suppress("UNCHECKED_CAST")
@Throws(RuntimeException::class)
fun <T> Project.c(key: String): T = getConfigFromGroup(this, "androidConfiguration", key) as T

/**
 * key 值 获取Android配置项
 */
@Throws(RuntimeException::class)
fun Project.ci(key: String): Int = getConfigFromGroup(this, "androidConfiguration", key) as Int

/**
 * key 值 获取Android配置项
 */
@Throws(RuntimeException::class)
fun Project.cs(key: String): String = getConfigFromGroup(this, "androidConfiguration", key) as String


/**
 * Key 值 获取其它配置项
 */
@Suppress("UNCHECKED_CAST")
@Throws(RuntimeException::class)
fun <T> Project.o(key: String): T = getConfigFromGroup(this, "others", key) as T

/**
 * Key 值 获取其它配置项
 */
@Throws(RuntimeException::class)
fun Project.oi(key: String): Int = getConfigFromGroup(this, "others", key) as Int

/**
 * Key 值 获取其它配置项
 */
@Throws(RuntimeException::class)
fun Project.os(key: String): String = getConfigFromGroup(this, "others", key) as String


/**
 * Returns the value only when the group map exists and holds key. A key mapped to null throws the
 * same way as an absent key.
 */
@Suppress("UNCHECKED_CAST")
@Throws(RuntimeException::class)
private fun getConfigFromGroup(project: Project, group: String, key: String): Any? {
    // A group registered with a null value skips this block and throws the missing-group exception
    // below.
    project.extra.run { if (has(group)) this else null }?.get(group)?.let { mapping ->
        return (mapping as MutableMap<String, *>).run {
            if (containsKey(key)) this else null
        }?.get(key)
            ?: throw RuntimeException("依赖组为:$group，Key为:${key}的配置不存在")
    }
    throw RuntimeException("依赖组${group}不存在")
}
