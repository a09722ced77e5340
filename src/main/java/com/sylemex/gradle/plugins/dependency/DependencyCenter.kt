/*
 * Seeds a Gradle project's extra properties with default Android build settings, tool versions and
 * plugin coordinates. The top-level constants name four extra properties. Each nested object pairs
 * a map-key constant, written without a trailing underscore, with its default value, written with
 * one. extraConfiguration copies these pairs into mutable maps and stores each map only under a
 * name not yet defined. It must therefore run before build scripts read the maps, and values
 * already registered under those names are left untouched.
 */
package com.sylemex.gradle.plugins.dependency

import org.gradle.api.Project
import org.gradle.kotlin.dsl.extra

/**
 * 类 描 述： 依赖中心
 */
object DependencyCenter {
    /**
     * These names are the extra-property keys that build scripts use to look the maps up.
     */
    const val androidConfiguration = "androidConfiguration"
    const val versions = "versions"
    const val dependencies_ = "dependencies"
    const val others = "others"

    /**
     * The four checks run independently and replace nothing. A versions map that a script already
     * defined with one entry keeps just that entry and gets no default entries added to it.
     */
    internal fun extraConfiguration(project: Project) {
        project.extra.apply {
            // The map is typed Map<String, Any> because the SDK levels are Ints while the build
            // tools version and the runner are Strings.
            if (!has(androidConfiguration)) {
                set(
                    androidConfiguration,
                    mutableMapOf<String, Any>(
                        AndroidConfiguration.minSdkVersion to AndroidConfiguration.minSdkVersion_,
                        AndroidConfiguration.targetSdkVersion to AndroidConfiguration.targetSdkVersion_,
                        AndroidConfiguration.compileSdkVersion to AndroidConfiguration.compileSdkVersion_,
                        AndroidConfiguration.buildToolsVersion to AndroidConfiguration.buildToolsVersion_,
                        AndroidConfiguration.testInstrumentationRunner to AndroidConfiguration.testInstrumentationRunner_
                    )
                )
            }
            if (!has(versions)) {
                set(
                    versions, mutableMapOf(
                        Versions.androidGradleVersion to Versions.androidGradleVersion_,
                        Versions.kotlinVersion to Versions.kotlinVersion_
                    )
                )
            }
            if (!has(dependencies_)) {
                set(
                    dependencies_, mutableMapOf(
                        Dependencies_.androidGradlePlugin to Dependencies_.androidGradlePlugin_,
                        Dependencies_.kotlinGradlePlugin to Dependencies_.kotlinGradlePlugin_,
                        Dependencies_.kotlin_stdlib to Dependencies_.kotlin_stdlib_
                    )
                )
            }
            // The others map starts empty and holds whatever entries the build adds itself.
            if (!has(others)) {
                set(others, HashMap<String, String>())
            }
        }
    }

    object AndroidConfiguration {
        const val minSdkVersion = "minSdkVersion"
        const val minSdkVersion_ = 21
        const val targetSdkVersion = "targetSdkVersion"
        const val targetSdkVersion_ = 29
        const val compileSdkVersion = "compileSdkVersion"
        const val compileSdkVersion_ = 29
        const val buildToolsVersion = "buildToolsVersion"
        const val buildToolsVersion_ = "29.0.3"
        const val testInstrumentationRunner = "testInstrumentationRunner"
        const val testInstrumentationRunner_ = "androidx.test.runner.AndroidJUnitRunner"
    }

    object Versions {
        const val androidGradleVersion = "androidGradleVersion"
        const val androidGradleVersion_ = "4.0.1"
        const val kotlinVersion = "kotlinVersion"
        const val kotlinVersion_ = "1.3.72"
    }

    object Dependencies_ {
        const val androidGradlePlugin = "androidGradlePlugin"
        const val androidGradlePlugin_ = "com.android.tools.build:gradle:4.0.1"
        const val kotlinGradlePlugin = "kotlinGradlePlugin"
        const val kotlinGradlePlugin_ = "org.jetbrains.kotlin:kotlin-gradle-plugin:1.3.72"
        /**
         * This key uses a hyphen, so scripts must look it up as "kotlin-stdlib", not by the
         * constant's name.
         */
        const val kotlin_stdlib = "kotlin-stdlib"
        const val kotlin_stdlib_ = "org.jetbrains.kotlin:kotlin-stdlib:1.3.72"
    }
}
