package com.fenviro.soolking;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

/**
 * One track of a playlist: an asset file name (relative to the playlist's asset folder) or a web URL,
 * with what is known about it.
 */
public class AudioItem implements Parcelable
{
	public enum Type
	{
		AUDIO, LIVE_STREAM;

		public boolean isLiveStream()
		{
			return this == LIVE_STREAM;
		}

		/** Parses a track type string such as "audio" or "live_stream"; null or unknown gives AUDIO. */
		public static Type parse(String s)
		{
			for(Type t : values())
			{
				// Compared ignoring case, so "Live_Stream" also gives LIVE_STREAM.
				if(t.name().equalsIgnoreCase(s))
				{
					return t;
				}
			}
			return AUDIO;
		}
	}

	private static final AudioItem EMPTY = new AudioItem("", "", "", Type.AUDIO);

	static
	{
		// The constructor leaves album, artist and year unset, so they are set here and the empty
		// item has no null field.
		EMPTY.album = EMPTY.artist = EMPTY.year = "";
	}

	public String title, album, artist, year, url, description;
	/** Never null. */
	public Type type;

	public AudioItem(String url, String title, String description, Type type)
	{
		this.url = url;
		this.title = title;
		this.description = description;
		this.type = type != null ? type : Type.AUDIO;
	}

	/** The shared item that stands for "no track". */
	public static AudioItem empty()
	{
		return EMPTY;
	}

	/** Whether both items are there and point to the same url. */
	public static boolean isSameTrack(AudioItem a, AudioItem b)
	{
		// A null item never matches, not even another null.
		return a != null && b != null && ObjectUtils.areEqual(a.url, b.url);
	}

	/** The last path part of url, "" for null. */
	public static String getFileName(String url)
	{
		return url == null ? "" : url.substring(url.lastIndexOf('/') + 1);
	}

	public boolean hasWebUrl()
	{
		return url != null && (url.regionMatches(true, 0, "http://", 0, 7) || url.regionMatches(true, 0, "https://", 0, 8));
	}

	public boolean isDownloadable()
	{
		return hasWebUrl();
	}

	/** Whether url names a file in the playlist's asset folder (not a web url, absolute path or file: uri). */
	public boolean isAsset()
	{
		return url != null && url.length() > 0 && !hasWebUrl() && !url.startsWith("/") && !url.regionMatches(true, 0, "file:", 0, 5);
	}

	@Override
	public boolean equals(Object o)
	{
		if(this == o)
		{
			return true;
		}
		if(!(o instanceof AudioItem))
		{
			return false;
		}
		AudioItem a = (AudioItem) o;
		return ObjectUtils.areEqual(title, a.title) && ObjectUtils.areEqual(album, a.album) && ObjectUtils.areEqual(artist, a.artist)
				&& ObjectUtils.areEqual(year, a.year) && ObjectUtils.areEqual(url, a.url)
				&& ObjectUtils.areEqual(description, a.description) && type == a.type;
	}

	@Override
	public int hashCode()
	{
		// Hashes the same fields equals() compares, so equal items hash alike.
		return Arrays.hashCode(new Object[]{title, album, artist, year, url, description, type});
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// This order must match createFromParcel: url, title, description, type, then album,
		// artist, year.
		dest.writeString(url);
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(type.name());
		dest.writeString(album);
		dest.writeString(artist);
		dest.writeString(year);
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>()
	{
		@Override
		public AudioItem createFromParcel(Parcel in)
		{
			// Java evaluates arguments left to right, so the reads take url, title and description
			// in written order. valueOf() throws on a name Type lacks.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), Type.valueOf(in.readString()));
			item.album = in.readString();
			item.artist = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size)
		{
			return new AudioItem[size];
		}
	};
}
