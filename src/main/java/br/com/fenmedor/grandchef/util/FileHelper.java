package br.com.fenmedor.grandchef.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads SQL scripts shipped as raw resources.
 */
public class FileHelper {

	/**
	 * Splits a script into single statements: comments are dropped, statements end at ";" and
	 * empty ones are skipped. The stream is closed.
	 */
	public static String[] parseSqlFile(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			byte[] buffer = new byte[4096];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
		} finally {
			in.close();
		}
		String script = new String(out.toByteArray(), StandardCharsets.UTF_8)
				.replaceAll("(?s)/\\*.*?\\*/", "")
				.replaceAll("--[^\n]*", "");
		List<String> statements = new ArrayList<>();
		for (String statement : script.split(";")) {
			if (!statement.trim().isEmpty()) {
				statements.add(statement.trim());
			}
		}
		return statements.toArray(new String[0]);
	}
}
