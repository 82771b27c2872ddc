/*
 * Holds a playlist and two ways to produce one: PlaylistFile round-trips it through a private
 * binary file, and PlaylistExpander builds it from parallel resource arrays. Both move through
 * PENDING, RUNNING, and then DONE, FAILED or CANCELLED in a volatile field, which another thread
 * reads through the is methods. Each loop checks for CANCELLED between tracks.
 */
package com.mivovik.islamicringtonemp3offline;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its tracks in order and its playback settings.
 */
public class Playlist {

    final String id;
    final String title;
    final List<AudioItem> tracks = new ArrayList<AudioItem>();
    boolean repeat;
    boolean continuous;
    boolean shuffle;
    boolean autoStart;

    Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * Loads a playlist from, or saves one to, a file in the app's private files. Another thread
     * stops a running load or save by setting state to CANCELLED.
     */
    static class PlaylistFile {

        enum FileState {
            PENDING, RUNNING, FAILED, CANCELLED, DONE
        }

        /**
         * Volatile, so a CANCELLED set on another thread is seen by the loops in load and save.
         */
        volatile FileState state = FileState.PENDING;
        /** When the file was saved, in ms. */
        long timestamp;
        /**
         * The playlist to save, or the one read once a load has finished without being cancelled.
         */
        private Playlist playlist;

        /** To load a playlist. */
        PlaylistFile() {
        }

        /** To save the given playlist. */
        PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * @throws java.io.FileNotFoundException when the file is missing
         */
        void load(Context context, String name) throws IOException {
            // The file holds, in order: the save time as a long, the id and title as UTF strings,
            // the four flags, the track count as an int, then title, description, source and
            // trackType for each track. load must read exactly what save writes.
            state = FileState.RUNNING;
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(name)))) {
                long savedAt = in.readLong();
                Playlist read = new Playlist(in.readUTF(), in.readUTF());
                read.repeat = in.readBoolean();
                read.continuous = in.readBoolean();
                read.shuffle = in.readBoolean();
                read.autoStart = in.readBoolean();
                // A cancel stops reading between tracks, and the rest of the file is left unread.
                for (int count = in.readInt(); count > 0 && !isCancelled(); count--) {
                    read.tracks.add(new AudioItem(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
                }
                // A cancelled load keeps the earlier playlist and timestamp, and its state stays
                // CANCELLED.
                if (!isCancelled()) {
                    timestamp = savedAt;
                    playlist = read;
                    state = FileState.DONE;
                }
            } catch (IOException e) {
                // Also reached for a missing file and for a file that ends early with
                // EOFException.
                state = FileState.FAILED;
                throw e;
            }
        }

        void save(Context context, String name) throws IOException {
            state = FileState.RUNNING;
            long now = System.currentTimeMillis();
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                    context.openFileOutput(name, Context.MODE_PRIVATE)))) {
                out.writeLong(now);
                out.writeUTF(playlist.id);
                out.writeUTF(playlist.title);
                out.writeBoolean(playlist.repeat);
                out.writeBoolean(playlist.continuous);
                out.writeBoolean(playlist.shuffle);
                out.writeBoolean(playlist.autoStart);
                // The full count is written up front, so a save stopped partway leaves fewer
                // tracks than that count.
                out.writeInt(playlist.tracks.size());
                for (int i = 0; i < playlist.tracks.size() && !isCancelled(); i++) {
                    AudioItem track = playlist.tracks.get(i);
                    out.writeUTF(track.title);
                    out.writeUTF(track.description);
                    out.writeUTF(track.source);
                    out.writeUTF(track.trackType);
                }
            } catch (IOException e) {
                state = FileState.FAILED;
                throw e;
            }
            if (isCancelled()) {
                // A cut-off file would not load again.
                context.deleteFile(name);
            } else {
                timestamp = now;
                state = FileState.DONE;
            }
        }

        /** The playlist that was read. */
        Playlist createPlaylist(Context context) {
            // context is not used. For a loading instance this is null until a load reaches DONE;
            // for a saving instance it is the playlist that was given.
            return playlist;
        }

        boolean isPending() {
            return state == FileState.PENDING;
        }

        boolean isRunning() {
            return state == FileState.RUNNING;
        }

        boolean isFailed() {
            return state == FileState.FAILED;
        }

        boolean isCancelled() {
            return state == FileState.CANCELLED;
        }
    }

    /**
     * Builds a playlist from resource arrays, with the settings given to it.
     */
    static class PlaylistExpander {

        private final Playlist playlist;
        /**
         * Reuses PlaylistFile's states, of which it sets only PENDING, RUNNING, DONE and
         * CANCELLED.
         */
        private volatile PlaylistFile.FileState state = PlaylistFile.FileState.PENDING;
        boolean repeat;
        boolean continuous;
        boolean shuffle;
        boolean autoStart;

        PlaylistExpander(String id, String title) {
            playlist = new Playlist(id, title);
        }

        /**
         * Adds a track for each file, with the title, description and track type at its index.
         */
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            state = PlaylistFile.FileState.RUNNING;
            // titles, descriptions and trackTypes must be at least as long as files, or indexing
            // throws; for example, three files need three entries in each array.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                playlist.tracks.add(new AudioItem(titles[i], descriptions[i], files[i], trackTypes[i]));
            }
            // A cancelled expand stays CANCELLED and keeps the tracks added so far.
            if (!isCancelled()) {
                state = PlaylistFile.FileState.DONE;
            }
            return this;
        }

        /**
         * Every call returns the same playlist and overwrites its flags with the current field
         * values; calling expand again appends to that same playlist.
         */
        Playlist build() {
            playlist.repeat = repeat;
            playlist.continuous = continuous;
            playlist.shuffle = shuffle;
            playlist.autoStart = autoStart;
            return playlist;
        }

        /**
         * May be called from another thread; a running expand stops before its next track.
         */
        void cancel() {
            state = PlaylistFile.FileState.CANCELLED;
        }

        boolean isCancelled() {
            return state == PlaylistFile.FileState.CANCELLED;
        }

        boolean isRunning() {
            return state == PlaylistFile.FileState.RUNNING;
        }

        boolean isPending() {
            return state == PlaylistFile.FileState.PENDING;
        }
    }
}
