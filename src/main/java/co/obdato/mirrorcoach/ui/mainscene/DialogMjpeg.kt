package co.obdato.mirrorcoach.ui.mainscene

import android.app.Activity
import android.app.DialogFragment
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import obdato.co.mirrorcoach.R

import co.obdato.mirrorcoach.repos.SharedPrefsRepo

import kotlinx.android.synthetic.main.dialog_mjpeg.*

class DialogMjpeg : DialogFragment() {

    companion object {
        const val TAG = "DialogMjpeg"

        fun showDialog(activity: Activity, callback: (url: String) -> Unit) {
            val ft = activity.fragmentManager.beginTransaction()
            val prev =
                activity.fragmentManager.findFragmentByTag(DialogMjpeg.TAG)
            // Removing the old instance in the same transaction keeps only one copy of the dialog
            // on screen.
            if (prev != null) {
                ft.remove(prev)
            }
            DialogMjpeg().apply {
                this.callback = callback
            }.show(ft, DialogMjpeg.TAG)
        }
    }

    private var callback: ((url: String) -> Unit)? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.dialog_mjpeg, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initUI()
    }

    private fun initUI() {
        val mjpegUrl = SharedPrefsRepo.mjpegUrl
        if (mjpegUrl.isNotEmpty()) {
            dialogMjpegEditText.setText(mjpegUrl)
        } else {
            dialogMjpegEditText.setText("http://")
        }
        dialogMjpegOK.setOnClickListener {
            // The raw text is passed on unchecked, and this dialog reads `mjpegUrl` but never
            // writes it.
            callback?.invoke(dialogMjpegEditText.text.toString())
            dismiss()
        }
    }
}
