/*
 * Lets the user add or edit the annotation text of a duty event. readArguments restores the
 * original and edited events from the bundle, or derives the edited one, and picks add or edit
 * labels from whether the original annotation is blank. setupContent fills the input and keeps
 * editedEvent in step with typing, and shows canned messages for ON_DUTY and OFF_DUTY events.
 * isInputValid rejects text identical to the original. buildResult writes the final text into
 * editedEvent, passes both events to the database update, upload, diagnostic check and
 * recalculation broadcast, and returns no bundle.
 */
package com.valnovo.mobileclient.fragment.dialog;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brisazo.fieldwarrior.R;
import com.brisazo.hosengine.DutyType;
import com.valnovo.mobileclient.adapter.AnnotationAdapter;
import com.valnovo.mobileclient.domain.ELEventFinal;
import com.valnovo.mobileclient.logs.EventLogUploader;
import com.valnovo.mobileclient.service.DiagnosticService;
import com.valnovo.mobileclient.session.DriverSession2;
import com.valnovo.mobileclient.utils.ClientUtils;
import com.valnovo.mobileclient.utils.EventBroadcaster;
import com.valnovo.mobileclient.utils.ThemeResources;
import com.valnovo.mobileclient.view.StandardInputText;

import java.util.Arrays;
import java.util.List;

public final class AddAnnotationDialog extends BaseDialog {

    private StandardInputText annotationInput;
    private RecyclerView cannedMessageList;

    private ELEventFinal originalEvent;
    private ELEventFinal editedEvent;
    /**
     * True only when an original event exists with a blank annotation; with no original event it
     * stays false, so a template event gets the edit labels.
     */
    private boolean isNewAnnotation;
    /**
     * Baseline for isInputValid's unchanged-text check; stays null when there is no original
     * event.
     */
    private String originalAnnotation;

    private String[] cannedMessages;
    /**
     * One-shot watcher attached after a canned pick; kept in a field so the next pick can detach
     * it first.
     */
    private TextWatcher annotationWatcher;
    private AnnotationAdapter cannedAdapter;

    public AddAnnotationDialog() {
        this.contentLayoutId = R.layout.dialog_fragment_add_annotation;
    }

    @Override
    public DialogType getDialogType() {
        return DialogType.DIALOG_ADD_ANNOTATION;
    }

    @Override
    protected Bundle buildResult() {
        // Takes the text straight from the input so the saved annotation matches what is shown,
        // whatever the listeners last stored.
        editedEvent.setAnnotation(annotationInput.getText());
        ELEventFinal.updateEventInDb(originalEvent, editedEvent);
        EventLogUploader.sendEventLog(editedEvent, true);
        DiagnosticService.checkMissingFields(editedEvent);
        EventBroadcaster.sendEngineRecalculated(DriverSession2.getCurrentDriverId(), false);
        return null;
    }

    @Override
    public void bindViews(View rootView) {
        super.bindViews(rootView);

        annotationInput = (StandardInputText) rootView.findViewById(R.id.annotation_edit_text);
        cannedMessageList = (RecyclerView) rootView.findViewById(R.id.canned_annotation_container);
    }

    @Override
    public void readArguments(Bundle arguments) {
        if (arguments != null) {
            // Each event is filled from the bundle only while still null, so values already held
            // are not overwritten.
            if (originalEvent == null) {
                originalEvent = (ELEventFinal) arguments.getSerializable("EVENT_ARG");
            }
            if (editedEvent == null) {
                editedEvent = (ELEventFinal) arguments.getSerializable("EVENT_PRIM_ARG");
            }
        }

        // With no edited event in the bundle, it is derived: a copy of the original with sequence
        // id -42 and, unless the original is DRIVING, origin 2.
        if (editedEvent == null) {
            if (originalEvent != null) {
                editedEvent = originalEvent.copy();
                editedEvent.setSequenceId(-42);
                if (originalEvent.getDutyType() != DutyType.DRIVING) {
                    editedEvent.setOrigin(2);
                }
            } else {
                // With no event at all, the current driver's duty template is used.
                editedEvent = ELEventFinal.createDutyEventTemplate(DriverSession2.getCurrentDriver());
            }
        }

        if (originalEvent != null) {
            isNewAnnotation = ClientUtils.isBlank(originalEvent.getAnnotation());
            originalAnnotation = originalEvent.getAnnotation();
        }

        // Example: an original annotation of null or blank gives the add title and button; "late
        // load" gives the edit ones.
        if (isNewAnnotation) {
            titleResId = R.string.add_annotation;
            positiveButtonResId = R.string.add;
        } else {
            titleResId = R.string.edit_annotation;
            positiveButtonResId = R.string.edit;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Both events go under the same keys readArguments reads.
        outState.putSerializable("EVENT_ARG", originalEvent);
        outState.putSerializable("EVENT_PRIM_ARG", editedEvent);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected boolean isInputValid() {
        // Until okRequested is set, validation returns false without showing or clearing any
        // error.
        if (!okRequested) {
            return false;
        }

        boolean valid = true;

        if (annotationInput.validate()) {
            // editedEvent's annotation is kept current by the text listener and by canned picks.
            // Example: original "A" and edited "A" fail with the change prompt; original blank and
            // edited blank fail with the add prompt.
            if (ClientUtils.isEqualSafe(editedEvent.getAnnotation(), originalAnnotation)) {
                if (ClientUtils.isBlank(originalAnnotation)) {
                    annotationInput.setError(R.string.add_annotation_prompt);
                } else {
                    annotationInput.setError(R.string.change_annotation_prompt);
                }
                valid = false;
            } else {
                annotationInput.clearError();
            }
        } else {
            valid = false;
        }

        return valid;
    }

    @Override
    public void setupContent() {
        annotationInput.setText(editedEvent.getAnnotation());
        annotationInput.setOnTextChangeListener(new ClientUtils.StringTextWatcher() {
            @Override
            public void onTextValue(String s) {
                // Each text change is stored, then validation runs again so the error updates
                // while typing.
                editedEvent.setAnnotation(s);
                isInputValid();
            }
        });

        createTitleView();
    }

    private void createTitleView() {
        Context context = cannedMessageList.getContext();

        // Only ON_DUTY and OFF_DUTY have canned arrays; every other duty type hides the list.
        switch (editedEvent.getDutyType()) {
            case ON_DUTY:
                cannedMessages = context.getResources().getStringArray(R.array.annotations_canned_messages_on_duty);
                break;
            case OFF_DUTY:
                cannedMessages = context.getResources().getStringArray(R.array.annotations_canned_messages_off_duty);
                break;
            default:
                cannedMessages = null;
        }

        if (ClientUtils.isNotEmpty(cannedMessages)) {
            cannedMessageList.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false));
            handleBackgroundClick();
            cannedMessageList.setVisibility(View.VISIBLE);
        } else {
            cannedMessageList.setVisibility(View.GONE);
        }
    }

    private void handleBackgroundClick() {
        List<String> msgs = Arrays.asList(cannedMessages);
        // Item padding comes from the theme's dialogPreferredPadding attribute.
        float padding = ThemeResources.getThemeDimension(cannedMessageList.getContext(), R.attr.dialogPreferredPadding);

        cannedAdapter = new AnnotationAdapter(msgs, padding);
        cannedMessageList.setAdapter(cannedAdapter);
        cannedAdapter.setOnSelectedListener(this::onCannedMessageSelected);
    }

    private void onCannedMessageSelected(int position, String msg) {
        // Detaches the previous pick's watcher so watchers do not pile up across picks.
        if (annotationWatcher != null) {
            annotationInput.getEditText().removeTextChangedListener(annotationWatcher);
        }

        // The new watcher is attached only after this setText, so inserting the message cannot
        // trigger it.
        annotationInput.setText(msg);

        annotationWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The first edit after a pick detaches the watcher and clears the highlight, so a
                // selection shows only while the canned text is untouched.
                annotationInput.getEditText().removeTextChangedListener(annotationWatcher);
                cannedAdapter.clearSelection();
            }
        };

        // Stored directly so editedEvent holds the picked text before validation runs.
        editedEvent.setAnnotation(msg);
        annotationInput.getEditText().addTextChangedListener(annotationWatcher);
        isInputValid();
    }

}
