// Stand-in for Google Play services' Sign in with Google: answers an unsigned ID token for the requested server client ID.
package caldanor.app.online.com;

import android.content.Context;
import android.os.CancellationSignal;

import androidx.credentials.*;
import androidx.credentials.exceptions.*;

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.util.Base64;
import java.util.concurrent.Executor;

import org.json.JSONObject;

public class GoogleSignInStandIn implements CredentialProvider {
	public GoogleSignInStandIn(Context context) {}

	@Override
	public boolean isAvailableOnDevice() {
		return true;
	}

	@Override
	public void onGetCredential(Context context, GetCredentialRequest request, CancellationSignal cancellationSignal, Executor executor, CredentialManagerCallback<GetCredentialResponse, GetCredentialException> callback) {
		String audience = ((GetSignInWithGoogleOption) request.getCredentialOptions().get(0)).getServerClientId();
		Base64.Encoder base64 = Base64.getUrlEncoder().withoutPadding();
		// The token is unsigned ("alg":"none") and holds only an aud claim, unlike Google's
		// service, which returns a signed token with more claims.
		String idToken = base64.encodeToString("{\"alg\":\"none\"}".getBytes()) + "." + base64.encodeToString(("{\"aud\":" + JSONObject.quote(audience) + "}").getBytes()) + ".";
		GoogleIdTokenCredential googleCredential = new GoogleIdTokenCredential.Builder().setId("user@localhost").setIdToken(idToken).build();
		executor.execute(() -> callback.onResult(new GetCredentialResponse(
			new CustomCredential(GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_SIWG_CREDENTIAL, googleCredential.getData()))));
	}

	@Override
	public void onCreateCredential(Context context, CreateCredentialRequest request, CancellationSignal cancellationSignal, Executor executor, CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException> callback) {}

	@Override
	public void onClearCredential(ClearCredentialStateRequest request, CancellationSignal cancellationSignal, Executor executor, CredentialManagerCallback<Void, ClearCredentialException> callback) {}
}
