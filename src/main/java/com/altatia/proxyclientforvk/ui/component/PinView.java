/*
 * Shows a four-symbol PIN entry, in which a text field holds the digits and four TextViews mirror
 * them as asterisks. Each text change redraws the four symbols from the current length and
 * notifies the listener when the length is exactly 4. Text set through setPin passes through the
 * same watcher, so it can fire the listener too.
 */
package com.altatia.proxyclientforvk.ui.component;

import android.annotation.TargetApi;
import android.content.Context;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.altatia.proxyclientforvk.R;

public class PinView extends FrameLayout {
	@BindView(R.id.editTextPin)
	EditText editTextPin;
	@BindView(R.id.pinSymbol1)
	TextView pinSymbol1;
	@BindView(R.id.pinSymbol2)
	TextView pinSymbol2;
	@BindView(R.id.pinSymbol3)
	TextView pinSymbol3;
	@BindView(R.id.pinSymbol4)
	TextView pinSymbol4;

	/**
	 * Optional, and when it is null a completed PIN is simply not reported.
	 */
	private OnPinEnteredListener onPinEnteredListener;

	public PinView(Context context) {
		super(context);
		init();
	}

	public PinView(Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public PinView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	@TargetApi(21)
	public PinView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init();
	}

	private void init() {
		// The layout is inflated unattached, bound, then added as a child; the binding must happen
		// before the watcher is registered, since the watcher writes to the bound TextViews.
		View root = LayoutInflater.from(getContext()).inflate(R.layout.pin_view, this, false);

		ButterKnife.bind(this, root);
		addView(root);
		// textWatcher is declared below, but field initializers run right after the super
		// constructor call, so it is already set when init runs.
		editTextPin.addTextChangedListener(textWatcher);
	}

	private TextWatcher textWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence text, int start, int count, int after) {

		}

		@Override
		public void onTextChanged(CharSequence text, int start, int before, int count) {

		}

		@Override
		public void afterTextChanged(Editable editable) {
			if (editable != null) {
				// Symbol n shows "*" only when the text is longer than n-1 characters; for
				// example, a length of 2 fills symbols 1 and 2 and clears 3 and 4.
				pinSymbol1.setText(editable.length() > 0 ? "*" : null);
				pinSymbol2.setText(editable.length() > 1 ? "*" : null);
				pinSymbol3.setText(editable.length() > 2 ? "*" : null);
				pinSymbol4.setText(editable.length() > 3 ? "*" : null);

				// Only a length of exactly 4 triggers the callback, so text longer than 4
				// characters still shows four asterisks but reports nothing.
				if (editable.length() == 4 && onPinEnteredListener != null) {
					onPinEnteredListener.onPinEntered(editable.toString());
				}
			}
		}
	};

	public void showKeyboard() {
		// Focus is requested first so that the soft keyboard targets this field.
		editTextPin.requestFocus();
		InputMethodManager inputMethodManager =
				(InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		inputMethodManager.showSoftInput(editTextPin, InputMethodManager.SHOW_IMPLICIT);
	}

	public void hideKeyBoard() {
		InputMethodManager imm =
				(InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		// The keyboard is hidden using the field's window token, and focus is then dropped.
		imm.hideSoftInputFromWindow(editTextPin.getWindowToken(), 0);
		editTextPin.clearFocus();
	}

	public void setPin(CharSequence charSequence) {
		editTextPin.setText(charSequence);
	}

	public String getPin() {
		return editTextPin.getText().toString();
	}

	public void setOnPinEnteredListener(OnPinEnteredListener onPinEnteredListener) {
		this.onPinEnteredListener = onPinEnteredListener;
	}

	public EditText getEditTextPin() {
		return editTextPin;
	}

	public interface OnPinEnteredListener {
		void onPinEntered(String pin);
	}
}
