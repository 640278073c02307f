/*
 * Runs the utility end to end as a child process fed scripted answers on standard input, then
 * checks its exit status, its standard output, the configuration file left in a temporary working
 * directory, and the reader commands recovered from standard error. The run helper builds the
 * class path and command, starts the process, closes its input and waits for it to end. Each test
 * prepares or omits handheldrfid.conf before calling run. STORED supplies five keys, and each test
 * that uses it appends the Wi-Fi password line itself.
 */
package com.zallaren.rfd40utility;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fazecast.jSerialComm.SerialPort;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each test starts the program as a child process in its own working directory, with the reader's
 * stand-in from stubs/ unless it tests the absence of a reader.
 */
class ApplicationTest {
	/**
	 * Prefix that marks a command line in the standard error log; run keeps only those lines, with
	 * this prefix cut off.
	 */
	private static final String RECEIVED = "[reader] received: ";
	/**
	 * The gateway password holds an '=' and the SSID a space, so tests can check that values split
	 * at the first '=' and that the SSID is quoted in reader commands.
	 */
	private static final String STORED = "RFID broker URL=broker.example.com\nBroker port=8883\nAccount ID=acct1\n"
		+ "Gateway password=gw=pass\nWi-Fi SSID=My Home\n";

	@TempDir
	Path dir;

	@TempDir
	Path logs;

	record Run(int status, String out, List<String> received) {
	}

	private Run run(boolean withReader, String input) throws Exception {
		// Both locations go on the child's class path, so it can load the program and the serial
		// library.
		String classPath = location(Application.class) + File.pathSeparator + location(SerialPort.class);
		List<String> command = new ArrayList<>();
		if (withReader) {
			// With a reader, python3 and the script come first, so the java command that follows
			// reaches the script as arguments.
			command.addAll(List.of("python3", Path.of("stubs", "rfid_reader.py").toAbsolutePath().toString()));
		}
		// Uses the java binary of the JVM that runs the tests.
		command.addAll(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp", classPath,
			Application.class.getName()));
		Path out = logs.resolve("out.txt");
		Path err = logs.resolve("err.txt");
		// The working directory is dir, so the program reads and writes handheldrfid.conf there,
		// while its output goes to the separate logs directory.
		Process process = new ProcessBuilder(command).directory(dir.toFile())
			.redirectOutput(out.toFile()).redirectError(err.toFile()).start();
		// Closing standard input after writing gives the program end of input once the scripted
		// answers are used up.
		try (OutputStream stdin = process.getOutputStream()) {
			stdin.write(input.getBytes(StandardCharsets.UTF_8));
		}
		// Fails the test if the program is still running after 120 seconds.
		assertTrue(process.waitFor(120, TimeUnit.SECONDS), "the program did not end");
		List<String> received = new ArrayList<>();
		for (String line : Files.readAllLines(err)) {
			if (line.startsWith(RECEIVED)) {
				received.add(line.substring(RECEIVED.length()));
			}
		}
		// exitValue only answers once the process has ended, which waitFor has confirmed.
		return new Run(process.exitValue(), Files.readString(out), received);
	}

	private static String location(Class<?> type) throws Exception {
		// Going through a URI decodes escaped characters, such as spaces, in the path.
		return Path.of(type.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
	}

	private Path configFile() {
		return dir.resolve("handheldrfid.conf");
	}

	@Test
	void withoutReaderAsksForTheDeviceAndWritesNoFile() throws Exception {
		// Empty input closes standard input at once.
		Run run = run(false, "");
		assertEquals(0, run.status());
		assertTrue(run.out().contains("Please make sure the device is connected via USB"), run.out());
		assertFalse(Files.exists(configFile()));
	}

	@Test
	void firstSetupChecksUrlAndPortAndWritesSixKeysInPromptOrder() throws Exception {
		Run run = run(true, "mqtt://broker.example.com\nbroker.example.com\n\nabc\n70000\n8883\n"
			+ "acct1\ngwpass\nHome\nsecret123\nno\n");
		assertEquals(0, run.status());
		assertTrue(run.out().contains("Device is Connected to port: ttyRFID0"), run.out());
		assertTrue(run.out().contains("No configuration file found. Creating a new one."), run.out());
		// Splitting with limit -1 keeps trailing empty pieces, so n occurrences give n + 1 pieces
		// even when the message ends the output.
		assertEquals(1, run.out().split("Invalid URL format", -1).length - 1, run.out());
		assertEquals(2, run.out().split("Invalid port number. Please enter a numeric value.", -1).length - 1, run.out());
		assertTrue(run.out().contains("Port number must be between 1 and 65535."), run.out());
		assertTrue(run.out().contains("Exiting the program as per user request."), run.out());
		assertEquals(List.of(), run.received());
		assertEquals(List.of("RFID broker URL=broker.example.com", "Broker port=8883", "Account ID=acct1",
			"Gateway password=gwpass", "Wi-Fi SSID=Home", "Wi-Fi password=secret123"), Files.readAllLines(configFile()));
	}

	@Test
	void storedSetupIsShownAndEditedKeepingStoredValues() throws Exception {
		// The file mixes a comment line, a value with spaces around '=' and after it, and an
		// unknown key; the expected file shows the value trimmed and the unknown key shown but
		// dropped.
		Files.writeString(configFile(), "# no key here\n" + STORED + "Wi-Fi password = secret123 \nOld key=dropped\n");
		// After the first "no", each empty answer keeps its stored value, as the bracketed default
		// shows, and acct2 replaces the account ID.
		Run run = run(true, "no\n\n\nacct2\n\n\n\nno\n");
		assertEquals(0, run.status());
		assertTrue(run.out().contains("Configuration found"), run.out());
		assertTrue(run.out().contains("Old key: dropped"), run.out());
		assertTrue(run.out().contains("Enter gateway password [gw=pass]"), run.out());
		assertTrue(run.out().contains("Exiting the program as per user request."), run.out());
		assertEquals(List.of(), run.received());
		assertEquals(List.of("RFID broker URL=broker.example.com", "Broker port=8883", "Account ID=acct2",
			"Gateway password=gw=pass", "Wi-Fi SSID=My Home", "Wi-Fi password=secret123"), Files.readAllLines(configFile()));
	}

	@Test
	void confirmedSetupConfiguresEndpointThenWifi() throws Exception {
		Files.writeString(configFile(), STORED + "Wi-Fi password=secret123\n");
		Run run = run(true, "yes\nyes\n");
		assertEquals(0, run.status());
		// The endpoint is created, saved and activated; then, after a second connect, Wi-Fi is
		// disconnected, added, preferred, saved and connected. The SSID with a space is quoted,
		// while the password is not.
		assertEquals(List.of("connect",
			"epcf .op new .epname MDM01 .type mdm .protocol 0 .tenantid 1234 .url broker.example.com .port 8883 "
				+ ".hostvfy 1 .enbatstevt .enfwupevt .username acct1 .password gw=pass",
			"epcf .op save", "iotconfig .activemgmtep MDM01", "connect", "wpaconfig .o disconnect",
			"wpaconfig .option add .ssid \"My Home\" .password secret123", "wpaconfig .option prefssid .ssid \"My Home\"",
			"wpaconfig .option save", "wpaconfig .option connect .ssid \"My Home\""), run.received());
		assertTrue(run.out().contains("Endpoint Activated"), run.out());
		assertTrue(run.out().contains("Wi-Fi Configured"), run.out());
		assertTrue(run.out().contains("Port closed."), run.out());
	}

	@Test
	void endpointCredentialsThatAreEmptyOrHoldASpaceAreQuoted() throws Exception {
		// Replacing acct1 with nothing leaves the account ID empty, and the gateway password gains
		// a space.
		Files.writeString(configFile(), STORED.replace("acct1", "").replace("gw=pass", "gw pass") + "Wi-Fi password=secret123\n");
		Run run = run(true, "yes\nyes\n");
		// Index 1 is the command after the first connect.
		assertEquals("epcf .op new .epname MDM01 .type mdm .protocol 0 .tenantid 1234 .url broker.example.com .port 8883 "
			+ ".hostvfy 1 .enbatstevt .enfwupevt .username \"\" .password \"gw pass\"", run.received().get(1));
	}

	@Test
	void refusedWifiPasswordStopsTheWifiSetup() throws Exception {
		Files.writeString(configFile(), STORED + "Wi-Fi password=abcde\n");
		Run run = run(true, "yes\nyes\n");
		assertEquals(0, run.status());
		assertTrue(run.out().contains("Unable to connect to Wi-Fi, please check your Wi-Fi Password"), run.out());
		// The add command is the last one received, so nothing more is sent after the refusal.
		assertEquals("wpaconfig .option add .ssid \"My Home\" .password abcde", run.received().get(run.received().size() - 1));
	}
}
