/*
 * Requests a per-server protection policy from the configured backend and hands the result to a
 * Listener on the activity's UI thread. fetch builds a JSON request on a daemon worker thread,
 * postJson checks the endpoint and the HTTP response and reads a size-limited body, and
 * parsePolicy turns it into an immutable Policy stamped with the time it was built. Every failure
 * after the worker starts is reported as "NETWORK"; bad arguments are reported as "CONFIG".
 * Callers should check isFresh before acting on a Policy, because it only counts as fresh for a
 * short window after it is loaded.
 */
package com.cyrotor.client;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * Fail-closed policy client for sideloaded Android entry. A loaded policy is only considered fresh
 * for a short time after it was fetched.
 */
final class AstraAndroidSecurityPolicy {
	private static final String LOG_TAG = "AstraSecurityPolicy";
	private static final int POLICY_SCHEMA = 1;
	private static final int CONNECT_TIMEOUT_MILLIS = 8_000;
	private static final int READ_TIMEOUT_MILLIS = 10_000;
	private static final int MAXIMUM_RESPONSE_BYTES = 16_384;
	private static final long CURRENT_CLIENT_PROTOCOL_VERSION = 1L;
	/**
	 * Largest unsigned 32-bit value, used as the upper bound for the client version and protocol
	 * fields.
	 */
	private static final long MAXIMUM_UNSIGNED_DWORD = 0xffff_ffffL;
	private static final long MAXIMUM_ANDROID_VERSION_CODE = 2_100_000_000L;
	/**
	 * Example: a policy stamped at elapsed 10_000 ms is fresh up to and including 12_000 ms.
	 */
	private static final long POLICY_FRESH_MILLIS = 2_000L;
	private static final boolean CLIENT_VERSION_HELLO_SUPPORTED = true;

	/**
	 * Both callbacks are posted through runOnUiThread, so implementations run on the UI thread.
	 */
	interface Listener {
		void onLoaded(Policy policy);
		void onFailure(String state);
	}

	private AstraAndroidSecurityPolicy() {
	}

	/**
	 * Uses elapsedRealtime, which counts from boot and ignores wall-clock changes. A negative age
	 * is rejected, and so is a policy fetched for a different server.
	 */
	static boolean isFresh(Policy policy, int serverId) {
		if (policy == null || policy.serverId != serverId) {
			return false;
		}
		long age = SystemClock.elapsedRealtime() - policy.loadedAtElapsedMillis;
		return age >= 0L && age <= POLICY_FRESH_MILLIS;
	}

	/**
	 * When activity or listener is null, reject does nothing, so no callback is made at all.
	 */
	static void fetch(final Activity activity, final int serverId, final Listener listener) {
		if (activity == null || listener == null || serverId <= 0) {
			reject(activity, listener, "CONFIG");
			return;
		}
		Thread worker = new Thread(new Runnable() {
			@Override public void run() {
				try {
					JSONObject request = new JSONObject();
					request.put("schema", POLICY_SCHEMA);
					request.put("server_id", serverId);
					request.put("app_version", installedVersion(activity));
					request.put("distribution", "sideload");
					// Parse errors throw IOException, which the catch below reports as "NETWORK",
					// the same as transport errors.
					final Policy policy = parsePolicy(postJson("v1/android/policy", request), serverId);
					activity.runOnUiThread(new Runnable() {
						@Override public void run() {
							listener.onLoaded(policy);
						}
					});
				} catch (Exception exception) {
					// Only the exception's class name is logged, not its message.
					Log.w(LOG_TAG, "policy_fetch_failed class=" + exception.getClass().getSimpleName());
					reject(activity, listener, "NETWORK");
				}
			}
		}, "AstraAndroidPolicy");
		// A daemon thread does not keep the process alive if the request is still pending.
		worker.setDaemon(true);
		worker.start();
	}

	/**
	 * The response must repeat schema 1 and the requested server id, and mode must be exactly FULL
	 * or LOCAL_ONLY. The required booleans and integers must be present with the exact JSON type.
	 * The two optional capability flags default to false when absent.
	 */
	private static Policy parsePolicy(JSONObject root, int serverId) throws IOException {
		if (root == null
				|| strictInteger(root, "schema", POLICY_SCHEMA) != POLICY_SCHEMA
				|| strictInteger(root, "server_id", 255L) != serverId
				|| !root.has("mode")) {
			throw new IOException("invalid policy envelope");
		}
		String mode = root.optString("mode", "");
		boolean fullProtection;
		if ("FULL".equals(mode)) {
			fullProtection = true;
		} else if ("LOCAL_ONLY".equals(mode)) {
			fullProtection = false;
		} else {
			throw new IOException("invalid protection mode");
		}
		boolean selfUpdate = strictBoolean(root, "self_update_enabled");
		// A present but non-Boolean value, including an explicit JSON null (returned by opt as
		// JSONObject.NULL), is rejected instead of being treated as false.
		Object compatibility = root.opt("compatibility_available");
		if (compatibility != null && !(compatibility instanceof Boolean)) {
			throw new IOException("invalid compatibility capability");
		}
		boolean compatibilityAvailable = (compatibility instanceof Boolean) && ((Boolean)compatibility);
		Object huawei = root.opt("huawei_integrity_available");
		if (huawei != null && !(huawei instanceof Boolean)) {
			throw new IOException("invalid Huawei integrity capability");
		}
		boolean huaweiIntegrityAvailable = (huawei instanceof Boolean) && ((Boolean)huawei);
		boolean versionPolicy = strictBoolean(root, "version_policy_available");
		long minimumClientVersion = strictInteger(root, "minimum_client_version", MAXIMUM_UNSIGNED_DWORD);
		long minimumProtocol = strictInteger(root, "minimum_protocol", MAXIMUM_UNSIGNED_DWORD);
		long minimumBuild = strictInteger(root, "minimum_attested_build", MAXIMUM_ANDROID_VERSION_CODE);
		boolean requireHello = strictBoolean(root, "require_hello");
		return new Policy(serverId, fullProtection, selfUpdate, compatibilityAvailable, huaweiIntegrityAvailable,
				versionPolicy, minimumClientVersion, minimumProtocol, minimumBuild, requireHello);
	}

	/**
	 * Only values parsed as Integer or Long pass, so 1.0 or "1" are rejected. The result must lie
	 * in 0..maximum; for example 4294967296 exceeds MAXIMUM_UNSIGNED_DWORD and throws.
	 */
	private static long strictInteger(JSONObject root, String field, long maximum) throws IOException {
		Object value = root.opt(field);
		if (!(value instanceof Integer) && !(value instanceof Long)) {
			throw new IOException("invalid integer policy field");
		}
		long result = ((Number)value).longValue();
		if (result < 0L || result > maximum) {
			throw new IOException("policy integer out of range");
		}
		return result;
	}

	/**
	 * No coercion is done, so the string "true" is rejected.
	 */
	private static boolean strictBoolean(JSONObject root, String field) throws IOException {
		Object value = root.opt(field);
		if (!(value instanceof Boolean)) {
			throw new IOException("invalid boolean policy field");
		}
		return (Boolean)value;
	}

	/**
	 * The base must be https with a host, no user info, query or fragment, and a path ending in
	 * "/". Without that trailing slash, resolve would replace the last path segment: ".../api/"
	 * gives ".../api/v1/android/policy", but ".../api" would give ".../v1/android/policy". The
	 * resolved endpoint must keep the same host and port and stay under the base path.
	 */
	private static JSONObject postJson(String routePath, JSONObject body) throws Exception {
		URI base = new URI(AstraAndroidSecurityConfig.POLICY_BACKEND_URL);
		URI endpoint = base.resolve(routePath);
		String basePath = base.getRawPath();
		String endpointPath = endpoint.getRawPath();
		if (!"https".equals(base.getScheme()) || base.getHost() == null || base.getUserInfo() != null
				|| base.getQuery() != null || base.getFragment() != null || basePath == null
				|| !basePath.startsWith("/") || !basePath.endsWith("/")
				|| !"https".equals(endpoint.getScheme()) || endpoint.getHost() == null
				|| !base.getHost().equalsIgnoreCase(endpoint.getHost())
				|| base.getPort() != endpoint.getPort() || endpoint.getUserInfo() != null
				|| endpoint.getQuery() != null || endpoint.getFragment() != null
				|| endpointPath == null || !endpointPath.startsWith(basePath)) {
			throw new IOException("unsafe policy endpoint");
		}
		HttpsURLConnection connection = (HttpsURLConnection)endpoint.toURL().openConnection();
		try {
			// A redirect is not followed; its 3xx status then fails the HTTP_OK check below.
			connection.setInstanceFollowRedirects(false);
			connection.setUseCaches(false);
			connection.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
			connection.setReadTimeout(READ_TIMEOUT_MILLIS);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			connection.setRequestProperty("Accept", "application/json");
			connection.setRequestProperty("Cache-Control", "no-store");
			byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
			// Sends a Content-Length header and streams the body without buffering it in the
			// connection.
			connection.setFixedLengthStreamingMode(payload.length);
			try (OutputStream output = connection.getOutputStream()) {
				output.write(payload);
			}
			if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK) {
				throw new IOException("policy http failure");
			}
			String type = connection.getContentType();
			// Lower-cased so that "Application/JSON; charset=utf-8" also passes.
			if (type == null || !type.toLowerCase(Locale.US).startsWith("application/json")) {
				throw new IOException("policy content type failure");
			}
			try (InputStream input = connection.getInputStream()) {
				byte[] responseBytes = readBounded(input);
				if (responseBytes.length == 0) {
					throw new IOException("empty policy response");
				}
				// Malformed JSON throws JSONException, which reaches fetch's catch as well.
				return new JSONObject(new String(responseBytes, StandardCharsets.UTF_8));
			}
		} finally {
			// Runs on every path, including each of the throws above.
			connection.disconnect();
		}
	}

	/**
	 * The limit is checked before each write. Example: with 16_000 bytes held, a 2048-byte read
	 * would make 18_048, which is more than 16_384, so it throws.
	 */
	private static byte[] readBounded(InputStream input) throws IOException {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		byte[] buffer = new byte[2048];
		int read;
		while ((read = input.read(buffer)) >= 0) {
			if (output.size() + read > MAXIMUM_RESPONSE_BYTES) {
				throw new IOException("policy response too large");
			}
			output.write(buffer, 0, read);
		}
		return output.toByteArray();
	}

	static long installedVersion(Context context) throws Exception {
		PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		// From API 28, getLongVersionCode also includes the major version; older releases only
		// offer the int versionCode.
		return Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode() : info.versionCode;
	}

	/**
	 * Posts the failure to the UI thread, matching onLoaded, and does nothing when activity or
	 * listener is null.
	 */
	private static void reject(final Activity activity, final Listener listener, final String state) {
		if (activity == null || listener == null) {
			return;
		}
		activity.runOnUiThread(new Runnable() {
			@Override public void run() {
				listener.onFailure(state);
			}
		});
	}

	/**
	 * Immutable snapshot of one server's policy. Several getters combine the raw flags with the
	 * sideload build flag and with FULL mode.
	 */
	static final class Policy {
		private final int serverId;
		private final boolean fullProtection;
		private final boolean selfUpdateEnabled;
		private final boolean compatibilityAvailable;
		private final boolean huaweiIntegrityAvailable;
		private final boolean versionPolicyAvailable;
		private final long minimumClientVersion;
		private final long minimumProtocolVersion;
		private final long minimumAttestedBuild;
		private final boolean requireHello;
		private final long loadedAtElapsedMillis;

		private Policy(int serverId, boolean fullProtection, boolean selfUpdateEnabled,
				boolean compatibilityAvailable, boolean huaweiIntegrityAvailable,
				boolean versionPolicyAvailable, long minimumClientVersion,
				long minimumProtocolVersion, long minimumAttestedBuild, boolean requireHello) {
			this.serverId = serverId;
			this.fullProtection = fullProtection;
			this.selfUpdateEnabled = selfUpdateEnabled;
			this.compatibilityAvailable = compatibilityAvailable;
			this.huaweiIntegrityAvailable = huaweiIntegrityAvailable;
			this.versionPolicyAvailable = versionPolicyAvailable;
			this.minimumClientVersion = minimumClientVersion;
			this.minimumProtocolVersion = minimumProtocolVersion;
			this.minimumAttestedBuild = minimumAttestedBuild;
			this.requireHello = requireHello;
			// The stamp is taken after the response is parsed, on the worker thread; isFresh
			// measures age from here.
			loadedAtElapsedMillis = SystemClock.elapsedRealtime();
		}

		int getServerId() {
			return serverId;
		}

		boolean isFullProtection() {
			return fullProtection;
		}

		boolean isSelfUpdateEnabled() {
			// Disabled on any build where IS_SIDELOAD is false, whatever the server sent.
			return AstraAndroidSecurityConfig.IS_SIDELOAD && selfUpdateEnabled;
		}

		boolean isCompatibilityAvailable() {
			// Also requires FULL mode; LOCAL_ONLY always reports no compatibility.
			return AstraAndroidSecurityConfig.IS_SIDELOAD && fullProtection && compatibilityAvailable;
		}

		boolean isHuaweiIntegrityAvailable() {
			return AstraAndroidSecurityConfig.IS_SIDELOAD && fullProtection && huaweiIntegrityAvailable;
		}

		boolean isVersionPolicyAvailable() {
			return versionPolicyAvailable;
		}

		long getMinimumClientVersion() {
			return minimumClientVersion;
		}

		long getMinimumProtocolVersion() {
			return minimumProtocolVersion;
		}

		long getMinimumAttestedBuild() {
			return minimumAttestedBuild;
		}

		boolean isHelloRequired() {
			return requireHello;
		}

		long getMinimumPackageVersion() {
			// Example: client minimum 50 and attested minimum 70 give 70 in FULL mode and 50 in
			// LOCAL_ONLY.
			return Math.max(minimumClientVersion, fullProtection ? minimumAttestedBuild : 0L);
		}

		/**
		 * Example: installed 60, client minimum 50, attested minimum 70 gives true in FULL mode
		 * (60 < 70) and false in LOCAL_ONLY. A version of 0 or below always requires an update,
		 * and so does a minimum protocol above 1, whatever the version.
		 */
		boolean isUpdateRequired(long installedMonotonicVersion) {
			return installedMonotonicVersion <= 0L
					|| installedMonotonicVersion < minimumClientVersion
					|| minimumProtocolVersion > CURRENT_CLIENT_PROTOCOL_VERSION
					|| (fullProtection && installedMonotonicVersion < minimumAttestedBuild);
		}

		String getModeName() {
			return fullProtection ? "FULL" : "LOCAL_ONLY";
		}
	}
}
