// Stand-in for the platform's android.net.http.AndroidHttpClient, from the org.apache.http.legacy
// library that a device supplies and Robolectric's android-all lacks. Retrofit 1.9's
// AndroidApacheClient builds one: here a plain Apache HttpClient with the given user agent.
package android.net.http;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpProtocolParams;

public final class AndroidHttpClient extends DefaultHttpClient {

	public static AndroidHttpClient newInstance(String userAgent) {
		AndroidHttpClient client = new AndroidHttpClient();
		// Only the user agent is set; the platform class also sets timeouts.
		HttpProtocolParams.setUserAgent(client.getParams(), userAgent);
		return client;
	}
}
