/*
 * Command-line tool that replaces one named token in a template file with the text of a fragment
 * file. main parses four -key=value arguments into fields, and perform reads both files, maps the
 * token name to the fragment text, and merges them through VelocityTemplateFromStringManager. The
 * result is written to the output file, which FileWriter creates or truncates.
 */
package belroria.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.HashMap;
import java.util.Map;

/**
 * Given a template file, replace a part, using a fragment file. Output results
 * to output file.
 * 
 * 
 */
public class VelocityTemplateFromStringProcessor {

	private String templateFilePath;
	private String outputFilePath;
	private String fragmentFilePath;
	private String tokenName;
	
	private static String newLine = System.getProperty("line.separator");

	/**
	 * Unknown arguments are ignored, and a repeated key overwrites the earlier value.
	 */
	private void loadArgs(String[] args) throws Exception {

		for (int i = 0; i < args.length; i++) {

			// scan args looking for param values

			if (args[i].startsWith("-template.file=")) {
				// Takes the text after the first = and trims it, so " -template.file= a.vm "
				// yields a.vm.
				templateFilePath = args[i].substring(args[i].indexOf("=") + 1)
						.trim();
				System.out.println("template.file: " + templateFilePath);
			}
			if (args[i].startsWith("-token.name=")) {
				tokenName = args[i].substring(args[i].indexOf("=") + 1).trim();
				System.out.println("token.name: " + tokenName);
			}
			if (args[i].startsWith("-fragment.file=")) {
				fragmentFilePath = args[i].substring(args[i].indexOf("=") + 1)
						.trim();
				System.out.println("fragment.file: " + fragmentFilePath);
			}
			if (args[i].startsWith("-output.file=")) {
				outputFilePath = args[i].substring(args[i].indexOf("=") + 1)
						.trim();
				System.out.println("output.file: " + outputFilePath);
			}
		}

		// simple check to be sure all params supplied
		if (templateFilePath == null || tokenName == null
				|| fragmentFilePath == null || outputFilePath == null) {
			// Usage is printed before the exception, so a missing value always shows the expected
			// form.
			showUsage();
			throw new IllegalStateException(
					"one or more req'd parms is missing");
		}
	}

	/**
	 * Slurp in contents of a single file. Combine lines into text.
	 * 
	 * @param path
	 *            path of file
	 * @return contents of file
	 */
	private String loadFile(String path) throws Exception {

		StringBuilder sb = new StringBuilder(10000);
		BufferedReader br = new BufferedReader(new FileReader(path));

		String line;
		// readLine strips each line ending and the platform separator is appended instead. As a
		// result, a file without a final newline gains one, and CRLF endings become the local
		// separator.
		while ((line = br.readLine()) != null) {
			sb.append(line);
			sb.append(newLine);
		}

		br.close();

		return sb.toString();
	}

	private void perform() throws Exception {

		Map<String, String> replMap = new HashMap<String, String>(2);
		String templateText = loadFile(templateFilePath);
		String fragmentText = loadFile(fragmentFilePath);

		// The template refers to this entry as a Velocity reference named by tokenName, for
		// example $body for -token.name=body.
		replMap.put(tokenName, fragmentText);

		VelocityTemplateFromStringManager m = VelocityTemplateFromStringManager
				.getInstance();
		String output = m.processTemplate(templateText, replMap);

		BufferedWriter bw = new BufferedWriter(new FileWriter(outputFilePath));
		bw.write(output);
		bw.close();
	}

	private static void showUsage() {
		System.out.println(newLine+ "Usage:");
		System.out
				.println("java belroria.util.VelocityTemplateFromStringProcessor \\");
		System.out.println("  -token.name=<token-to-be-replaced> \\");
		System.out.println("  -template.file=<template-file-path> \\");
		System.out.println("  -output.file=<output-file-path> \\");
		System.out.println("  -fragment.file=<fragment-file-path>");
	}

	/**
	 * Called from command line
	 * 
	 * @param args
	 *            command line parameters, see showUsage() for list of required
	 *            params
	 */
	public static void main(String[] args) throws Exception {

		// With fewer than four arguments the usage text is only printed and execution continues.
		// loadArgs then prints it again and throws.
		if (args == null || args.length < 4)
			VelocityTemplateFromStringProcessor.showUsage();

		VelocityTemplateFromStringProcessor proc = new VelocityTemplateFromStringProcessor();
		try {
			proc.loadArgs(args);
			proc.perform();
		} catch (Exception e) {
			System.err.println("Exception occurred: " + e.getMessage());
			// The exception is rethrown after its message is printed, so it escapes main and the
			// JVM exits with a non-zero status.
			throw e;
		}

	}
}
