/*
 * Lets the user draw, redraw or clear a signature, then saves it as an image file and hands back
 * its URI. readArguments supplies an existing URI, a label and an optional bitmap. setupContent
 * loads these into the view and wires the layout's own clear, cancel and add buttons. Adding saves
 * on a background thread through saveSignature, which ends in onPositiveClicked or
 * onNegativeClicked. buildResult then reports the URI, the cleared flag and the label.
 */
package com.valnovo.mobileclient.fragment.dialog

import android.graphics.Bitmap
import android.os.Bundle
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.brisazo.fieldwarrior.R
import com.brisazo.util.BundleBuilder
import com.valnovo.mobileclient.utils.ClientUtils as DisplayUtils
import com.brisazo.util.EventBus
import com.valnovo.mobileclient.utils.PhotoUtils
import com.valnovo.mobileclient.view.SignatureView
import kotlin.concurrent.thread

class SignatureDialog : BaseDialog() {

    /**
     * Each getter looks its view up again on every access, and requireDialog throws if there is no
     * dialog yet.
     */
    private val titleView get() = requireDialog().findViewById<TextView>(R.id.titleView)
    private val labelView get() = requireDialog().findViewById<TextView>(R.id.labelView)
    private val signatureView get() = requireDialog().findViewById<SignatureView>(R.id.signatureView)
    private val clearButton get() = requireDialog().findViewById<Button>(R.id.clearButton)
    private val cancelButton get() = requireDialog().findViewById<Button>(R.id.cancelButton)
    private val addSignatureButton get() = requireDialog().findViewById<Button>(R.id.addSignatureButton)

    private var signatureUri: String? = null
    private var signatureLabel: String? = null
    /**
     * Set only when a saved signature is cleared, so saveSignature still finishes positively when
     * nothing new was drawn.
     */
    private var signatureWasCleared: Boolean = false
    private var pendingBitmap: Bitmap? = null

    override fun getDialogType(): DialogType = DialogType.DIALOG_SIGNATURE

    init {
        // The layout brings its own buttons, so the alert's default ones are left out.
        contentLayoutId = R.layout.signature_bottom_sheet
        positiveButtonResId = 0
        negativeButtonResId = 0
    }

    override fun setupContent() {
        dialog?.window?.apply {
            setLayout(getDialogWidth(), ViewGroup.LayoutParams.WRAP_CONTENT)
            signatureUri?.let {
                signatureView.imageUriString = it
                titleView.setText(R.string.edit_signature)
            } ?: run {
                titleView.setText(R.string.add_signature)
            }
            // A pending bitmap is applied once and then dropped, so a later setupContent call goes
            // to resetBitmap(false).
            pendingBitmap?.let {
                signatureView.setMBitmap(it)
                signatureView.resetBitmap(true)
                pendingBitmap = null
            } ?: run {
                signatureView.resetBitmap(false)
            }
            labelView.text = signatureLabel
            clearButton.setOnClickListener {
                signatureView.clear()
                // With no saved URI there is nothing to drop, so clearing a fresh drawing leaves
                // signatureWasCleared false.
                if (signatureUri != null) {
                    signatureWasCleared = true
                    signatureUri = null
                }
            }
            cancelButton.setOnClickListener {
                onNegativeClicked()
            }
            addSignatureButton.setOnClickListener {
                // Saving writes a file, so it runs off the main thread; onPositiveClicked is then
                // also called from that thread.
                thread {
                    saveSignature { onPositiveClicked() }
                }
            }
        }
    }

    // Saves a changed signature to a file before running doOnFinish; an unchanged one only finishes if it was cleared.
    private fun saveSignature(doOnFinish: () -> Unit) {
        if (signatureView.changed) {
            // A null URI posts an error message and calls neither click handler, so signatureUri
            // keeps its previous value.
            val uri = PhotoUtils.saveBitmap(context, signatureView.bitmap, "signature_", signatureUri, false)
            if (uri != null) {
                signatureUri = uri.toString()
                doOnFinish()
            } else {
                EventBus.postMessage(R.string.problem_with_saving_signature)
            }
        } else {
            if (signatureWasCleared) {
                doOnFinish()
            } else {
                onNegativeClicked()
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Only a changed drawing is stored, under BITMAP, the same key that readArguments reads
        // into pendingBitmap.
        if (signatureView.changed) {
            val bitmap = signatureView.bitmap
            outState.putParcelable("BITMAP", copyBitmap(bitmap))
        }
        super.onSaveInstanceState(outState)
    }

    private fun copyBitmap(bitmap: Bitmap): Bitmap {
        // The full width and height with no matrix keep the source's size, and the last argument
        // turns on filtering.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, null, true)
    }


    override fun readArguments(arguments: Bundle?) {
        // The fallbacks keep the current value when the key is missing or there are no arguments
        // at all.
        signatureUri = arguments?.getString("SIGNATURE_URI", signatureUri) ?: signatureUri
        signatureLabel = arguments?.getString("SIGNATURE_LABEL", signatureLabel) ?: signatureLabel
        // Unlike the strings, this has no fallback: a missing key or null arguments set
        // pendingBitmap to null.
        pendingBitmap = arguments?.getParcelable<Bitmap>("BITMAP")
    }

    override fun buildResult(): Bundle? {
        return BundleBuilder.build(
                "SIGNATURE_URI", signatureUri,
                "SIGNATURE_WAS_CLEARED", signatureWasCleared,
                "SIGNATURE_LABEL", signatureLabel)
    }

    private fun getDialogWidth(): Int {
        // Caps the configured width at the screen width, so a 600-pixel dimension on a
        // 480-pixel-wide screen gives 480; toInt drops any fraction.
        return Math.min(resources.getDimension(R.dimen.signature_dialog_width).toInt(), DisplayUtils.getScreenWidth(requireActivity()))
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {

    }
}
