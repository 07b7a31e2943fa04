/*
 * Runs the SDK end to end against BankStandIn: a signed message post over Netty, an upload and
 * download of a small text file, then a listener that receives one pushed notice. Everything lives
 * in a fresh temp directory, and try-with-resources closes the bank.
 */
package netbank.firm;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Security;

import netbank.firm.config.Config;
import netbank.firm.handler.MessageServiceHandler;
import netbank.firm.service.FileService;
import netbank.firm.service.MessageListenService;
import netbank.firm.util.CibProfile;
import standin.BankStandIn;
import standin.GmTlsProvider;

/**
 * The README's example: the SDK's calls against the stand-in bank, each printing what came back.
 */
public class Example {

	public static void main(String[] args) throws Exception {
		File dir = Files.createTempDirectory("dcfirm-example").toFile();
		File recv = new File(dir, "recv");
		recv.mkdirs();
		Security.addProvider(new GmTlsProvider());
		try (BankStandIn bank = new BankStandIn(new File(dir, "bank"))) {
			CibProfile profile = bank.profile(false);

			String reply = new MessageServiceHandler(profile).postDataNoMBFEByNetty(
					"<FOX><SIGNONMSGSRQV1><SONRQ><USERID>demo</USERID><USERPASS>secret</USERPASS></SONRQ></SIGNONMSGSRQV1>"
							+ "<TRNUID>20261212001</TRNUID></FOX>");
			System.out.println("bank reply: " + reply);
			// lastPassword is what the bank recovered from the encrypted USERPASS, so it prints
			// the plain password.
			System.out.println("bank saw the password: " + bank.lastPassword);

			// Set before the download, which writes its files into this folder.
			System.setProperty("file.receive.path", recv.getPath());
			File file = new File(dir, "example.txt");
			Files.write(file.toPath(), "first line\nsecond line\n".getBytes(StandardCharsets.UTF_8));
			String fileId = new FileService(profile).uploadFile_noMBFE("EX01", file.getPath());
			System.out.println("uploaded file id: " + fileId);
			String path = new FileService(profile).downloadFile_noMBFE("example.txt", fileId);
			System.out.println("downloaded: " + path);
			// The download returns the .gz path, and the unpacked copy sits beside it under the
			// same name without .gz.
			File unzipped = new File(path.replaceAll("\\.gz$", ""));
			System.out.println(unzipped + " holds: " + new String(Files.readAllBytes(unzipped.toPath()), StandardCharsets.UTF_8));

			int port;
			// Binding port 0 and closing the socket at once gives a port that was free a moment
			// ago, which the listener then takes.
			try (ServerSocket free = new ServerSocket(0)) {
				port = free.getLocalPort();
			}
			System.setProperty("listen.host", "127.0.0.1");
			System.setProperty("listen.port", String.valueOf(port));
			MessageListenService listener = new MessageListenService();
			System.out.println("listening: " + listener.startListen());
			System.out.println("notice receipt: " + bank.pushNotice("127.0.0.1", port, "<NOTICE>payment 42 done</NOTICE>"));
			System.out.println("stopped: " + listener.stopListen());
		} finally {
			// Stops Config's scheduled key refresh even when a step above threw.
			Config.stopTask();
		}
	}
}
