/*
 * Tests URLFactory.decode against a local HTTP server that plays the video site's playlist
 * service. Each test sets the playlist JSON, then calls decode, which takes a video page by
 * returning -1 and answers later with a Message posted to the handler. The decode helper pumps the
 * main looper until that Message arrives. The tests check the DownData built for each segment, the
 * failure code 139 for pages without an id or segments, and the direct 0 returned for other sites.
 */
package com.cyvolio.remotedownload.url;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

/** The video site is played by a server on loopback; the test JVM's hosts file points its host here. */
@RunWith(RobolectricTestRunner.class)
public class URLFactoryTest {

	/**
	 * Placeholders are segment number, size, and the suffixes of k and k2: format(SEGMENT, 1,
	 * 2000, 1, 1) gives no 1, size 2000, k "key1" and k2 "second1".
	 */
	private static final String SEGMENT = "{\"no\":%d,\"size\":%d,\"seconds\":60,\"k\":\"key%d\",\"k2\":\"second%d\"}";

	private HttpServer site;
	private String playlist;
	/**
	 * Reset to null before each decode, so a reply left from an earlier call is never taken for
	 * the new one.
	 */
	private Message answer;
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// Copied because the looper recycles the delivered Message once handleMessage returns,
			// which would clear what and obj.
			answer = Message.obtain(msg);
		}
	};

	@Before
	public void startSite() throws Exception {
		// Port 80 because the site URLs carry no port, so plain http goes to the default one.
		site = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		site.createContext("/player/getPlayList/VideoIDS/", exchange -> {
			// Only the id XMzA1 gets the playlist; any other id gets "{}", which has no data, so
			// decode must fail for it.
			byte[] body = (exchange.getRequestURI().getPath().endsWith("/XMzA1") ? playlist : "{}")
					.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		site.start();
	}

	@After
	public void stopSite() {
		// Stopping with no delay frees port 80 before the next test binds it again.
		site.stop(0);
	}

	private static String playlist(String segments) {
		return "{\"data\":[{\"seed\":4321,\"title\":\"clip\",\"key1\":\"b4eb\",\"key2\":\"a1c2\","
				+ "\"streamfileids\":{\"flv\":\"10*11*12*13*14*15*16*17*18*19*20*21\"},"
				+ "\"segs\":{\"flv\":[" + segments + "]}}]}";
	}

	private Message decode(String url) throws Exception {
		answer = null;
		// -1 means decode took the page and will answer through the handler.
		assertEquals(-1, new URLFactory().decode(url, RuntimeEnvironment.getApplication(), handler));
		long deadline = System.currentTimeMillis() + 10000;
		// Waits up to ten seconds, idling the main looper so the posted Message is delivered; the
		// sleep gives the server's own threads time to answer.
		while (answer == null && System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		return answer;
	}

	@Test
	public void aVideoPageBecomesOneDownloadPerSegment() throws Exception {
		playlist = playlist(String.format(SEGMENT, 0, 1000, 0, 0) + "," + String.format(SEGMENT, 1, 2000, 1, 1));
		Message msg = decode("http://v.youku.com/v_show/id_XMzA1.html");
		assertEquals(138, msg.what);
		@SuppressWarnings("unchecked")
		List<DownData> parts = (List<DownData>) msg.obj;
		assertEquals(2, parts.size());
		String prefix = "http://f.youku.com/player/getFlvPath/sid/00_00/st/flv/fileid/";
		for (int i = 0; i < 2; i++) {
			DownData part = parts.get(i);
			assertEquals("clip_" + i + ".flv", part.name);
			// Sizes come straight from the segments: 1000 for segment 0 and 2000 for segment 1.
			assertEquals(1000 * (i + 1), part.size);
			assertTrue(part.path, part.path.startsWith(prefix));
			assertTrue(part.path, part.path.endsWith("?K=key" + i + ",k2:second" + i));
			// The file id's tenth character carries the segment number in hex: '0' for the first
			// part and '1' for the second.
			assertEquals(Character.forDigit(i, 16), part.path.charAt(prefix.length() + 9));
		}
		String first = parts.get(0).path, second = parts.get(1).path;
		// Outside that character, the checked parts of the two ids match.
		assertEquals(first.substring(0, prefix.length() + 9), second.substring(0, prefix.length() + 9));
		assertEquals(first.substring(prefix.length() + 10, prefix.length() + 12),
				second.substring(prefix.length() + 10, prefix.length() + 12));
	}

	@Test
	public void aLongVideoKeepsItsChineseTitleAndTheIdLengthInEverySegment() throws Exception {
		StringBuilder segments = new StringBuilder(String.format(SEGMENT, 0, 1000, 0, 0));
		// Seventeen segments make the last index 16, which is "10" in hex and needs two digits.
		for (int i = 1; i < 17; i++) {
			segments.append(',').append(String.format(SEGMENT, i, 1000, i, i));
		}
		playlist = playlist(segments.toString()).replace("clip", "短片");
		@SuppressWarnings("unchecked")
		List<DownData> parts = (List<DownData>) decode("http://v.youku.com/v_show/id_XMzA1.html").obj;
		assertEquals(17, parts.size());
		assertEquals("短片_16.flv", parts.get(16).name);
		int prefix = "http://f.youku.com/player/getFlvPath/sid/00_00/st/flv/fileid/".length();
		String first = parts.get(0).path.substring(prefix, parts.get(0).path.indexOf('?'));
		String last = parts.get(16).path.substring(prefix, parts.get(16).path.indexOf('?'));
		assertEquals(first.length(), last.length());
		// Segment 16 writes "10" over characters 8 and 9 of the id, so the id keeps the same
		// length as segment 0's.
		assertEquals("10", last.substring(8, 10));
	}

	@Test
	public void pagesWithoutAnIdOrSegmentsFailAndOtherSitesGoToTheEngine() throws Exception {
		// With an empty segs list, three cases fail: the first URL lacks "id_", the second has an
		// id but no segments, and the third id gets "{}" from the server.
		playlist = playlist("");
		assertEquals(139, decode("http://v.youku.com/v_show/XMzA1.html").what);
		assertEquals(139, decode("http://v.youku.com/v_show/id_XMzA1.html").what);
		assertEquals(139, decode("http://v.youku.com/v_show/id_other.html").what);
		// Another site returns 0 at once, with no Message to wait for.
		assertEquals(0, new URLFactory().decode("http://example.com/file.zip", RuntimeEnvironment.getApplication(), handler));
	}
}
