/*
 * Reads a whole WAV stream into memory and walks its RIFF chunks from offset 12. It keeps the
 * sample rate from a "fmt " chunk that declares PCM, mono and 16 bits, and copies out the "data"
 * chunk. A bad header, a truncated chunk, a wrong format, or audio that is missing, empty, odd in
 * length or below 8000 Hz raises IOException.
 */
package club.galtebex.clicker;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public final class WavData {
	public final byte[] pcm;
	public final int sampleRate;

	private WavData(byte[] pcm, int sampleRate) {
		this.pcm = pcm;
		this.sampleRate = sampleRate;
	}

	private static int readU16(byte[] bytes, int offset) {
		// Little-endian: the bytes 0x44, 0xAC give 0xAC44, which is 44100.
		return (bytes[offset] & 255) | ((bytes[offset + 1] & 255) << 8);
	}

	private static int readI32(byte[] bytes, int offset) {
		// A size of 2^31 or more comes out negative; the size < 0 check rejects it.
		return readU16(bytes, offset) | (readU16(bytes, offset + 2) << 16);
	}

	private static boolean tag(byte[] bytes, int offset, String value) {
		// Compares raw bytes with chars, so only ASCII tags can match.
		for (int i = 0; i < 4; i++) if (bytes[offset + i] != value.charAt(i)) return false;
		return true;
	}

	public static WavData read(InputStream input) throws IOException {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int count; (count = input.read(buffer)) != -1; ) output.write(buffer, 0, count);
		byte[] bytes = output.toByteArray();
		// 44 bytes is the smallest canonical header, a RIFF/WAVE header plus fmt and data chunk
		// headers.
		if (bytes.length < 44 || !tag(bytes, 0, "RIFF") || !tag(bytes, 8, "WAVE"))
			throw new IOException("Invalid WAV");
		int sampleRate = 0;
		byte[] pcm = null;
		for (int offset = 12; offset + 8 <= bytes.length; ) {
			int size = readI32(bytes, offset + 4);
			int dataOffset = offset + 8;
			// The long cast stops dataOffset + size from overflowing int.
			if (size < 0 || dataOffset + (long) size > bytes.length)
				throw new IOException("Truncated WAV");
			if (tag(bytes, offset, "fmt ")) {
				// Within fmt, the format code is at +0 (1 means PCM), channels at +2 and bits per
				// sample at +14.
				if (size < 16 || readU16(bytes, dataOffset) != 1 ||
						readU16(bytes, dataOffset + 2) != 1 ||
						readU16(bytes, dataOffset + 14) != 16)
					throw new IOException("Expected mono PCM16");
				sampleRate = readI32(bytes, dataOffset + 4);
			} else if (tag(bytes, offset, "data"))
				pcm = Arrays.copyOfRange(bytes, dataOffset, dataOffset + size);
			// chunks with an odd size are followed by one pad byte
			offset = dataOffset + size + (size & 1);
		}
		// An odd byte count would split a 16-bit sample.
		if (sampleRate < 8000 || pcm == null || pcm.length == 0 || (pcm.length & 1) != 0)
			throw new IOException("Missing audio");
		return new WavData(pcm, sampleRate);
	}
}
