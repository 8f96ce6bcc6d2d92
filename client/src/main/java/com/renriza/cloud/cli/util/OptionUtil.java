/*
 * Builds Apache Commons CLI option sets from CliOption or ScaOption descriptors, finds the
 * ScaOption behind a parsed Option or flag text, splits a command string into tokens, and masks
 * the values of sensitive settings.
 */
package com.renriza.cloud.cli.util;

import com.renriza.cloud.cli.option.CliOption;
import com.renriza.cloud.cli.option.sca.ScaOption;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.text.StringTokenizer;
import org.apache.commons.text.matcher.StringMatcherFactory;

public class OptionUtil {
	public static Option createOption(CliOption o) {
		Option option = new Option(o.shortName(), o.longName(), o.hasArg(), o.description());
		if (o.hasArg()) {
			option.setArgName(o.argName());
			// An argument that the descriptor marks as not required becomes optional, so the flag
			// may appear with or without a value.
			option.setOptionalArg(!o.isArgRequired());
		}
		return option;
	}
	
	public static Options createOptions(CliOption[] optionArray, boolean isHiddenAllowed) {
		Options options = new Options();
		if (optionArray != null) {
			for (CliOption o : optionArray) {
			    // Hidden descriptors are left out unless the caller allows them.
			    if (!o.isHidden() || isHiddenAllowed) {
	                options.addOption(createOption(o));   
			    }
			}
		}

		return options;
	}
	
	public static Option createOption(ScaOption o) {
		Option option = new Option(o.shortName(), o.longName(), o.hasArg(), "");
		if (o.hasArg()) {
			option.setArgName(o.argName());
			option.setOptionalArg(!o.isArgRequired());
		}
		return option;
	}
	
	public static Options createOptions(ScaOption[] optionArray) {
		Options options = new Options();
		if (optionArray != null) {
			for (ScaOption o : optionArray) {
				options.addOption(createOption(o));
			}
		}

		return options;
	}
	
	public static ScaOption findScaOption(ScaOption[] scaOptions, final Option option) {
	    return Arrays.stream(scaOptions).filter(opt -> option.getLongOpt().equals(opt.longName())).findFirst().orElse(null);
	}
	
	/**
	 * An exact match on the long form is tried first, with the short form as the fallback, so a
	 * string equal to one entry's long form wins over another entry's short form.
	 */
	public static ScaOption findScaOption(ScaOption[] scaOptions, final String option) {
	    ScaOption scaOption = Arrays.stream(scaOptions).filter(opt -> option.equals(opt.asLongString())).findFirst().orElse(null);
	    if (scaOption != null) {
	        return scaOption;
	    }
	    
	    return Arrays.stream(scaOptions).filter(opt -> option.equals(opt.asShortString())).findFirst().orElse(null);
	}
	
	public static List<String> parse(final String args) {
	    // Splits on single spaces, keeps quoted runs together and trims each token, so the input a
	    // "b c" gives the two tokens a and b c.
	    StringTokenizer tokenizer = new StringTokenizer(args)
	            .setDelimiterChar(' ')
	            .setQuoteMatcher(StringMatcherFactory.INSTANCE.quoteMatcher())
	            .setTrimmerMatcher(StringMatcherFactory.INSTANCE.trimMatcher());
	    
	    return tokenizer.getTokenList();
	}
	
	public static String sanitizeSensitiveCmdOption(String cmd) {
	    if (cmd.contains(ScaProperties.LIM_PLAINTEXT_POOL_PASSWORD) || cmd.contains(ScaProperties.JMX_PASSWORD_FILE) || cmd.contains(ScaProperties.LIM_PROXY_PASSWORD)) {
            // Everything after the first '=' is replaced, so -Dkey=secret becomes -Dkey=***; only
            // commands that contain one of the three constants are changed.
            return cmd.replaceFirst("=.*", "=***");
        } else {
            return cmd;
        }
    }
}
