/*
 * Runs DumpHandler.uploadDumpFile against a local CrashServer. Each test starts the legend
 * activity, sets the shadow network to Wi-Fi, mobile or none, writes dumps, and calls upload(). It
 * then checks what that server stored and what is left in the dump folder, to see which dumps were
 * sent and deleted.
 */
package com.weldabex.legend;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.sun.net.httpserver.HttpServer;
import com.weldabex.crash.CrashServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Set;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class DumpHandlerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File dumps;
	private File received;
	private ShadowConnectivityManager network;

	@Before
	public void startGame() throws Exception {
		// Building the activity runs Cocos2dxActivity.onCreate, which hands Cocos2dxHelper the
		// Context that getNetWorkType needs.
		Robolectric.buildActivity(legend.class).setup();
		network = shadowOf((ConnectivityManager) RuntimeEnvironment
				.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE));
		dumps = tmp.newFolder("dumps");
		received = tmp.newFolder("received");
	}

	private void connect(int type) {
		network.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, type, 0, true,
				NetworkInfo.State.CONNECTED));
	}

	private byte[] dump(String name, int size) throws Exception {
		byte[] bytes = new byte[size];
		// Filling with the name's first character makes each dump's bytes tell which file they
		// came from.
		Arrays.fill(bytes, (byte) name.charAt(0));
		Files.write(new File(dumps, name).toPath(), bytes);
		return bytes;
	}

	/** Calls the upload as the native code does and waits, bounded, for its thread. */
	private void upload() throws Exception {
		// Only threads that are new after the call are joined, each for at most 30 * 1000 ms, so a
		// hung upload ends in failed asserts rather than a blocked run.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		DumpHandler.uploadDumpFile(dumps.getPath(), "uid=7&ver=1.0");
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if (!before.contains(thread))
				thread.join(30 * 1000);
	}

	private byte[] uploaded(String name) throws Exception {
		return Files.readAllBytes(new File(received, "syslog_android_upload.php/" + name).toPath());
	}

	@Test
	public void uploadsStackAndDumpsThenEmptiesTheFolder() throws Exception {
		connect(ConnectivityManager.TYPE_WIFI);
		// 300 * 1024 = 307200 bytes is over the 204800 that holds a dump back on mobile, yet it
		// still goes on Wi-Fi.
		byte[] a = dump("a.dmp", 300 * 1024);
		byte[] b = dump("b.dmp", 10);
		Files.write(new File(dumps, "a.luadmp").toPath(), "stack of a".getBytes("UTF-8"));
		HttpServer server = CrashServer.start(received);
		try {
			upload();
		} finally {
			server.stop(0);
		}

		assertArrayEquals(a, uploaded("a.dmp"));
		assertArrayEquals(b, uploaded("b.dmp"));
		// The stack in a.luadmp reaches syslog_android.php under its dump's name, a.dmp.
		assertTrue(new String(Files.readAllBytes(new File(received, "syslog_android.php/a.dmp")
				.toPath()), "UTF-8").startsWith("stack of a"));
		assertEquals(0, dumps.list().length);
	}

	@Test
	public void networkAndSizeDecideWhatGoes() throws Exception {
		// On mobile, 200 * 1024 = 204800 bytes stays while 204799 goes, and big.luadmp stays with
		// its dump.
		dump("big.dmp", 200 * 1024);
		dump("big.luadmp", 10);
		byte[] small = dump("small.dmp", 200 * 1024 - 1);
		HttpServer server = CrashServer.start(received);
		try {
			network.setActiveNetworkInfo(null);
			upload();
			// The server makes its script folders only when a request arrives, so an empty folder
			// means nothing was posted.
			assertEquals(0, received.list().length);
			assertEquals(3, dumps.list().length);

			connect(ConnectivityManager.TYPE_MOBILE);
			upload();
		} finally {
			server.stop(0);
		}

		assertTrue(new File(dumps, "big.dmp").exists());
		assertTrue(new File(dumps, "big.luadmp").exists());
		assertFalse(new File(dumps, "small.dmp").exists());
		assertArrayEquals(small, uploaded("small.dmp"));
	}

	@Test
	public void dumpStaysWhenTheServerIsDown() throws Exception {
		connect(ConnectivityManager.TYPE_WIFI);
		dump("a.dmp", 10);

		// No CrashServer runs, so the post fails and the dump must stay.
		upload();

		assertTrue(new File(dumps, "a.dmp").exists());
	}
}
