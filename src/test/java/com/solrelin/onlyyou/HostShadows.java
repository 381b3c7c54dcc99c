package com.solrelin.onlyyou;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The parts of a phone that Robolectric lacks and the app relies on (robolectric.properties names them). */
public class HostShadows {
	/** For an app that targets SDK 17 a phone gives a text toast its view, which KnowOrNot.alert makes clickable. */
	@Implements(Toast.class)
	public static class TextToast extends ShadowToast {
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

	/** On a phone an app's own activity intent is no SDK-sandbox one; Robolectric's ActivityThread can't tell. */
	@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
	public static class SandboxAuthority {
		@Implementation
		protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
			return false;
		}
	}

	/** A tab page started by LocalActivityManager has MainActivity as its parent, as on a phone. */
	@Implements(Activity.class)
	public static class ChildActivity extends ShadowActivity {
		@RealObject
		private Activity real;

		@Implementation
		protected Activity getParent() {
			return super.getParent() != null ? super.getParent() : (Activity) ReflectionHelpers.getField(real, "mParent");
		}
	}
}
