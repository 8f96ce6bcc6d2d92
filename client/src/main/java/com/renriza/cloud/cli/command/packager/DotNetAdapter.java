/*
 * Supplies the dotnet CLI details to the shared .NET adapter: the executable, the clean and build
 * subcommands and the plugin folder name. It also enables generated-file emission and binary logs
 * and does no platform check.
 */
package com.renriza.cloud.cli.command.packager;

import java.io.File;
import java.util.Collections;
import java.util.List;

public class DotNetAdapter extends AbstractDotnetAdapter {

	private static final String DOTNET_EXEC = "dotnet";

	public DotNetAdapter(String specBuildFilePath, boolean showOutput, String buildFileName, boolean skipBuild,
			List<String> customUserBuildCommand, boolean openSourceScan, String currentDir, File dotnetLog) {
		super(specBuildFilePath, showOutput, buildFileName, skipBuild,
				customUserBuildCommand, openSourceScan, currentDir, dotnetLog);
	}

	@Override
	protected void checkPlatform() {
		// do nothing
	}

	@Override
	protected String getCleanSwitch() {
		return "clean";
	}

	@Override
	protected List<String> getDefaultBuildCommands() {
		return Collections.singletonList("build");
	}

	@Override
	protected String getPluginDir() {
		return "Dotnet";
	}

	@Override
	protected void additionalArgProcessing(String lcArg, List<String> args) {
		// A user argument "msbuild" or "build" is inserted at index 1, directly after the first
		// element, which requires args to hold at least one entry.
		if (isMsbuildCommandLineArg(lcArg)) {
			args.add(1, lcArg);
		}
	}

	@Override
	protected final boolean skipConflictedOrAlreadyControlledSwitches(String lcArg) {
		// Treats the two subcommand words as conflicting or controlled switches in addition to
		// those the base class rejects; the method is final so subclasses cannot drop that.
		return super.skipConflictedOrAlreadyControlledSwitches(lcArg) || isMsbuildCommandLineArg(lcArg);
	}

	@Override
	protected boolean isEmittingGeneratedFilesSupported() {
		return true;
	}

	private boolean isMsbuildCommandLineArg(String lcArg) {
		return lcArg.equals("msbuild") || lcArg.equals("build");
	}

	@Override
	protected String getExecutable() {
		return DOTNET_EXEC;
	}

	@Override
	protected boolean isBinaryLogAvailable() {
		return true;
	}
}
