package app.camera.view.size

/**
 * Sizes and picture transforms of the camera view; the camera renderer that applies the
 * transforms is not part of this app.
 */
data class Size(val width: Int, val height: Int)

class AspectRatio private constructor(val x: Int, val y: Int) {
    fun value(): Float = x.toFloat() / y

    companion object {
        @JvmStatic
        fun of(x: Int, y: Int) = AspectRatio(x, y)
    }
}

interface Transform

data class EffectTransform(val effect: Any) : Transform

class ChainEffect(val transforms: Array<out Transform>) : Transform

class IdentityEffect : Transform

class VignetteEffect : Transform

data class BlurEffect(val radius: Int)

data class GrayscaleEffect(val level: Int)

data class SepiaEffect(val level: Int)

data class InvertEffect(val level: Int)

data class BrightnessEffect(val level: Int)

data class ContrastEffect(val level: Int)

data class RatioEffect(val ratio: Float, val feature: Float)
