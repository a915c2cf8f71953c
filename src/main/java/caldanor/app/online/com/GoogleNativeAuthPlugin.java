/*
 * Runs Google sign-in through Android's Credential Manager from a Capacitor plugin method and
 * returns the resulting ID token to JavaScript. signIn checks the server client ID, builds a
 * request with one Sign in with Google option, and starts an asynchronous credential lookup. The
 * callback runs on the main-thread executor and settles the PluginCall once, either resolving with
 * the token or rejecting with one of several error codes.
 */
package caldanor.app.online.com;

import android.os.CancellationSignal;

import androidx.core.content.ContextCompat;
import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

@CapacitorPlugin(name = "GoogleNativeAuth")
public class GoogleNativeAuthPlugin extends Plugin {
	@PluginMethod
	public void signIn(final PluginCall call) {
		// A missing key defaults to an empty string, and trim sends whitespace-only IDs to the
		// rejection below as well.
		String serverClientID = call.getString("serverClientId", "").trim();
		if (serverClientID.isEmpty()) {
			call.reject("Google server client ID is required", "INVALID_CLIENT_ID");
			return;
		}

		GetSignInWithGoogleOption googleOption = new GetSignInWithGoogleOption.Builder(serverClientID)
			.build();
		GetCredentialRequest request = new GetCredentialRequest.Builder()
			.addCredentialOption(googleOption)
			.build();
		CredentialManager credentialManager = CredentialManager.create(getContext());
		// signIn returns at once; the PluginCall stays open until one of the callback branches
		// resolves or rejects it.
		credentialManager.getCredentialAsync(
			getActivity(),
			request,
			new CancellationSignal(),
			ContextCompat.getMainExecutor(getContext()),
			new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
				@Override
				public void onResult(GetCredentialResponse response) {
					Credential credential = response.getCredential();
					// Only a custom credential whose type is the Sign in with Google ID-token type
					// is parsed; any other credential reaches UNSUPPORTED_CREDENTIAL.
					if (
						credential instanceof CustomCredential &&
						GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_SIWG_CREDENTIAL.equals(credential.getType())
					) {
						try {
							// createFrom parses the credential's data bundle; a parse failure is
							// reported to JavaScript as INVALID_CREDENTIAL instead of escaping the
							// callback.
							GoogleIdTokenCredential googleCredential = GoogleIdTokenCredential.createFrom(credential.getData());
							JSObject result = new JSObject();
							result.put("credential", googleCredential.getIdToken());
							call.resolve(result);
						} catch (Exception exception) {
							call.reject("Google credential could not be read", "INVALID_CREDENTIAL", exception);
						}
						return;
					}

					call.reject("Google returned an unsupported credential", "UNSUPPORTED_CREDENTIAL");
				}

				@Override
				public void onError(GetCredentialException exception) {
					// Cancellation gets its own CANCELED code without the exception, so JavaScript
					// can tell user dismissal apart from real failures.
					if (exception instanceof GetCredentialCancellationException) {
						call.reject("Google sign-in was canceled", "CANCELED");
						return;
					}
					call.reject("Google sign-in failed", "GOOGLE_SIGN_IN_FAILED", exception);
				}
			}
		);
	}
}
