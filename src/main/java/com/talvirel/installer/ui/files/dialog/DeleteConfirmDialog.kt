/*
 * Shows a yes/no dialog that deletes one file from disk and, if that works, tells a list callback
 * to drop the row at a given position. newInstance puts the path in the fragment arguments but
 * keeps the callback and position in companion fields. So newInstance must run before the dialog
 * is shown, and the latest call decides which row is removed. Either button closes the dialog.
 */
package com.talvirel.installer.ui.files.dialog

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import com.talvirel.installer.R
import com.talvirel.installer.ui.files.adapter.IRemoveItem
import java.io.File

class DeleteConfirmDialog : DialogFragment() {
    private lateinit var filePath: String
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        arguments?.let {
            it.getString(KEY_PATH)?.let { p -> filePath = p }
        }
        // Makes the window background transparent so only the inflated layout's own background is
        // visible.
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val rootView: View =
            inflater.inflate(R.layout.dialog_delete_confirm, container, false)
        val deleteYesBtn = rootView.findViewById<View>(R.id.btn_yes)
        val deleteNoBtn = rootView.findViewById<View>(R.id.btn_no)
        deleteYesBtn.setOnClickListener {
            // The list row is removed only when File.delete reports success; a failed delete
            // leaves the list unchanged and shows an error toast.
            if (File(filePath).delete()) {
                removeItem!!.remove(position!!)
            } else {
                Toast.makeText(requireContext(), R.string.error_reading_files, Toast.LENGTH_LONG)
                    .show()
            }
            dialog?.cancel()
        }
        deleteNoBtn.setOnClickListener { dialog?.cancel() }
        return rootView
    }

    companion object {
        var logo: Bitmap? = null
        var nameFile: String? = null
        const val KEY_PATH = "path"
        /**
         * Shared by every instance of the dialog; written by newInstance and read by the yes
         * button.
         */
        var position: Int? = null
        var removeItem: IRemoveItem? = null
        fun newInstance(
            filePath: String,
            removeItem: IRemoveItem?,
            position: Int?
        ): DeleteConfirmDialog {
            Log.i("TAG", "filePath: $filePath")
            this.position = position
            this.removeItem = removeItem
            val fragment = DeleteConfirmDialog()
            val args = Bundle()
            args.putString(KEY_PATH, filePath)
            fragment.arguments = args
            return fragment
        }
    }
}
