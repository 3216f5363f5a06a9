/*
 * Requests run in arrival order on the IntentService worker thread, while onStartCommand marks
 * cancels on the main thread; the synchronized set is where the two threads meet. Each started
 * request connects, rejects a non-200 status or a refused media type, copies the body in 8192-byte
 * reads, then renames or deletes the .part file. Broadcasts carry the request's extras:
 * DOWNLOADING, PROGRESS as bytes arrive, and normally a final DOWNLOADED, CANCELLED or ERROR.
 */
package com.fenviro.soolking;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time, through a temporary file beside the
 * target. The action CANCEL stops the running download of its FROM_URI and skips queued ones.
 * Results go out as local broadcasts that echo the request's extras.
 */
public class FileDownloader extends IntentService
{
	private static final String EXTRA = "com.fenviro.soolking.extra.";
	private static final String BROADCAST = "com.fenviro.soolking.FileDownloader.broadcast.";
	private static final String ACTION_CANCEL = "com.fenviro.soolking.FileDownloader.action.CANCEL";
	/**
	 * Bytes between PROGRESS broadcasts, 65536, so at most one broadcast goes out per 64 KiB
	 * written.
	 */
	private static final int PROGRESS_STEP = 64 * 1024;

	/**
	 * URIs cancelled while their CANCEL intent waits in the queue. Filled on the main thread by
	 * onStartCommand and emptied when the CANCEL intent itself is handled, so downloads queued
	 * after it run normally.
	 */
	private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

	public FileDownloader()
	{
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread, so a cancel reaches a running download at once
		if(intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			String uri = intent.getStringExtra(EXTRA + "FROM_URI");
			if(uri != null)
			{
				cancelled.add(uri);
			}
		}
		// The base class queues every intent, CANCEL included, for onHandleIntent on the worker
		// thread.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent == null)
		{
			return;
		}
		String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
		if(ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled.remove(fromUri);
			return;
		}
		// A request whose URI was cancelled while it waited is skipped before any connection is
		// made.
		if(cancelled.contains(fromUri))
		{
			broadcast(intent, "CANCELLED");
			return;
		}

		broadcast(intent, "DOWNLOADING");
		File target = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
		// For a TO_PATH of /x/a.mp3 the bytes go to /x/a.mp3.part, and the target name is used
		// only after the copy loop has finished.
		File temp = new File(target.getPath() + ".part");
		HttpURLConnection connection = null;
		try
		{
			connection = connect(fromUri, intent.getStringExtra(EXTRA + "ACCEPT_HEADER"));
			int code = connection.getResponseCode();
			if(code != HttpURLConnection.HTTP_OK)
			{
				error(intent, getString(R.string.download_http_error, code, connection.getResponseMessage()));
				return;
			}
			String type = connection.getContentType();
			ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
			if(type != null && unacceptable != null)
			{
				// Only the media type is compared, lowercased and without parameters: "Audio/MPEG;
				// charset=x" becomes "audio/mpeg".
				String mime = type.split(";")[0].trim().toLowerCase(Locale.US);
				for(String refused : unacceptable)
				{
					if(mime.equals(refused.toLowerCase(Locale.US)))
					{
						error(intent, getString(R.string.download_unacceptable_type, mime));
						return;
					}
				}
			}

			// This is -1 when the server sends no length, and it is passed on unchanged as
			// TOTAL_BYTES.
			long total = connection.getContentLength();
			long done = 0, reported = 0;
			byte[] buffer = new byte[8192];
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(temp);
			try
			{
				int n;
				while((n = in.read(buffer)) > 0)
				{
					// Checked after each read, so a cancel stops the copy within one read, and
					// that read's bytes are not written.
					if(cancelled.contains(fromUri))
					{
						break;
					}
					out.write(buffer, 0, n);
					done += n;
					// With full 8192-byte reads, reports go out at 65536, 131072 and so on; a
					// final stretch under 64 KiB gets no PROGRESS, only the closing broadcast.
					if(done - reported >= PROGRESS_STEP)
					{
						reported = done;
						Intent progress = broadcastIntent(intent, "PROGRESS");
						progress.putExtra(EXTRA + "PROGRESS_BYTES", done);
						progress.putExtra(EXTRA + "TOTAL_BYTES", total);
						send(progress);
					}
				}
			}
			finally
			{
				out.close();
				in.close();
			}

			// Checked again because a break and the end of the stream both leave the loop the same
			// way. It also catches a cancel that arrives after the last read, which then discards
			// a complete file.
			if(cancelled.contains(fromUri))
			{
				temp.delete();
				broadcast(intent, "CANCELLED");
			}
			else if(temp.renameTo(target))
			{
				broadcast(intent, "DOWNLOADED");
			}
			else
			{
				temp.delete();
				error(intent, getString(R.string.download_rename_failed, target.getPath()));
			}
		}
		catch(IOException e)
		{
			// The .part file is removed on any I/O failure; if the connection never opened, delete
			// simply returns false.
			temp.delete();
			error(intent, e.toString());
		}
		finally
		{
			// This runs on every path out of the try, including the early returns after an HTTP or
			// media type error.
			if(connection != null)
			{
				connection.disconnect();
			}
		}
	}

	private static HttpURLConnection connect(String uri, String accept) throws IOException
	{
		HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
		// Timeouts are in ms: 15 s to connect and 30 s between reads. Either expiry throws an
		// IOException and ends in ERROR.
		connection.setConnectTimeout(15000);
		connection.setReadTimeout(30000);
		if(accept != null)
		{
			connection.setRequestProperty("Accept", accept);
		}
		return connection;
	}

	/**
	 * Copies FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME and AUTOPLAY from the request, and
	 * AUTOPLAY_INTENT when present, so a receiver can match each broadcast to its request.
	 */
	private Intent broadcastIntent(Intent request, String what)
	{
		Intent intent = new Intent(BROADCAST + what);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA + "FROM_URI", request.getStringExtra(EXTRA + "FROM_URI"));
		intent.putExtra(EXTRA + "TO_PATH", request.getStringExtra(EXTRA + "TO_PATH"));
		intent.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
		intent.putExtra(EXTRA + "AUTOPLAY", request.getBooleanExtra(EXTRA + "AUTOPLAY", false));
		PendingIntent autoplayIntent = request.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT");
		if(autoplayIntent != null)
		{
			intent.putExtra(EXTRA + "AUTOPLAY_INTENT", autoplayIntent);
		}
		return intent;
	}

	private void broadcast(Intent request, String what)
	{
		send(broadcastIntent(request, what));
	}

	private void error(Intent request, String message)
	{
		Intent intent = broadcastIntent(request, "ERROR");
		intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
		send(intent);
	}

	private void send(Intent intent)
	{
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
