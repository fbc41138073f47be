/*
 * Runs queued download requests one at a time on the IntentService worker thread and reports each
 * stage as a local broadcast that carries the request's own extras. onHandleIntent reads the
 * request, download resolves the target file and passes the transfer to Downloader with a
 * DownloadProgressListener, and then a DOWNLOADED or CANCELLED broadcast follows. Cancel requests
 * are checked in onStartCommand on the main thread, before the intent is queued, and set the
 * volatile cancelled flags that the worker and the listener read. onCreate must set
 * broadcastManager before any broadcast is sent.
 */
package com.fenvavio.NourMarMusic;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService
{
	public final static String ACTION_DOWNLOADING = "com.fenvavio.NourMarMusic.FileDownloader.broadcast.DOWNLOADING";
	public final static String ACTION_DOWNLOADED = "com.fenvavio.NourMarMusic.FileDownloader.broadcast.DOWNLOADED";
	public final static String ACTION_PROGRESS = "com.fenvavio.NourMarMusic.FileDownloader.broadcast.PROGRESS";
	public final static String ACTION_ERROR = "com.fenvavio.NourMarMusic.FileDownloader.broadcast.ERROR";
	public final static String ACTION_CANCELLED = "com.fenvavio.NourMarMusic.FileDownloader.broadcast.CANCELLED";

	private final static String ACTION_CANCEL = "com.fenvavio.NourMarMusic.FileDownloader.action.CANCEL";

	public final static String EXTRA_FROM_URI = "com.fenvavio.NourMarMusic.extra.FROM_URI";
	public final static String EXTRA_TO_PATH = "com.fenvavio.NourMarMusic.extra.TO_PATH";
	public final static String EXTRA_PROGRESS_BYTES = "com.fenvavio.NourMarMusic.extra.PROGRESS_BYTES";
	public final static String EXTRA_TOTAL_BYTES = "com.fenvavio.NourMarMusic.extra.TOTAL_BYTES";
	public final static String EXTRA_ERROR_MESSAGE = "com.fenvavio.NourMarMusic.extra.ERROR_MESSAGE";

	public final static String EXTRA_ACCEPT_HEADER = "com.fenvavio.NourMarMusic.extra.ACCEPT_HEADER";
	public final static String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.fenvavio.NourMarMusic.extra.UNACCEPTABLE_MIME_TYPES";
	public final static String EXTRA_OVERWRITE = "com.fenvavio.NourMarMusic.extra.OVERWRITE";

	public final static String EXTRA_TIMESTAMP = "com.fenvavio.NourMarMusic.extra.TIMESTAMP";

	/**
	 * fromUri and timestamp hold the request being worked on. The worker thread writes them and
	 * onStartCommand reads them on the main thread, so they are volatile.
	 */
	private volatile String fromUri;
	private volatile boolean cancelled;
	private volatile long timestamp;
	LocalBroadcastManager broadcastManager;

	public FileDownloader()
	{
		super(FileDownloader.class.getSimpleName());
	}

	/**
	 * Returns the resolved output file when the transfer finishes, or when the file already exists
	 * and overwrite is false. Returns null when either argument is null or an IOException was
	 * reported. A directory toPath gets a name guessed from the URI, so "/sdcard/Music" with
	 * ".../song.mp3" becomes "/sdcard/Music/song.mp3".
	 */
	private File download(final String fromUri, String toPath, String acceptHeader,
			Collection<String> unacceptableMimeTypes, boolean overwrite, Intent requestIntent)
	{
		if (fromUri != null && toPath != null)
		{
			File outputFile = new File(toPath);
			if (outputFile.isDirectory())
			{
				String guessedFileName = URLUtil.guessFileName(fromUri, null, null);
				if (guessedFileName == null)
				{
					throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
				}
				outputFile = new File(outputFile, guessedFileName);
			}

			// An existing file is returned without a DOWNLOADING broadcast, and onHandleIntent
			// then reports it as DOWNLOADED.
			if (!overwrite && outputFile.exists())
			{
				return outputFile;
			}

			WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE))
					.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
			try
			{
				if (wifiLock != null)
				{
					// A lock that is not reference counted is freed by a single release, however
					// many times it was acquired. A failed acquire is only logged, and the
					// download goes ahead.
					wifiLock.setReferenceCounted(false);
					try
					{
						wifiLock.acquire();
					}
					catch (UnsupportedOperationException e)
					{
						e.printStackTrace();
					}
				}

				{
					Intent i = new Intent();
					i.setAction(ACTION_DOWNLOADING);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					if (requestIntent != null)
					{
						// Copying the request's extras lets receivers match every broadcast to the
						// intent that started it.
						i.putExtras(requestIntent.getExtras());
					}
					i.putExtra(EXTRA_FROM_URI, fromUri);
					i.putExtra(EXTRA_TO_PATH, outputFile.getAbsolutePath());
					broadcastManager.sendBroadcast(i);
				}

				// The listener is kept in a field so that onStartCommand and onDestroy can flag it
				// while Downloader is still running.
				progressListener = new DownloadProgressListener(fromUri, new Intent(requestIntent));
				Downloader.download(fromUri, outputFile, acceptHeader, unacceptableMimeTypes, progressListener);
				return outputFile;
			}
			catch (IOException e)
			{
				e.printStackTrace();
				// An IOException becomes an ERROR broadcast, and null is returned to the caller.
				broadcastError(fromUri, e.getMessage(), requestIntent);
			}
			finally
			{
				// The release sits in finally so the lock is freed on success, on early return and
				// on error.
				if (wifiLock != null && wifiLock.isHeld())
				{
					wifiLock.release();
				}
			}
		}
		return null;
	}

	private void broadcastCancelled(final String fromUri, Intent requestIntent)
	{
		Intent i = new Intent();
		i.setAction(ACTION_CANCELLED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		if (requestIntent != null)
		{
			i.putExtras(requestIntent.getExtras());
		}
		i.putExtra(EXTRA_FROM_URI, fromUri);
		broadcastManager.sendBroadcast(i);
	}

	private void broadcastError(final String fromUri, String errorMessage, Intent requestIntent)
	{
		Intent i = new Intent();
		i.setAction(ACTION_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		if (requestIntent != null)
		{
			i.putExtras(requestIntent.getExtras());
		}
		i.putExtra(EXTRA_FROM_URI, fromUri);
		i.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
		broadcastManager.sendBroadcast(i);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	DownloadProgressListener progressListener;

	@Override
	public void onDestroy()
	{
		// Flagging both the service and the listener lets a running transfer stop at its next
		// progress callback.
		cancelled = true;
		if (progressListener != null)
		{
			progressListener.cancelled = true;
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Cancel intents still reach the queue because onStartCommand always passes them to super,
		// so they are dropped here.
		if (ACTION_CANCEL.equals(intent.getAction()))
		{
			return; // handled in onStartCommand()
		}
		fromUri = intent.getStringExtra(EXTRA_FROM_URI);
		timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
		String toPath = intent.getStringExtra(EXTRA_TO_PATH);
		String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
		// If the extra is absent, overwrite defaults to true and an existing file is downloaded
		// again.
		boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
		if (fromUri == null || toPath == null)
		{
			broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
		}
		else
		{
			File outputFile = download(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
			// cancelled is checked first, so a cancelled request reports CANCELLED even when a
			// file was returned.
			if (cancelled)
			{
				broadcastCancelled(fromUri, intent);
			}
			else if (outputFile != null)
			{
				{
					Intent i = new Intent();
					i.setAction(ACTION_DOWNLOADED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					if (intent != null)
					{
						i.putExtras(intent.getExtras());
					}
					i.putExtra(EXTRA_FROM_URI, fromUri);
					i.putExtra(EXTRA_TO_PATH, outputFile.getAbsolutePath());
					broadcastManager.sendBroadcast(i);
				}
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (action != null && action.equals(ACTION_CANCEL))
			{
				final String cancelUri = intent.getStringExtra(EXTRA_FROM_URI);
				final long cancelTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
				// ignore cancel requests that are older than the current download
				boolean allowCancel = (cancelTimestamp == 0 || timestamp == 0 || cancelTimestamp >= timestamp);
				// A cancel without a URI stops whatever request is current. An empty URI matches
				// nothing.
				if (cancelUri == null || (cancelUri.length() > 0 && cancelUri.equals(fromUri) && allowCancel))
				{
					cancelled = true;
					if (progressListener != null)
					{
						progressListener.cancelled = true;
					}
					broadcastCancelled(fromUri, intent);
					stopSelf();
				}
			}
		}
		// super is always called, so the cancel intent is also queued and later dropped by
		// onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	final class DownloadProgressListener implements Downloader.DownloadCallback
	{
		private long totalBytes;
		private String fromUri;
		private Intent requestIntent;
		volatile boolean cancelled;

		DownloadProgressListener(String fromUri, Intent requestIntent)
		{
			this.fromUri = fromUri;
			this.requestIntent = requestIntent;
		}

		@Override
		public final int getBufferSize()
		{
			// The buffer is 5% of the total or 2 MiB, whichever is larger. For example,
			// 100,000,000 bytes gives 5,000,000 and 10,000,000 gives 2,097,152. Before
			// setTotalBytes is called the total is 0, so the size is 2 MiB.
			return Math.max((int) (totalBytes * 0.05d), 1024 * 1024 * 2);
		}

		@Override
		public final void setTotalBytes(long totalBytes)
		{
			this.totalBytes = totalBytes;
		}

		@Override
		public final boolean onProgress(long currentBytes)
		{
			if (!cancelled)
			{
				Intent i = new Intent();
				i.setAction(ACTION_PROGRESS);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				if (requestIntent != null)
				{
					i.putExtras(requestIntent.getExtras());
				}
				i.putExtra(EXTRA_FROM_URI, fromUri);
				i.putExtra(EXTRA_PROGRESS_BYTES, currentBytes);
				i.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
				broadcastManager.sendBroadcast(i);
			}
			// The cancelled flag is passed back to Downloader. Once it is set, no further PROGRESS
			// broadcasts are sent.
			return cancelled;
		}
	}
}
