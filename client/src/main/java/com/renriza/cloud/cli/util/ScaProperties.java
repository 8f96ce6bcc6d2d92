/*
 * Holds property key strings as constants with no logic: license-service (lim) keys, the standard
 * JVM JMX remote-management keys, and keys for rules, filter and project-template files.
 */
package com.renriza.cloud.cli.util;

/**
 * Three of these keys trigger masking in OptionUtil.sanitizeSensitiveCmdOption. ScaArgParser lists
 * several of the same keys as literals, so renaming one here does not change those lists.
 */
public class ScaProperties {

	/**
	 * As -D tokens for ScaArgParser, this key and the pool-name, proxy URL, user and password keys
	 * below match its ignore list and are dropped with a notice.
	 */
	public static final String LIM_URL = "com.renriza.sca.lim.Url";

	public static final String LIM_POOL_NAME = "com.renriza.sca.lim.PoolName";

	/**
	 * This key is on neither ScaArgParser list, so a -D token with it passes through as an
	 * accepted property.
	 */
	public static final String LIM_PLAINTEXT_POOL_PASSWORD = "com.renriza.sca.lim.PlaintextPoolPassword";

	public static final String LIM_PROXY_URL = "com.renriza.sca.lim.ProxyUrl";

	public static final String LIM_PROXY_USER = "com.renriza.sca.lim.ProxyUsername";

	public static final String LIM_PROXY_PASSWORD = "com.renriza.sca.lim.ProxyPassword";

	public static final String LIM_WAIT_FOR_INITIAL_LICENSE = "com.renriza.sca.lim.WaitForInitialLicense";

	/**
	 * The JVM reads these standard JMX remote-management settings as system properties.
	 */
	public static final String JMX_PASSWORD_FILE = "com.sun.management.jmxremote.password.file";

	public static final String JMX_ACCESS_FILE = "com.sun.management.jmxremote.access.file";

	public static final String JMX_AUTHENTICATE_FLAG = "com.sun.management.jmxremote.authenticate";

	public static final String JMX_SSL_FLAG = "com.sun.management.jmxremote.ssl";

	public static final String JMX_PORT = "com.sun.management.jmxremote.port";

	public static final String JMX_HOST = "com.sun.management.jmxremote.host";

	/**
	 * ScaArgParser lists none of these three keys, so -D tokens with them are kept.
	 */
	public static final String RULES = "com.renriza.sca.RulesFile";

	public static final String FILTER = "com.renriza.sca.FilterFile";

	public static final String PROJECT_TEMPLATE = "com.renriza.sca.ProjectTemplate";
}
