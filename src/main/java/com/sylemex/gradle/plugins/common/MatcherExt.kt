/*
 * Declares MatcherExt as an empty class with no members.
 */
package com.sylemex.gradle.plugins.common

class MatcherExt
