/*
 * Shows the saved storage location in a text view and lets the user choose a new folder through
 * the system document-tree picker. Tapping the path starts the picker with request code 1.
 * onActivityResult turns the chosen tree into a document URI, maps it to a file path, and writes
 * that path to both the view and the "location" preference. Any exception while mapping shows a
 * short error toast instead.
 */
package com.talvirel.installer.ui.files.settings

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Environment
import android.provider.DocumentsContract
import android.util.Log
import android.widget.TextView
import android.widget.Toast
import com.talvirel.installer.App
import com.talvirel.installer.sai.utils.saf.FileUtils
import com.talvirel.installer.R
import com.talvirel.installer.common.base.BaseFragment
import com.pixplicity.easyprefs.library.Prefs

class SettingsFragment : BaseFragment(R.layout.fragment_settings) {
    var TAG : String = "SettingsFragment"
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Uses the standart_path string when no "location" has been saved yet.
        view!!.findViewById<TextView>(R.id.txt_path).text = Prefs.getString("location",getString(R.string.standart_path))
        view!!.findViewById<TextView>(R.id.txt_path).setOnClickListener {
            // Request code 1 must match the check in onActivityResult, or the result is ignored.
            startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT_TREE),1)
        }
    }
    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                val docUri = data.data
                val docId = DocumentsContract.getTreeDocumentId(docUri)
                // Builds the document URI for the tree's root so it can be compared with the fixed
                // primary-root string and passed to FileUtils.
                val docUriTree = DocumentsContract.buildDocumentUriUsingTree(docUri, docId)
                Log.d(TAG,"docUriTree: $docUriTree")
                try {
                    // The root of the primary storage maps straight to the external storage directory
                if(docUriTree.toString() == "content://com.android.externalstorage.documents/tree/primary%3A/document/primary%3A")
                {
                    // The view and the preference get the same value, the external storage
                    // directory plus a trailing slash.
                    view!!.findViewById<TextView>(R.id.txt_path).text = Environment.getExternalStorageDirectory().toString() + "/"
                    Prefs.putString("location",Environment.getExternalStorageDirectory().toString() + "/")
                }
                else{
                    Log.d(TAG,"onActivityResult: "+FileUtils.getFullPathFromContentUri(App.appInstance,docUriTree))
                    view!!.findViewById<TextView>(R.id.txt_path).text = FileUtils.getFullPathFromContentUri(App.appInstance,docUriTree)
                    // The path is worked out again for each of the log, the view and the
                    // preference.
                    Prefs.putString("location",FileUtils.getFullPathFromContentUri(App.appInstance,docUriTree))}
                }
                catch (e: Exception){
                    // Uses the application instance as the toast's context.
                    Toast.makeText(App.appInstance,getString(R.string.error_select_file),Toast.LENGTH_SHORT).show()
                }
            }
        }

    }
}
