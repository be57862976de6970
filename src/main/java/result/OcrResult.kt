/*
 * Holds recognized text blocks with value equality: two results are equal exactly when their block
 * lists are equal element by element under TextBlock.equals.
 */
package result

class OcrResult(val blocks: List<TextBlock>) {
    override fun equals(other: Any?): Boolean {
        return if(other is OcrResult) {
            blocks == other.blocks
        } else {
            false
        }
    }

    override fun hashCode(): Int {
        return blocks.hashCode()
    }

    override fun toString(): String {
        return "OcrResult(blocks=$blocks)"
    }
}
