package com.fenviro.soolking;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An ordered list of tracks with a current position and shuffle and repeat modes. It is built from
 * the screen's track arrays (Builder), read from and written to a JSON file (PlaylistLoader), or
 * made by fetching the remote .m3u/.pls playlists those arrays name (PlaylistExpander).
 */
public class Playlist
{
	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	/** Whether a move was asked for by the user (MANUAL) or follows a finished track (AUTOMATIC). */
	public enum AdvanceMode { MANUAL, AUTOMATIC }

	public enum Kind { AUTOMATIC }

	/** A web URL whose path (query and fragment ignored) ends in .m3u or .pls; group 1 is the suffix. */
	private static final Pattern REMOTE_PLAYLIST = Pattern.compile("(?i)https?://[^?#]*\\.(m3u|pls)(?:[?#].*)?");
	/** A "FileN=" or "TitleN=" line of a .pls file. */
	private static final Pattern PLS_LINE = Pattern.compile("(?i)(file|title)(\\d{1,9})\\s*=\\s*(.*)");
	/**
	 * Applies to both the connect and the read of each remote playlist fetch: 10 s each.
	 */
	private static final int TIMEOUT_MILLIS = 10000;

	public String id, name, description, assetFolder, path;
	public Builder.Source source;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	/**
	 * May be out of range; -1 or an index at or past size() means there is no current track.
	 */
	public int position;
	public List<AudioItem> items = new ArrayList<>();
	/** The play order under SHUFFLE: every index of items once. */
	public List<Integer> shuffleOrder = new ArrayList<>();
	public AudioService.State playerState = AudioService.State.Stopped;
	/** Title, description and type string of each track, as given to the builder. */
	public List<String> titleList = new ArrayList<>(), descList = new ArrayList<>(), typeList = new ArrayList<>();

	private Playlist()
	{
	}

	/** The playlist the loader has read. */
	public Playlist(PlaylistLoader loader, Context ctx)
	{
		// The loader must hold a playlist (state LOADED), or p is null and this throws. The lists
		// are shared with the loader's playlist, not copied.
		Playlist p = loader.playlist;
		id = p.id;
		name = p.name;
		description = p.description;
		assetFolder = p.assetFolder;
		path = p.path;
		source = p.source;
		shuffleMode = p.shuffleMode;
		repeatMode = p.repeatMode;
		position = p.position;
		items = p.items;
		shuffleOrder = p.shuffleOrder;
		playerState = p.playerState;
		titleList = p.titleList;
		descList = p.descList;
		typeList = p.typeList;
	}

	/** Whether the screen's track files name a remote .m3u or .pls playlist. */
	public static boolean isExpandable(Context ctx)
	{
		for(String file : ctx.getResources().getStringArray(R.array.Audio501372_track_files))
		{
			if(isRemotePlaylist(file))
			{
				return true;
			}
		}
		return false;
	}

	private static boolean isRemotePlaylist(String file)
	{
		return file != null && REMOTE_PLAYLIST.matcher(file).matches();
	}

	public int size()
	{
		// Lists read from JSON may be null, which counts as empty.
		return items == null ? 0 : items.size();
	}

	/** The item at i, or null when i is not a valid index. */
	public AudioItem getItem(int i)
	{
		return isValidIndex(i) ? items.get(i) : null;
	}

	/** The current index, or -1 when there is none. */
	public int getCurrentIndex()
	{
		return isValidIndex(position) ? position : -1;
	}

	public void setCurrentIndex(int i)
	{
		// Not range-checked; an invalid index means no current track.
		position = i;
	}

	public AudioItem getCurrentItem()
	{
		return getItem(position);
	}

	public boolean isValidIndex(int i)
	{
		return i >= 0 && i < size();
	}

	public boolean isCurrent(int i)
	{
		return isValidIndex(i) && i == position;
	}

	public boolean isSamePlaylist(Playlist other)
	{
		// Two playlists that both have a null id count as the same.
		return other != null && ObjectUtils.areEqual(id, other.id);
	}

	/**
	 * Moves to the next track in play order; a finished track (AUTOMATIC) under ONE_TRACK stays. Past
	 * the last track it wraps only under ALL_TRACKS. Returns whether the index is valid after the move.
	 */
	public boolean next(AdvanceMode m)
	{
		// Only an automatic advance repeats the track; a manual next moves on even under
		// ONE_TRACK.
		if(m == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK)
		{
			return isValidIndex(position);
		}
		return step(1);
	}

	/** Moves to the previous track in play order, wrapping only under ALL_TRACKS. */
	public boolean previous()
	{
		return step(-1);
	}

	/**
	 * Under SHUFFLE, position is an item index while the step is taken in shuffleOrder. With order
	 * [2,0,1] and position 0, the index in the order is 1, the next is 2, so position becomes 1.
	 */
	private boolean step(int delta)
	{
		int n = size();
		if(n == 0)
		{
			return false;
		}
		boolean shuffled = shuffleMode == ShuffleMode.SHUFFLE;
		if(shuffled && (shuffleOrder == null || shuffleOrder.size() != n))
		{
			// the order is missing or belongs to other items
			shuffle();
		}
		int to;
		// With no current track, forward starts at the first track in play order and backward at
		// the last, whatever the repeat mode.
		if(!isValidIndex(position))
		{
			to = delta > 0 ? 0 : n - 1;
		}
		else
		{
			to = (shuffled ? shuffleOrder.indexOf(position) : position) + delta;
			if(to < 0 || to >= n)
			{
				if(repeatMode != RepeatMode.ALL_TRACKS)
				{
					return false;
				}
				// delta is ±1, so to is in -1..n and adding n keeps it non-negative: with n=5, 5
				// becomes 0 and -1 becomes 4.
				to = (to + n) % n;
			}
		}
		position = shuffled ? shuffleOrder.get(to) : to;
		return true;
	}

	/** Makes shuffleOrder a new random order of all track indexes. */
	public void shuffle()
	{
		List<Integer> order = new ArrayList<>();
		for(int i = 0; i < size(); i++)
		{
			order.add(i);
		}
		Collections.shuffle(order);
		shuffleOrder = order;
	}

	/** The url to play track i from: a web url as is, an asset file with the asset folder before it. */
	public String getTrackUri(int i)
	{
		AudioItem item = getItem(i);
		if(item == null)
		{
			return null;
		}
		// A null or empty folder leaves the url unchanged; folder "audio" and url "a.mp3" give
		// "audio/a.mp3".
		return item.isAsset() && assetFolder != null && assetFolder.length() > 0 ? assetFolder + "/" + item.url : item.url;
	}

	private JSONObject toJson() throws JSONException
	{
		JSONArray array = new JSONArray();
		for(AudioItem a : items)
		{
			// Every item needs a type; a null type throws here.
			array.put(new JSONObject().put("url", a.url).put("title", a.title).put("description", a.description).put("type", a.type.name())
					.put("album", a.album).put("artist", a.artist).put("year", a.year));
		}
		// a null value leaves its key out; reading a missing key gives null again
		return new JSONObject().put("id", id).put("name", name).put("description", description).put("assetFolder", assetFolder)
				.put("path", path).put("source", nameOf(source)).put("shuffleMode", nameOf(shuffleMode)).put("repeatMode", nameOf(repeatMode))
				.put("position", position).put("playerState", nameOf(playerState)).put("items", array)
				.put("shuffleOrder", toArray(shuffleOrder)).put("titleList", toArray(titleList)).put("descList", toArray(descList))
				.put("typeList", toArray(typeList));
	}

	/**
	 * Items are appended to the existing list, so this only suits a newly made Playlist.
	 */
	private void readJson(JSONObject o) throws JSONException
	{
		id = str(o, "id");
		name = str(o, "name");
		description = str(o, "description");
		assetFolder = str(o, "assetFolder");
		path = str(o, "path");
		source = valueOf(Builder.Source.class, str(o, "source"));
		shuffleMode = valueOf(ShuffleMode.class, str(o, "shuffleMode"));
		repeatMode = valueOf(RepeatMode.class, str(o, "repeatMode"));
		// position is required; a missing key throws JSONException, which read() turns into
		// FAILED.
		position = o.getInt("position");
		String state = str(o, "playerState");
		// An unknown state name throws IllegalArgumentException; read() turns that into FAILED
		// too.
		playerState = state == null ? null : AudioService.State.valueOf(state);
		JSONArray array = o.getJSONArray("items");
		for(int i = 0; i < array.length(); i++)
		{
			JSONObject a = array.getJSONObject(i);
			AudioItem item = new AudioItem(str(a, "url"), str(a, "title"), str(a, "description"), AudioItem.Type.valueOf(a.getString("type")));
			item.album = str(a, "album");
			item.artist = str(a, "artist");
			item.year = str(a, "year");
			items.add(item);
		}
		// A missing array leaves the list null, not empty.
		shuffleOrder = list(o.optJSONArray("shuffleOrder"));
		titleList = list(o.optJSONArray("titleList"));
		descList = list(o.optJSONArray("descList"));
		typeList = list(o.optJSONArray("typeList"));
	}

	private static String nameOf(Enum<?> e)
	{
		return e == null ? null : e.name();
	}

	private static <E extends Enum<E>> E valueOf(Class<E> type, String s)
	{
		return s == null ? null : Enum.valueOf(type, s);
	}

	private static JSONArray toArray(List<?> list)
	{
		return list == null ? null : new JSONArray(list);
	}

	private static String str(JSONObject o, String key) throws JSONException
	{
		// A missing key and a JSON null both give null.
		return o.isNull(key) ? null : o.getString(key);
	}

	/** The values of array (as written: strings or ints), null for a missing array. */
	@SuppressWarnings("unchecked")
	private static <T> List<T> list(JSONArray array)
	{
		if(array == null)
		{
			return null;
		}
		List<T> list = new ArrayList<>();
		for(int i = 0; i < array.length(); i++)
		{
			// The cast is unchecked: elements keep the type the parser produced, and a mismatch
			// shows up only where an element is used.
			list.add(array.isNull(i) ? null : (T) array.opt(i));
		}
		return list;
	}

	private static String at(String[] array, int i)
	{
		// A missing array or an index past its end gives null, so shorter title arrays leave later
		// tracks without a title.
		return array != null && i < array.length ? array[i] : null;
	}

	private static String nonEmpty(String s, String fallback)
	{
		// Null or empty falls back.
		return s != null && s.length() > 0 ? s : fallback;
	}

	/** Makes a Playlist from track arrays; build() needs no Context. */
	public static class Builder
	{
		public enum Source { RESOURCES, NETWORK }

		/** The asset folder that asset tracks are in; the playlist's id is made from it. */
		public String path;
		public Source source = Source.RESOURCES;
		public Kind kind = Kind.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String ownerClassName;
		/** Set by the expander to keep the expanded playlist's id and name. */
		private String id, name;
		private String[] files, titles, descs, types;

		/** ctx may be null. */
		public Builder(Context ctx)
		{
		}

		/** One track per entry of files; title, description and type come from the same index when present. */
		public Builder setTracks(String[] files, String[] titles, String[] descs, String[] types)
		{
			this.files = files;
			this.titles = titles;
			this.descs = descs;
			this.types = types;
			return this;
		}

		public Playlist build()
		{
			Playlist p = new Playlist();
			// A name-based UUID, so the same path always gives the same id and a rebuilt playlist
			// is the same playlist. A null path is hashed as the text "null", so all playlists
			// without a path share one id.
			p.id = id != null ? id : UUID.nameUUIDFromBytes(String.valueOf(path).getBytes()).toString();
			p.name = name != null ? name : ownerClassName;
			p.path = p.assetFolder = path;
			p.source = source;
			p.shuffleMode = shuffleMode;
			p.repeatMode = repeatMode;
			// The raw strings, nulls included, are kept one per track so they stay aligned with
			// items by index.
			for(int i = 0; files != null && i < files.length; i++)
			{
				p.items.add(new AudioItem(files[i], at(titles, i), at(descs, i), AudioItem.Type.parse(at(types, i))));
				p.titleList.add(at(titles, i));
				p.descList.add(at(descs, i));
				p.typeList.add(at(types, i));
			}
			// Under SEQUENTIAL, shuffleOrder stays empty; step() builds one if the mode later
			// becomes SHUFFLE.
			if(shuffleMode == ShuffleMode.SHUFFLE)
			{
				p.shuffle();
			}
			return p;
		}
	}

	/** Reads a playlist from, or writes one to, a JSON file. */
	public static class PlaylistLoader
	{
		public enum LoadState { IDLE, LOADING, LOADED, SAVING, SAVED, CANCELLED, FAILED }

		/**
		 * volatile so a CANCELLED state set from another thread is seen by the read loop.
		 */
		public volatile LoadState state = LoadState.IDLE;
		/** When the file was written (System.currentTimeMillis()). */
		public long timestamp;
		private Playlist playlist;

		public PlaylistLoader()
		{
		}

		/** A loader that writes the given playlist. */
		public PlaylistLoader(Playlist playlist)
		{
			this.playlist = playlist;
		}

		/** Whether the loader was cancelled. */
		public boolean isDone()
		{
			return state == LoadState.CANCELLED;
		}

		private void setState(LoadState s)
		{
			// CANCELLED is final: later states never overwrite it.
			if(state != LoadState.CANCELLED)
			{
				state = s;
			}
		}

		/** Reads the app-private file fname; FileNotFoundException when there is none, state FAILED when it is not a playlist. */
		public void read(Context ctx, String fname) throws IOException
		{
			setState(LoadState.LOADING);
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			// A missing file throws here and leaves the state at LOADING.
			InputStream in = ctx.openFileInput(fname);
			try
			{
				byte[] b = new byte[8192];
				// Cancellation is checked before each 8 KB read.
				for(int n; !isDone() && (n = in.read(b)) != -1; )
				{
					buf.write(b, 0, n);
				}
			}
			finally
			{
				in.close();
			}
			// When cancelled, playlist and timestamp keep their earlier values.
			if(isDone())
			{
				return;
			}
			try
			{
				JSONObject o = new JSONObject(buf.toString("UTF-8"));
				Playlist p = new Playlist();
				p.readJson(o);
				// timestamp is required; without it the read fails.
				timestamp = o.getLong("timestamp");
				// Assigned only after the whole parse succeeds, so a failed read keeps any earlier
				// playlist.
				playlist = p;
				setState(LoadState.LOADED);
			}
			catch(JSONException | IllegalArgumentException e)
			{
				setState(LoadState.FAILED);
			}
		}

		/** Writes the playlist as a UTF-8 JSON document stamped with the current time. */
		public void write(DataOutputStream out) throws IOException
		{
			// Set before writing, so it changes even when the write fails.
			timestamp = System.currentTimeMillis();
			try
			{
				// Needs a playlist, from the constructor or a successful read. out is neither
				// flushed nor closed here; the caller owns it.
				out.write(playlist.toJson().put("timestamp", timestamp).toString().getBytes("UTF-8"));
			}
			catch(JSONException e)
			{
				// Wrapped so callers handle a single exception type.
				throw new IOException(e);
			}
		}
	}

	/** Replaces the remote .m3u/.pls playlists among a screen's track entries by the tracks they list. */
	public static class PlaylistExpander
	{
		public enum ExpandState { IDLE, EXPANDING, BUILDING, DONE, CANCELLED }

		public volatile ExpandState state = ExpandState.IDLE;
		public String path;
		/** Filled with the expanded tracks' titles, descriptions and types. */
		public List<String> titleList, descList, typeList;
		private final String id, name;

		/** id and name are those of the playlist being expanded; the result keeps them. */
		public PlaylistExpander(String id, String name)
		{
			this.id = id;
			this.name = name;
		}

		public synchronized void cancel()
		{
			state = ExpandState.CANCELLED;
		}

		public boolean isCancelled()
		{
			return state == ExpandState.CANCELLED;
		}

		/**
		 * Shares the lock with cancel(), so a cancel cannot land between the check and the write
		 * and then be overwritten.
		 */
		private synchronized void setState(ExpandState s)
		{
			if(!isCancelled())
			{
				state = s;
			}
		}

		/**
		 * Fetches each remote playlist entry and puts its tracks in its place (an entry that cannot be
		 * fetched is left out); other entries stay as tracks. Stops early when cancelled.
		 */
		public Builder expand(String[] files, String[] titles, String[] descs, String[] types)
		{
			setState(ExpandState.EXPANDING);
			// each row: file, title, description, type
			List<String[]> rows = new ArrayList<>();
			// Cancellation is checked before each entry; a fetch already running finishes first.
			for(int i = 0; files != null && i < files.length && !isCancelled(); i++)
			{
				String title = at(titles, i), desc = at(descs, i), type = at(types, i);
				if(!isRemotePlaylist(files[i]))
				{
					rows.add(new String[]{files[i], title, desc, type});
					continue;
				}
				try
				{
					// A malformed URL is an IOException too, so it is also left out. A playlist
					// with no tracks adds nothing.
					rows.addAll(fetch(files[i], title, desc, type));
				}
				catch(IOException e)
				{
					// left out
				}
			}
			String[] f = column(rows, 0), t = column(rows, 1), d = column(rows, 2), y = column(rows, 3);
			// When cancelled, the lists keep their old contents, but a builder is still returned
			// with whatever was gathered.
			if(!isCancelled())
			{
				setState(ExpandState.BUILDING);
				// refill reuses the existing list objects, so holders of them see the new
				// contents.
				titleList = refill(titleList, t);
				descList = refill(descList, d);
				typeList = refill(typeList, y);
			}
			Builder b = new Builder(null).setTracks(f, t, d, y);
			b.path = path;
			b.source = Builder.Source.NETWORK;
			b.id = id;
			b.name = name;
			// Has no effect after a cancel; the state stays CANCELLED.
			setState(ExpandState.DONE);
			return b;
		}

		/** The tracks of the remote playlist at url; those without a title of their own get title. */
		private static List<String[]> fetch(String url, String title, String desc, String type) throws IOException
		{
			Matcher kind = REMOTE_PLAYLIST.matcher(url);
			// Only a .pls suffix selects the PLS parser; everything else is read as M3U.
			boolean pls = kind.matches() && "pls".equalsIgnoreCase(kind.group(1));
			URL base = new URL(url);
			List<String[]> rows = new ArrayList<>();
			HttpURLConnection c = (HttpURLConnection) base.openConnection();
			try
			{
				c.setConnectTimeout(TIMEOUT_MILLIS);
				c.setReadTimeout(TIMEOUT_MILLIS);
				// Any status other than 200 counts as failure and drops the whole entry.
				if(c.getResponseCode() != HttpURLConnection.HTTP_OK)
				{
					throw new IOException("HTTP " + c.getResponseCode() + " for " + url);
				}
				// The body is read as UTF-8 whatever charset the server declares.
				BufferedReader r = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"));
				// TreeMap gives the FileN entries in index order (File2 before File10), not in
				// file order. A TitleN without a matching FileN is ignored.
				Map<Integer, String> plsFiles = new TreeMap<>(), plsTitles = new TreeMap<>();
				String extTitle = null;
				for(String line; (line = r.readLine()) != null; )
				{
					line = line.trim();
					if(pls)
					{
						// The index has at most nine digits, so Integer.valueOf never overflows. A
						// repeated index keeps its last value.
						Matcher m = PLS_LINE.matcher(line);
						// an empty FileN leaves that entry out; an empty TitleN gives it the entry's title
						if(m.matches() && m.group(3).length() > 0)
						{
							("file".equalsIgnoreCase(m.group(1)) ? plsFiles : plsTitles).put(Integer.valueOf(m.group(2)), m.group(3));
						}
					}
					else if(line.startsWith("#"))
					{
						// Case-insensitive match of the 8-character "#EXTINF:" prefix. Other #
						// lines are skipped and do not clear a pending title.
						if(line.regionMatches(true, 0, "#EXTINF:", 0, 8))
						{
							// The title is the text after the first comma: "#EXTINF:123,A - B"
							// gives "A - B".
							int comma = line.indexOf(',');
							extTitle = comma >= 0 ? line.substring(comma + 1).trim() : null;
						}
					}
					else if(line.length() > 0)
					{
						rows.add(new String[]{new URL(base, line).toString(), nonEmpty(extTitle, title), desc, type});
						// An #EXTINF title applies only to the next entry.
						extTitle = null;
					}
				}
				for(Map.Entry<Integer, String> e : plsFiles.entrySet())
				{
					rows.add(new String[]{new URL(base, e.getValue()).toString(), nonEmpty(plsTitles.get(e.getKey()), title), desc, type});
				}
			}
			finally
			{
				c.disconnect();
			}
			return rows;
		}

		private static String[] column(List<String[]> rows, int k)
		{
			String[] c = new String[rows.size()];
			for(int i = 0; i < c.length; i++)
			{
				c[i] = rows.get(i)[k];
			}
			return c;
		}

		private static List<String> refill(List<String> list, String[] values)
		{
			if(list == null)
			{
				list = new ArrayList<>();
			}
			// Cleared first, so stale values never remain.
			list.clear();
			list.addAll(Arrays.asList(values));
			return list;
		}
	}
}
