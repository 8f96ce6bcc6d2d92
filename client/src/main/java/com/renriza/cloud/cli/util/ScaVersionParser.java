package com.renriza.cloud.cli.util;

import java.io.IOException;
import java.io.Reader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;

/**
 * Reads the analyzer version from the output of "sourceanalyzer -version": the first dotted number
 * in it, e.g. "24.4.0.0100". MobileBuildSessionInfo reads the same string from an MBS.
 */
public class ScaVersionParser {

	private static final Pattern VERSION = Pattern.compile("\\d+(\\.\\d+)+");

	/**
	 * Returns null when the output holds no version.
	 */
	public String parse(Reader in) throws IOException {
		Matcher matcher = VERSION.matcher(IOUtils.toString(in));
		return matcher.find() ? matcher.group() : null;
	}
}
