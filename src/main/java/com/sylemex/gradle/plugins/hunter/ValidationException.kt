/*
 * Exception the class visitor throws when a configured name is empty or a method is not found.
 */
package com.sylemex.gradle.plugins.hunter

class ValidationException : Exception {

    constructor(message: String?, cause: Throwable?) : super(message, cause) {}

    constructor(message: String?) : super(message) {}

    constructor(cause: Throwable?) : super(cause) {}

}
