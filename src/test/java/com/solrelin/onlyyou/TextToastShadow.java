package com.solrelin.onlyyou;

import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/**
 * The host's part: for an app that targets SDK 17 a phone gives a text toast its view, which
 * KnowOrNot.alert makes clickable. Robolectric's toast has none, so this shadow hands one out.
 */
@Implements(Toast.class)
public class TextToastShadow extends ShadowToast {
	private View textView;

	@Implementation
	protected View getView() {
		if (super.getView() != null) {
			return super.getView();
		}
		if (textView == null) {
			textView = new TextView(RuntimeEnvironment.getApplication());
		}
		return textView;
	}
}
