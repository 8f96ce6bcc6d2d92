/*
 * Base class for the client's commands. It gives them logging, option lookup and Controller REST
 * calls. Every lookup delegates to the shared ArgHelper, so a value one command writes back
 * through a setter is seen by every later command. Controller calls prefix the path with getUrl(),
 * which is null until the URL-finding command has stored it, so that command must come earlier in
 * any chain that calls the Controller.
 */
package com.renriza.cloud.cli.command;

import com.renriza.cloud.cli.exceptions.CommandException;
import com.renriza.cloud.cli.exceptions.ControllerResponseException;
import com.renriza.cloud.cli.option.CliAction;
import com.renriza.cloud.cli.option.CliOption;
import com.renriza.cloud.cli.option.sca.ScaOption;
import com.renriza.cloud.cli.util.ArgHelper;
import com.renriza.cloud.shared.bean.AbstractResponse;
import com.renriza.cloud.shared.support.FileRequestCallback;
import com.renriza.cloud.shared.support.FileResponseExtractor;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

/**
 * Base of every command: logging, option access through ArgHelper, and the Controller calls.
 */
public abstract class AbstractCommand implements Command {

	/**
	 * Created per instance with the runtime class, so log lines name the concrete command.
	 */
	protected final Log log = LogFactory.getLog(getClass());

	/**
	 * Field injection means argHelper is still null inside a constructor and is only usable from
	 * execute onward.
	 */
	@Autowired
	protected ArgHelper argHelper;

	/**
	 * Each command instance has its own RestTemplate with default settings.
	 */
	protected RestTemplate rest = new RestTemplate();

	@Override
	public void execute() throws CommandException {
		// Subclasses call this first, so every step of a chain logs its class name at debug level.
		log.debug("Executing " + getClass().getSimpleName());
	}

	protected void throwCommandException(String message) throws CommandException {
		// Passing a null cause keeps a single place that both logs and throws.
		throwCommandException(message, null);
	}

	protected void throwCommandException(String message, Throwable cause) throws CommandException {
		// The message is logged before the throw, so a failure appears in the log even when the
		// caller only prints the message.
		log.error(message, cause);
		throw new CommandException(message, cause);
	}

	/**
	 * Calls the Controller at getUrl() + apiPath; any REST failure is kept as the cause.
	 */
	protected <T extends AbstractResponse> T callController(String apiPath, HttpMethod method, HttpEntity<?> entity,
			Class<T> responseType, Object... uriVariables) throws ControllerResponseException {
		try {
			// Returns the body only; a response without a body yields null, which callers that
			// read fields from it do not check.
			return rest.exchange(getUrl() + apiPath, method, entity, responseType, uriVariables).getBody();
		} catch (RestClientException e) {
			// The RestClientException stays as the cause, so callers can tell connection failures,
			// 404 and 401 apart by the cause's type.
			throw new ControllerResponseException(e.getMessage(), e);
		}
	}

	protected void downloadFromController(String apiPath, HttpMethod method, HttpHeaders headers, File target,
			Object... uriVariables) throws ControllerResponseException {
		try {
			// The response body is written to the target file instead of being read into memory.
			rest.execute(getUrl() + apiPath, method, new FileRequestCallback(headers), new FileResponseExtractor(target),
					uriVariables);
		} catch (RestClientException e) {
			throw new ControllerResponseException(e.getMessage(), e);
		}
	}

	protected String getUrl() {
		// Already ends with "/rest" once the URL-finding command has run, so apiPath begins after
		// that prefix.
		return argHelper.getUrl();
	}

	protected String getAction() {
		return argHelper.getAction();
	}

	protected boolean isAction(CliAction action) {
		// With no action given this compares against null and returns false.
		return action.shortName().equals(argHelper.getAction());
	}

	protected List<String> getCoreArgs() {
		return argHelper.getCoreArgs();
	}

	protected List<String> getActionArgs() {
		return argHelper.getActionArgs();
	}

	protected CommandLine getCoreCommandLine() {
		return argHelper.getCoreCommandLine();
	}

	protected CommandLine getActionCommandLine() {
		return argHelper.getActionCommandLine();
	}

	protected boolean hasCoreOption(CliOption option) {
		// Checks the short name first, then the long name only if the option defines one.
		return argHelper.hasCoreOption(option.shortName())
				|| (option.longName() != null && argHelper.hasCoreOption(option.longName()));
	}

	protected String getCoreOptionValue(CliOption option) {
		// Reads by short name when the option was given that way or has no long name; otherwise
		// reads by long name.
		return argHelper.hasCoreOption(option.shortName()) || option.longName() == null
				? argHelper.getCoreOptionValue(option.shortName()) : argHelper.getCoreOptionValue(option.longName());
	}

	protected boolean hasActionOption(CliOption option) {
		// Unlike the core variant, this passes the whole option, so ArgHelper decides which names
		// to check.
		return argHelper.hasActionOption(option);
	}

	protected String getActionOptionValue(CliOption option) {
		return argHelper.hasActionOption(option.shortName()) || option.longName() == null
				? argHelper.getActionOptionValue(option.shortName()) : argHelper.getActionOptionValue(option.longName());
	}

	protected String[] getActionOptionValues(CliOption option) {
		// Null comes back when neither name was given; the long name is tried only if one exists.
		String[] values = argHelper.getActionOptionValues(option.shortName());
		return values != null || option.longName() == null ? values : argHelper.getActionOptionValues(option.longName());
	}

	protected String getScaScanOptionValue(ScaOption option) {
		// SCA options look up the long name first, the reverse order of the CLI option lookups
		// above.
		String value = argHelper.getScaScanOptionValue(option.longName());
		return value != null || option.shortName() == null ? value : argHelper.getScaScanOptionValue(option.shortName());
	}

	protected String[] getScaScanOptionValues(ScaOption option) {
		String[] values = argHelper.getScaScanOptionValues(option.longName());
		return values != null || option.shortName() == null ? values : argHelper.getScaScanOptionValues(option.shortName());
	}

	/**
	 * Values of the -Dkey=value entries of the scan properties; never null.
	 */
	protected String[] getScaScanPropertyValues(String key) {
		List<String> values = new ArrayList<>();
		for (String property : argHelper.getScaScanProperties()) {
			// removeStart strips "-D" only when present, so both "-Dkey=v" and "key=v" entries
			// match.
			String name = StringUtils.removeStart(property, "-D");
			// The "=" in the prefix test prevents partial matches. For key "a" and entries [-Da=1,
			// a=2, -Dab=3], only the first two match, giving [1, 2].
			if (name.startsWith(key + "=")) {
				// Takes everything after the first "=", so "-Da=" gives an empty string and
				// "-Da=x=y" gives "x=y".
				values.add(name.substring(key.length() + 1));
			}
		}
		return values.toArray(new String[0]);
	}

	protected CommandLine getScaTransCommandline() {
		return argHelper.getScaTransCommandline();
	}

	protected void setScaTransCommandline(CommandLine commandLine) {
		// Written back to the shared ArgHelper, so later commands see the replaced SCA translation
		// command line.
		argHelper.setScaTransCommandline(commandLine);
	}

	protected List<String> getScaTransProperties() {
		return argHelper.getScaTransProperties();
	}

	protected void setScaTransProperties(List<String> properties) {
		argHelper.setScaTransProperties(properties);
	}

	protected List<String> getScaTransJvmOptions() {
		return argHelper.getScaTransJvmOptions();
	}

	protected void setScaTransJvmOptions(List<String> options) {
		argHelper.setScaTransJvmOptions(options);
	}

	protected CommandLine getScaScanCommandLine() {
		return argHelper.getScaScanCommandline();
	}

	protected void setScaScanCommandline(CommandLine commandLine) {
		argHelper.setScaScanCommandline(commandLine);
	}

	protected List<String> getScaScanProperties() {
		return argHelper.getScaScanProperties();
	}

	protected void setScaScanProperties(List<String> properties) {
		// Replaces the list in ArgHelper, so getScaScanPropertyValues reads the new list
		// afterwards.
		argHelper.setScaScanProperties(properties);
	}

	protected List<String> getScaScanJvmOptions() {
		return argHelper.getScaScanJvmOptions();
	}

	protected void setScaScanJvmOptions(List<String> options) {
		argHelper.setScaScanJvmOptions(options);
	}
}
