/*
 * Runs on the IntentService worker thread, one intent at a time. onHandleIntent reads the track,
 * asset folder and type extras, and copies the track's bytes through open and copy into the public
 * folder for that type. It then registers the file with the media store and makes it the system
 * default for that type. Any IOException or SecurityException along the way becomes an ERROR
 * broadcast instead of a crash.
 */
package com.fenviro.soolking;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Saves a track to the public Ringtones, Notifications or Alarms folder, adds it to the media
 * store and makes it the default sound of that type. Answers with a local RINGTONE_SET or ERROR
 * broadcast.
 */
public class SetRingtoneService extends IntentService
{
	private static final String PREFIX = "com.fenviro.soolking.SetRingtoneService.";
	public static final String AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
	public static final String AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
	public static final String RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
	public static final String RINGTONE_SET = PREFIX + "RINGTONE_SET";
	public static final String ERROR = PREFIX + "ERROR";

	public SetRingtoneService()
	{
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
		String folder = intent.getStringExtra(AUDIO_FOLDER);
		// A missing type extra counts as TYPE_RINGTONE.
		int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		try
		{
			// Notification and alarm types get their own folders; any other type value falls back
			// to Ringtones.
			String dirName = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
				: type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
				: Environment.DIRECTORY_RINGTONES;
			File dir = Environment.getExternalStoragePublicDirectory(dirName);
			// mkdirs returns false when the folder already exists, so its result is ignored; a
			// real failure surfaces when the copy opens the file.
			dir.mkdirs();
			String fileName = AudioItem.getFileName(item.url);
			// A file of the same name from an earlier save is overwritten by the copy.
			File file = new File(dir, fileName);
			copy(open(item, folder), file);

			String path = file.getAbsolutePath();
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DATA, path);
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			values.put(MediaStore.MediaColumns.MIME_TYPE, getMimeType(fileName));
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, Boolean.valueOf(type == RingtoneManager.TYPE_RINGTONE));
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, Boolean.valueOf(type == RingtoneManager.TYPE_NOTIFICATION));
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, Boolean.valueOf(type == RingtoneManager.TYPE_ALARM));

			// The path decides between the internal and external audio tables; when no table fits,
			// the external one is used.
			Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
			if(contentUri == null)
			{
				contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
			}
			// A row left by an earlier save of the same file would clash with the new one.
			getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
			Uri uri = getContentResolver().insert(contentUri, values);
			// A null insert result means no row was made, so there is no URI to set as the
			// default.
			if(uri == null)
			{
				throw new IOException("Could not add " + path + " to the media store");
			}
			// This writes a system setting, which throws SecurityException when the app may not
			// write settings; the catch below reports that as ERROR.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);

			Intent result = new Intent(RINGTONE_SET);
			result.addCategory(Intent.CATEGORY_DEFAULT);
			LocalBroadcastManager.getInstance(this).sendBroadcast(result);
		}
		catch(IOException | SecurityException e)
		{
			Intent result = new Intent(ERROR);
			result.addCategory(Intent.CATEGORY_DEFAULT);
			LocalBroadcastManager.getInstance(this).sendBroadcast(result);
		}
	}

	/** Opens a web track by its URL, any other from the assets. */
	private InputStream open(AudioItem item, String folder) throws IOException
	{
		if(item.hasWebUrl())
		{
			HttpURLConnection conn = (HttpURLConnection) new URL(item.url).openConnection();
			// getInputStream throws an IOException on an HTTP error status, so a failed download
			// also ends in the ERROR broadcast.
			return conn.getInputStream();
		}
		// An empty folder means the URL is already the full asset path.
		return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url);
	}

	private static void copy(InputStream in, File file) throws IOException
	{
		// The nested finally blocks close the output, then the input, so both are released even
		// when reading or writing fails.
		try
		{
			OutputStream out = new FileOutputStream(file);
			try
			{
				byte[] buf = new byte[8192];
				int n;
				while((n = in.read(buf)) != -1)
				{
					out.write(buf, 0, n);
				}
			}
			finally
			{
				out.close();
			}
		}
		finally
		{
			in.close();
		}
	}

	private static String getMimeType(String fileName)
	{
		// With no dot, lastIndexOf gives -1 and the whole name becomes the extension; for example,
		// "song.MP3" gives "mp3".
		String ext = fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase(Locale.US);
		String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
		// An extension the map does not know is labelled audio/mpeg.
		return mime != null ? mime : "audio/mpeg";
	}
}
