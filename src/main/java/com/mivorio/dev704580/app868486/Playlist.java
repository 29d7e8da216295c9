package com.mivorio.dev704580.app868486;

import android.content.Context;
import android.content.res.Resources;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.mivorio.dev704580.app868486.AudioItem.StreamType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * A screen's list of tracks with its current index, repeat and shuffle modes and the shuffled
 * order. Playlists are built by a PlaylistExpander and written to and read from a file by a
 * PlaylistLoader.
 */
public class Playlist {

	public enum LoadMode { AUTOMATIC }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	/**
	 * MANUAL: the user asked for the next track. END_OF_TRACK: the current track played to its end,
	 * which ONE_TRACK repeats.
	 */
	public enum AdvanceReason { MANUAL, END_OF_TRACK }

	/**
	 * Key in the default shared preferences for the address relative remote entries are read
	 * from; R.string.remote_server_url is used when it is not set.
	 */
	public static final String	PREF_SERVER_URL	= "remote_server_url";

	private static final Random	random			= new Random();

	public String		id;
	public String		title;
	public String		author;
	public String		imageUrl;
	public String		description;
	/** The address relative remote entries are resolved against. */
	public String		link;
	/** The asset folder asset tracks are read from. */
	public String		folder;
	public LoadMode		loadMode		= LoadMode.AUTOMATIC;
	public RepeatMode	repeatMode		= RepeatMode.OFF;
	public ShuffleMode	shuffleMode		= ShuffleMode.SEQUENTIAL;
	public AudioService.PlaybackState	playbackState	= AudioService.PlaybackState.Stopped;
	/**
	 * Header fields the playlist managers copy from the source playlist to its expander; nothing
	 * sets or reads them otherwise.
	 */
	public String album, cacheDir, cacheDirectory, category, copyright, defaultAlbum, defaultFile,
		defaultTrackType, descriptionsUrl, encoding, expandHints, extra, extras, filePrefix, fileSuffix,
		filesUrl, genre, guid, headers, kind, mediaType, metadata, metadataUrl, options, playMethod,
		playlistMetadataUrl, properties, rootPath, saveDirectory, settings, sourceEncoding, sourceFormat,
		sourceOptions, sourcePath, titlesUrl, trackType, trackTypesUrl, urlSuffix, userAgent, version,
		year;
	public String[] descriptions, files, fixedDescriptions, fixedPlaylistTitles, sourceDescriptions,
		sourceFiles, sourceTitles, sourceTypes, titles, trackDescriptions, trackFiles, trackTitles,
		trackTypes;
	public int currentPosition, flags, numTracks;
	public long expandedTimestamp;

	private final List<AudioItem>	items;
	private int						currentIndex	= -1;
	/** Item indexes in shuffled play order; made by shuffle(). */
	private int[]					order;

	Playlist(String id, String title, List<AudioItem> items) {
		this.id = id;
		this.title = title;
		this.items = items;
	}

	/**
	 * True when a track type in typesRes names an expandable type (a remote playlist) with a
	 * file to read it from.
	 */
	public static boolean isExpandable(Context context, int typesRes, int filesRes) {
		Resources res = context.getResources();
		String[] types = res.getStringArray(typesRes);
		String[] files = res.getStringArray(filesRes);
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (StreamType.valueOf(types[i]).isExpandable() && files[i].length() > 0)
				return true;
		}
		return false;
	}

	/**
	 * Playlists are shared with AudioService without locks, so they are changed on the main
	 * thread only.
	 */
	public static void verify() {
		if (Looper.myLooper() != Looper.getMainLooper())
			throw new IllegalStateException("Playlist changed off the main thread");
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getUrl(int index) {
		AudioItem item = getItem(index);
		return (item != null) ? item.url : null;
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).isSameTrack(item))
				return i;
		}
		return -1;
	}

	public int indexOfUrl(String url) {
		for (int i = 0; url != null && i < items.size(); i++) {
			if (url.equals(items.get(i).url))
				return i;
		}
		return -1;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = index;
	}

	public boolean isCurrentIndex(int index) {
		return index == currentIndex;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	/**
	 * The same playlist is one with the same id, though it may be another copy.
	 */
	public boolean isSamePlaylist(Playlist other) {
		return other != null && id != null && id.equals(other.id);
	}

	public boolean isIdenticalTo(Playlist other) {
		return this == other;
	}

	/**
	 * A new random play order, starting with the current track.
	 */
	public void shuffle() {
		int n = items.size();
		order = new int[n];
		for (int i = 0; i < n; i++)
			order[i] = i;
		for (int i = n - 1; i > 0; i--) {
			int j = random.nextInt(i + 1);
			int t = order[i];
			order[i] = order[j];
			order[j] = t;
		}
		int pos = positionOf(currentIndex, order);
		if (pos > 0) {
			order[pos] = order[0];
			order[0] = currentIndex;
		}
	}

	/**
	 * Moves to the next track in play order. ONE_TRACK stays on a completed track; at the end
	 * ALL_TRACKS starts again, and the other modes return false without moving.
	 */
	public boolean next(AdvanceReason reason) {
		if (items.isEmpty())
			return false;
		if (reason == AdvanceReason.END_OF_TRACK && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
			return true;
		int[] o = playOrder();
		int pos = positionOf(currentIndex, o) + 1;
		if (pos >= o.length) {
			if (repeatMode != RepeatMode.ALL_TRACKS)
				return false;
			pos = 0;
		}
		currentIndex = o[pos];
		return true;
	}

	/**
	 * Moves to the previous track in play order; before the first, ALL_TRACKS goes to the last
	 * and the other modes stay on the first.
	 */
	public boolean previous() {
		if (items.isEmpty())
			return false;
		int[] o = playOrder();
		int pos = positionOf(currentIndex, o) - 1;
		if (pos < 0)
			pos = (repeatMode == RepeatMode.ALL_TRACKS) ? o.length - 1 : 0;
		currentIndex = o[pos];
		return true;
	}

	private int[] playOrder() {
		if (shuffleMode == ShuffleMode.SHUFFLE) {
			if (order == null || order.length != items.size())
				shuffle();
			return order;
		}
		int[] o = new int[items.size()];
		for (int i = 0; i < o.length; i++)
			o[i] = i;
		return o;
	}

	private static int positionOf(int index, int[] o) {
		for (int i = 0; i < o.length; i++) {
			if (o[i] == index)
				return i;
		}
		return -1;
	}

	/**
	 * Builds a playlist from a screen's resource arrays. fromResources takes the entries as they
	 * are; expand replaces each expandable entry with the tracks of the remote playlist it names.
	 * Relative remote entries are resolved against link, which the Context constructor takes from
	 * the remote_server_url setting.
	 */
	public static class PlaylistExpander {
		private enum State { PENDING, RUNNING, FINISHED, CANCELLED }

		private static final int	TIMEOUT_MILLISECS	= 15000;

		public String		playlistId;
		public String		title;
		public String		author;
		public String		imageUrl;
		public String		description;
		public String		link;
		/** The asset folder, which becomes the playlist's folder. */
		public String		fileName;
		public LoadMode		loadMode	= LoadMode.AUTOMATIC;
		public RepeatMode	repeatMode	= RepeatMode.OFF;
		public ShuffleMode	shuffleMode	= ShuffleMode.SEQUENTIAL;
		/**
		 * Header fields the playlist managers copy from the source playlist to its expander; nothing
		 * sets or reads them otherwise.
		 */
		public String album, cacheDir, cacheDirectory, category, copyright, defaultAlbum, defaultFile,
			defaultTrackType, descriptionsUrl, encoding, expandHints, extra, extras, filePrefix, fileSuffix,
			filesUrl, genre, guid, headers, kind, mediaType, metadata, metadataUrl, options, playMethod,
			playlistMetadataUrl, properties, rootPath, saveDirectory, settings, sourceEncoding,
			sourceFormat, sourceOptions, sourcePath, titlesUrl, trackType, trackTypesUrl, urlSuffix,
			userAgent, version, year;
		public String[] descriptions, files, fixedDescriptions, fixedPlaylistTitles, titles,
			trackDescriptions, trackFiles, trackTitles, trackTypes, types;
		public int currentPosition, flags, numTracks, currentIndex;
		public long expandedTimestamp;

		private final List<AudioItem>	items	= new ArrayList<AudioItem>();
		private volatile State			state	= State.PENDING;
		private boolean					failed;

		public PlaylistExpander(Context context) {
			link = PreferenceManager.getDefaultSharedPreferences(context)
				.getString(PREF_SERVER_URL, context.getString(R.string.remote_server_url));
		}

		public PlaylistExpander(String playlistId, String title) {
			this.playlistId = playlistId;
			this.title = title;
		}

		public synchronized void cancel() {
			state = State.CANCELLED;
		}

		public boolean isPending() {
			return state == State.PENDING;
		}

		public boolean isRunning() {
			return state == State.RUNNING;
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}

		public PlaylistExpander fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
			Resources res = context.getResources();
			String[] files = res.getStringArray(filesRes);
			String[] titles = res.getStringArray(titlesRes);
			String[] descriptions = res.getStringArray(descriptionsRes);
			String[] types = res.getStringArray(typesRes);
			for (int i = 0; i < files.length; i++) {
				StreamType type = StreamType.valueOf(types[i]);
				items.add(new AudioItem(titles[i], descriptions[i], resolve(files[i], type), type));
			}
			return this;
		}

		/**
		 * Reads each expandable entry's remote playlist on this thread. A remote playlist that
		 * cannot be read fails the whole expansion, and getPlaylist then returns null.
		 */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
			synchronized (this) {
				if (state != State.PENDING)
					return this;
				state = State.RUNNING;
			}
			try {
				for (int i = 0; i < files.length && !isCancelled(); i++) {
					StreamType type = StreamType.valueOf(types[i]);
					String url = resolve(files[i], type);
					if (type.isExpandable())
						items.addAll(readM3u(url, descriptions[i]));
					else
						items.add(new AudioItem(titles[i], descriptions[i], url, type));
				}
			} catch (IOException ex) {
				ex.printStackTrace();
				failed = true;
			}
			synchronized (this) {
				if (state == State.RUNNING)
					state = State.FINISHED;
			}
			return this;
		}

		public Playlist getPlaylist() {
			return failed ? null : build();
		}

		public Playlist build() {
			Playlist p = new Playlist(playlistId, title, new ArrayList<AudioItem>(items));
			p.author = author;
			p.imageUrl = imageUrl;
			p.description = description;
			p.link = link;
			p.folder = fileName;
			p.loadMode = loadMode;
			p.repeatMode = repeatMode;
			p.shuffleMode = shuffleMode;
			return p;
		}

		private String resolve(String file, StreamType type) {
			if (type == StreamType.ASSET || link == null || file.contains("://"))
				return file;
			return link + (link.endsWith("/") ? "" : "/") + file;
		}

		/**
		 * An .m3u file: "#EXTINF:seconds,title" lines name the entry after them; -1 seconds
		 * marks a live stream. Entries are resolved against the file's own address.
		 */
		private List<AudioItem> readM3u(String address, String description) throws IOException {
			List<AudioItem> entries = new ArrayList<AudioItem>();
			URL base = new URL(address);
			HttpURLConnection conn = (HttpURLConnection) base.openConnection();
			conn.setConnectTimeout(TIMEOUT_MILLISECS);
			conn.setReadTimeout(TIMEOUT_MILLISECS);
			try (BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"))) {
				String line;
				String entryTitle = null;
				boolean live = false;
				while ((line = in.readLine()) != null && !isCancelled()) {
					line = line.trim();
					if (line.startsWith("#EXTINF:")) {
						int comma = line.indexOf(',');
						entryTitle = (comma >= 0) ? line.substring(comma + 1).trim() : null;
						live = line.startsWith("#EXTINF:-1");
					}
					else if (line.length() > 0 && !line.startsWith("#")) {
						entries.add(new AudioItem((entryTitle != null) ? entryTitle : line, description,
							new URL(base, line).toString(), live ? StreamType.LIVE : StreamType.REMOTE));
						entryTitle = null;
						live = false;
					}
				}
			} finally {
				conn.disconnect();
			}
			return entries;
		}
	}

	/**
	 * Writes a playlist to a JSON file in the app's files directory, stamped with the time of
	 * writing, and reads it back. The state may be set to CANCELLED from another thread.
	 */
	public static class PlaylistLoader {
		public enum LoaderState { IDLE, LOADING, LOADED, SAVING, SAVED, CANCELLED, ERROR }

		public volatile LoaderState	state	= LoaderState.IDLE;
		/** When the loaded file was written, in milliseconds since the epoch. */
		public long					timestamp;

		private Playlist			playlist;

		public PlaylistLoader() {
			this(null);
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isLoading() {
			return state == LoaderState.LOADING;
		}

		public boolean isSaving() {
			return state == LoaderState.SAVING;
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		public boolean hasError() {
			return state == LoaderState.ERROR;
		}

		private void setState(LoaderState next) {
			if (state != LoaderState.CANCELLED)
				state = next;
		}

		/**
		 * Throws FileNotFoundException when there is no such file. Content that is no playlist
		 * file leaves the state at ERROR.
		 */
		public void load(Context context, String filename) throws IOException {
			setState(LoaderState.LOADING);
			String text;
			try (InputStream in = context.openFileInput(filename)) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) > 0 && !isCancelled())
					bytes.write(buffer, 0, n);
				text = bytes.toString("UTF-8");
			}
			if (isCancelled())
				return;
			try {
				JSONObject json = new JSONObject(text);
				playlist = fromJson(json);
				timestamp = json.getLong("timestamp");
				setState(LoaderState.LOADED);
			} catch (JSONException | IllegalArgumentException ex) {
				ex.printStackTrace();
				setState(LoaderState.ERROR);
			}
		}

		/**
		 * The playlist read by load.
		 */
		public Playlist createPlaylist(Context context) {
			return playlist;
		}

		private static Playlist fromJson(JSONObject json) throws JSONException {
			List<AudioItem> items = new ArrayList<AudioItem>();
			JSONArray array = json.getJSONArray("items");
			for (int i = 0; i < array.length(); i++) {
				JSONObject o = array.getJSONObject(i);
				AudioItem item = new AudioItem(o.optString("title", null), o.optString("description", null),
					o.getString("url"), StreamType.valueOf(o.getString("type")));
				item.artist = o.optString("artist", null);
				item.album = o.optString("album", null);
				item.year = o.optString("year", null);
				items.add(item);
			}
			Playlist p = new Playlist(json.optString("id", null), json.optString("title", null), items);
			p.author = json.optString("author", null);
			p.imageUrl = json.optString("imageUrl", null);
			p.description = json.optString("description", null);
			p.link = json.optString("link", null);
			p.folder = json.optString("folder", null);
			p.loadMode = LoadMode.valueOf(json.getString("loadMode"));
			p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
			p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
			p.currentIndex = json.getInt("currentIndex");
			return p;
		}

		public void save(Context context, String filename) throws IOException {
			setState(LoaderState.SAVING);
			try {
				JSONArray array = new JSONArray();
				for (AudioItem item : playlist.items) {
					array.put(new JSONObject()
						.put("title", item.title)
						.put("description", item.description)
						.put("url", item.url)
						.put("type", item.streamType.name())
						.put("artist", item.artist)
						.put("album", item.album)
						.put("year", item.year));
				}
				JSONObject o = new JSONObject()
					.put("timestamp", System.currentTimeMillis())
					.put("id", playlist.id)
					.put("title", playlist.title)
					.put("author", playlist.author)
					.put("imageUrl", playlist.imageUrl)
					.put("description", playlist.description)
					.put("link", playlist.link)
					.put("folder", playlist.folder)
					.put("loadMode", playlist.loadMode.name())
					.put("repeatMode", playlist.repeatMode.name())
					.put("shuffleMode", playlist.shuffleMode.name())
					.put("currentIndex", playlist.currentIndex)
					.put("items", array);
				try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
					out.write(o.toString().getBytes("UTF-8"));
				}
				setState(LoaderState.SAVED);
			} catch (JSONException ex) {
				throw new IOException(ex);
			}
		}
	}
}
