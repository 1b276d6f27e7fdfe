/*
 * Playlist and Track are Serializable, so a Storage file holds a long timestamp followed by the
 * whole object graph. Builder fills a private Playlist through addTracks, copies the header fields
 * at build and returns it. The public constructor copies the playlist out of a Storage that holds
 * one. Storage and Builder each keep a volatile state that another thread can set to CANCELLED,
 * and they check it between steps; a cancelled Builder builds null.
 */
package com.JalneZo;

import android.content.Context;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * A playlist: its fields and its tracks. Storage reads and writes it as a file in the app's
 * files directory; Builder makes one from its tracks' arrays.
 */
public class Playlist implements Serializable {

    public static class Track implements Serializable {
        public final String file;
        public final String title;
        public final String description;
        public final String type;

        Track(String pFile, String pTitle, String pDescription, String pType) {
            file = pFile;
            title = pTitle;
            description = pDescription;
            type = pType;
        }
    }

    public String id;
    public String name;
    public String title;
    public String description;
    public String subtitle;
    public String artwork;
    /**
     * The reference is final but the list stays mutable; the constructor and Builder add to it.
     */
    public final ArrayList<Track> tracks = new ArrayList<>();

    private Playlist(String pId, String pName) {
        id = pId;
        name = pName;
    }

    /** The playlist that a finished load holds. */
    public Playlist(Storage pStorage, Context pContext, byte pFlags) {
        // Reads the Storage's playlist directly; it is set only by a finished load or by
        // Storage(Playlist). The tracks list is new but the Track objects are shared; their fields
        // are final, so neither copy can change them.
        this(pStorage.playlist.id, pStorage.playlist.name);
        title = pStorage.playlist.title;
        description = pStorage.playlist.description;
        subtitle = pStorage.playlist.subtitle;
        artwork = pStorage.playlist.artwork;
        tracks.addAll(pStorage.playlist.tracks);
    }

    /**
     * Loads or saves a playlist file, with the time it was saved. Setting state to CANCELLED
     * stops a load at its next step.
     */
    public static class Storage {

        public enum State { PENDING, RUNNING, CANCELLED, FAILED, DONE }

        /**
         * volatile so a cancel set on one thread is seen by a load running on another.
         */
        public volatile State state = State.PENDING;
        /** When the playlist was saved, in milliseconds. */
        public long timestamp;
        /**
         * Null in a Storage made with no arguments until load reads one.
         */
        private Playlist playlist;

        public Storage() {
        }

        public Storage(Playlist pPlaylist) {
            playlist = pPlaylist;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        private void setRunning() {
            // Only PENDING advances, so a Storage already CANCELLED stays cancelled and load
            // returns at its next check.
            if (state == State.PENDING) {
                state = State.RUNNING;
            }
        }

        private void setDone() {
            // Only RUNNING becomes DONE, so a load cancelled partway keeps CANCELLED.
            if (state == State.RUNNING) {
                state = State.DONE;
            }
        }

        /** FileNotFoundException when there is no such file, IOException when it can't be read. */
        public void load(Context pContext, String pName) throws IOException {
            setRunning();
            // Checked before the file is opened, so a cancel set before load starts reads nothing.
            if (isCancelled()) {
                return;
            }
            try (ObjectInputStream _in = new ObjectInputStream(pContext.openFileInput(pName))) {
                // save writes the timestamp before the object, so it is read first; a cancel here
                // returns with the timestamp set but the playlist unchanged.
                timestamp = _in.readLong();
                if (isCancelled()) {
                    return;
                }
                // If this throws, setDone is skipped and the state stays RUNNING.
                playlist = (Playlist) _in.readObject();
            } catch (ClassNotFoundException | ClassCastException e) {
                // A wrong class or data shape becomes an IOException, so callers handle a single
                // failure type.
                throw new IOException(e);
            }
            setDone();
        }

        public void save(Context pContext, String pName) throws IOException {
            setRunning();
            // Taken before writing, so the timestamp marks when the save began.
            timestamp = System.currentTimeMillis();
            // MODE_PRIVATE replaces any older file of the same name.
            try (ObjectOutputStream _out = new ObjectOutputStream(pContext.openFileOutput(pName, Context.MODE_PRIVATE))) {
                _out.writeLong(timestamp);
                _out.writeObject(playlist);
            }
            setDone();
        }
    }

    /**
     * Makes a playlist from its fields and one track per index of the tracks' arrays.
     */
    public static class Builder {

        public enum State { PENDING, RUNNING, CANCELLED, DONE }

        /**
         * volatile so cancel() from another thread is seen inside the addTracks loop.
         */
        public volatile State state = State.PENDING;
        public String title;
        public String description;
        public String subtitle;
        public String artwork;
        private final Playlist playlist;

        public Builder(String pId, String pName) {
            playlist = new Playlist(pId, pName);
        }

        /**
         * All four arrays are read at the same index, and pFiles sets the count, so each of the
         * others must be at least as long as pFiles.
         */
        public Builder addTracks(String[] pFiles, String[] pTitles, String[] pDescriptions, String[] pTrackTypes) {
            if (state == State.PENDING) {
                state = State.RUNNING;
            }
            // The cancel check runs once per track, so a cancel stops adding partway; a later call
            // appends after the tracks already added.
            for (int i = 0; i < pFiles.length && !isCancelled(); i++) {
                playlist.tracks.add(new Track(pFiles[i], pTitles[i], pDescriptions[i], pTrackTypes[i]));
            }
            return this;
        }

        /** The playlist, or null when cancelled. */
        public Playlist build() {
            // Header fields are copied only here, so values must be set on the Builder before
            // build is called.
            if (isCancelled()) {
                return null;
            }
            playlist.title = title;
            playlist.description = description;
            playlist.subtitle = subtitle;
            playlist.artwork = artwork;
            // A second build copies the fields again onto the same Playlist object it returned
            // before.
            state = State.DONE;
            return playlist;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }
}
