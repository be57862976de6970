/*
 * Pairs a language tag with its label. toString yields only the label, so string rendering shows
 * the label and not the tag.
 */
package app.floatwindow.util

data class LanguageOption(
    val languageTag: String,
    val displayString: String
) {
    override fun toString() = displayString
}
