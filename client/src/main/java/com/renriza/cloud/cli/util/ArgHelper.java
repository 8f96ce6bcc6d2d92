/*
 * Gathers the settings for one CLI run: the core and action argument lists, their parsed command
 * lines, and key-value pairs loaded from a properties file in the config directory. Lookups check
 * the command line first and fall back to the file, where keys are tried under the current prefix
 * and then under the legacy prefix. The core and action command lines stay null until initialize
 * runs, so initialize must be called before any core or action option lookup. Translation and scan
 * command lines, together with their property and JVM-option lists, are supplied later by callers
 * and handed back as given.
 */
package com.renriza.cloud.cli.util;

import com.renriza.cloud.cli.option.CliOption;
import com.renriza.util.StringUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.stereotype.Component;

@Component
public class ArgHelper {
	
	/**
	 * Older key prefix, still read by getProperty and contains when the key under the current
	 * prefix is missing.
	 */
	@Deprecated
	public static final String LEGACY_KEY_PREFIX = "com.renriza.cloud.cli.";
	public static final String KEY_PREFIX = "com.renriza.scancentral.cli.";
	/**
	 * Name of the file looked up in the directory returned by CloudscanPathUtil.getConfigDir.
	 */
	private static final String ARG_FILENAME = "scancentral.properties";
	
	private final Log log = LogFactory.getLog(this.getClass());
	
	/**
	 * Keys are stored with their full prefix; getProperty and contains add the prefix, so callers
	 * pass only the short key.
	 */
	private final Properties properties = new Properties();
	
	private List<String> coreArgs;
	private List<String> actionArgs;
	private String action;
	private CommandLine coreCmdLine;
	private CommandLine actionCmdLine;
	
	// SCA translation options
	private CommandLine scaTransCommandline;
	/**
	 * These lists are created here and only ever appended to by the set methods, so they are never
	 * null.
	 */
	private List<String> scaTransProperties = new ArrayList<String>();
	private List<String> scaTransJvmOptions = new ArrayList<String>();
	
	// SCA scan options
	private CommandLine scaScanCommandline;
	private List<String> scaScanProperties = new ArrayList<String>();
	private List<String> scaScanJvmOptions = new ArrayList<String>();
	
	private String url;
	/**
	 * Nothing in this class derives this flag; it only stores what setDirectCtrlUrl was given.
	 */
	private boolean isDirectCtrlUrl;
	
	/**
	 * A missing file is logged at debug level only, and any other exception is logged as a
	 * warning, so a file problem never makes initialize throw.
	 */
	public void initialize(List<String> coreArgs, List<String> actionArgs, String action, CommandLine coreCmdLine, CommandLine actionCmdLine) {
		this.coreArgs = coreArgs;
		this.actionArgs = actionArgs;
		this.action = action;
		this.coreCmdLine = coreCmdLine;
		this.actionCmdLine = actionCmdLine;
		try {
			File f = new File(CloudscanPathUtil.getConfigDir(), ARG_FILENAME);
			com.renriza.util.SystemUtil.loadPropertiesFromFile(properties, f, true);
			// Reached only when loading returns normally.
			log.info(String.format("Properties are loaded from %s.", ARG_FILENAME));
		} catch (FileNotFoundException e) {
			log.debug(e.getMessage());
		} catch (Exception e) {
			log.warn("", e);
		}
	}
	
	public Properties getProperties() {
		return properties;
	}

	/**
	 * The legacy key is read only when StringUtil.isEmpty reports the current key's value as
	 * empty, and a non-empty legacy value also logs a deprecation warning. The result is trimmed,
	 * so " 8080 " comes back as "8080", and it is null when neither key exists.
	 */
	public String getProperty(String key) {
		String value = properties.getProperty(KEY_PREFIX + key);
		if ( StringUtil.isEmpty(value) ) {
			value = properties.getProperty(LEGACY_KEY_PREFIX + key);
			if ( !StringUtil.isEmpty(value) ) {
				log.warn(String.format("%s is deprecated. Use %s instead.", LEGACY_KEY_PREFIX + key, KEY_PREFIX + key));
			}
		}
		return value != null ? value.trim() : null;
	}
	
	/**
	 * Tests only whether a key exists, so a key with an empty value still counts; hasOption
	 * instead needs getProperty to return non-null.
	 */
	public boolean contains(String key) {
		return properties.containsKey(LEGACY_KEY_PREFIX + key) || properties.containsKey(KEY_PREFIX + key);
	}
	
	public String getCoreOptionValue(String opt) {
		return getOptionValue(opt, true);
	}
	
	public boolean hasCoreOption(String opt) {
		return hasOption(opt, true);
	}
	
	public String getActionOptionValue(String opt) {
		return getOptionValue(opt, false);
	}
	
	public String[] getActionOptionValues(String opt) {
		return getOptionValues(opt, false);
	}
	
	public boolean hasActionOption(String opt) {
		return hasOption(opt, false);
	}
	
	/**
	 * The command line wins: the file is read only when the chosen CommandLine lacks the option.
	 * For a flag given without an argument, commons-cli returns null here, and the file is not
	 * consulted in that case.
	 */
	public String getOptionValue(String opt, boolean isCore) {
		String value = null;
		String type = isCore ? "core" : "action";
		CommandLine cmdLine = isCore ? coreCmdLine : actionCmdLine;
		if ( cmdLine.hasOption(opt) ) {
			value = cmdLine.getOptionValue(opt);
			log.trace("Read " + type + " command line value:  " + opt + " = " + value);
		} else if ( contains(opt) ) {
			value = getProperty(opt);
			log.trace("Read " + type + " properties value:  "+opt + " = " + value);
		} else {
			log.trace("Did not detect " + type + " option:  " + opt);
		}
		return value;
	}

	/**
	 * Reads only the command line, so a multi-valued option set only in the file yields null.
	 */
	public String[] getOptionValues(String opt, boolean isCore) {
		String[] value = null;
		String type = isCore ? "core" : "action";
		CommandLine cmdLine = isCore ? coreCmdLine : actionCmdLine;
		if ( cmdLine.hasOption(opt) ) {
			value = cmdLine.getOptionValues(opt);
			log.trace("Read " + type + " command line value:  "+opt + " = " + value);
		} else {
			log.trace("Did not detect " + type + " option:  " + opt);
		}
		return value;
	}
	
	/**
	 * Follows the same precedence as getOptionValue, but tests the file through getProperty, which
	 * also falls back to the legacy prefix.
	 */
	public boolean hasOption(String opt, boolean isCore) {
		boolean hasOption = false;
		String type = isCore ? "core" : "action";
		CommandLine cmdLine = isCore ? coreCmdLine : actionCmdLine;
		if ( cmdLine.hasOption(opt) ) {
			hasOption = true;
			log.trace("Detected " + type + " option on command line:  " + opt);
		} else if ( getProperty(opt)!=null ) {
			hasOption = true;
			log.trace("Detected "+type + " option in properties:  " + opt);
		} else {
			log.trace("Did not detect " + type + " option:  " + opt);
		}
		return hasOption;
	}

	/**
	 * The short name is checked first, then the long name if one is defined; either spelling on
	 * the command line or in the file counts.
	 */
	public boolean hasActionOption(CliOption opt) {
		return hasActionOption(opt.shortName()) || (opt.longName()!=null && hasActionOption(opt.longName()));
	}

	/**
	 * Returns null when no translation command line has been set or when it lacks the option; the
	 * properties file is never consulted for these options.
	 */
	public String getScaTranslationOptionValue(String opt) {
		return hasScaTranslationOption(opt) ? scaTransCommandline.getOptionValue(opt) : null;
	}
	
	public String[] getScaTranslationOptionValues(String opt) {
		return hasScaTranslationOption(opt) ? scaTransCommandline.getOptionValues(opt) : null;
	}
	
	public boolean hasScaTranslationOption(String opt) {
		return scaTransCommandline!=null && scaTransCommandline.hasOption(opt);
	}
	
	/**
	 * Mirrors the translation lookups, using the scan command line instead.
	 */
	public String getScaScanOptionValue(String opt) {
		return hasScaScanOption(opt) ? scaScanCommandline.getOptionValue(opt) : null;
	}
	
	public String[] getScaScanOptionValues(String opt) {
		return hasScaScanOption(opt) ? scaScanCommandline.getOptionValues(opt) : null;
	}
	
	public boolean hasScaScanOption(String opt) {
		return scaScanCommandline!=null && scaScanCommandline.hasOption(opt);
	}
	
	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public boolean isDirectCtrlUrl() {
		return isDirectCtrlUrl;
	}

	public void setDirectCtrlUrl(boolean isDirectCtrlUrl) {
		this.isDirectCtrlUrl = isDirectCtrlUrl;
	}

	/**
	 * The getters return the stored references themselves, so callers that change a list change
	 * this object's state.
	 */
	public List<String> getCoreArgs() {
		return coreArgs;
	}
	public List<String> getActionArgs() {
		return actionArgs;
	}
	public String getAction() {
		return action;
	}
	public CommandLine getCoreCommandLine() {
		return coreCmdLine;
	}
	public CommandLine getActionCommandLine() {
		return actionCmdLine;
	}

	public CommandLine getScaTransCommandline() {
		return scaTransCommandline;
	}

	public void setScaTransCommandline(CommandLine scaTransCommandline) {
		this.scaTransCommandline = scaTransCommandline;
	}

	public List<String> getScaTransProperties() {
		return scaTransProperties;
	}

	/**
	 * Appends rather than replaces, so repeated calls add up; a null list makes ArrayList.addAll
	 * throw NullPointerException.
	 */
	public void setScaTransProperties(List<String> props) {
		scaTransProperties.addAll(props);
	}

	public List<String> getScaTransJvmOptions() {
		return scaTransJvmOptions;
	}

	public void setScaTransJvmOptions(List<String> options) {
		scaTransJvmOptions.addAll(options);
	}

	public CommandLine getScaScanCommandline() {
		return scaScanCommandline;
	}

	/**
	 * Replaces any scan command line set earlier; the has/get scan methods read whichever one is
	 * current.
	 */
	public void setScaScanCommandline(CommandLine scaScanCommandline) {
		this.scaScanCommandline = scaScanCommandline;
	}

	public List<String> getScaScanProperties() {
		return scaScanProperties;
	}

	public void setScaScanProperties(List<String> props) {
		scaScanProperties.addAll(props);
	}

	public List<String> getScaScanJvmOptions() {
		return scaScanJvmOptions;
	}

	public void setScaScanJvmOptions(List<String> options) {
		scaScanJvmOptions.addAll(options);
	}

}
