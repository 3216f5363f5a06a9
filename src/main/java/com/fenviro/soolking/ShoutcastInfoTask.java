/*
 * Fetches a SHOUTcast stats page in the background and reports it to a listener on the main
 * thread. It asks the stream's own scheme, host and port for /7.html, strips the tags from the
 * body and hands the remaining line to ShoutcastInfo.parse. Any I/O failure yields
 * ShoutcastInfo.empty(), so the listener always gets a non-null result.
 */
package com.fenviro.soolking;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a stream server's SHOUTcast stats from /7.html; answers ShoutcastInfo.empty() when
 * it can't.
 */
public class ShoutcastInfoTask extends TrackLookupTask<String, ShoutcastInfo>
{
	public interface Listener
	{
		void onShoutcastInfoLoaded(ShoutcastInfo info);
	}

	private static final int TIMEOUT_MS = 5000;

	private final Listener listener;

	public ShoutcastInfoTask(Listener listener)
	{
		this.listener = listener;
	}

	@Override
	protected ShoutcastInfo doInBackground(String... urls)
	{
		HttpURLConnection conn = null;
		try
		{
			URL stream = new URL(urls[0]);
			URL stats = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
			conn = (HttpURLConnection) stats.openConnection();
			conn.setConnectTimeout(TIMEOUT_MS);
			conn.setReadTimeout(TIMEOUT_MS);
			// SHOUTcast v1 servers serve 7.html only to browsers.
			conn.setRequestProperty("User-Agent", "Mozilla/5.0");
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int n;
			while((n = in.read(buf)) != -1)
			{
				body.write(buf, 0, n);
			}
			in.close();
			// Removing every <...> run leaves only the comma-separated stats text; anything else
			// reaching parse yields empty().
			return ShoutcastInfo.parse(body.toString("UTF-8").replaceAll("<[^>]*>", "").trim());
		}
		catch(IOException e)
		{
			return ShoutcastInfo.empty();
		}
		finally
		{
			if(conn != null)
			{
				conn.disconnect();
			}
		}
	}

	@Override
	protected void onPostExecute(ShoutcastInfo info)
	{
		listener.onShoutcastInfoLoaded(info);
	}
}
