package com.mideria;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.mideria.logging.MCMLogAdapter;
import com.mideria.mcm.HostThreadWrapper;
import com.mideria.myIDSecurityLibrary.UnlicencedException;

import java.util.List;

/**
 * The logging module.  Contains methods required for obtaining and returning log entries which have been generated on the device
 */
public final class IALogging extends IdentityAgentBase {

	private Context context;
	private Handler mainHandler;
	private IEnumerateLogEntriesCallback enumerateCallback;
	private IPrepareZipForLogEntryCallback prepareZipCallback;

	public IALogging(Context context) throws UnlicencedException {
		this.context = context;
		this.mainHandler = new Handler(Looper.getMainLooper());
		HostThreadWrapper threadWrapper = HostThreadWrapper.getInstance();
		// This class does not use any dialogs or views and instead always uses callbacks
		threadWrapper.tryRegisterActivityForThread(context, true);
	}

	/**
	 * True only when the caller is on the main looper's thread.
	 */
	private boolean isOnMainThread(){
		return Looper.getMainLooper().getThread() == Thread.currentThread();
	}

	/**
	 * doInBackground runs off the main thread and onPostExecute on it, so the success callback is
	 * delivered on the main thread after endOperation.
	 */
	private class EnumerateLogEntriesTask extends AsyncTask<Void, Void, List<FrameworkLogEntry>>{
		private final IEnumerateLogEntriesCallback callback;

		EnumerateLogEntriesTask(IEnumerateLogEntriesCallback callback){
			this.callback = callback;
		}

		protected List<FrameworkLogEntry> loadLogEntries(Void... args){
			MCMLogAdapter logAdapter = new MCMLogAdapter();
			return logAdapter.getLogEntries();
		}

		protected void deliverLogEntries(List<FrameworkLogEntry> result){
			endOperation();
			// The callback is the one given when this task was created, so a later
			// enumerateLogEntries call does not change where this task reports.
			if(callback !=null){
				callback.onEnumerateLogEntriesSuccess(result);
			}
		}

		@Override
		protected List<FrameworkLogEntry> doInBackground(Void... params) {
			return loadLogEntries(params);
		}

		@Override
		protected void onPostExecute(List<FrameworkLogEntry> logEntries) {
			deliverLogEntries(logEntries);
		}
	}

	private class PrepareZipTask extends AsyncTask<Integer, Void, String>{
		private final IPrepareZipForLogEntryCallback callback;

		PrepareZipTask(IPrepareZipForLogEntryCallback callback){
			this.callback = callback;
		}

		protected String prepareZip(Integer... args){
			// Only the first argument is used. execute(id) always passes exactly one.
			int zipId = args[0];
			MCMLogAdapter logAdapter = new MCMLogAdapter();
			return logAdapter.prepareZip(zipId);
		}

		protected void deliverZip(String result){
			endOperation();
			if(callback!=null){
				callback.onPrepareZipForLogEntrySuccess(result);
			}
		}

		@Override
		protected String doInBackground(Integer... params) {
			return prepareZip(params);
		}

		@Override
		protected void onPostExecute(String zipId) {
			deliverZip(zipId);
		}
	}

	/**
	 * Asynchronously obtain of a list of {@link FrameworkLogEntry} items.
	 */
	public void enumerateLogEntries(final IEnumerateLogEntriesCallback callback) {
		// When not initialised, the failure is posted without beginOperation, so callback must not
		// be null.
		if(!isInitialised()){
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					callback.onEnumerateLogEntriesFail(new NotInitialisedException());
				}
			});
			return;
		}
		beginOperation();
		enumerateCallback = callback;
		// An AsyncTask must be started on the main thread. Calls from other threads are posted
		// there.
		if(isOnMainThread()){
			new EnumerateLogEntriesTask(callback).execute();
		}else{
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					new EnumerateLogEntriesTask(callback).execute();
				}
			});
		}
	}

	/**
	 * Asynchronously creates a zip file for the log entry with the given id, ready to be sent to the server.
	 */
	public void prepareZipForLogEntry(final int id, final IPrepareZipForLogEntryCallback callback) {
		if(!isInitialised()){
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					callback.onPrepareZipForLogEntryFail(new NotInitialisedException());
				}
			});
			return;
		}
		beginOperation();
		prepareZipCallback = callback;
		// An AsyncTask must be started on the main thread. Calls from other threads are posted
		// there.
		if(isOnMainThread()) {
			new PrepareZipTask(callback).execute(id);
		}else{
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					new PrepareZipTask(callback).execute(id);
				}
			});
		}
	}
}
