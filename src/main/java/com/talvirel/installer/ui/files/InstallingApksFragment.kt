/*
 * Runs an installation and reports its result. Once the activity is created, it loads a banner ad
 * and gets an InstallerViewModel. It then passes the file named by the "path" argument to that
 * model and observes the model's events for this view's lifetime. An "installation_failed" event
 * appends the error text to the status line, and a "package_installed" event shows the end text.
 * Both hide the progress bar and reveal the OK button, which goes back.
 */
package com.talvirel.installer.ui.files

import android.annotation.SuppressLint
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.talvirel.installer.R
import com.talvirel.installer.sai.InstallerViewModel
import java.io.File

class InstallingApksFragment : Fragment() {



    private var mViewModel: InstallerViewModel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_installing_apks, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        requireView().findViewById<AdView>(R.id.adView).loadAd(AdRequest.Builder().build())

        mViewModel = ViewModelProvider(this).get(InstallerViewModel::class.java)
        requireView().findViewById<Button>(R.id.btn_ok_install).setOnClickListener {
            requireActivity().onBackPressed()
        }
        val path = arguments?.getString("path")

        install(path)

        // Events already consumed are skipped, so each event is handled once; nothing is handled
        // after the fragment's state is saved.
        mViewModel!!.events.observe(
            viewLifecycleOwner,
            { event ->
                if (event!!.isConsumed) return@observe
                if (isStateSaved) return@observe
                when (event.type()) {
                    "installation_failed" -> {

                        // consume() marks the event handled and returns its payload; the array's
                        // second element holds the error text shown.
                        val error = event.consume() as Array<String?>

                        errorInstall(error[1])

                        Log.d(
                            "InstallingApksFragment",
                            "onActivityCreated: " + error[1]
                        )
                    }
                    "package_installed" -> hideInstall()
                }
            })


    }


    @SuppressLint("SetTextI18n")
    private fun hideInstall(){

        requireView().findViewById<TextView>(R.id.txt_install).text = getString(R.string.installer_end)
        requireView().findViewById<ProgressBar>(R.id.progress_install).visibility = View.INVISIBLE
        requireView().findViewById<Button>(R.id.btn_ok_install).visibility = View.VISIBLE


    }
    @SuppressLint("SetTextI18n")
    private fun errorInstall(error: String?){
        // error is appended to the localized prefix as it is; a null value is appended as the text
        // "null".
        requireView().findViewById<TextView>(R.id.txt_install).text = getString(R.string.installation_error) + error
        requireView().findViewById<ProgressBar>(R.id.progress_install).visibility = View.INVISIBLE
        requireView().findViewById<Button>(R.id.btn_ok_install).visibility = View.VISIBLE
    }

    private fun install(path: String?) {
        // The single path is wrapped in a one-element list for the model's installer call.
        val apkFiles: List<File> = arrayListOf(File(path))
        mViewModel?.installPackagesFromZip(apkFiles)
    }




}
