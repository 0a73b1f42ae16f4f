package com.altatia.proxyclientforvk.ui.component;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.altatia.proxyclientforvk.R;

public class PinView_ViewBinding implements Unbinder {
	private PinView target;

	@UiThread
	public PinView_ViewBinding(PinView target) {
		// The view itself is the root searched for the bound ids.
		this(target, target);
	}

	@UiThread
	public PinView_ViewBinding(PinView target, View source) {
		this.target = target;

		// Each lookup throws if the id is missing or the view has a different type.
		target.editTextPin = Utils.findRequiredViewAsType(source, R.id.editTextPin, "field 'editTextPin'", EditText.class);
		target.pinSymbol1 = Utils.findRequiredViewAsType(source, R.id.pinSymbol1, "field 'pinSymbol1'", TextView.class);
		target.pinSymbol2 = Utils.findRequiredViewAsType(source, R.id.pinSymbol2, "field 'pinSymbol2'", TextView.class);
		target.pinSymbol3 = Utils.findRequiredViewAsType(source, R.id.pinSymbol3, "field 'pinSymbol3'", TextView.class);
		target.pinSymbol4 = Utils.findRequiredViewAsType(source, R.id.pinSymbol4, "field 'pinSymbol4'", TextView.class);
	}

	@Override
	@CallSuper
	public void unbind() {
		PinView target = this.target;
		// Unbinding twice throws, because the target is cleared on the first call.
		if (target == null) throw new IllegalStateException("Bindings already cleared.");
		this.target = null;

		// Dropping the references lets the views be released after unbind.
		target.editTextPin = null;
		target.pinSymbol1 = null;
		target.pinSymbol2 = null;
		target.pinSymbol3 = null;
		target.pinSymbol4 = null;
	}
}
