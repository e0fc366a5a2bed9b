/*
 * Default hooks: process returns null and execute does nothing unless overridden.
 */
package app.util

interface Task {
    fun process(input: Any?): Any?{
        return null
    }
    fun execute(): Unit {

    }
}
