#!/usr/bin/env python3
"""Stand-in for the handheld RFID reader on USB serial; no reader is attached to these machines.

Usage (as root): python3 stubs/rfid_reader.py COMMAND [ARG...]

It opens a pseudo-terminal, links /dev/ttyRFID0 to its slave side and runs COMMAND in a mount
namespace of its own, where /sys/class/tty holds one entry, ttyRFID0, whose serial number contains
MI_00, so that jSerialComm lists it as the reader. Meanwhile it acts as the reader on the master
side: every line received is printed on standard error, and answered with "Password invalid" when
a "wpaconfig .option add" carries a password that can't be a WPA2 passphrase (8 to 63 characters),
and with "OK" otherwise. It exits with COMMAND's status.
"""
import os
import re
import subprocess
import sys
import tempfile
import threading
import tty

PORT_NAME = "ttyRFID0"
PORT_LINK = "/dev/" + PORT_NAME
SERIAL_NUMBER = "RFID_READER_MI_00"


def answer(line):
	# A quoted value such as .ssid "My Home" is one value.
	words = [word.strip('"') for word in re.findall(r'"[^"]*"|\S+', line)]
	if words[:3] == ["wpaconfig", ".option", "add"] and ".password" in words:
		index = words.index(".password") + 1
		password = words[index] if index < len(words) else ""
		if not 8 <= len(password) <= 63:
			return "Password invalid"
	return "OK"


def act_as_reader(master):
	pending = b""
	while True:
		try:
			data = os.read(master, 1024)
		except OSError:
			return
		if not data:
			return
		pending += data
		while b"\n" in pending:
			raw, pending = pending.split(b"\n", 1)
			line = raw.decode(errors="replace").strip()
			print("[reader] received: " + line, file=sys.stderr, flush=True)
			os.write(master, (answer(line) + "\r\n").encode())


def write_sysfs_entry(root):
	# jSerialComm lists an entry with a device/driver directory and the files dev and uevent; the
	# port's path comes from DEVNAME, and the serial number from the file device/../serial.
	entry = os.path.join(root, PORT_NAME)
	os.makedirs(os.path.join(entry, "device", "driver"))
	files = {"dev": "188:0\n", "uevent": "MAJOR=188\nMINOR=0\nDEVNAME=" + PORT_NAME + "\n", "serial": SERIAL_NUMBER + "\n"}
	for name, text in files.items():
		with open(os.path.join(entry, name), "w") as file:
			file.write(text)


def main():
	if len(sys.argv) < 2:
		sys.exit(__doc__)
	master, slave = os.openpty()
	# The slave side stays open for the whole run, so the program may close and reopen the port.
	tty.setraw(slave)
	if os.path.lexists(PORT_LINK):
		os.unlink(PORT_LINK)
	os.symlink(os.ttyname(slave), PORT_LINK)
	threading.Thread(target=act_as_reader, args=(master,), daemon=True).start()
	try:
		with tempfile.TemporaryDirectory() as root:
			write_sysfs_entry(root)
			script = 'mount --bind "$0" /sys/class/tty && exec "$@"'
			status = subprocess.call(["unshare", "-m", "sh", "-c", script, root] + sys.argv[1:])
	finally:
		os.unlink(PORT_LINK)
	sys.exit(status)


if __name__ == "__main__":
	main()
