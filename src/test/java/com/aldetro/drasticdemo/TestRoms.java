package com.aldetro.drasticdemo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Made-up test data: cartridge images with a valid header and banner, a zip holding one, junk. */
public final class TestRoms {
	/** Palette index of the icon's pixels (all of them) and that colour as BGR555: pure red. */
	public static final int ICON_INDEX = 1, ICON_BGR555 = 0x001F;

	private TestRoms() {}

	/** A cartridge image whose banner has the given English title; secure area absent (type 3). */
	public static File nds(File dir, String name, String title) throws IOException {
		return write(new File(dir, name), image(title, false));
	}

	/** A cartridge image whose secure area is still encrypted (type 2). */
	public static File encryptedNds(File dir, String name, String title) throws IOException {
		return write(new File(dir, name), image(title, true));
	}

	/** A zip that stores one cartridge image, uncompressed, as {@code inner}. */
	public static File zip(File dir, String name, String inner, String title) throws IOException {
		byte[] rom = image(title, false);
		File f = new File(dir, name);
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(f))) {
			ZipEntry e = new ZipEntry(inner);
			CRC32 crc = new CRC32();
			crc.update(rom);
			// A STORED entry needs its size and CRC before putNextEntry, or ZipOutputStream throws
			// ZipException.
			e.setMethod(ZipEntry.STORED);
			e.setSize(rom.length);
			e.setCrc(crc.getValue());
			zip.putNextEntry(e);
			zip.write(rom);
			zip.closeEntry();
		}
		return f;
	}

	/** A plain text file under a ROM's name. */
	public static File junk(File dir, String name) throws IOException {
		return write(new File(dir, name), "not a game\n".getBytes(StandardCharsets.US_ASCII));
	}

	private static byte[] image(String title, boolean encrypted) {
		// 0x4800 bytes covers the header, the banner at 0x1000 and the 0x4000 secure area.
		byte[] b = new byte[0x4800];
		System.arraycopy("TESTGAME".getBytes(StandardCharsets.US_ASCII), 0, b, 0, 8);
		if (encrypted) {
			// The word at 0x20 points the code at 0x4000, and nonzero bytes there (0x5A to 0x61)
			// mark it encrypted. Otherwise it points at 0x200.
			putInt(b, 0x20, 0x4000);
			for (int i = 0x4000; i < 0x4008; i++) b[i] = (byte) (0x5A + i);
		} else {
			putInt(b, 0x20, 0x200);
		}
		int banner = 0x1000;
		putInt(b, 0x68, banner);
		// Each byte holds two 4-bit pixels, so 0x11 sets both to index 1: 512 bytes × 2 = 1024
		// pixels, the whole 32x32 icon.
		for (int i = 0; i < 512; i++) b[banner + 0x20 + i] = (byte) (ICON_INDEX * 0x11);
		// The palette starts at banner + 0x220 with 2 bytes per entry, so entry 1 is at bytes 2-3,
		// low byte first.
		b[banner + 0x220 + 2] = (byte) ICON_BGR555;
		b[banner + 0x220 + 3] = (byte) (ICON_BGR555 >> 8);
		byte[] t = title.getBytes(StandardCharsets.UTF_16LE);
		// The same title goes into six 0x100-byte language slots and is cut at 128 UTF-16
		// characters.
		for (int lang = 0; lang < 6; lang++)
			System.arraycopy(t, 0, b, banner + 0x240 + 0x100 * lang, Math.min(t.length, 0x100));
		// This is a CRC-16 (reflected poly 0xA001, start 0xFFFF) over header bytes 0 to 0x15D,
		// stored low byte first at 0x15E. Any header change must come before it.
		int crc = 0xFFFF;
		for (int i = 0; i < 0x15E; i++) {
			crc ^= b[i] & 0xFF;
			for (int k = 0; k < 8; k++) crc = (crc >> 1) ^ ((crc & 1) != 0 ? 0xA001 : 0);
		}
		b[0x15E] = (byte) crc;
		b[0x15F] = (byte) (crc >> 8);
		return b;
	}

	private static void putInt(byte[] b, int at, int v) {
		// The value is written little-endian, lowest byte first.
		for (int i = 0; i < 4; i++) b[at + i] = (byte) (v >> (8 * i));
	}

	private static File write(File f, byte[] data) throws IOException {
		Files.write(f.toPath(), data);
		return f;
	}
}
