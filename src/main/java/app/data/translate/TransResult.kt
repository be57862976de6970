/*
 * Translated strings carried inside a translate response's result, possibly null.
 */
package app.data.translate

data class TransResult (val translations: List<String>?)
