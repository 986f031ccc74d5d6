/*
 * Tests of the comment and info loaders against an HttpServer on loopback whose replies the test
 * queues in advance. answer queues one response per expected request. handle records each request
 * into requests, takes the next queued answer, and gzips it and sets a cookie when asked. The load
 * helpers start a loader, wait on a latch for its finished or error callback, and keep any error
 * message in error. Server threads and the test share the request list and answer queue, and the
 * handler uses them under the requests lock.
 */
package com.dalnonix.commentconverter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.http.cookie.Cookie;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

/** The loaders against a small server on this machine's loopback that answers from the test. */
@RunWith(RobolectricTestRunner.class)
public class HttpLoadingTest {
	/** What one request brought. */
	static class Request {
		String method, uri, contentType, acceptEncoding, cookie, body;
	}

	/** What the server answers next: a status and body, gzip or not, and a cookie to set. */
	static class Answer {
		final int status;
		final String body;
		final boolean gzip;
		final String setCookie;

		Answer(int status, String body, boolean gzip, String setCookie) {
			this.status = status;
			this.body = body;
			this.gzip = gzip;
			this.setCookie = setCookie;
		}
	}

	private HttpServer server;
	private String base;
	/**
	 * requests keeps arrival order for index lookups, and answers are used first in, first out,
	 * one per request.
	 */
	private final List<Request> requests = new ArrayList<Request>();
	private final LinkedList<Answer> answers = new LinkedList<Answer>();
	/**
	 * The MessageLoader helper clears this before each load; the MessageInfoLoader helper does
	 * not.
	 */
	private String error;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system choose a free port, which is then read back into base.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws java.io.IOException {
		Request request = new Request();
		request.method = exchange.getRequestMethod();
		request.uri = exchange.getRequestURI().toString();
		request.contentType = exchange.getRequestHeaders().getFirst("Content-Type");
		request.acceptEncoding = exchange.getRequestHeaders().getFirst("Accept-Encoding");
		request.cookie = exchange.getRequestHeaders().getFirst("Cookie");
		// The whole request body is read before answering, so POST bodies can be compared exactly.
		request.body = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
		Answer answer;
		// The handler thread and the test share the list, and the lock keeps the recording of a
		// request and the taking of its answer together.
		synchronized (requests) {
			requests.add(request);
			answer = answers.poll();
		}
		byte[] body = answer.body.getBytes("UTF-8");
		// The body is compressed and marked with Content-Encoding, so the loader has to unpack it
		// to find the chat.
		if (answer.gzip) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
				gzip.write(body);
			}
			body = bytes.toByteArray();
			exchange.getResponseHeaders().add("Content-Encoding", "gzip");
		}
		if (answer.setCookie != null) {
			exchange.getResponseHeaders().add("Set-Cookie", answer.setCookie);
		}
		// The length is taken from the final bytes, which are the compressed ones when gzip is on.
		exchange.sendResponseHeaders(answer.status, body.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(body);
		}
	}

	private void answer(int status, String body, boolean gzip, String setCookie) {
		answers.add(new Answer(status, body, gzip, setCookie));
	}

	private void load(MessageLoader loader, String path) throws Exception {
		loader.setUrl(base + path);
		load(loader);
	}

	private void load(MessageLoader loader) throws Exception {
		loader.setCommentGetTo(1);
		final CountDownLatch done = new CountDownLatch(1);
		error = null;
		loader.setEventListener(new MessageLoaderInterface.EventListener() {
			public void onFinished(MessageLoaderInterface info) {
				done.countDown();
			}

			public void onOccurredError(MessageLoaderInterface info, String message) {
				error = message;
				done.countDown();
			}
		});
		loader.startLoad();
		// The 20-second bound makes a hung loader fail here instead of blocking the run.
		assertTrue(done.await(20, TimeUnit.SECONDS));
	}

	private void load(MessageInfoLoader loader) throws Exception {
		final CountDownLatch done = new CountDownLatch(1);
		loader.setEventListener(new MessageInfoLoaderInterface.EventListener() {
			public void onFinished(MessageInfoLoaderInterface info) {
				done.countDown();
			}

			public void onOccurredError(MessageInfoLoaderInterface info, String message) {
				error = message;
				done.countDown();
			}
		});
		loader.startLoad();
		assertTrue(done.await(20, TimeUnit.SECONDS));
	}

	@Test
	public void getsAndPostsUnpackingGzipAndKeepingCookies() throws Exception {
		// The first answer is gzipped and sets cookie s, which the loader's cookie store must
		// keep.
		answer(200, "<packet><chat vpos=\"1\">hi</chat></packet>", true, "s=1; Path=/");
		MessageLoader get = new MessageLoader();
		load(get, "/comments");
		assertEquals("hi", get.getChats().get(0).getText());
		Request request = requests.get(0);
		assertEquals("GET", request.method);
		assertEquals("gzip", request.acceptEncoding);
		Cookie cookie = get.getCookie().getCookies().get(0);
		assertEquals("s", cookie.getName());

		answer(200, "<packet><chat vpos=\"2\">posted</chat></packet>", false, null);
		MessageLoader post = new MessageLoader();
		// Sharing the first loader's cookie store makes the POST carry s=1.
		post.setCookie(get.getCookie());
		post.setPostaData("<thread/>");
		load(post, "/nicovideo.jp/api");
		request = requests.get(1);
		assertEquals("POST", request.method);
		assertTrue(request.contentType.startsWith("text/xml"));
		assertEquals("<thread/>", request.body);
		assertEquals("s=1", request.cookie);
		assertEquals("posted", post.getChats().get(0).getText());

		answer(200, "<packet/>", false, null);
		MessageLoader form = new MessageLoader();
		form.setPostaData("a=b");
		load(form, "/form");
		assertTrue(requests.get(2).contentType.startsWith("application/x-www-form-urlencoded"));
	}

	@Test
	public void aBadStatusIsAnErrorAndARefusedConnectionIsTriedAgain() throws Exception {
		answer(404, "missing", false, null);
		load(new MessageLoader(), "/missing");
		// A non-2xx status comes back through onOccurredError with this exact message.
		assertEquals("HTTP Status Code: 404", error);

		// Nothing listens at first: the loader waits three seconds and asks again, by then answered.
		final int port;
		// A socket is opened on port 0 to learn a free port and then closed, so the first attempt
		// at that port is refused until the late server starts.
		try (java.net.ServerSocket free = new java.net.ServerSocket(0, 0, java.net.InetAddress.getByName("127.0.0.1"))) {
			port = free.getLocalPort();
		}
		final HttpServer[] late = new HttpServer[1];
		Thread starter = new Thread(() -> {
			try {
				Thread.sleep(1000);
				late[0] = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
				// The late server uses the same handler, so it draws on the same answer queue and
				// request list.
				late[0].createContext("/", this::handle);
				late[0].start();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		starter.start();
		answer(200, "<packet><chat vpos=\"1\">again</chat></packet>", false, null);
		MessageLoader retried = new MessageLoader();
		// The retry still carries the saved session cookie.
		org.apache.http.impl.client.BasicCookieStore saved = new org.apache.http.impl.client.BasicCookieStore();
		org.apache.http.impl.cookie.BasicClientCookie cookie = new org.apache.http.impl.cookie.BasicClientCookie("s", "1");
		// The domain and path match the loopback host, so the store sends this cookie with the
		// retried request.
		cookie.setDomain("127.0.0.1");
		cookie.setPath("/");
		saved.addCookie(cookie);
		retried.setCookie(saved);
		base = "http://127.0.0.1:" + port;
		load(retried, "/late");
		// The join comes before the stop so that late[0] has been set.
		starter.join();
		late[0].stop(0);
		assertEquals(null, error);
		assertEquals("again", retried.getChats().get(0).getText());
		assertEquals("s=1", requests.get(requests.size() - 1).cookie);
	}

	@Test
	public void infoLoaderSearchesByNameThenIdAndChoosesGroups() throws Exception {
		// The attributes run together with no spaces, and the parser is expected to read them
		// anyway: group 1 is official 1 with 300, group 3 official 2 with 200, group 5 official 0
		// with 100.
		String info = "<packet><commentLink><movie id=\"sm9\"/>"
				+ "<group id=\"1\"last_res=\"300\"official=\"1\"rate=\"0\"source=\"0\"/>"
				+ "<group id=\"3\"last_res=\"200\"official=\"2\"rate=\"0\"source=\"0\"/>"
				+ "<group id=\"5\"last_res=\"100\"official=\"0\"rate=\"0\"source=\"0\"/></commentLink></packet>";
		// Two answers: one for the name search and, later, one for the id search.
		answer(200, info, false, null);
		answer(200, info, false, null);
		MessageInfoLoader loader = new MessageInfoLoader(250, MessageInfoLoaderInterface.COMMENT_SHARE_TYPE_OFFICIAL_LINK);
		loader.setUrl(base + "/info");
		loader.setFileName("abc 12 x");
		load(loader);
		// "abc 12 x" is sent as abc%20%2312: the text after the number is dropped and an encoded
		// sharp sign goes before the number.
		assertEquals("ver=20100220&filename=abc%20%2312&cnt=0&mode=mySourceSearch", requests.get(0).body);
		assertTrue(requests.get(0).contentType.startsWith("application/x-www-form-urlencoded"));
		assertEquals("sm9", loader.getMovieId());
		assertEquals(3, loader.getGroupInfosSize());
		// In official-link mode only group 1 of the three is enabled, and it becomes the group id.
		assertEquals(1, loader.getGroupInfosEnableSize());
		assertEquals(1, loader.getGroupId());
		// 300 enabled, capped at 250.
		assertEquals(250, loader.getLastRes());

		// finish comes before reuse; with the movie id now known, the second load searches by id.
		loader.finish();
		load(loader);
		assertEquals("id=sm9&mode=commentList", requests.get(1).body);

		// The same answer is read again under each mode: user link enables 2 groups and auto
		// enables all 3.
		loader.setCommentShare(MessageInfoLoaderInterface.COMMENT_SHARE_TYPE_USER_LINK);
		loader.createDataFromXml(info);
		assertEquals(2, loader.getGroupInfosEnableSize());
		loader.setCommentShare(MessageInfoLoaderInterface.COMMENT_SHARE_TYPE_AUTO_LINK);
		loader.createDataFromXml(info);
		assertEquals(3, loader.getGroupInfosEnableSize());

		// The comment request names the enabled groups and their key.
		loader.setCommentShare(MessageInfoLoaderInterface.COMMENT_SHARE_TYPE_USER_LINK);
		loader.createDataFromXml(info);
		answer(200, "<packet><chat vpos=\"1\">grouped</chat></packet>", false, null);
		MessageLoader comments = new MessageLoader();
		comments.setUrl(base + "/api");
		comments.setMovieId("sm9");
		comments.setLastRes(500);
		comments.setGroupInfos(loader.getGroupInfos());
		load(comments);
		// In user-link mode groups 1 and 3 are enabled; the key is 4 * 1367 % 211, which is 193.
		assertEquals("/api?mode=comment&id=sm9&limit=500&key=" + (4 * 1367 % 211) + "&group_id=1,3&start=0&ver=20100220",
				requests.get(2).uri);
		assertEquals("grouped", comments.getChats().get(0).getText());
	}

	@Test
	public void infoLoaderTakesTheSharpSignAsTheNumberMark() {
		MessageInfoLoader loader = new MessageInfoLoader(100, 0);
		// %E2%99%AF is the UTF-8 percent form of the music sharp sign, and it is expected as %23,
		// like an ASCII sharp.
		loader.setFileName("abc%E2%99%AF3");
		assertEquals("ver=20100220&filename=abc%233&cnt=0&mode=mySourceSearch", loader.createXmlForRequest());
	}

	@Test
	public void infoLoaderReadsTheNosubPage() {
		MessageInfoLoader loader = new MessageInfoLoader(100, 0);
		loader.setUrl("http://www.nosub.tv/watch/1.html");
		// For a watch-page URL the answer is read as HTML: the source id is the cid of the
		// addVideo call that has one, and last-res is the first reply div, 420, not 7.
		loader.createDataFromXml("<html><script>addVideo('a', 'b');addVideo('x', \"v.php?cid=abc123\", 1);</script>"
				+ "<div class=\"reply\">420</div><div class=\"reply\">7</div></html>");
		assertEquals("abc123", loader.getSourceId());
		assertEquals(420, loader.getLastRes());
		assertEquals(MessageInfoLoaderInterface.COMMENT_TYPE_NOSUB, loader.getCommentType());
	}
}
