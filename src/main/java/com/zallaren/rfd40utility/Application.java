/*
 * Configures a handheld RFID reader over a USB serial link from an interactive console session.
 * main finds the first serial port whose serial number contains a target marker, then either loads
 * key=value settings from a local file or prompts for them and writes them back. After a final
 * confirmation it opens the port twice in turn, first to send MQTT endpoint commands and then
 * Wi-Fi commands, each as a text line ending in CRLF. One static Scanner on standard input serves
 * every prompt, and each phase closes the port in a finally block.
 */
package com.zallaren.rfd40utility;

import com.fazecast.jSerialComm.SerialPort;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Scanner;

public class Application {
	private static final String CONFIG_FILE = "handheldrfid.conf";
	/**
	 * ANSI escape sequences; each colored message ends with RESET so later output returns to the
	 * terminal's default color.
	 */
	private static final String RESET = "\u001B[0m";
	private static final String GREEN = "\u001B[32m";
	private static final String RED = "\u001B[31m";
	private static final String YELLOW = "\u001B[33m";
	private static final String CYAN = "\u001B[36m";
	private static final String BLUE = "\u001B[34m";
	/**
	 * Every prompt reads through this single Scanner; separate Scanners on System.in could each
	 * buffer input meant for the other.
	 */
	private static final Scanner scanner = new Scanner(System.in);

	public static void main(String[] args) {
		LinkedHashMap<String, String> config = new LinkedHashMap<>();
		String portName = null;

		try {
			SerialPort[] ports = SerialPort.getCommPorts();
			String targetPID = "MI_00";

			// The loop stops at the first match, so with several matching ports only the one
			// listed first by getCommPorts is used.
			for (SerialPort port : ports) {
				String serialNumber = port.getSerialNumber();
				if (serialNumber != null && serialNumber.contains(targetPID)) {
					System.out.println(GREEN + "Device is Connected to port: " + port.getSystemPortName() + RESET);
					portName = port.getSystemPortName();
					break;
				}
			}

			// Without a matching port the method returns before the config file is read or
			// written.
			if (portName == null) {
				System.out.println(RED + "Please make sure the device is connected via USB" + RESET);
				return;
			}

			File file = new File(CONFIG_FILE);
			if (file.exists()) {
				// Read existing configuration
				try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
					String line;
					while ((line = reader.readLine()) != null) {
						// The limit of 2 keeps any '=' inside the value, so "Wi-Fi password=a=b"
						// yields key "Wi-Fi password" and value "a=b"; lines with no '=' are
						// skipped.
						String[] parts = line.split("=", 2);
						if (parts.length == 2) {
							config.put(parts[0].trim(), parts[1].trim());
						}
					}
				}
				System.out.println(GREEN + "\nConfiguration found:\n" + RESET);
				config.forEach((key, value) -> System.out.println(CYAN + key + ": " + value + RESET));

				// Ask user if they want to use the existing configuration
				System.out.print(YELLOW + "\nDo you want to use the existing configuration? (yes/no): " + RESET);
				// Any answer other than yes, in any letter case, leads to editing the values; this
				// includes an empty line.
				if (!getUserInput().equalsIgnoreCase("yes")) {
					System.out.println(GREEN + "\nModify the following configuration. Press Enter to keep the existing value:" + RESET);
					// The returned map holds only the six keys prompted for, so any other keys
					// read from the file are dropped when it is saved.
					config = getUserInputs(config, true);
					saveConfigToFile(config);
				}
			} else {
				System.out.println(RED + "\nNo configuration file found. Creating a new one." + RESET);
				config = getUserInputs(config, false);
				saveConfigToFile(config);
			}

			System.out.println(GREEN + "\nFinal Configuration:" + RESET);
			config.forEach((key, value) -> System.out.println(CYAN + key + ": " + RESET + value));

			System.out.print(YELLOW + "Do you want to continue? (yes/no): " + RESET);
			// Declining exits before either configuration phase opens the port, so the device
			// receives no commands.
			if (!getUserInput().equalsIgnoreCase("yes")) {
				System.out.println(RED + "Exiting the program as per user request." + RESET);
				System.exit(0);
			}

			// Proceed with MQTT and Wi-Fi configuration
			configureMQTT(portName, config);
			// configureMQTT catches its own exceptions, so the Wi-Fi phase still runs after an
			// endpoint failure.
			configureWiFi(portName, config);

		} catch (Exception e) {
			System.out.println(RED + "Error: " + e.getMessage() + RESET);
			e.printStackTrace();
		}
	}

	/**
	 * Builds a new map from console answers and uses the value in existingConfig as the default
	 * whenever a line is left blank. The URL and port prompts repeat until the value passes their
	 * checks. The other four fields take any text, including blank when no default exists.
	 */
	private static LinkedHashMap<String, String> getUserInputs(LinkedHashMap<String, String> existingConfig, boolean isModify) {
		LinkedHashMap<String, String> config = new LinkedHashMap<>();


		while (true) {
			String existingBrokerUrl = existingConfig.getOrDefault("RFID broker URL", "");
			System.out.print(YELLOW + "Enter RFID broker URL" + (existingBrokerUrl.isEmpty() ? ": " : " [" + existingBrokerUrl + "]: ") + RESET);
			String brokerUrl = scanner.nextLine().trim();
			if (brokerUrl.isEmpty()) brokerUrl = existingBrokerUrl;

			if (!brokerUrl.contains("http://") && !brokerUrl.contains("https://") && 
				!brokerUrl.contains("mqtt://") && !brokerUrl.contains("mqtts://")) {
				config.put("RFID broker URL", brokerUrl);
				break;
			}
			System.out.println(RED + "Invalid URL format. Please try again." + RESET);
		}

		// Check that the port is a numeric value between 1 and 65535
		while (true) {
			String existingBrokerPort = existingConfig.getOrDefault("Broker port", "");
			System.out.print(YELLOW + "Enter broker port" + (existingBrokerPort.isEmpty() ? ": " : " [" + existingBrokerPort + "]: ") + RESET);
			String brokerPort = scanner.nextLine().trim();
			if (brokerPort.isEmpty()) brokerPort = existingBrokerPort;

			try {
				// A blank entry with no stored port parses "" and throws, which re-prompts; with a
				// stored 1883, a blank line keeps 1883.
				int port = Integer.parseInt(brokerPort);
				if (port >= 1 && port <= 65535) {
					config.put("Broker port", brokerPort);
					break;
				} else {
					System.out.println(RED + "Port number must be between 1 and 65535. Please try again." + RESET);
				}
			} catch (NumberFormatException e) {
				System.out.println(RED + "Invalid port number. Please enter a numeric value." + RESET);
			}
		}

		// Collect additional information
		String existingAccountId = existingConfig.getOrDefault("Account ID", "");
		System.out.print(YELLOW + "Enter account ID" + (existingAccountId.isEmpty() ? ": " : " [" + existingAccountId + "]: ") + RESET);
		String accountId = scanner.nextLine().trim();
		config.put("Account ID", accountId.isEmpty() ? existingAccountId : accountId);

		String existingGatewayPassword = existingConfig.getOrDefault("Gateway password", "");
		System.out.print(YELLOW + "Enter gateway password" + (existingGatewayPassword.isEmpty() ? ": " : " [" + existingGatewayPassword + "]: ") + RESET);
		String gatewayPassword = scanner.nextLine().trim();
		config.put("Gateway password", gatewayPassword.isEmpty() ? existingGatewayPassword : gatewayPassword);

		String existingWifiSSID = existingConfig.getOrDefault("Wi-Fi SSID", "");
		System.out.print(YELLOW + "Enter Wi-Fi SSID" + (existingWifiSSID.isEmpty() ? ": " : " [" + existingWifiSSID + "]: ") + RESET);
		String wifiSSID = scanner.nextLine().trim();
		config.put("Wi-Fi SSID", wifiSSID.isEmpty() ? existingWifiSSID : wifiSSID);

		String existingWifiPassword = existingConfig.getOrDefault("Wi-Fi password", "");
		System.out.print(YELLOW + "Enter Wi-Fi password" + (existingWifiPassword.isEmpty() ? ": " : " [" + existingWifiPassword + "]: ") + RESET);
		String wifiPassword = scanner.nextLine().trim();
		config.put("Wi-Fi password", wifiPassword.isEmpty() ? existingWifiPassword : wifiPassword);

		return config;
	}


	/**
	 * Overwrites the file with one key=value line per entry, in the map's insertion order, which
	 * is the format main reads back.
	 */
	private static void saveConfigToFile(LinkedHashMap<String, String> config) throws IOException {
		try (PrintWriter writer = new PrintWriter(new FileWriter(CONFIG_FILE))) {
			for (Map.Entry<String, String> entry : config.entrySet()) {
				writer.println(entry.getKey() + "=" + entry.getValue());
			}
		}
	}

	/**
	 * Sets 9600 baud, 8 data bits, no parity and one stop bit; both phases call this before
	 * openPort.
	 */
	private static void configurePort(SerialPort comPort) {
		comPort.setBaudRate(9600);
		comPort.setNumDataBits(8);
		comPort.setNumStopBits(SerialPort.ONE_STOP_BIT);
		comPort.setParity(SerialPort.NO_PARITY);
		// Reads block for up to 3000 ms, which bounds how long sendCommandWifi waits for a reply.
		comPort.setComPortTimeouts(SerialPort.TIMEOUT_READ_BLOCKING, 3000, 0);
	}

	private static void configureMQTT(String portName, LinkedHashMap<String, String> config) {
		SerialPort comPort = null;
		try {
			comPort = SerialPort.getCommPort(portName);
			configurePort(comPort);

			if (comPort.openPort()) {
				System.out.println(GREEN + "\nPlease wait. Establishing connection with the device for configuring endpoint" + RESET);

				// sendCommand writes and then waits a fixed 3 seconds without reading any reply.
				sendCommand(comPort, "connect\r\n");

				String brokerUrl = config.get("RFID broker URL");
				String port = config.get("Broker port");
				String username = config.get("Account ID");
				String password = config.get("Gateway password");

				// Username and password are quoted when they are empty or contain spaces, while
				// the URL and port are inserted unquoted. The endpoint name MDM01 is the same name
				// the activation command uses below.
				String addEPCommand = String.format(
					"epcf .op new .epname MDM01 .type mdm .protocol 0 .tenantid 1234 .url %s .port %s " +
					".hostvfy 1 .enbatstevt .enfwupevt .username %s .password %s\r\n", 
					brokerUrl, port, quoteIfNeeded(username), quoteIfNeeded(password)
					);

				sendCommand(comPort, addEPCommand);
				System.out.println(BLUE + "\nEndpoint Configured");
				// The order is add, save, then activate, and activation names the endpoint added
				// here.
				sendCommand(comPort, "epcf .op save\r\n");
				System.out.println(BLUE + "\nEndpoint saved");
				sendCommand(comPort, "iotconfig .activemgmtep MDM01\r\n");
				System.out.println(BLUE + "\nEndpoint Activated");
			} else {
				System.out.println(RED + "Failed to open port." + RESET);
			}
		} catch (Exception e) {
			System.out.println(RED + "Error: " + e.getMessage() + RESET);
			e.printStackTrace();
		} finally {
			if (comPort != null && comPort.isOpen()) {
				comPort.closePort();
			}
		}
	}

	/**
	 * Sends a disconnect, adds the network, marks it preferred, saves, then connects, using the
	 * same SSID throughout. Although it declares Exception, it catches every exception itself and
	 * closes an open port in finally.
	 */
	private static void configureWiFi(String portName, LinkedHashMap<String, String> config) throws Exception {
		SerialPort comPort = null;
		try {
			comPort = SerialPort.getCommPort(portName);
			configurePort(comPort);

			if (comPort.openPort()) {
				System.out.println(GREEN + "\nEstablishing connection with the device for configuring Wi-Fi" + RESET);
				sendCommand(comPort, "connect\r\n");

				String ssid = config.get("Wi-Fi SSID");
				String wifiPassword = config.get("Wi-Fi password");

                // Disconnect any existing active Wi-Fi connection
                sendCommand(comPort, "wpaconfig .o disconnect\r\n");

				// Adding Wi-Fi configuration command with formatted SSID and password
				String addWifiCommand = String.format("wpaconfig .option add .ssid %s .password %s\r\n", 
																quoteIfNeeded(ssid), quoteIfNeeded(wifiPassword));
				// Unlike the endpoint phase, these calls read one reply chunk before the fixed
				// pause, so each one can take about six seconds when the device stays silent.
				sendCommandWifi(comPort, addWifiCommand);
				System.out.println(BLUE + "\nWi-Fi Configured");

				String setPreferredWifiCommand = String.format("wpaconfig .option prefssid .ssid %s\r\n", quoteIfNeeded(ssid));
				sendCommandWifi(comPort, setPreferredWifiCommand);

				sendCommandWifi(comPort, "wpaconfig .option save\r\n");

				String connectWifiCommand = String.format("wpaconfig .option connect .ssid %s\r\n", quoteIfNeeded(ssid));
				// A "Password invalid" reply to any of these four commands ends the program inside
				// sendCommandWifi.
				sendCommandWifi(comPort, connectWifiCommand);
			} else {
				System.out.println(RED + "Failed to open port." + RESET);
			}
		} catch (Exception e) {
			System.out.println(RED + "Error: " + e.getMessage() + RESET);
			e.printStackTrace();
		} finally {
			if (comPort != null && comPort.isOpen()) {
				comPort.closePort();
				System.out.println(GREEN + "Port closed." + RESET);
			}
		}
	}

	/**
	 * Only values that are empty or contain a space are wrapped in quotes. Any other value is passed
	 * unchanged.
	 */
	private static String quoteIfNeeded(String value) {
        // Check if the value is empty or contains spaces, and if so, wrap it in quotes
        if (value.isEmpty() || value.contains(" ")) {
            // Example: My Net is sent as "My Net" and an empty value as "", while abc stays abc. A
            // null value would throw here.
            return "\"" + value + "\"";
        } else {
            return value;
        }
    }
    
	private static void sendCommand(SerialPort comPort, String command) throws Exception {
		try {
			// getBytes encodes the command with the platform default charset.
			comPort.getOutputStream().write(command.getBytes());
			comPort.getOutputStream().flush();
			// The fixed 3-second pause gives the device time to process a command before the next
			// one is written.
			Thread.sleep(3000);		
		} catch (Exception e) {
			System.out.println(RED + "Error while sending command: " + e.getMessage() + RESET);
			e.printStackTrace();
			// Rethrowing lets the calling phase's catch print a second error and skip its
			// remaining commands.
			throw e;
		}
	}

	private static void sendCommandWifi(SerialPort comPort, String command) throws Exception {
		try {
			comPort.getOutputStream().write(command.getBytes());
			comPort.getOutputStream().flush();
			byte[] buffer = new byte[1024];
			// Only one read is made, returning up to 1024 bytes or nothing after the 3000 ms
			// timeout, so a reply split across chunks may be only partly checked.
			int bytesRead = comPort.getInputStream().read(buffer);
			if (bytesRead > 0) {
				String response = new String(buffer, 0, bytesRead);
				if (response.contains("Password invalid")) {
					System.out.println(RED + "Unable to connect to Wi-Fi, please check your Wi-Fi Password" + RESET);
					// System.exit stops the process here, so the remaining commands and the
					// finally block that closes the port do not run.
					System.exit(0);
				}
			}
			Thread.sleep(3000);
		} catch (Exception e) {
			System.out.println(RED + "Error while sending command: " + e.getMessage() + RESET);
			e.printStackTrace();
			throw e;
		}
	}

	private static String getUserInput() {
		// Trimming lets a reply such as " yes " still match.
		return scanner.nextLine().trim();
	}
}
