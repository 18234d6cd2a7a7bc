/*
 * Holds one song heard on a stream, built from a stream's raw metadata line, from the JSON that
 * toJson writes, or from a Parcel. All three routes go through one private constructor, which
 * turns a null artist or title into an empty string so that equals, hashCode and getByLine can
 * call methods on them without a null check. toJson and the JSON constructor use the same
 * one-letter keys, and writeToParcel and CREATOR use the same field order, so each pair must be
 * changed together. After construction, only the image and info links can change.
 */
package com.quavaren.media;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A song heard on a stream. Equality depends on artist, title and stream, not on time or links, so
 * a repeated report of the playing song is recognised.
 */
public class Song extends PlaylistItem implements Parcelable {
    private final String _artistName;
    private final String _title;
    private String _imageLink;
    private String _infoLink;
    private final int _streamId;
    private final String _streamName;
    private final Date _playedAt;

    public Song(String artistName, String title, String imageLink, int streamId, String streamName) {
        // Stamps the song with the current time and leaves the info link null.
        this(artistName, title, imageLink, null, streamId, streamName, new Date());
    }

    private Song(String artistName, String title, String imageLink, String infoLink, int streamId, String streamName, Date playedAt) {
        _artistName = artistName == null ? "" : artistName;
        _title = title == null ? "" : title;
        _imageLink = imageLink;
        _infoLink = infoLink;
        _streamId = streamId;
        _streamName = streamName;
        _playedAt = playedAt;
    }

    /**
     * Reads what {@link #toJson()} writes; a, s and t are required.
     */
    Song(JSONObject json) throws JSONException {
        // getString throws JSONException when a, s or t is missing. optString and optInt fall back
        // to null and 0, which matches toJson, whose putOpt calls leave out null values.
        this(json.getString("a"), json.getString("s"), json.optString("i", null), json.optString("l", null),
                json.optInt("d", 0), json.optString("p", null), new Date(json.getLong("t")));
    }

    /**
     * Splits "Artist - Title" on the first delimiter, in the given order; metadata without the
     * delimiter is all title.
     */
    public static Song createFromMetadata(String metadata, int streamId, String streamName, String delimiter, boolean isArtistFirst) {
        // A null or empty delimiter gives -1 here, so the whole line becomes the title: "Morning
        // News" yields artist "" and title "Morning News".
        int index = TextUtils.isEmpty(delimiter) ? -1 : metadata.indexOf(delimiter);
        if (index < 0) {
            return new Song("", metadata.trim(), null, streamId, streamName);
        }
        // With delimiter " - " and isArtistFirst true, "Band - Song" gives artist "Band" and title
        // "Song". Only the first match splits the line, so any later delimiters stay in the second
        // part.
        String first = metadata.substring(0, index).trim();
        String second = metadata.substring(index + delimiter.length()).trim();
        return isArtistFirst ?
                new Song(first, second, null, streamId, streamName) :
                new Song(second, first, null, streamId, streamName);
    }

    public String getArtistName() {
        return _artistName;
    }

    public String getTitle() {
        return _title;
    }

    /**
     * @return "Title by Artist", or the title alone when the artist is unknown
     */
    public String getByLine() {
        // With artist "Band" and title "Song" this gives "Song by Band".
        return _artistName.isEmpty() ? _title : _title + " by " + _artistName;
    }

    public String getStreamName() {
        return _streamName;
    }

    public int getStreamId() {
        return _streamId;
    }

    public String getImageLink() {
        return _imageLink;
    }

    public void setImageLink(String imageLink) {
        _imageLink = imageLink;
    }

    public String getInfoLink() {
        return _infoLink;
    }

    public void setInfoLink(String infoLink) {
        _infoLink = infoLink;
    }

    @Override
    public Date getPlayedAt() {
        return _playedAt;
    }

    @Override
    int getPlaylistItemType() {
        return 1;
    }

    @Override
    JSONObject toJson() throws JSONException {
        return new JSONObject()
                .put("a", _artistName)
                .put("s", _title)
                .putOpt("i", _imageLink)
                .putOpt("l", _infoLink)
                .put("d", _streamId)
                .putOpt("p", _streamName)
                .put("t", _playedAt.getTime());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Song song = (Song) o;

        // Image link, info link and play time are left out. The stream name may be null, which is
        // why TextUtils.equals is used for it.
        return _streamId == song._streamId && _artistName.equals(song._artistName) && _title.equals(song._title)
                && TextUtils.equals(_streamName, song._streamName);
    }

    @Override
    public int hashCode() {
        // Uses only artist and title, a subset of the fields that equals compares, so equal songs
        // always share a hash.
        return 31 * _artistName.hashCode() + _title.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(_artistName);
        dest.writeString(_title);
        dest.writeString(_imageLink);
        dest.writeString(_infoLink);
        dest.writeInt(_streamId);
        dest.writeString(_streamName);
        // The order here must match the read order in createFromParcel: four strings, the int, a
        // string, then the long.
        dest.writeLong(_playedAt.getTime());
    }

    public static final Creator<Song> CREATOR = new Creator<Song>() {
        @Override
        public Song createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the order of the reads here is the order
            // of the writes in writeToParcel.
            return new Song(in.readString(), in.readString(), in.readString(), in.readString(), in.readInt(), in.readString(), new Date(in.readLong()));
        }

        @Override
        public Song[] newArray(int size) {
            return new Song[size];
        }
    };
}
