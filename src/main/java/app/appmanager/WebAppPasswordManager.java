/*
 * Fetches web-app credentials from the identity API on a background thread and reports them to a
 * PasswordCallback. Returned secrets are kept in an in-memory map by key. requestPassword submits
 * a PasswordFetchTask, whose run calls getWebAppUserCredential and then posts one of three
 * notifiers through submitWithContext. RedirectNotifier is posted for a hidden record with a
 * non-blank note. SuccessNotifier is posted for a visible record, after its remark is cached.
 * ErrorNotifier is posted otherwise, with the record's suffix or the exception message.
 */
package app.appmanager;

import android.content.Context;

import app.api.ApiProvider;
import app.api.IdentityApi;
import app.device.model.ExtendedRecord;
import app.log.LogUtil;
import app.task2.BackgroundTask;
import app.task2.TaskExecutor;
import app.task2.UiTask;
import clipboard.ClipboardProvider;
import clipboard.ClipboardWriter;

import com.telravio.directcontrol.IdentityApplication;

import identity.sdk.ValidationException;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;

final public class WebAppPasswordManager {
	private static WebAppPasswordManager instance = null;

	interface PasswordCallback {
		void onPasswordReady(String key, String secret);

		void onPasswordFailed(String key, String error);

		void onRedirectRequired(String url);
	}

	private IdentityApi credentialApi;

	private ClipboardWriter credentialStore;

	/**
	 * Synchronized map; getPassword returns null for a key never fetched, or after clearCache.
	 */
	private Map<String, String> cache = Collections.synchronizedMap(new HashMap<String, String>());

	private WebAppPasswordManager() {
		this.credentialApi = ApiProvider.getInstance(IdentityApplication.getInstance());
		this.credentialStore = ClipboardProvider.getInstance();
	}

	public static WebAppPasswordManager getInstance() {
		if (instance == null) {
			instance = new WebAppPasswordManager();
		}
		return instance;
	}

	public void clearCache() {
		cache.clear();
	}

	public String getPassword(String key) {
		return cache.get(key);
	}

	public void requestPassword(Context context, String name, String key, PasswordCallback callback) {
		TaskExecutor.getInstance().submit(new PasswordFetchTask(this, name, key, context, callback));
	}

	/**
	 * Only overwrites a key already cached. Holding the map's own lock makes the containsKey check
	 * and the put one step against concurrent puts.
	 */
	public void updateCachedPassword(String key, String secret) {
		synchronized (cache) {
			if (cache.containsKey(key)) {
				cache.put(key, secret);
			}
		}
	}

	class PasswordFetchTask implements Runnable {
		final WebAppPasswordManager owner;

		final String name;

		final String key;

		final Context context;

		final PasswordCallback callback;

		PasswordFetchTask(WebAppPasswordManager owner, String name, String key, Context context,
				PasswordCallback callback) {
			this.owner = owner;
			this.name = name;
			this.key = key;
			this.context = context;
			this.callback = callback;
		}

		@Override
		@BackgroundTask
		public void run() {
			String errorField = null;

			try {
				ExtendedRecord result = owner.credentialApi.getWebAppUserCredential(name, key);

				// Checked before the visible case, so only a hidden record with a non-blank note
				// redirects. A hidden record with a blank note falls through to the error path.
				if (result != null && !result.visible && StringUtils.isNoneBlank(result.note)) {
					TaskExecutor.getInstance().submitWithContext(context, new RedirectNotifier(this, result));

					return;
				}

				if (result != null && result.visible) {
					owner.cache.put(key, result.remark);

					TaskExecutor.getInstance().submitWithContext(context, new SuccessNotifier(this, result));

					return;
				}

				// A null record reports a null error; a hidden record without a note reports its
				// suffix.
				errorField = result != null ? result.suffix : null;
			} catch (ValidationException e) {
				LogUtil.warnException("WebAppPasswordManager", e);
				errorField = e.getMessage();
			} catch (IOException e) {
				LogUtil.warnException("WebAppPasswordManager", e);
				errorField = e.getMessage();
			} catch (JSONException e) {
				LogUtil.warnException("WebAppPasswordManager", e);
				errorField = e.getMessage();
			}

			// Reached after any caught exception or unusable record, so the callback hears of the
			// failure.
			TaskExecutor.getInstance().submitWithContext(context, new ErrorNotifier(this, errorField));
		}

		class SuccessNotifier implements Runnable {
			final PasswordFetchTask fetchTask;

			final ExtendedRecord result;

			SuccessNotifier(PasswordFetchTask task, ExtendedRecord result) {
				this.fetchTask = task;
				this.result = result;
			}

			@Override
			@UiTask
			public void run() {
				// The secret comes from the fetched record, not from the cache.
				fetchTask.callback.onPasswordReady(fetchTask.key, this.result.remark);
			}
		}

		class ErrorNotifier implements Runnable {
			final PasswordFetchTask fetchTask;

			final String errField;

			ErrorNotifier(PasswordFetchTask task, String errorField) {
				this.fetchTask = task;
				this.errField = errorField;
			}

			@Override
			@UiTask
			public void run() {
				fetchTask.callback.onPasswordFailed(fetchTask.key, this.errField);
			}
		}

		class RedirectNotifier implements Runnable {
			final PasswordFetchTask fetchTask;

			final ExtendedRecord result;

			RedirectNotifier(PasswordFetchTask task, ExtendedRecord result) {
				this.fetchTask = task;
				this.result = result;
			}

			@Override
			@UiTask
			public void run() {
				fetchTask.callback.onRedirectRequired(this.result.note);
			}
		}
	}
}
