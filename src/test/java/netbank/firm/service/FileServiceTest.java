/*
 * Tests FileService uploads and downloads, both through the relay and straight to the bank,
 * against the shared BANK. Blocks are 1024 bytes, so the test files span several blocks. Files are
 * random bytes from Fixture, and the bank serves any file placed in its files map. The tests also
 * cover argument checks made before connecting, refusals from the bank, resumed downloads, a peer
 * that hangs up, and the TLS fallback.
 */
package netbank.firm.service;

import static netbank.firm.Fixture.BANK;
import static netbank.firm.Fixture.RECV;
import static netbank.firm.Fixture.file;
import static netbank.firm.Fixture.read;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.GZIPOutputStream;

import netbank.firm.Fixture;
import netbank.firm.base.GzipUtil;
import netbank.firm.exception.DcfirmException;
import netbank.firm.util.CibProfile;

import org.junit.Test;

public class FileServiceTest {

	private static CibProfile profile() {
		CibProfile profile = BANK.profile(false);
		// With small blocks, a file of a few kilobytes crosses as several blocks, usually ending
		// with a short one.
		profile.setBlockSize(1024);
		return profile;
	}

	/** A file the bank keeps under a new id, as if uploaded. */
	private static String kept(File file) {
		String id = "K" + System.nanoTime();
		BANK.files.put(id, file);
		return id;
	}

	@Test
	public void uploadFileThroughTheRelay() throws Exception {
		File file = file("relay-up.bin", 5000);
		String id = new FileService(profile()).uploadFile("B001", file);
		assertArrayEquals(read(file.getPath()), read(BANK.kept(id).getPath()));
	}

	@Test
	public void uploadFileToTheBank() throws Exception {
		File file = file("bank-up.bin", 100);
		String id = new FileService(profile()).uploadFile_noMBFE("B001", file.getPath());
		assertArrayEquals(read(file.getPath()), read(BANK.kept(id).getPath()));
		// For an upload, the bank records the file name as the signed value; for a download, it
		// records the file id.
		assertEquals("bank-up.bin", BANK.lastSignedFileRequest);
	}

	@Test
	public void downloadFileWithSyncThroughTheRelay() throws Exception {
		// gzipped, it fills its blocks exactly
		int length = 3000;
		// Fixture seeds its random bytes with the length, so the probe and the real file match
		// byte for byte. The loop therefore finds a length whose GZIPOutputStream output fills
		// whole 1024-byte blocks, the case with no short final block.
		while (gzipLength(length) % 1024 != 0) {
			length++;
		}
		File file = file("exact.bin", length);
		String id = kept(file);
		String path = new FileService(profile()).downloadFileWithSync("exact.bin", id);
		// The synchronous download returns the unpacked file, named by id and name, in the receive
		// folder.
		assertEquals(new File(RECV, id + "_exact.bin").getAbsolutePath(), path);
		assertArrayEquals(read(file.getPath()), read(path));
	}

	@Test
	public void downloadFileThroughTheRelay() throws Exception {
		File file = file("relay-down.bin", 4000);
		String id = kept(file);
		String path = new FileService(profile()).downloadFile("relay-down.bin", id);
		// This download returns the .gz path, and the unpacked copy sits beside it.
		assertEquals(new File(RECV, id + "_relay-down.bin.gz").getAbsolutePath(), path);
		assertArrayEquals(read(file.getPath()), read(path.replaceAll("\\.gz$", "")));
	}

	@Test
	public void downloadFileFromTheBank() throws Exception {
		File file = file("bank-down.bin", 2500);
		String id = kept(file);
		String path = new FileService(profile()).downloadFile_noMBFE("bank-down.bin", id);
		assertArrayEquals(read(file.getPath()), read(path.replaceAll("\\.gz$", "")));
		assertEquals(id, BANK.lastSignedFileRequest);
	}

	@Test
	public void argumentsAreCheckedBeforeAnyConnection() throws Exception {
		CibProfile nowhere = profile();
		// Both routes point at port 1, so the codes below are expected to come from checks made
		// before any connection.
		nowhere.setProxyPort(1);
		nowhere.setBankPort(1);
		final FileService service = new FileService(nowhere);
		File file = file("args.bin", 10);
		// Empty or null ids, names and paths give B100; a missing file or a directory gives C005.
		assertCode("B100", () -> service.uploadFile("", file));
		assertCode("B100", () -> service.uploadFile_noMBFE(null, file.getPath()));
		assertCode("B100", () -> service.uploadFile_noMBFE("B001", ""));
		assertCode("B100", () -> service.downloadFileWithSync("a.txt", ""));
		assertCode("B100", () -> service.downloadFileWithSync(null, "F1"));
		assertCode("C005", () -> service.uploadFile("B001", new File(Fixture.DIR, "missing.bin")));
		assertCode("C005", () -> service.uploadFile_noMBFE("B001", Fixture.DIR.getPath()));

		CibProfile big = profile();
		big.setBlockSize(8193);
		// A block size of 8193 gives C004, and so does a start block id of 0 taken from the system
		// property.
		assertCode("C004", () -> new FileService(big).downloadFile("a.txt", "F1"));
		System.setProperty("file.transfer.startBlockId", "0");
		try {
			assertCode("C004", () -> new FileService(BANK.profile(false)).downloadFile("a.txt", "F1"));
		} finally {
			// Cleared in finally so the property cannot reach later tests.
			System.clearProperty("file.transfer.startBlockId");
		}
	}

	@Test
	public void refusalsReachTheCaller() throws Exception {
		// Bank refusals come back as C002, with the bank's message inside.
		assertFails("文件不存在", () -> new FileService(profile()).downloadFileWithSync("none.bin", "NO-SUCH-ID"));
		assertFails("文件不存在", () -> new FileService(profile()).downloadFile("none.bin", "NO-SUCH-ID"));

		String id = kept(file("bad-digest.bin", 3000));
		BANK.badDigest = true;
		try {
			assertFails("文件摘要校验不符", () -> new FileService(profile()).downloadFileWithSync("bad-digest.bin", id));
		} finally {
			// badDigest is reset in finally because every test shares BANK.
			BANK.badDigest = false;
		}

		CibProfile resume = profile();
		resume.setStartBlockId(2);
		String fresh = kept(file("resume.bin", 3000));
		// Resuming from block 2 with no partial file in the receive folder is refused.
		assertFails("断点续传的文件不存在", () -> new FileService(resume).downloadFileWithSync("resume.bin", fresh));
	}

	@Test(timeout = 30000)
	public void aResumedDownloadTakesOnlyTheMissingBlocks() throws Exception {
		File file = file("resumed.bin", 5000);
		String id = kept(file);
		// the first two 1024-byte blocks of the gzipped file arrived before the break
		GzipUtil.gzip(file.getPath());
		byte[] gz = read(file.getPath() + ".gz");
		// The first 2048 bytes of the gzipped file act as two 1024-byte blocks already received,
		// stored under the name the download writes to.
		Files.write(new File(RECV, id + "_resumed.bin.gz").toPath(), Arrays.copyOf(gz, 2048));
		CibProfile resume = profile();
		// Resuming at block 3 fetches from byte 2048 on, and the joined result must still unpack
		// to the whole file.
		resume.setStartBlockId(3);
		String path = new FileService(resume).downloadFileWithSync("resumed.bin", id);
		assertArrayEquals(read(file.getPath()), read(path));
	}

	@Test(timeout = 30000)
	public void aPeerThatClosesMidTransferFailsTheCall() throws Exception {
		try (ServerSocket peer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			new Thread(() -> {
				try (Socket s = peer.accept()) {
					// Reads the start of the upload, then half-closes so the client sees end of
					// stream, then blocks until the client closes.
					s.getInputStream().read(new byte[8192]);
					s.shutdownOutput();
					s.getInputStream().read();
				} catch (Exception ignored) {
					// the test has ended
				}
			}).start();
			CibProfile profile = profile();
			profile.setProxyPort(peer.getLocalPort());
			// The closed connection must fail the upload as C002 instead of hanging, and the
			// 30-second timeout catches a hang.
			assertFails("连接已关闭", () -> new FileService(profile).uploadFile("B001", file("cut.bin", 100)));
		}
	}

	@Test
	public void aFailedSmHandshakeFallsBackToJdkTls() throws Exception {
		CibProfile profile = profile();
		// As in the message tests, the customer certificate breaks the SM handshake, and the
		// upload must go through over JDK TLS.
		profile.setSslCertFilePath(BANK.customerCert().getPath());
		File file = file("fallback.bin", 1500);
		String id = new FileService(profile).uploadFile_noMBFE("B001", file.getPath());
		assertArrayEquals(read(file.getPath()), read(BANK.kept(id).getPath()));
	}

	/**
	 * Gives the gzip size of the same seeded bytes that Fixture.file writes for this length.
	 */
	private static int gzipLength(int length) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
			gzip.write(Files.readAllBytes(file("probe.bin", length).toPath()));
		}
		return out.size();
	}

	/**
	 * Lets the checks take lambdas that throw checked exceptions and return any value.
	 */
	interface Call {
		Object run() throws Exception;
	}

	private static void assertCode(String code, Call call) {
		try {
			call.run();
			fail("no exception, expected " + code);
		} catch (DcfirmException e) {
			assertEquals(e.getMessage(), code, e.getErrCode());
		} catch (Exception e) {
			// Any exception other than DcfirmException fails the test and keeps its cause.
			throw new AssertionError(e);
		}
	}

	private static void assertFails(String message, Call call) {
		try {
			call.run();
			fail("no exception, expected " + message);
		} catch (DcfirmException e) {
			assertEquals("C002", e.getErrCode());
			assertTrue(e.getMessage(), e.getMessage().contains(message));
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
