/*
 * Checks that HxNetCacheCtrl reassembles frames split across recvCache calls, and checks
 * HXNetProtocol.hxNetGetFrame's parsing rules. Frames are built with RobotDevice.frame, so these
 * tests rely on it producing HXNetProtocol's layout. Delivered frames are awaited through a queue
 * or latch with timeouts, and stopService runs after every test.
 */
package zenlavo.cacahe;

import static device.RobotDevice.frame;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.TreeSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import zenlavo.base.HXNetProtocol;
import zenlavo.base.TzhBoolean;
import zenlavo.base.TzhNetFrame_Cmd;

@RunWith(RobolectricTestRunner.class)
public class HxNetCacheCtrlTest {
	private final HxNetCacheCtrl cache = new HxNetCacheCtrl();

	@After
	public void tearDown() {
		cache.stopService();
	}

	@Test
	public void framesInPiecesComeOutOnceUnderTheirSource() throws Exception {
		final BlockingQueue<String> got = new LinkedBlockingQueue<String>();
		cache.addListener(new HxNetCacheDelegate() {
			public void HxNetDataRecv(TzhNetFrame_Cmd frame, String ip, int port) {
				got.add(ip + ":" + port + " " + new String(frame.flag) + " " + new String(frame.parameter, 0, frame.parameter_len));
			}

			public void HxNetDataRecv(TzhNetFrame_Cmd frame, String devUUID) {
				got.add(devUUID + " " + new String(frame.flag) + " " + new String(frame.parameter, 0, frame.parameter_len));
			}
		});
		// Each frame is split into two parts: the LAN frame after 5 bytes and the uuid frame after
		// 4. The parts are fed interleaved, so the test passes only if each source's partial bytes
		// are kept apart.
		byte[] lan = frame("go".getBytes(), "left".getBytes());
		byte[] yun = frame("set".getBytes(), "speed=3".getBytes());
		cache.recvCache(lan, 5, "127.0.0.1", 5000);
		cache.recvCache(yun, 4, "uuid-1");
		// The pause lets the first halves be processed before the rest arrives, so a half frame
		// must be held, not dropped.
		Thread.sleep(50);
		cache.recvCache(Arrays.copyOfRange(lan, 5, lan.length), lan.length - 5, "127.0.0.1", 5000);
		cache.recvCache(Arrays.copyOfRange(yun, 4, yun.length), yun.length - 4, "uuid-1");

		// The two frames may arrive in either order, so a TreeSet sorts them before comparing.
		TreeSet<String> frames = new TreeSet<String>(Arrays.asList(got.poll(2, SECONDS), got.poll(2, SECONDS)));
		assertEquals("[127.0.0.1:5000 go left, uuid-1 set speed=3]", frames.toString());
		// A third frame within 200 ms would mean a duplicate delivery.
		assertNull(got.poll(200, MILLISECONDS));
	}

	@Test
	public void framesFromManySourcesWhileTheWorkerRunsAllComeOut() throws Exception {
		final CountDownLatch all = new CountDownLatch(500);
		cache.addListener(new HxNetCacheDelegate() {
			public void HxNetDataRecv(TzhNetFrame_Cmd frame, String ip, int port) {
				all.countDown();
			}

			public void HxNetDataRecv(TzhNetFrame_Cmd frame, String devUUID) {
			}
		});
		byte[] f = frame("go".getBytes(), "left".getBytes());
		// Each of the 500 ports is a distinct source. The 1 ms sleep spreads the calls over time
		// while processing may be running, and every call must still produce one callback.
		for (int port = 1; port <= 500; port++) {
			cache.recvCache(f, f.length, "127.0.0.1", port);
			Thread.sleep(1);
		}
		assertTrue(all.await(5, SECONDS));
	}

	@Test
	public void frameRules() {
		TzhNetFrame_Cmd cmd = new TzhNetFrame_Cmd();
		TzhBoolean ok = new TzhBoolean();
		// The flag is empty, so good is 8 bytes: 2 mark bytes, 1 flag length, 2 parameter length,
		// "ab" and 1 sum.
		byte[] good = frame(new byte[0], "ab".getBytes());

		byte[] junkThenGood = concat("xyz".getBytes(), good, good);
		// The scan skips the 3 junk bytes and stops after the first frame, returning 3 + 8 = 11
		// rather than 19.
		assertEquals(3 + good.length, HXNetProtocol.hxNetGetFrame(junkThenGood, junkThenGood.length, cmd, ok));
		assertTrue(ok.b);
		assertEquals(0, cmd.flag.length);
		assertEquals(2, cmd.parameter_len);
		assertArrayEquals("ab".getBytes(), cmd.parameter);

		byte[] damaged = good.clone();
		// Bumping the last parameter byte breaks the sum, so the scan skips that frame and finds
		// good after it, returning the whole length.
		damaged[damaged.length - 2]++;
		byte[] damagedThenGood = concat(damaged, good);
		assertEquals(damagedThenGood.length, HXNetProtocol.hxNetGetFrame(damagedThenGood, damagedThenGood.length, cmd, ok));
		assertTrue(ok.b);
		// Alone, the damaged frame yields no frame, and all 8 of its bytes are reported as
		// unusable.
		assertEquals(damaged.length, HXNetProtocol.hxNetGetFrame(damaged, damaged.length, cmd, ok));
		assertFalse(ok.b);

		// One byte short, the frame is incomplete, so 0 is returned: the start must be kept until
		// the rest arrives.
		assertEquals(0, HXNetProtocol.hxNetGetFrame(good, good.length - 1, cmd, ok));
		assertFalse(ok.b);
	}

	private static byte[] concat(byte[]... parts) {
		byte[] all = new byte[0];
		for (byte[] p : parts) {
			int n = all.length;
			all = Arrays.copyOf(all, n + p.length);
			System.arraycopy(p, 0, all, n, p.length);
		}
		return all;
	}
}
