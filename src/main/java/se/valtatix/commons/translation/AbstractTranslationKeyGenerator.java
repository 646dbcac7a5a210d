/*
 * Generates a Java source file from the keys of a properties bundle. generateJavaSource opens a
 * single ISO-8859-1 writer and calls printHeader, printBody and printFooter on it in that order,
 * then closes it. printBody reads the bundle as UTF-8 and hands each key to the subclass's
 * printTranslation. Subclasses supply the header and the output for each key, while the shared
 * footer adds a private constructor and the closing brace.
 */
package se.valtatix.commons.translation;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;

import se.valtatix.commons.exceptions.TranslationException;

/**
 * Base class for generators of Java classes holding the keys of a translation bundle.
 * 
 */
abstract class AbstractTranslationKeyGenerator {
	/**
	 * The name of javaFile must contain a dot, because the class name is cut from the text before
	 * the first dot.
	 */
	protected void generateJavaSource(String bundleFile, String bundleName, String javaFile, String javaPackage) throws IOException {
		File file = new File(javaFile);
		if (!file.getParentFile().exists()) {
			if (!file.getParentFile().mkdirs()) {
				throw new TranslationException("The folder '" + file.getParent() + "' could not be crated");
			}
		}
		String fileName = file.getName();
		// For example, "Keys.java" gives "Keys" and "My.Keys.java" gives "My".
		final String javaClassName = fileName.substring(0, fileName.indexOf("."));
		BufferedLineWriter sink = new BufferedLineWriter(new FileOutputStream(file));
		// The order is fixed because the header opens the class body and the footer closes it. The
		// finally block closes the writer even when a bundle line throws, so the file may be left
		// half written.
		try {
			printHeader(sink, javaPackage, javaClassName, bundleName);
			printBody(sink, bundleFile);
			printFooter(sink, javaClassName);
		} finally {
			sink.close();
		}
	}

	private void printBody(BufferedLineWriter sink, String bundleFile) throws IOException {
		// The bundle is decoded as UTF-8, while the generated source is encoded as ISO-8859-1 by
		// BufferedLineWriter.
		BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(new File(bundleFile)), "utf-8"));
		try {
			String line = reader.readLine();
			while (line != null) {
				printTranslationLine(sink, line);
				line = reader.readLine();
			}
		} finally {
			reader.close();
		}
	}

	private void printTranslationLine(BufferedLineWriter sink, String rawLine) throws IOException {
		String line = rawLine.trim();
		// Blank lines and lines starting with '#' produce no output.
		if (line.isEmpty() || line.startsWith("#")) {
			return;
		}
		// The limit of 2 keeps any later '=' in the value, so "a=b=c" gives the key "a". A line
		// with no '=' at all throws.
		String[] parts = line.split("=", 2);
		if (parts.length != 2) {
			throw new TranslationException("Illegal translation property line: " + line);
		}
		String key = parts[0].trim();
		printTranslation(sink, key);
	}

	/**
	 * The private constructor stops the generated key class from being instantiated.
	 */
	protected void printFooter(BufferedLineWriter sink, String javaClassName) throws IOException {
		sink.newLine();
		sink.writeLine("\tprivate " + javaClassName + "() {");
		sink.writeLine("\t}");
		sink.newLine();
		sink.writeLine("}");
	}

	protected abstract void printHeader(BufferedLineWriter sink, String javaPackage, String javaClassName, String bundleName)
			throws IOException;

	protected abstract void printTranslation(BufferedLineWriter sink, String key) throws IOException;

	/**
	 * Buffered writer using the 'iso-8859-1' charset.
	 */
	static class BufferedLineWriter extends BufferedWriter {
		public BufferedLineWriter(final OutputStream sink) throws UnsupportedEncodingException {
			// OutputStreamWriter replaces characters that ISO-8859-1 cannot represent with '?'.
			super(new OutputStreamWriter(sink, "iso-8859-1"));
		}

		public void writeLine(String s) throws IOException {
			super.write(s);
			super.newLine();
		}
	}
}
