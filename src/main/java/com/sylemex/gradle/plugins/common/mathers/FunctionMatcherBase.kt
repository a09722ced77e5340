/*
 * Gives each matcher a Gradle-visible name that injection fixes at construction.
 */
package com.sylemex.gradle.plugins.common.mathers

import javax.inject.Inject

import org.gradle.api.Named

abstract class FunctionMatcherBase @Inject constructor(
    private val name: String,
) : Named, FunctionMatcher {

    override fun getName(): String = name
}
