/*
 * Builds ordered lists of command beans from the parsed command line. findCommands picks a chain
 * for help, version or the named action, and findDiagCommands builds a follow-up diagnosis chain
 * for the start action. Each private create method appends classes through the inherited add
 * helper in the order they must run, so later commands rely on state set by earlier ones, such as
 * the server URL found before a ping. An unknown action yields an empty chain.
 */
package com.renriza.cloud.cli.command;

import com.renriza.cloud.cli.option.CoreCliAction;
import com.renriza.cloud.cli.option.CoreCliOption;
import com.renriza.cloud.cli.option.PackageActionCliOption;
import com.renriza.cloud.cli.option.StartActionCliOption;
import com.renriza.cloud.cli.option.StatusActionCliOption;
import com.renriza.cloud.cli.option.WorkerActionCliOption;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;

/**
 * Adds the commands, which need to be executed, to a chain depending on the
 * supplied action.
 */
@Service
public class CommandFactory extends AbstractCommandFactory {

	@Override
	public List<Command> findCommands() {
		List<Command> chain = new ArrayList<>();

		// The unrecognized-argument check goes in first, so the help and version chains include it
		// too.
		add(chain, UnrecognizedArgumentCommand.class);

		// Help is checked before version, and either one replaces the action chain entirely.
		if (argHelper.getCoreCommandLine().hasOption(CoreCliOption.HELP.shortName())) {
			add(chain, HelpCommand.class);
		} else if (argHelper.getCoreCommandLine().hasOption(CoreCliOption.VERSION.shortName())
				|| argHelper.getCoreCommandLine().hasOption(CoreCliOption.V.shortName())) {
			add(chain, VersionCommand.class);
		} else {
			if (CoreCliAction.START.shortName().equals(action)) {
				createStartChain(chain);
			} else if (CoreCliAction.RETRIEVE.shortName().equals(action)) {
				createRetrieveChain(chain);
			} else if (CoreCliAction.STATUS.shortName().equals(action)) {
				createStatusChain(chain);
			} else if (CoreCliAction.CANCEL.shortName().equals(action)) {
				createCancelChain(chain);
			} else if (CoreCliAction.WORKER.shortName().equals(action)) {
				createWorkerChain(chain);
			} else if (CoreCliAction.PROGRESS.shortName().equals(action)) {
				createProgressChain(chain);
			} else if (CoreCliAction.PACKAGE.shortName().equals(action)) {
				createPackageChain(chain);
			} else if (CoreCliAction.ARGUMENTS.shortName().equals(action)) {
				createArgumentsChain(chain);
			} else if (CoreCliAction.UPLOAD.shortName().equals(action)) {
				createUploadChain(chain);
			} else {
				// An unknown or missing action also drops the unrecognized-argument check, so the
				// returned chain is empty.
				chain.clear();
				log.warn("No commands were added to the chain.");
			}
		}

		return chain;
	}

	/**
	 * Only the start action has a diagnosis chain; commandIndex is compared with the upload
	 * command's position to decide whether to wait for the server job.
	 */
	@Override
	public List<Command> findDiagCommands(List<Command> commands, int commandIndex) {
		List<Command> chain = new ArrayList<>();
		if (CoreCliAction.START.shortName().equals(action)) {
			createDiagnosisChain(chain, uploaded(commands, commandIndex));
		}
		return chain;
	}
	
	/**
	 * True only when an UploadCommand exists and commandIndex lies after it; with the upload at
	 * 12, an index of 14 gives true while 12 itself gives false.
	 */
	private boolean uploaded(List<Command> commands, int commandIndex) {
		int indexOfUploadCommand = indexOfUploadCommand(commands);
		return indexOfUploadCommand > -1 && commandIndex > indexOfUploadCommand;
	}
	
	/**
	 * Returns the position of the first UploadCommand found by instanceof, or -1 when there is
	 * none.
	 */
	private int indexOfUploadCommand(List<Command> commands) {
		for(int i=0; i<commands.size(); i++) {
			if ( commands.get(i) instanceof UploadCommand ) {
				return i;
			}
		}
		return -1;
	}

	private void createArgumentsChain(List<Command> chain) {
		String message = "The 'arguments' command is deprecated: Use the start or package command with either the -targs or -sargs option.";
		System.out.println(message);
		log.warn(message);
		
		add(chain, GenerateScaSettingsFileCommand.class);
	}

	private void createPackageChain(List<Command> chain) {
		add(chain, ValidateScaArgsCommand.class);
		
		// The Debricked CLI download sits between validation and packaging, and only when the
		// open-source scan option is given.
		if (argHelper.hasActionOption(PackageActionCliOption.OPEN_SOURCE_SCAN.shortName())) {
			add(chain, DownloadDebrickedCliCommand.class);
		}
		
		add(chain, GenerateProjectPackageCommand.class);
	}

	private void createWorkerChain(List<Command> chain) {
		if (argHelper.hasActionOption(WorkerActionCliOption.SCAN_TIMEOUT.shortName())) {
			add(chain, ValidateScanTimeoutCommand.class);
		}
		add(chain, ValidatePoolUuidCommand.class);
		add(chain, FindUrlCommand.class);
		add(chain, ScaVersionCommand.class);
		add(chain, WorkerCommand.class);
	}

	private void createCancelChain(List<Command> chain) {
		add(chain, FindUrlCommand.class);
		add(chain, PingCommand.class);
		add(chain, StatusCommand.class);
		add(chain, CancelCommand.class);
	}

	private void createStatusChain(List<Command> chain) {
		add(chain, FindUrlCommand.class);
		add(chain, PingCommand.class);
		// With the CTRL option no status command is added, which leaves only URL lookup and ping.
		if (!argHelper.hasActionOption(StatusActionCliOption.CTRL)) {
			if (argHelper.hasActionOption(StatusActionCliOption.BLOCK_UNTIL)) {
				add(chain, StatusBlockCommand.class);
			} else {
				add(chain, StatusCommand.class);
			}
		}
	}

	private void createStartChain(List<Command> chain) {
		// Diagnosis setup is placed at the very front, ahead of every validation command.
		if (argHelper.hasActionOption(StartActionCliOption.DIAGNOSIS.shortName())){
			add(chain, AddLoggerAppenderCommand.class);
			add(chain, EnableDiagnosisCommand.class);
		}
		
		add(chain, ValidateScanModeArgumentsCommand.class);
		
		if (argHelper.hasActionOption(StartActionCliOption.EMAIL.shortName())) {
			add(chain, ValidateEmailCommand.class);
		}
		
		if (argHelper.hasActionOption(StartActionCliOption.SCAN_TIMEOUT.shortName())) {
			add(chain, ValidateScanTimeoutCommand.class);
		}
		
		add(chain, FindUrlCommand.class);
		add(chain, PingCommand.class);
		add(chain, SscLockdownCommand.class);
		add(chain, ValidatePoolUuidCommand.class);

		add(chain, GetDescriptiveDataCommand.class);
		add(chain, GetStartModeCommand.class);
		
		// The job-type branch produces, compresses and prepares the data file before
		// UploadCommand, and findDiagCommands relies on that upload position.
		createChainDependingOnJobType(chain);
		
		add(chain, UploadCommand.class);

		// With the block option the client waits for the job and downloads the results right after
		// upload.
		if (argHelper.hasActionOption(StartActionCliOption.BLOCK.shortName())) {
			add(chain, BlockCommand.class);
			add(chain, DownloadCommand.class);
		}
	}

	private void createMbsStartChain(List<Command> chain) {
		add(chain, ScaVersionCommand.class);
		
		// If no MBS file is given, isMbsScanJob implies that a build id was given, so the MBS is
		// exported instead.
		if (argHelper.hasActionOption(StartActionCliOption.MBS_FILE.shortName())) {
			add(chain, GetMbsCommand.class);
		} else {
			add(chain, ExportMbsCommand.class);
		}
		
		add(chain, CompressJobFilesCommand.class);
		add(chain, RestructureScaArgsCommand.class);
	}

	private void createChainDependingOnJobType(List<Command> chain) {
		if (isMbsScanJob()) {
			createMbsStartChain(chain);
		} else {
			createTranslationAndScanStartChain(chain);
		}		
	}
	
	private void createTranslationAndScanStartChain(List<Command> chain) {
		add(chain, ValidateScaArgsCommand.class);
		
		if (zipSpecified()) {
			add(chain, GetProjectPackageCommand.class);
		} else {
			add(chain, GenerateProjectPackageCommand.class);
		}
		
		// CheckFilesCommand reads the freshly packaged data file and can set the required OS
		// before compression copies that file; the MBS branch leaves this check out.
		add(chain, CheckFilesCommand.class);
		add(chain, CompressJobFilesCommand.class);
		add(chain, RestructureScaArgsCommand.class);
	}

	protected boolean zipSpecified() {
		return argHelper.hasActionOption(StartActionCliOption.PACKAGE_FILE);
	}

	/**
	 * Either a build id or an MBS file makes the job an MBS job; otherwise it is a
	 * translation-and-scan job.
	 */
	protected boolean isMbsScanJob() {
		return (argHelper.hasActionOption(StartActionCliOption.BUILD_ID)
				|| argHelper.hasActionOption(StartActionCliOption.MBS_FILE));
	}

	private void createRetrieveChain(List<Command> chain) {
		add(chain, FindUrlCommand.class);
		add(chain, PingCommand.class);

		// Retrieve reuses the start option's BLOCK name to choose between waiting for completion
		// and a single status check before downloading.
		if (argHelper.hasActionOption(StartActionCliOption.BLOCK.shortName())) {
			add(chain, BlockCommand.class);
		} else {
			add(chain, StatusCommand.class);
		}

		add(chain, DownloadCommand.class);
	}

	private void createProgressChain(List<Command> chain) {
		add(chain, ProgressCommand.class);
	}
	
	private void createUploadChain(List<Command> chain) {
		add(chain, FindUrlCommand.class);
		add(chain, PingCommand.class);
		add(chain, ResendFprToSscCommand.class);		
	}

	private void createDiagnosisChain(List<Command> chain, boolean uploaded) {
		if (argHelper.hasActionOption(StartActionCliOption.DIAGNOSIS.shortName())) {
			// BlockCommand is added only after a successful upload, when a server job exists to
			// wait for before its debug log is fetched.
			if (uploaded) {
				add(chain, BlockCommand.class);
			}
			
			add(chain, DownloadDebugLogCommand.class);
			add(chain, CompressDebugInfoCommand.class);
		}
	}
}
