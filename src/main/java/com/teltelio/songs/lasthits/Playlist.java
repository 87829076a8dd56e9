/*
 * Holds a playlist's six text fields and its own copy of a list of AudioItems, and offers two ways
 * to get one. PlaylistFile reads or writes the binary form in the app's private storage, and
 * PlaylistExpander builds one from parallel arrays. Both helpers keep a volatile state that
 * another thread may set to CANCELLED. Their loops check that state between items and then leave
 * the data gathered so far unused. Playlist(PlaylistFile) copies the file's playlist, which is set
 * either by a read that reached DONE or by the PlaylistFile(Playlist) constructor.
 */
package com.teltelio.songs.lasthits;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A named playlist of songs. It comes from a PlaylistFile (load) or a PlaylistExpander (expand).
 */
final class Playlist {
	final String id, name, details, category, description, artwork;
	final List<AudioItem> items;

	private Playlist(String id, String name, String details, String category, String description,
			String artwork, List<AudioItem> items) {
		this.id = id;
		this.name = name;
		this.details = details;
		this.category = category;
		this.description = description;
		this.artwork = artwork;
		// The list is copied, so a later expand on the same expander cannot change this playlist.
		this.items = new ArrayList<>(items);
	}

	/**
	 * Takes the playlist that the file has read.
	 */
	Playlist(PlaylistFile file) {
		this(file.playlist.id, file.playlist.name, file.playlist.details, file.playlist.category,
				file.playlist.description, file.playlist.artwork, file.playlist.items);
	}

	/**
	 * Reads and writes a playlist in a binary format: the save time, the six fields, the item
	 * count and each item's file, title, description and track type. A string is a presence flag
	 * followed by its UTF text, so null survives.
	 */
	static final class PlaylistFile {
		enum State { READING, WRITING, DONE, FAILED, CANCELLED }

		/**
		 * State starts as null. Nothing in this class sets CANCELLED, so another thread sets this
		 * package-visible field directly.
		 */
		volatile State state;
		long savedAtMillis;
		private Playlist playlist;

		PlaylistFile() {
		}

		PlaylistFile(Playlist playlist) {
			this.playlist = playlist;
		}

		boolean isCancelled() {
			return state == State.CANCELLED;
		}

		/**
		 * Reads the app-private file. Throws FileNotFoundException when it is missing. Returns
		 * early, leaving the state CANCELLED, when it is cancelled.
		 */
		void read(Context context, String fileName) throws IOException {
			// A cancel made before read is kept: the file is still opened, but the loop or the
			// check after it returns before anything is stored.
			if (!isCancelled()) {
				state = State.READING;
			}
			try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)))) {
				long saved = in.readLong();
				String id = readString(in), name = readString(in), details = readString(in);
				String category = readString(in), description = readString(in), artwork = readString(in);
				// A negative count is rejected as an IOException. The catch below turns that into
				// FAILED and rethrows it.
				int count = in.readInt();
				if (count < 0) {
					throw new IOException("bad item count " + count);
				}
				List<AudioItem> items = new ArrayList<>();
				for (int i = 0; i < count; i++) {
					if (isCancelled()) {
						return;
					}
					items.add(new AudioItem(readString(in), readString(in), readString(in), readString(in)));
				}
				if (isCancelled()) {
					return;
				}
				// The results are stored only after every item has been read. A failed or
				// cancelled read therefore leaves savedAtMillis and playlist as they were.
				savedAtMillis = saved;
				playlist = new Playlist(id, name, details, category, description, artwork, items);
				state = State.DONE;
			} catch (IOException e) {
				// An IOException that arrives after a cancel keeps the state CANCELLED, but the
				// exception is rethrown either way.
				if (!isCancelled()) {
					state = State.FAILED;
				}
				throw e;
			}
		}

		/**
		 * Stamps the save time and writes it with the playlist. The caller closes the stream.
		 */
		void write(DataOutputStream out) throws IOException {
			// The stamp is kept in savedAtMillis as well as written, so the caller can see the
			// time just saved.
			savedAtMillis = System.currentTimeMillis();
			out.writeLong(savedAtMillis);
			// The order must match read: six strings, then the item count, then four strings per
			// item.
			Playlist p = playlist;
			for (String s : new String[] { p.id, p.name, p.details, p.category, p.description, p.artwork }) {
				writeString(out, s);
			}
			out.writeInt(p.items.size());
			for (AudioItem item : p.items) {
				writeString(out, item.file);
				writeString(out, item.title);
				writeString(out, item.description);
				writeString(out, item.trackType);
			}
		}

		private static String readString(DataInputStream in) throws IOException {
			return in.readBoolean() ? in.readUTF() : null;
		}

		private static void writeString(DataOutputStream out, String s) throws IOException {
			// For example, null writes a single false byte, while "Hi" writes true, then a
			// two-byte length of 2, then the two bytes.
			out.writeBoolean(s != null);
			if (s != null) {
				out.writeUTF(s);
			}
		}
	}

	/**
	 * Builds a playlist from parallel arrays, one AudioItem per index.
	 */
	static final class PlaylistExpander {
		enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

		final String id, name;
		String details, category, description, artwork;
		volatile State state = State.PENDING;
		private final List<AudioItem> items = new ArrayList<>();

		PlaylistExpander(String id, String name) {
			this.id = id;
			this.name = name;
		}

		void cancel() {
			state = State.CANCELLED;
		}

		boolean isCancelled() {
			return state == State.CANCELLED;
		}

		/**
		 * Adds one item per index. Null arrays or arrays of different lengths end in FAILED.
		 */
		PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			// A cancel made before expand keeps CANCELLED and adds nothing.
			if (isCancelled()) {
				return this;
			}
			state = State.RUNNING;
			// Any null array or any length that differs from files.length fails before a single
			// item is added.
			if (files == null || titles == null || descriptions == null || trackTypes == null
					|| titles.length != files.length || descriptions.length != files.length
					|| trackTypes.length != files.length) {
				state = State.FAILED;
				return this;
			}
			for (int i = 0; i < files.length; i++) {
				// A cancel in the middle leaves the earlier items in the list, but build then
				// returns null.
				if (isCancelled()) {
					return this;
				}
				items.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
			}
			if (!isCancelled()) {
				state = State.DONE;
			}
			return this;
		}

		/**
		 * Returns null when cancelled or failed; without expand the playlist has no items.
		 */
		Playlist build() {
			// PENDING and RUNNING still build. The details, category, description and artwork
			// fields may be assigned before this call and are copied as they stand.
			if (state == State.CANCELLED || state == State.FAILED) {
				return null;
			}
			return new Playlist(id, name, details, category, description, artwork, items);
		}
	}
}
