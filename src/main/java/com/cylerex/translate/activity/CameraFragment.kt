/*
 * Drives one translation screen: onViewCreated binds the views and pickers, then a capture or a
 * screenshot path leads to translate(). translate() sets the picture and its upright size on the
 * manager's OCR service and starts a RecognitionTask. The task shows the busy view and clears
 * resultState while its flow feeds a LiveData; recognitionSuccess, recognitionFailure and
 * enterResultState are public for the result side. Changing the target language once a result
 * exists reruns only the translation, on the OCR result already held.
 */
package com.cylerex.translate.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.ExifInterface
import android.os.Bundle
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveDataScope
import androidx.lifecycle.liveData
import app.floatwindow.model.ImageInfo
import app.floatwindow.util.LanguageOption
import app.floatwindow.util.savePreference
import app.permission.RecognitionObserver
import app.translate.flow.TranslateBitmapFlow
import app.translate.flow.TranslateBitmapLoggingFlow
import app.translate.flow.TranslateManager
import com.cylerex.TranslationController
import com.photo.translation.R
import java.io.File

/**
 * Language pickers, a capture through the system camera, and the picture with its translated
 * overlay. Started with a screenshot path, it translates that file at once.
 */
class CameraFragment : Fragment() {
    /**
     * All lateinit fields are set in onViewCreated and must not be read before it.
     */
    private lateinit var manager: TranslateManager
    private lateinit var languages: List<LanguageOption>
    private lateinit var fromPicker: Spinner
    private lateinit var toPicker: Spinner
    private lateinit var picture: ImageView
    private lateinit var overlay: ImageView
    private lateinit var message: TextView
    private lateinit var busy: View
    /**
     * False while a task runs and true after enterResultState; the target picker retranslates only
     * when it is true.
     */
    private var resultState = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_camera, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        manager = TranslateManager(requireContext())
        val names = resources.getStringArray(R.array.language_names)
        // Tags and names pair up by index, so the names array needs at least as many entries as
        // the tags array.
        languages = resources.getStringArray(R.array.language_tags).mapIndexed { i, tag -> LanguageOption(tag, names[i]) }
        fromPicker = setUpPicker(view.findViewById(R.id.from_language), PREFER_FROM, 0)
        toPicker = setUpPicker(view.findViewById(R.id.to_language), PREFER_TO, 1)
        picture = view.findViewById(R.id.picture)
        overlay = view.findViewById(R.id.overlay)
        message = view.findViewById(R.id.message)
        busy = view.findViewById(R.id.busy)
        view.findViewById<View>(R.id.capture).setOnClickListener { capture() }
        val path = requireActivity().intent.getStringExtra(TranslationController.SCREENSHOT_PATH)
        // Checked against savedInstanceState so that a recreated view does not translate the
        // screenshot again; rotation 0 takes the file's pixels as they are.
        if (savedInstanceState == null && path != null) {
            translate(BitmapFactory.decodeFile(path), 0)
        }
    }

    private fun setUpPicker(picker: Spinner, preferKey: String, defaultIndex: Int): Spinner {
        picker.adapter = ArrayAdapter(requireContext(), android.R.layout.simple_spinner_dropdown_item, languages)
        val saved = requireContext().getSharedPreferences("prefer_camera", Context.MODE_PRIVATE).getString(preferKey, null)
        // A saved tag that is not in the list, or no saved tag, falls back to defaultIndex: 0 for
        // the source and 1 for the target.
        picker.setSelection(languages.indexOfFirst { it.languageTag == saved }.takeIf { it >= 0 } ?: defaultIndex)
        picker.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                savePreference(requireContext(), preferKey, languages[position].languageTag)
                // Only a new target language triggers this, and only with a finished task and an
                // OCR result present.
                if (preferKey == PREFER_TO && resultState && manager.ocrService.getResult() != null) {
                    retranslate()
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        return picker
    }

    /**
     * One fixed file that each capture overwrites; the FileProvider authority below must cover
     * this path.
     */
    private val photoFile get() = File(requireContext().filesDir, "photos/photo.jpg")

    private fun capture() {
        photoFile.parentFile?.mkdirs()
        val uri = FileProvider.getUriForFile(requireContext(), requireContext().packageName + ".fileprovider", photoFile)
        // The write grant lets the camera app write the photo into the URI.
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            .putExtra(MediaStore.EXTRA_OUTPUT, uri)
            .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        startActivityForResult(intent, REQUEST_CAPTURE)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != REQUEST_CAPTURE || resultCode != Activity.RESULT_OK) return
        val bitmap = BitmapFactory.decodeFile(photoFile.path) ?: return
        // EXIF orientations other than the three rotations, flips included, count as 0.
        val rotation = when (ExifInterface(photoFile.path).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0)) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90
            ExifInterface.ORIENTATION_ROTATE_180 -> 180
            ExifInterface.ORIENTATION_ROTATE_270 -> 270
            else -> 0
        }
        translate(bitmap, rotation)
    }

    private fun selected(picker: Spinner) = (picker.selectedItem as LanguageOption).languageTag

    private fun translate(bitmap: Bitmap, rotation: Int) {
        picture.setImageBitmap(bitmap)
        // OCR reads the upright picture: a quarter turn swaps the sides
        val sideways = rotation % 180 != 0
        manager.ocrService.setSource(bitmap, ImageInfo(
            if (sideways) bitmap.height else bitmap.width, if (sideways) bitmap.width else bitmap.height, rotation))
        val flow = TranslateBitmapLoggingFlow(manager, selected(fromPicker), selected(toPicker))
        RecognitionTask(this).start { flow(it) }
    }

    private fun retranslate() {
        // Sets no new source, so the flow works from what ocrService already holds.
        val flow = TranslateBitmapFlow(manager, selected(fromPicker), selected(toPicker))
        RecognitionTask(this).start { flow(it) }
    }

    fun recognitionSuccess(bitmap: Bitmap?) {
        overlay.setImageBitmap(bitmap)
        message.text = null
        // Marks the activity's result as OK for a caller that started it for a result.
        requireActivity().setResult(Activity.RESULT_OK)
    }

    fun recognitionFailure(throwable: Throwable?) {
        overlay.setImageDrawable(null)
        // A null throwable or message leaves the message empty.
        message.text = throwable?.message
    }

    fun enterResultState() {
        busy.visibility = View.GONE
        resultState = true
    }

    /**
     * Runs one translate flow in a liveData {} that the fragment observes until its view goes.
     */
    class RecognitionTask(val fragment: CameraFragment) {
        fun start(flow: suspend (LiveDataScope<Result<Bitmap>>) -> Unit) {
            fragment.resultState = false
            fragment.busy.visibility = View.VISIBLE
            // The block runs once the LiveData has an active observer, and because it is bound to
            // viewLifecycleOwner, observing stops when the view is destroyed.
            liveData<Result<Bitmap>> { flow(this) }.observe(fragment.viewLifecycleOwner, RecognitionObserver(this))
        }
    }

    companion object {
        const val PREFER_FROM = "prefer_from_language"
        const val PREFER_TO = "prefer_to_language"
        const val REQUEST_CAPTURE = 100
    }
}
