/*
 * Forwards each recognition result to the owning task's fragment: the bitmap on success or the
 * exception on failure. Either way, it then moves the fragment into its result state.
 */
package app.permission

import android.graphics.Bitmap
import androidx.lifecycle.Observer
import com.cylerex.translate.activity.CameraFragment

class RecognitionObserver(val owner: CameraFragment.RecognitionTask) : Observer<Result<Bitmap>> {
    override fun onChanged(result: Result<Bitmap>) {
        if (result.isSuccess) {
            owner.fragment.recognitionSuccess(result.getOrNull())
        } else {
            owner.fragment.recognitionFailure(result.exceptionOrNull())
        }
        owner.fragment.enterResultState()
    }
}
