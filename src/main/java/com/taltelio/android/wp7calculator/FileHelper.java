package com.taltelio.android.wp7calculator;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/** Reads and writes the app's private files. */
final class FileHelper {

	private FileHelper() { }

	static String readFile(String name, Context context) throws IOException {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (FileInputStream in = context.openFileInput(name)) {
			final byte[] buffer = new byte[4096];
			// read returns -1 at the end of the file, which ends the loop.
			for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
		}
		// Decoded once after all bytes are in, so a UTF-8 character split across two buffers stays
		// whole.
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	/** Writes the data; a failed write is dropped, and the next pause saves again. */
	static void writeFile(String name, String data, Context context) {
		// MODE_PRIVATE replaces the file's content rather than appending to it.
		try (FileOutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
			out.write(data.getBytes(StandardCharsets.UTF_8));
		} catch (IOException ignored) { }
	}
}
