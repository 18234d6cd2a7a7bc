/*
 * Plays a live stream from a local ICY server through MediaService, hosted by a MediaServiceHost,
 * and prints each broadcast it waits for. Artwork lookups are answered by a FeedServer that
 * proxies HTTP, one search path per station title. Calls run in order: the title is set before
 * playing, deliver follows each MediaService call, and BUFFERING, PLAYING and NEW_SONG are awaited
 * in sequence.
 */
package com.quavaren.media;

import android.content.Intent;
import android.net.Uri;

import com.quavaren.stubs.FeedServer;
import com.quavaren.stubs.IcyServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Example of the media library, run by the README (not a test): plays a live stream from the
 * stand-in ICY server through MediaService and prints the broadcasts and songs as they come.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaExample {
	private static void print(Intent broadcast) {
		// Strips the package prefix, so "com.quavaren.media.PLAYING" prints as "PLAYING".
		String action = broadcast.getAction().replace("com.quavaren.media.", "");
		Song song = broadcast.getParcelableExtra("com.quavaren.media.SONG");
		System.out.println("broadcast: " + action + " (" + broadcast.getStringExtra("com.quavaren.media.STREAM_NAME") + ")"
				+ (song != null ? " song: " + song.getByLine() + ", art " + song.getImageLink() : ""));
	}

	@Test
	public void run() throws Exception {
		try (IcyServer station = new IcyServer(); FeedServer feeds = new FeedServer().proxyHttp()) {
			// Each search path pairs with one title the station sets below.
			feeds.put("itunes.apple.com", "/search?term=Queen Bohemian Rhapsody", "application/json",
					"{\"results\":[{\"artworkUrl100\":\"http://art.example/queen.jpg\"}]}");
			feeds.put("itunes.apple.com", "/search?term=David Bowie Heroes", "application/json",
					"{\"results\":[{\"artworkUrl100\":\"http://art.example/bowie.jpg\"}]}");
			MediaServiceHost host = new MediaServiceHost();
			station.setTitle("/wallaby", "Queen - Bohemian Rhapsody");
			System.out.println("playing " + station.getUrl() + "/wallaby");
			MediaService.playStream(host.app, Uri.parse(station.getUrl() + "/wallaby"), 1, "Wallaby FM", null,
					" - ", true, null, null, null);
			host.deliver();
			print(host.await("BUFFERING"));
			print(host.await("PLAYING"));
			print(host.await("NEW_SONG"));
			station.setTitle("/wallaby", "David Bowie - Heroes");
			// Waits for a NEW_SONG broadcast that carries a Song, skipping any without one.
			print(host.await("NEW_SONG", intent -> intent.getParcelableExtra("com.quavaren.media.SONG") != null));
			// Reads the playlist for stream 1, the id passed to playStream.
			for (PlaylistItem item : SongManager.getInstance(host.app).getPlaylistItems(1)) {
				System.out.println("recently played: " + ((Song) item).getByLine());
			}
			MediaService.stop(host.app);
			host.deliver();
			print(host.await("STOPPED"));
			host.destroy();
		}
	}
}
