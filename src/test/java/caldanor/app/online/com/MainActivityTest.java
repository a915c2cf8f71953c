/*
 * Tests drive MainActivity's GoogleNativeAuth plugin through the Capacitor bridge under
 * Robolectric and check the JavaScript reply it sends back. The signIn helper prepares the device,
 * posts one signIn message to the "androidBridge" interface, drains the loopers and returns the
 * WebView's last evaluated script. One test decodes the ID token in that reply, and two look for
 * error codes. The malformed case must rewrite the provider metadata before calling signIn,
 * because signIn builds the activity.
 */
package caldanor.app.online.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Looper;
import android.util.Base64;
import android.webkit.WebView;

import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.GetCredentialException;

import com.getcapacitor.MessageHandler;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.util.concurrent.Executor;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	// Starts the app as a device without Android 14's credential service and calls signIn as the page does.
	private String signIn(String serverClientId) {
		PackageInfo webViewPackage = new PackageInfo();
		webViewPackage.packageName = "com.google.android.webview";
		webViewPackage.versionName = "130.0";
		ShadowWebView.setCurrentWebViewPackage(webViewPackage);
		// With no credential service, androidx Credential Manager falls back to a provider class
		// named in the app's service metadata, which is how the test chooses its provider.
		ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false);
		WebView webView = Robolectric.setupActivity(MainActivity.class).getBridge().getWebView();
		((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(
			"{\"callbackId\":\"1\",\"pluginId\":\"GoogleNativeAuth\",\"methodName\":\"signIn\",\"options\":{\"serverClientId\":\"" + serverClientId + "\"}}");
		// Drains background loopers first, then the main one, so results posted back to the main
		// thread still run.
		for (Looper looper : ShadowLooper.getAllLoopers()) shadowOf(looper).idle();
		shadowOf(Looper.getMainLooper()).idle();
		// The reply is a JavaScript call that wraps the plugin's JSON result.
		return shadowOf(webView).getLastEvaluatedJavascript();
	}

	@Test
	public void blankClientIdIsRejected() {
		// A client ID of only whitespace must be refused with this code.
		assertTrue(signIn(" ").contains("INVALID_CLIENT_ID"));
	}

	@Test
	public void signInAnswersGoogleIdToken() throws Exception {
		String answer = signIn("web.apps.googleusercontent.com");
		// Cuts from the first '{' to the last '}' to take the JSON out of the JavaScript call.
		String idToken = new JSONObject(answer.substring(answer.indexOf('{'), answer.lastIndexOf('}') + 1)).getJSONObject("data").getString("credential");
		// The second dot-separated part of the token is the base64url payload.
		String payload = new String(Base64.decode(idToken.split("\\.")[1], Base64.URL_SAFE));
		// The audience must equal the ID passed to signIn, which shows the ID reached the
		// credential request.
		assertEquals("web.apps.googleusercontent.com", new JSONObject(payload).getString("aud"));
	}

	/**
	 * Gives the Google ID token credential type with an empty bundle, so building a token
	 * credential from it fails.
	 */
	public static class MalformedProvider extends GoogleSignInStandIn {
		public MalformedProvider(Context context) {
			super(context);
		}

		@Override
		public void onGetCredential(Context context, GetCredentialRequest request, CancellationSignal cancellationSignal, Executor executor, CredentialManagerCallback<GetCredentialResponse, GetCredentialException> callback) {
			executor.execute(() -> callback.onResult(new GetCredentialResponse(new CustomCredential(GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_SIWG_CREDENTIAL, new Bundle()))));
		}
	}

	@Test
	public void malformedCredentialIsRejected() {
		// Replaces the provider class in the app's first declared service.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo("caldanor.app.online.com")
			.services[0].metaData.putString("androidx.credentials.CREDENTIAL_PROVIDER_KEY", MalformedProvider.class.getName());
		assertTrue(signIn("id").contains("INVALID_CREDENTIAL"));
	}
}
