/*
 * A MessageDialog with one single-line text field. Its layout and ids come from a config looked up
 * by popupId, which must be a DialogEditConfig because getContentView casts it. OK stays disabled
 * while the field is empty. Confirm and cancel both hide the keyboard and dismiss before calling
 * the listener with requestId and tag: confirm passes the trimmed text, cancel passes nothing.
 * show() focuses the field and asks for the soft keyboard.
 */
package com.qualavik.appframework.popup;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.qualavik.appframework.activity.SessionManager;
import com.qualavik.appframework.animation.StringUtil;
import com.qualavik.appframework.animation.TextWatcherAdapter;

public class EditDialogPopup extends MessageDialog {

	public interface EditDialogPopupListener {
		void onEditDialogPopupResult(int requestId, Object tag, String result);
		void onEditDialogPopupCancelled(int requestId, Object tag);
	}

	String initialText;
	String hintText;
	EditDialogPopupListener listener;
	EditText editText;
	TextView okButton;
	int requestId;
	Object tag;

	public EditDialogPopup(Context context, PopupHost host, int popupId, String title, String message, String initialText, String hintText, EditDialogPopupListener listener, int requestId, Object tag) {
		super(context, host);
		this.title = title;
		this.message = message;
		this.initialText = initialText;
		this.hintText = hintText;
		this.listener = listener;
		this.requestId = requestId;
		this.tag = tag;

		config = SessionManager.getInstance().getCommonPopupHandler().getDialogPopupConfig(popupId);
	}

	protected void hideKeyboard(EditText edit) {
	    InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
	    imm.hideSoftInputFromWindow(edit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}

	@Override
	protected void complete(boolean isOk) {
		clicked = true;
		
		// The keyboard is hidden first, while the field is still in the popup and has a window
		// token.
		hideKeyboard(editText);
		dismiss();

		if(listener!=null) {
			// The text is still readable after dismiss because the field reference is kept. For
			// example, "ab  " is reported as "ab".
			listener.onEditDialogPopupResult(requestId, tag, editText.getText().toString().trim());
		}
	}

	@Override
	protected void notifyCancel() {
		clicked = true;
		
		hideKeyboard(editText);
		dismiss();

		if(listener!=null) 
			listener.onEditDialogPopupCancelled(requestId, tag);
	}

	void updateButtonState() {
		// Counts the raw length. Leading spaces are stripped by the watcher, so a lone space
		// leaves OK disabled, but "a " enables it.
		boolean enabled = (editText.getText().length()>0);
		okButton.setEnabled(enabled);
	}

	@Override
	protected View getContentView() {
    	LayoutInflater inflater = LayoutInflater.from(getContext());
    	View layout = inflater.inflate(config.getLayoutId(), this, false);

		DialogEditConfig editConfig = (DialogEditConfig)config;

		bindText(layout, config.getTitleId(), title);
		bindText(layout, config.getMessageId(), message);

		editText = (EditText)layout.findViewById(editConfig.getEditId());
		editText.setSingleLine();
		editText.setText(initialText);
		// The initial text is selected so that typing replaces it.
		if (!StringUtil.isEmpty(initialText))
			editText.setSelection(0, initialText.length());
		editText.setHint(hintText);
		int inputType = editConfig.getInputType();
		// A value of 0 keeps the layout's own input type; the IME options below follow the same
		// rule.
		if (inputType!=0)
			editText.setInputType(inputType);
		int imeOption = editConfig.getImeOption();
		if (imeOption!=0)
			editText.setImeOptions(imeOption);
		editText.addTextChangedListener(new TextWatcherAdapter() {
			@Override
			public void afterTextChanged(Editable s) {
				String txt = s.toString();
				// Removes one leading space per change. Because setText triggers the watcher
				// again, a paste of "  ab" passes through twice and ends as "ab".
				if(txt.startsWith(" ")) {
					editText.setText(txt.substring(1));
				}
				updateButtonState();
			}

		});
		// Replaces any filters set in the layout with a single length cap from the config.
		InputFilter[] filters = new InputFilter[1];
		filters[0] = new InputFilter.LengthFilter(editConfig.getMaxLength());
		editText.setFilters(filters);

		okButton = (TextView)layout.findViewById(config.getButtonId(DialogConfig.ButtonType.OK));
		bindButton(layout, DialogConfig.ButtonType.OK);
		bindButton(layout, DialogConfig.ButtonType.Cancel);

		// Sets the starting OK state from the initial text.
		updateButtonState();

		return layout;
	}

	@Override
	public void handleBackgroundCancel() {
		// A background tap cancels only when the config allows it; otherwise the popup stays open.
		if(config.isCancellable()) {
			notifyCancel();
		}
	}

	@Override
	public void show() {
		super.show();

		// editText exists only after super.show() has called getContentView.
		editText.requestFocus();
	    InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
	}
}
