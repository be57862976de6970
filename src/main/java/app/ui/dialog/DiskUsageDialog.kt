/*
 * Dialog fragment showing the disk usage alert over a transparent window background. Tapping
 * confirm calls onConfirm on the host activity only if it implements ConfirmListener; otherwise
 * the tap does nothing.
 */
package app.ui.dialog

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import com.photo.translation.R

class DiskUsageDialog : DialogFragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        dialog?.window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
        val view = inflater.inflate(R.layout.disk_usage_alert, container)
        view.findViewById<View>(R.id.confirm).setOnClickListener {
            (activity as? ConfirmListener)?.onConfirm()
        }
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Implemented by the host activity to receive the confirm tap; the dialog does not dismiss
     * itself.
     */
    interface ConfirmListener {
        fun onConfirm()
    }
}
