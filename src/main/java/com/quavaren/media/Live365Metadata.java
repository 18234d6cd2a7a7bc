/*
 * Turns a metadata XML response into an immutable value holding a refresh interval, title, artist
 * and album art link. The nested Volley request gives the parser a GenericXmlItemHandler built for
 * "Playlist" items with the four expected tags. createFromXmlHandler then reads only the first
 * parsed item.
 */
package com.quavaren.media;

import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.quavaren.volley.XmlRequest;
import com.quavaren.xml.GenericXmlItemHandler;
import com.quavaren.xml.ValueIdentifier;
import com.quavaren.xml.XmlItemHandler;

import java.util.Arrays;
import java.util.List;

public class Live365Metadata {
    /**
     * These tag names are looked up in the parsed item; the link after img= is cut from the
     * visualURL value.
     */
    private static final ValueIdentifier XML_REFRESH = new ValueIdentifier("Refresh");
    private static final ValueIdentifier XML_TITLE = new ValueIdentifier("Title");
    private static final ValueIdentifier XML_ARTIST = new ValueIdentifier("Artist");
    private static final ValueIdentifier XML_ALBUM_ART = new ValueIdentifier("visualURL");
    private static final List<ValueIdentifier> EXPECTED_TAGS = Arrays.asList(XML_REFRESH, XML_TITLE, XML_ARTIST, XML_ALBUM_ART);

    private final int _refresh;
    private final String _title;
    private final String _artist;
    private final String _albumArtLink;

    private Live365Metadata(int refresh, String title, String artist, String albumArtLink) {
        _refresh = refresh;
        _title = title;
        _artist = artist;
        _albumArtLink = albumArtLink;
    }

    public int getRefresh() {
        return _refresh;
    }

    public String getTitle() {
        return _title;
    }

    public String getArtist() {
        return _artist;
    }

    public String getAlbumArtLink() {
        return _albumArtLink;
    }

    public static class Live365MetadataRequest extends XmlRequest<Live365Metadata> {
        public Live365MetadataRequest(String url, Response.Listener<Live365Metadata> listener, Response.ErrorListener errorListener) {
            super(Request.Method.GET, url, new GenericXmlItemHandler("Playlist", EXPECTED_TAGS), listener, errorListener);
        }

        @Override
        protected Live365Metadata createFromXmlHandler(XmlItemHandler xmlItemHandler) {
            if (xmlItemHandler.size() > 0) {
                // This default of 30 stays when Refresh is missing or is not an integer.
                // Integer.parseInt also throws NumberFormatException on null, so an absent tag
                // ends up here too.
                int refresh = 30;
                try {
                    refresh = Integer.parseInt(xmlItemHandler.getValueForIndex(0, XML_REFRESH));
                } catch (NumberFormatException e) {
                    Log.w(Live365MetadataRequest.class.getSimpleName(), "NumberFormatException in data for refresh time: " + xmlItemHandler.getValueForIndex(0, XML_REFRESH), e);
                }

                String albumArt = xmlItemHandler.getValueForIndex(0, XML_ALBUM_ART);
                String albumArtLink = null;
                if (albumArt != null) {
                    String[] splits = albumArt.split("img=");
                    if (splits.length == 2) {
                        albumArtLink = splits[1];
                    }
                }

                return new Live365Metadata(refresh, xmlItemHandler.getValueForIndex(0, XML_TITLE), xmlItemHandler.getValueForIndex(0, XML_ARTIST), albumArtLink);
            }

            // When the handler holds no items, the result is null rather than a metadata object.
            return null;
        }
    }
}
