package com.fenviro.soolking;

import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache index: one CacheItem per track URI, with the downloaded files kept in
 * getDirectory(). All methods are synchronized, as the helper services read and write the map
 * on their worker threads.
 */
public class AudioCacheMap
{
	public interface CacheDeleteListener
	{
		void onDeleteResult(String fileName, String path, boolean deleted);
	}

	/** A shared map that is never used as a live index. */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	private static final String DIRECTORY = "Android/data/com.fenviro.soolking/files/audio_cache";

	public CacheDeleteListener deleteListener;
	public StatusListener statusListener;
	private final Map<String, CacheItem> items = new LinkedHashMap<>();

	public AudioCacheMap(CacheDeleteListener deleteListener)
	{
		this.deleteListener = deleteListener;
	}

	// The item for k, created when missing; a null key gets a throwaway item
	private CacheItem item(String k)
	{
		if(k == null)
		{
			return new CacheItem();
		}
		// Callers must hold this map's lock, since the map is changed here.
		CacheItem item = items.get(k);
		if(item == null)
		{
			item = new CacheItem();
			items.put(k, item);
		}
		return item;
	}

	public synchronized boolean contains(String k)
	{
		return items.containsKey(k);
	}

	public synchronized CacheItem getItem(String k)
	{
		CacheItem item = items.get(k);
		// Absent keys share one empty item, so a returned item must not be changed.
		return item != null ? item : CacheItem.empty();
	}

	public synchronized CacheItem.Status getStatus(String k)
	{
		return getItem(k).status;
	}

	public void setStatus(String k, CacheItem.Status status)
	{
		synchronized(this)
		{
			// item() adds the key when missing, so a status can be set on an unknown track.
			item(k).status = status;
		}
		// Told outside the lock, as the listener may call back into the map
		StatusListener listener = statusListener;
		if(listener != null)
		{
			listener.onStatusChanged(k, status);
		}
	}

	public synchronized void setProgress(String k, int progress)
	{
		item(k).progress = progress;
	}

	public synchronized void setPosition(String k, int ms)
	{
		item(k).position = ms;
	}

	public synchronized void setDownloaded(String k, boolean downloaded)
	{
		item(k).downloaded = downloaded;
	}

	public synchronized boolean isDownloaded(String k)
	{
		return getItem(k).downloaded;
	}

	public synchronized void setFileName(String k, String name)
	{
		item(k).filename = name;
	}

	/**
	 * A file name for downloading uri: the last part of its path without query, "audio" when
	 * that is empty, prefixed with a counter ("1_", "2_", ...) while another entry uses it.
	 */
	public synchronized String createFileName(String uri)
	{
		String name = uri == null ? "" : uri.replaceFirst("[?#].*", "");
		name = AudioItem.getFileName(name);
		if(name.isEmpty())
		{
			name = "audio";
		}
		String result = name;
		// If another key holds "song.mp3", the result is "1_song.mp3", then "2_song.mp3". The
		// uri's own entry is not counted, so a track keeps its current name.
		for(int i = 1; isNameTaken(result, uri); i++)
		{
			result = i + "_" + name;
		}
		return result;
	}

	private boolean isNameTaken(String name, String exceptKey)
	{
		for(Map.Entry<String, CacheItem> entry : items.entrySet())
		{
			// Keys are never null, since item() stores no null key.
			if(name.equals(entry.getValue().filename) && !entry.getKey().equals(exceptKey))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * The cache directory, in the app's folder on external storage.
	 */
	public String getDirectory()
	{
		// Reads no map state, so it takes no lock.
		return Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + DIRECTORY;
	}

	/**
	 * The cached file of key k, or for a name that is not a key, the file of that name.
	 */
	public synchronized String getPath(String k)
	{
		CacheItem item = items.get(k);
		// A missing or empty filename falls back to the key's last path part.
		String name = item != null && item.filename != null && !item.filename.isEmpty() ? item.filename : AudioItem.getFileName(k);
		return getDirectory() + "/" + name;
	}

	/**
	 * Adds the entries of other whose keys this map lacks.
	 */
	public void mergeFrom(AudioCacheMap other)
	{
		// other is copied under its own lock, then merged under this one. The two locks are never
		// held together, so two maps merging into each other at once cannot deadlock.
		Map<String, CacheItem> copy;
		synchronized(other)
		{
			copy = new LinkedHashMap<>(other.items);
		}
		synchronized(this)
		{
			for(Map.Entry<String, CacheItem> entry : copy.entrySet())
			{
				// Existing entries win. Merged CacheItem objects are shared with other, not
				// copied.
				if(!items.containsKey(entry.getKey()))
				{
					items.put(entry.getKey(), entry.getValue());
				}
			}
		}
	}

	/**
	 * Adds the entries stored by write().
	 */
	public synchronized void read(InputStream in) throws IOException
	{
		DataInputStream data = new DataInputStream(in);
		// Format, which must match write(): a count, then per entry the key, downloaded, filename,
		// status name, progress and position. A count of 0 or less reads nothing.
		for(int n = data.readInt(); n > 0; n--)
		{
			String key = data.readUTF();
			CacheItem item = new CacheItem();
			item.downloaded = data.readBoolean();
			item.filename = data.readUTF();
			try
			{
				// A status name the enum lacks fails the read as an IOException, and the entries
				// read so far stay in the map.
				item.status = CacheItem.Status.valueOf(data.readUTF());
			}
			catch(IllegalArgumentException e)
			{
				throw new IOException(e);
			}
			item.progress = data.readInt();
			item.position = data.readInt();
			// An entry read here replaces any in-memory one with the same key.
			items.put(key, item);
		}
	}

	public synchronized void write(OutputStream out) throws IOException
	{
		DataOutputStream data = new DataOutputStream(out);
		data.writeInt(items.size());
		for(Map.Entry<String, CacheItem> entry : items.entrySet())
		{
			CacheItem item = entry.getValue();
			// writeUTF throws on strings whose encoded form exceeds 65535 bytes.
			data.writeUTF(entry.getKey());
			data.writeBoolean(item.downloaded);
			// writeUTF cannot take null, so a null filename is stored as "".
			data.writeUTF(item.filename != null ? item.filename : "");
			data.writeUTF(item.status.name());
			data.writeInt(item.progress);
			data.writeInt(item.position);
		}
		// Flushed because the wrapper is not closed here; the caller closes out.
		data.flush();
	}
}
