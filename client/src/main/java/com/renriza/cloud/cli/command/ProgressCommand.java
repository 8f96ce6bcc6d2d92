/*
 * Connects over JMX to an SCA process on localhost, reads its progress bean and prints elapsed
 * time, percent done, current phase and estimated time remaining. The connection opened in execute
 * is closed in a finally block. The two static print helpers share formatTime and changeNull.
 * printProgressLive prints a one-line variant that also accepts a null bean.
 */
package com.renriza.cloud.cli.command;

import com.renriza.cloud.cli.exceptions.CommandException;
import com.renriza.cloud.cli.jmx.JmxCommunicationException;
import com.renriza.cloud.cli.jmx.JmxScaConnector;
import com.renriza.cloud.cli.jmx.JmxScaProgressHelper;
import com.renriza.cloud.shared.bean.ScaProgressBean;
import com.renriza.util.StringUtil;

import javax.management.MBeanServerConnection;
import javax.management.remote.JMXConnector;

import org.apache.commons.lang3.time.DateUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class ProgressCommand extends AbstractCommand {
	/**
	 * Each of these settings defaults to an empty string when its property is absent.
	 */
	@Value("${sca_jmx_port:}")
	private String scaJmxPort;
	@Value("${sca_jmx_user_name:}")
	private String scaJmxUserName;
	@Value("${sca_jmx_password:}")
	private String scaJmxPassword;

	@Override
	public void execute() throws CommandException {
		super.execute();
		final String jmxHost = "localhost";
		// An empty or unset port falls back to 9090.
		final String jmxPort = !StringUtil.isEmpty(scaJmxPort) ? scaJmxPort : "9090";
		// Declared outside the try so the finally block can close it; it stays null if opening the
		// connection fails.
		JMXConnector jmxc = null;
		try {
			jmxc = JmxScaConnector.openJmxConnection(jmxHost, jmxPort, scaJmxUserName, scaJmxPassword, log);
			final MBeanServerConnection mbsc = JmxScaConnector.getMbeanConnection(jmxc, log);

			// Progress is printed only when the check finds SCA on the connection; otherwise
			// nothing is shown.
			if (JmxScaProgressHelper.checkForSCA(mbsc, log)) {
				log.info("Attached to remote JMX SCA MBean object");
				final ScaProgressBean spb = JmxScaProgressHelper.getMbeanScaProgressBean(mbsc);
				printProgress(spb);
			}
		} catch (JmxCommunicationException e) {
			throwCommandException("Error establishing JXM connection to SCA instance",e);
		} finally {
			JmxScaConnector.closeJmxConnection(jmxc, log);
		}
	}

	public static void printProgress(ScaProgressBean spb){
    	
        // The completed fraction is scaled to a percentage, so 0.425 prints as 42.50.
        System.out.printf("\nSCA JMX progress:\n  Elapsed: %s\n  Done: %4.2f[%%]\n  Phase: %s\n  Remaining(est.): %s\n",
        		formatTime(spb.getElapsedTime()),
        		spb.getPercentCompleted()*100.0,
        		spb.getCurrentPhaseMessage(),
        		formatTime(spb.getEstimatedTimeRemaining()));
       
        	System.out.printf("  %s %s processed,  %s remaining\n",
        		changeNull(spb.getItemsCompletedInCurrentPhase(),"?"),
        		changeNull(spb.getCurrentPhaseUnits(),""),
        		changeNull(spb.getItemsRemainingInCurrentPhase(),"?"));
        	
        	// Variable-length phases get a note that their item count can still grow.
        	if (spb.getCurrentPhaseIsVariableLength() )
        		System.out.printf("  (More %s may be added before phase completes.)\n",spb.getCurrentPhaseUnits());
    }

	public static void printProgressLive(ScaProgressBean spb){
    	// A null bean prints a notice and returns instead of failing.
    	if (null == spb){
    		System.out.println("SCA progress data not available (see error log for more info");
    		return;
    	}
        System.out.printf("\nPROGRESS>  Elapsed: %s  Done: %4.2f[%%]  Phase: %s  Remaining(est.): %s", 
        		formatTime(spb.getElapsedTime()),
        		spb.getPercentCompleted()*100.0,
        		spb.getCurrentPhaseMessage(),
        		formatTime(spb.getEstimatedTimeRemaining()));
    	
       
        // Item counts are printed only once analysis has started and the phase units are known. A
        // null started flag counts as not started.
        if (null != spb.getAnalysisHasStarted() && spb.getAnalysisHasStarted() && null != spb.getCurrentPhaseUnits())
        	System.out.printf("  %s %s processed,  %s remaining",
        		changeNull(spb.getItemsCompletedInCurrentPhase(),"?"),
        		changeNull(spb.getCurrentPhaseUnits(),""),
        		changeNull(spb.getItemsRemainingInCurrentPhase(),"?"));
       
    }
	
	static <T> T changeNull(T arg, T defaultValue){
		return arg == null?defaultValue:arg;
	}
	
	/**
	 * Splits milliseconds into hours, minutes and seconds; for example, 3723000 ms gives 01:02:03.
	 * Hours do not wrap, so 100 hours prints as 100.
	 */
	private static String formatTime(long ms){
		final long hours = ms / (DateUtils.MILLIS_PER_HOUR);
		final long minutes = (ms / DateUtils.MILLIS_PER_MINUTE) % 60;
		final long seconds = (ms / DateUtils.MILLIS_PER_SECOND) % 60;
		return String.format("%02d:%02d:%02d", hours,minutes,seconds);
	}

}
