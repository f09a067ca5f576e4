/*
 * Shows a tappable label reading add or edit depending on whether a signature URI is held, and
 * opens the signature dialog when tapped. After opening the dialog it registers a single receiver
 * for dialog button events on the event bus. A signature result whose label equals this field's
 * title stores the new URI, refreshes the label and notifies the listener. A preference flag keyed
 * by class name and title records whether a result was still pending when the view detached, so
 * the receiver can be registered again on reattach or on the next label update.
 */
package com.valnovo.mobileclient.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brisazo.fieldwarrior.R;
import com.brisazo.util.EventBus;
import com.brisazo.util.SharedPrefs;
import com.valnovo.mobileclient.fragment.dialog.DialogManager;
import com.valnovo.mobileclient.fragment.dialog.DialogType;
import com.valnovo.mobileclient.utils.ClientUtils;

public class SignatureField extends StandardAbstract
{
	private TextView label;
	private String signatureUri;
	private BroadcastReceiver receiver;
	private SignatureChangeListener listener;

	//region Constructors
	
	public SignatureField(final Context context)
	{
		super(context);
		init();
	}
	
	//endregion

	//region Init & click
	
	private void init()
	{
		// The label must exist before updateLabel runs, because updateLabel writes its text and
		// icon.
		label = createLabel();
		setOnClickListener(this::onViewClicked);
		updateLabel();
	}
	
	private void onViewClicked(View view)
	{
		showSignatureDialog();
	}
	
	/**
	 * Reuses a view that already has the control id, so a repeated call does not add a second
	 * label to the row.
	 */
	private TextView createLabel()
	{
		// Check if label already exists
		
		TextView label = (TextView)findViewById(R.id.control);
		if (label != null)
			return label;
		
		// Create new label
		
		label = (TextView)View.inflate(getContext(), R.layout.standard_text, null);
		label.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
		label.setId(R.id.control);
		label.setCompoundDrawablePadding(ClientUtils.dpToPx(getContext(), 4));
		label.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		
		addHorizontalView(label);
		
		return label;
	}

	//endregion
	
	//region Signature dialog
	
	public void showSignatureDialog()
	{
		DialogManager.showDialog(getContext(), DialogType.DIALOG_SIGNATURE,
				"SIGNATURE_URI", this.signatureUri, "SIGNATURE_LABEL", getTitleText());

		// Registering after the dialog opens is harmless on repeated taps, since registerReceiver
		// returns early while a receiver exists.
		registerReceiver();
	}
	
	public void registerReceiver()
	{
		if (receiver != null)
			return;
		
		receiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				// Events from other dialog types fall through untouched and leave this receiver
				// registered.
				final DialogType dialogType = (DialogType)intent.getSerializableExtra("DIALOG_CUSTOM_TYPE");
				final boolean dialogAction = intent.getBooleanExtra("DIALOG_ACTION", false);
				if (dialogType == DialogType.DIALOG_SIGNATURE)
				{
					// The dialog has answered, so the pending flag is removed from preferences.
					setReceiverState(false);
					if (dialogAction)
					{
						final Bundle dialogBundle = intent.getBundleExtra("DIALOG_BUNDLE");
						if (dialogBundle != null)
						{
							final String imageString = dialogBundle.getString("SIGNATURE_URI");
							final String signatureName = dialogBundle.getString("SIGNATURE_LABEL");
							final boolean wasCleared = dialogBundle.getBoolean("SIGNATURE_WAS_CLEARED");
							// Results are matched by title, so a field only takes a value whose
							// returned label equals its own title.
							if (signatureName != null && signatureName.equals(getTitleText()))
							{
								// A blank URI without the cleared flag keeps the current
								// signature; a blank URI with the flag resets it to null.
								if (ClientUtils.isNotBlank(imageString))
									setDescriptionOnUiThread(imageString);
								else if (wasCleared)
									setDescriptionOnUiThread(null);
							}
						}
					}
					
					// The receiver is dropped after any signature result, whether confirmed or
					// cancelled.
					EventBus.unregisterReceiver(receiver);
					receiver = null;
				}
			}
		};
		
		EventBus.registerReceiver(receiver, "DIALOG_BUTTON_ACTION");
	}

	private void setDescriptionOnUiThread(String description)
	{
		this.signatureUri = description;
		updateLabel();

		if (listener != null)
			listener.onSignatureChange(description);
	}
	
	public void updateLabel()
	{
		if (ClientUtils.isBlank(signatureUri))
		{
			label.setText(R.string.add_signature);
			setControlIcon(R.drawable.ic_add_light_gray_24dp);
		}
		else
		{
			label.setText(R.string.edit_signature);
			setControlIcon(R.drawable.ic_edit_gray_24dp);
		}
		
		// Re-register if a signature dialog was still open when the view was detached
		
		if (receiver == null && getReceiverState())
			registerReceiver();
	}
	
	private void setControlIcon(int icon)
	{
		Drawable d = getTintedDrawable(icon);
		label.setCompoundDrawablesWithIntrinsicBounds(null, null, d, null);
	}
	
	public void setImageString(String s)
	{
		this.signatureUri = s;
		updateLabel();
	}

	//endregion

	//region Receiver
	
	// Whether a receiver was registered is stored in shared preferences, so it survives detaching from window

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();

		// A stored pending flag means a dialog opened before detaching may still answer, so
		// listening resumes.
		if (receiver == null && getReceiverState())
			registerReceiver();
	}
	
	@Override
	protected void onDetachedFromWindow()
	{
		// The flag must be written before the receiver is nulled, since it is derived from whether
		// a receiver exists.
		setReceiverState(receiver != null);
		EventBus.unregisterReceiver(receiver);
		receiver = null;

		super.onDetachedFromWindow();
	}
	
	/**
	 * The key is the class name, " stored " and the title; false removes the key, and
	 * getReceiverState then falls back to false.
	 */
	private void setReceiverState(boolean state)
	{
		if (state)
			SharedPrefs.getPrefs().edit().putBoolean(getClass().getName() + " stored " + getTitleText(), state).apply();
		else
			SharedPrefs.getPrefs().edit().remove(getClass().getName() + " stored " + getTitleText()).apply();
	}
	
	private boolean getReceiverState()
	{
		return SharedPrefs.getPrefs().getBoolean(getClass().getName() + " stored " + getTitleText(), false);
	}

	//endregion

	//region On value change listener

	public void setOnSignatureChangeListener(SignatureChangeListener listener)
	{
		this.listener = listener;
	}

	public interface SignatureChangeListener
	{
		void onSignatureChange(String imageUri);
	}

	//endregion
}
