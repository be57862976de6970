/*
 * Provides shared helpers: event logging that is skipped under automated monkey testing, a string
 * preference write, and screen dimensions read once and cached. It also wraps a block with
 * resource acquire and release, and builds direct native-order float buffers for graphics code.
 * Finally, it has factories that combine conditions or wrap image effects as transforms, and a
 * computation for the centered crop of a texture to a display aspect ratio.
 */
package app.floatwindow.util

import android.app.ActivityManager
import android.content.Context
import android.graphics.Point
import android.graphics.Rect
import android.view.WindowManager
import app.camera.gl.core.api.Resource
import app.camera.gl.core.impl.ResourceImpl
import app.camera.view.engine.condition.AllCondition
import app.camera.view.engine.condition.AnyCondition
import app.camera.view.engine.condition.Condition
import app.camera.view.engine.condition.DelayedCondition
import app.camera.view.size.AspectRatio
import app.camera.view.size.BlurEffect
import app.camera.view.size.BrightnessEffect
import app.camera.view.size.ChainEffect
import app.camera.view.size.ContrastEffect
import app.camera.view.size.EffectTransform
import app.camera.view.size.GrayscaleEffect
import app.camera.view.size.IdentityEffect
import app.camera.view.size.InvertEffect
import app.camera.view.size.RatioEffect
import app.camera.view.size.SepiaEffect
import app.camera.view.size.Size
import app.camera.view.size.Transform
import app.camera.view.size.VignetteEffect
import com.cylerex.translate.base.trace.HiTranslateTrace
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import kotlin.jvm.JvmOverloads

@JvmOverloads
fun logEvent(eventName: String, eventParam: String? = null, eventParam2: String? = null) {
    // isUserAMonkey is true while the device is driven by the monkey UI exerciser, so automated
    // sessions log no events.
    if (!ActivityManager.isUserAMonkey()) {
        HiTranslateTrace.logEvent(eventName, eventParam, eventParam2)
    }
}

fun savePreference(context: Context, preferKey: String, value: String) {
    // apply() writes asynchronously, so the call returns before the value reaches disk.
    val preferences = context.getSharedPreferences("prefer_camera", Context.MODE_PRIVATE)
    preferences.edit().putString(preferKey, value).apply()
}

/**
 * Both screen getters share this cache. Whichever runs first fills it, and later calls return
 * those values without reading the display again.
 */
@JvmField
var cachedScreenSize: Point? = null

fun Context.getScreenWidth(): Int {
    if (cachedScreenSize == null) {
        cachedScreenSize = Point()
        val windowManager = getSystemService(Context.WINDOW_SERVICE) as WindowManager
        windowManager.defaultDisplay.getSize(cachedScreenSize)
    }
    return cachedScreenSize!!.x
}

fun Context.getScreenHeight(): Int {
    if (cachedScreenSize == null) {
        cachedScreenSize = Point()
        val windowManager = getSystemService(Context.WINDOW_SERVICE) as WindowManager
        windowManager.defaultDisplay.getSize(cachedScreenSize)
    }
    return cachedScreenSize!!.y
}

/**
 * The resource must be a ResourceImpl, or the cast throws ClassCastException before the block
 * runs.
 */
fun useWith(resource: Resource, block: () -> Unit) {
    (resource as ResourceImpl).acquire()
    block()
    resource.release()
}

/**
 * Each float takes 4 bytes. flip() sets the limit to the number written and the position to 0, so
 * the buffer is ready to read. For example, toFloatBuffer(1f, 2f, 3f) uses 12 bytes, with position
 * 0 and limit 3.
 */
fun toFloatBuffer(vararg elements: Float): FloatBuffer {
    return ByteBuffer.allocateDirect(elements.size * 4)
        .order(ByteOrder.nativeOrder())
        .asFloatBuffer()
        .put(elements)
        .also { it.flip() }
}

fun allocFloatBuffer(size: Int): FloatBuffer {
    return ByteBuffer.allocateDirect(size * 4)
        .order(ByteOrder.nativeOrder())
        .asFloatBuffer()
        .also {
            it.limit(it.capacity())
        }
}

fun allOf(vararg conditions: Condition): Condition {
    return AllCondition(conditions.asList())
}

fun anyOf(vararg conditions: Condition): Condition {
    return AnyCondition(conditions.asList())
}

fun after(delayMs: Long, condition: Condition): Condition {
    return DelayedCondition(delayMs, condition)
}

/**
 * Treats value() as width over height, since the tolerance check compares it with that ratio. The
 * crop keeps the full texture in one dimension and trims the other equally on both sides. For
 * example, a 1920x1080 texture with a 4:3 display is wider, so scaledWidth = round(1080 × 1.3333)
 * = 1440 and x1 = 240, giving Rect(240, 0, 1680, 1080). A 1080x1920 texture with a 1:1 display is
 * taller, so scaledHeight = 1080 and y1 = 420, giving Rect(0, 420, 1080, 1500).
 */
fun centerCropRect(textureSize: Size, displayAspectRatio: AspectRatio): Rect {
    // ratios this close are treated as equal, so nothing is cropped
    if (Math.abs(displayAspectRatio.value() - textureSize.width.toFloat() / textureSize.height) <= 0.0005f) {
        return Rect(0, 0, textureSize.width, textureSize.height)
    }
    val x1: Int
    val x2: Int
    val y1: Int
    val y2: Int
    if (AspectRatio.of(textureSize.width, textureSize.height).value() > displayAspectRatio.value()) {
        val scaledWidth =
            Math.round(textureSize.height * displayAspectRatio.value())
        x1 = Math.round((textureSize.width - scaledWidth) / 2f)
        y1 = 0
        x2 = x1 + scaledWidth
        y2 = y1 + textureSize.height
    } else {
        val scaledHeight =
            Math.round(textureSize.width / displayAspectRatio.value())
        x1 = 0
        y1 = Math.round((textureSize.height - scaledHeight) / 2f)
        x2 = x1 + textureSize.width
        y2 = y1 + scaledHeight
    }
    return Rect(x1, y1, x2, y2)
}

/**
 * These factories wrap a single effect in EffectTransform. The identity, vignette and chain
 * factories return their effect directly as a Transform.
 */
fun blurTransform(radius: Int): Transform = EffectTransform(BlurEffect(radius))

fun grayscaleTransform(level: Int): Transform = EffectTransform(GrayscaleEffect(level))

fun sepiaTransform(level: Int): Transform = EffectTransform(SepiaEffect(level))

fun invertTransform(level: Int): Transform = EffectTransform(InvertEffect(level))

fun brightnessTransform(level: Int): Transform = EffectTransform(BrightnessEffect(level))

fun contrastTransform(level: Int): Transform = EffectTransform(ContrastEffect(level))

fun ratioTransform(ratio: AspectRatio, feature: Float): Transform =
    EffectTransform(RatioEffect(ratio.value(), feature))

fun identityTransform(): Transform = IdentityEffect()

fun vignetteTransform(): Transform = VignetteEffect()

fun chainTransforms(vararg transforms: Transform): Transform = ChainEffect(transforms)
