/*
 * Holds one recognized block's text, bounding rectangle and corner points, with equality, hashing
 * and string form based on those values.
 */
package result

import android.graphics.Point
import android.graphics.Rect

class TextBlock(val text: String,
                val boundingBox:Rect,
                val cornerPoints: Array<Point>
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as TextBlock

        if (text != other.text) return false
        if (boundingBox != other.boundingBox) return false
        // Arrays compare by identity with !=, so contentEquals is needed for two blocks with equal
        // points to count as equal; hashCode uses contentHashCode to stay consistent with this.
        if (!cornerPoints.contentEquals(other.cornerPoints)) return false

        return true
    }

    override fun hashCode(): Int {
        var result = text.hashCode()
        result = 31 * result + boundingBox.hashCode()
        result = 31 * result + cornerPoints.contentHashCode()
        return result
    }

    override fun toString(): String {
        return "Block(text=$text, rect=$boundingBox, points=${cornerPoints.contentToString()})"
    }
}
