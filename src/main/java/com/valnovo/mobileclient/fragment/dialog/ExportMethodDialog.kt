/*
 * Lets the user pick web services, email or both for exporting logs and add a comment, in a dialog
 * that cannot be cancelled. The listeners attached in setupContent feed isInputValid, which passes
 * only after OK is requested with a method checked and a valid comment. buildResult then shows a
 * matching progress indicator, sends the request with a method number and stores a report entry.
 */
package com.valnovo.mobileclient.fragment.dialog

import android.os.Bundle
import android.view.View
import com.brisazo.config.CoreAccessor
import com.brisazo.data.entity.GeneratedReport2
import com.brisazo.fieldwarrior.R
import com.valnovo.mobileclient.service.FleetServerRequests
import com.valnovo.mobileclient.utils.ProgressType
import com.valnovo.mobileclient.view.StandardCompound
import com.valnovo.mobileclient.view.StandardInputText

class ExportMethodDialog : BaseDialog() {

    private lateinit var webServiceMethodView: StandardCompound
    private lateinit var emailMethodView: StandardCompound
    private lateinit var commentEditText: StandardInputText

    init {
        contentLayoutId = R.layout.dialog_fragment_choose_export_method
        titleResId = R.string.choose_export_logs_method
        positiveButtonResId = R.string.export
        cancelable = false
    }

    override fun getDialogType(): DialogType =
        DialogType.DIALOG_CHOOSE_EXPORT_METHOD




    override fun bindViews(view: View) {
        super.bindViews(view)

        view.findViewById<StandardCompound>(R.id.web_services).also { webServiceMethodView = it }
        view.findViewById<StandardCompound>(R.id.email).also { emailMethodView = it }
        view.findViewById<StandardInputText>(R.id.comment).also { commentEditText = it }
    }

    override fun setupContent() {
        attachInputListener(webServiceMethodView)
        attachInputListener(emailMethodView)
        attachInputListener(commentEditText)
    }

    override fun isInputValid(): Boolean {
        if (!okRequested) {
            return false
        }
        // The non-short-circuit and means the comment is validated even when no method is checked.
        return (webServiceMethodView.isChecked || emailMethodView.isChecked) and commentEditText.validate()
    }


    override fun buildResult(): Bundle? {

        val reportViaWebServices = webServiceMethodView.isChecked
        val reportViaEmail = emailMethodView.isChecked

        // Picks the method number by case: both checked gives 3, email alone gives 2, and any case
        // where email is unchecked falls through to 1.
        if (reportViaWebServices && reportViaEmail) {
            ProgressDialogHelper.showProgress(context, ProgressType.EXPORT_LOGS_ALL_METHODS)
            postScrollToOffset(3)
        } else if (reportViaEmail) {
            ProgressDialogHelper.showProgress(context, ProgressType.EXPORT_LOGS_EMAIL)
            postScrollToOffset(2)
        } else {
            ProgressDialogHelper.showProgress(context, ProgressType.EXPORT_LOGS_WS)
            postScrollToOffset(1)
        }

        return null
    }


    // Requests the log export by the given method and stores a report entry for it.
    private fun postScrollToOffset(type: Int) {
        FleetServerRequests.requestEldTransmission(type, commentEditText.text)

        // The non-null assertion throws if getEndKey returns null, and by then the request has
        // already been sent.
        GeneratedReport2(type, CoreAccessor.getEndKey()!!, commentEditText.text).refresh()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
