/*
 * Splits an SCA argument list into JVM options, -D properties and recognised SCA options, rejects
 * unknown options and prohibited properties, and drops ignored ones with a printed and logged
 * notice. parse pulls the -X and -D tokens out of the list in place, hands the rest to a Commons
 * CLI parser built from the given ScaOption array, then removes options whose descriptor says to
 * ignore them. The three results are stored on the instance only when parsing succeeds and are
 * read back through the getters, so parse must run first; until then each getter returns null.
 */
package com.renriza.cloud.cli.util;

import com.renriza.cloud.cli.option.sca.ScaOption;
import com.renriza.cloud.projectpackager.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.ParseException;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ScaArgParser {

  private final Log log = LogFactory.getLog(getClass());

  /**
   * Partial long-option matching is turned off, and a token such as -abc, which the parser would
   * otherwise split into single-letter flags, is rejected instead, so a bundled or mistyped option
   * fails rather than being guessed.
   */
  private final DefaultParser parser =
      new DefaultParser(false) {
        protected void handleConcatenatedOptions(String token) throws ParseException {
          throw new ParseException("Unrecognized option: " + token);
        }
      };

  /**
   * Set together with jvmOptions and scaProperties at the end of a successful parse; a failed
   * parse or a null list leaves all three as they were.
   */
  private CommandLine cmdLine;

  private List<String> jvmOptions;

  private List<String> scaProperties;

  /**
   * Property keys that are accepted on the command line but dropped with a notice; matching is on
   * the exact key text between -D and the first '='.
   */
  private static final List<String> ignoreScaProperties =
      Arrays.asList(
          "com.renriza.sca.BuildID",
          "com.renriza.sca.ClobberLogFile",
          "com.renriza.sca.LogFile",
          "com.renriza.sca.PidFile",
          "com.renriza.sca.ProjectRoot",
          "com.renriza.sca.lim.PoolName",
          "com.renriza.sca.lim.PoolPassword",
          "com.renriza.sca.lim.ProxyPassword",
          "com.renriza.sca.lim.ProxyUrl",
          "com.renriza.sca.lim.ProxyUsername",
          "com.renriza.sca.lim.Url",
          "com.renriza.sca.BinaryName",
          "com.renriza.sca.IncludeScaModules",
          "com.renriza.sca.IncrementalBaseScan",
          "com.renriza.sca.IncrementalScan",
          "com.renriza.sca.modular.ShowIssuesInProfile",
          "com.renriza.sca.ScanScaModule",
          "com.renriza.sca.DisableBuildSessionBuildOptions",
          "com.renriza.sca.DisableFprBuildOptions",
          "com.renriza.sca.MigrationFile",
          "com.renriza.sca.OutputAppend",
          "com.renriza.sca.Renderer",
          "com.renriza.sca.ResultsAsAvailable",
          "com.renriza.sca.ResultsFile",
          "com.renriza.sca.SourceArchive",
          "com.renriza.sca.GOROOT",
          "com.renriza.sca.JavaBootClasspath",
          "com.renriza.sca.jsp.GeneratedSources",
          "com.renriza.sca.AspnetTranslator",
          "com.renriza.sca.CustomRulesDir",
          "com.renriza.sca.dart.SDK",
          "com.renriza.sca.dart.Translator",
          "com.renriza.sca.DefaultRulesDir",
          "com.renriza.sca.DotnetDecompiler",
          "com.renriza.sca.DotnetTranslator",
          "com.renriza.sca.FVDLStylesheet",
          "com.renriza.sca.GoTranslator",
          "com.renriza.sca.JavaScript.src.domain.whitelist",
          "com.renriza.sca.RegExecutable",
          "com.renriza.sca.ScaMSBuildDotnetTargets",
          "com.renriza.sca.ScaMSBuildFrameworkTargets",
          "com.renriza.sca.ScaMSBuildTargets");

  /**
   * Property keys that make the whole parse fail with an IllegalArgumentException; this check runs
   * before the ignore list, so a key in both lists would be rejected.
   */
  private static final List<String> prohibitedScaProperties =
      Arrays.asList(
          "com.renriza.sca.Force",
          "com.renriza.sca.RmiWorkers",
          "com.renriza.sca.JavaBuildDirectories",
          "com.renriza.sca.FPRDisableSrcHtml",
          "com.renriza.sca.HtmlReport",
          "com.renriza.sca.DontRunCompiler",
          "com.renriza.sca.DoRunCompiler",
          "com.renriza.sca.CobolCheckerDirectives",
          "com.renriza.sca.CobolCopyDirs",
          "com.renriza.sca.CobolCopyExtensions",
          "com.renriza.sca.CobolDialect",
          "com.renriza.sca.CobolFixedFormat",
          "com.renriza.sca.CobolLegacy",
          "com.renriza.sca.CobolMaxForks",
          "com.renriza.sca.AspNetCore",
          "com.renriza.sca.CSRootNamespace",
          "com.renriza.sca.DotnetAlias",
          "com.renriza.sca.DotnetAssemblyName",
          "com.renriza.sca.DotnetCodeBehind",
          "com.renriza.sca.DotnetCoreVersion",
          "com.renriza.sca.DotnetCryptoKeyFile",
          "com.renriza.sca.DotnetDelaySign",
          "com.renriza.sca.DotnetLibdirs",
          "com.renriza.sca.DotnetLibdirsOnly",
          "com.renriza.sca.DotnetOutputDir",
          "com.renriza.sca.DotnetPreprocessorSymbols",
          "com.renriza.sca.DotnetProjectName",
          "com.renriza.sca.DotnetPublicSign",
          "com.renriza.sca.DotnetSharedFiles",
          "com.renriza.sca.DotnetStdVersion",
          "com.renriza.sca.DotnetVersion",
          "com.renriza.sca.DotnetWebAppLibs",
          "com.renriza.sca.DotnetWebRoot",
          "com.renriza.sca.MultipleMSBuildTargets",
          "com.renriza.sca.NugetCacheDir",
          "com.renriza.sca.SourceFiles",
          "com.renriza.sca.VBCompileOptions",
          "com.renriza.sca.VBGlobalImports",
          "com.renriza.sca.VBMyType",
          "com.renriza.sca.VBRootNamespace",
          "com.renriza.sca.VsVersion",
          "com.renriza.sca.WebSiteProject",
          "com.renriza.sca.Xamarin",
          "com.renriza.sca.XamarinAndroidVersion",
          "com.renriza.sca.XamariniOSVersion",
          "com.renriza.sca.FlexLibraries",
          "com.renriza.sca.FlexNamespaces",
          "com.renriza.sca.FlexSdkRoot",
          "com.renriza.sca.FlexSourceRoots",
          "com.renriza.sca.gradle",
          "com.renriza.sca.JavaSourcepathSearch",
          "com.renriza.sca.JdkBootclasspathVersion",
          "com.renriza.sca.maven.artifactId",
          "com.renriza.sca.maven.groupId",
          "com.renriza.sca.JavaDisableBootClasspath");

  /**
   * The list is changed in place: every -X and -D token is removed from it, so callers must pass a
   * mutable list, and what remains afterwards is exactly what Commons CLI parses.
   */
  public void parse(ScaOption[] scaOptions, List<String> argList) {
    if (argList != null) {
      // Both extractions run before any option parsing, so their notices print, and a bad -D token
      // throws, even when the later parse would fail; that exception is not a ParseException and
      // passes through the catch unchanged.
      List<String> jvmOptions = extractJvmOptions(argList);
      List<String> javaProperties = extractJavaProperties(argList);

      try {
        // This token is refused before parsing, whatever the supplied options contain.
        if (argList.contains("-sourcepath-search")) {
          throw new ParseException("Unrecognized option: -sourcepath-search");
        }

        CommandLine cmdline = parser.parse(OptionUtil.createOptions(scaOptions), argList.toArray(new String[0]));
        // Any leftover non-option token, such as a stray file name, is an error rather than a
        // positional argument.
        if (cmdline.getArgList().size() > 0) {
          throw new IllegalArgumentException(
              String.format("Unrecognized options: %s", String.join(", ", cmdline.getArgList())));
        }

        List<String> removedScaOptions = new ArrayList<>();
        // Removing through the CommandLine iterator drops ignored options from the stored command
        // line itself, so later lookups never see them; their display strings are collected for
        // one combined notice.
        Iterator<Option> optionIterator = cmdline.iterator();
        while (optionIterator.hasNext()) {
          final Option option = optionIterator.next();
          final ScaOption scaOption = OptionUtil.findScaOption(scaOptions, option);
          if (scaOption != null && scaOption.ignore()) {
            optionIterator.remove();
            removedScaOptions.add(scaOption.asDisplayString());
          }
        }

        if (!removedScaOptions.isEmpty()) {
          final String message = String.format(
              "Ignoring SCA options : %s. For a complete list of accepted Static Code Analyzer options, see the Fortify ScanCentral SAST Installation, Configuration, and Usage Guide.",
              String.join(", ", removedScaOptions));
          log.info(StringUtil.sanitizeLog(message));
          System.out.println(message);
        }

        this.cmdLine = cmdline;
        this.jvmOptions = jvmOptions;
        this.scaProperties = javaProperties;
      } catch (ParseException e) {
        // Commons CLI failures, such as unknown or malformed options, reach the caller as
        // IllegalArgumentException with the same message.
        throw new IllegalArgumentException(e.getMessage());
      }
    }
  }

  public void parse(ScaOption[] scaOptions, String[] args) {
    // Copies into a LinkedList because the extraction steps remove elements, which the fixed-size
    // list from Arrays.asList would refuse.
    List<String> argList = new LinkedList<>(Arrays.asList(args));
    parse(scaOptions, argList);
  }

  public CommandLine getCommandLine() {
    return cmdLine;
  }

  public List<String> getJvmOptions() {
    return jvmOptions;
  }

  public List<String> getScaProperties() {
    return scaProperties;
  }

  /**
   * Moves each token starting with -X, such as -Xmx4G, into the result in its original order; the
   * rest of the token is not checked.
   */
  private List<String> extractJvmOptions(List<String> args) {
    Iterator<String> ite = args.iterator();
    List<String> jvmOptions = new ArrayList<>();
    while (ite.hasNext()) {
      String arg = ite.next();
      if (arg.startsWith("-X")) {
        jvmOptions.add(arg);
        ite.remove();
      }
    }

    return jvmOptions;
  }

  private List<String> extractJavaProperties(List<String> args) {
    Iterator<String> ite = args.iterator();
    List<String> javaProperties = new ArrayList<>();
    List<String> ignoredJavaProperties = new ArrayList<>();
    while (ite.hasNext()) {
      String arg = ite.next();
      if (arg.startsWith("-D")) {
        // A -D token needs an '=', so -Dfoo fails while -Dfoo= is accepted with an empty value.
        if (!arg.contains("=")) {
          throw new IllegalArgumentException(String.format("Value is not set to %s", arg));
        }

        // The key runs from after -D to the first '=', so -Dcom.renriza.sca.Force=true yields
        // com.renriza.sca.Force, which is prohibited and throws; a value may itself contain '='.
        String propKey = arg.substring("-D".length(), arg.indexOf("="));
        if (prohibitedScaProperties.contains(propKey)) {
          // A throw here leaves the -X and -D tokens handled so far already removed from the
          // caller's list.
          throw new IllegalArgumentException(
              String.format(
                  "%s is not allowed. For a complete list of Static Code Analyzer properties that are accepted, rejected, or ignored, see the Fortify ScanCentral SAST Installation, Configuration, and Usage Guide.",
                  arg));
        }

        // Matched tokens are removed in both branches. Accepted ones keep their full "-Dkey=value"
        // form and their original order; ignored ones are reported by key alone, since a value
        // such as a pool or proxy password must not be printed.
        if (ignoreScaProperties.contains(propKey)) {
          ignoredJavaProperties.add("-D" + propKey);
          ite.remove();
        } else {
          javaProperties.add(arg);
          ite.remove();
        }
      }
    }

    // Ignored keys are joined with spaces into one notice, which goes to the log after sanitizeLog
    // and to standard output.
    if (!ignoredJavaProperties.isEmpty()) {
      final String message = String.format(
          "Ignoring SCA properties: %s. For a complete list of Static Code Analyzer properties that are accepted, rejected, or ignored, see the Fortify ScanCentral SAST Installation, Configuration, and Usage Guide.",
          String.join(" ", ignoredJavaProperties));
      log.info(StringUtil.sanitizeLog(message));
      System.out.println(message);
    }

    return javaProperties;
  }
}
