/*
 * Offers two stateless static reads over an already open MBeanServerConnection. checkForSCA tests
 * whether the progress MBean is registered. getMbeanScaProgressBean fetches all nine progress
 * attributes in one getAttributes call and copies them into a new ScaProgressBean. A connection or
 * JMX error during the read becomes a JmxCommunicationException.
 */
package com.renriza.cloud.cli.jmx;

import com.renriza.cloud.shared.bean.ScaProgressBean;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.JMException;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;

import org.apache.commons.logging.Log;

/**
 * Reads the analyzer's progress MBean. The analyzer registers it under {@link #PROGRESS_MBEAN_NAME}
 * while it scans; each attribute is named like the ScaProgressBean property it fills, with a
 * capital first letter (e.g. "ElapsedTime").
 */
public class JmxScaProgressHelper {

	public static final String PROGRESS_MBEAN_NAME = "com.renriza.sca:type=Progress";

	/**
	 * The nine names sent in a single getAttributes call; the array length also serves as the
	 * expected count, so a new attribute needs a matching setter line below.
	 */
	private static final String[] ATTRIBUTES = {"ElapsedTime", "PercentCompleted", "CurrentPhaseMessage",
			"EstimatedTimeRemaining", "ItemsCompletedInCurrentPhase", "ItemsRemainingInCurrentPhase",
			"CurrentPhaseUnits", "CurrentPhaseIsVariableLength", "AnalysisHasStarted"};

	/**
	 * Whether the progress MBean is registered; a connection error is logged and counts as no.
	 */
	public static boolean checkForSCA(MBeanServerConnection mbsc, Log log) {
		try {
			return mbsc.isRegistered(new ObjectName(PROGRESS_MBEAN_NAME));
		} catch (IOException | JMException e) {
			log.error("Error while looking for the SCA progress MBean", e);
			return false;
		}
	}

	public static ScaProgressBean getMbeanScaProgressBean(MBeanServerConnection mbsc) throws JmxCommunicationException {
		AttributeList list;
		try {
			// getAttributes leaves out any attribute it cannot read instead of failing, which is
			// why the size check further down is needed.
			list = mbsc.getAttributes(new ObjectName(PROGRESS_MBEAN_NAME), ATTRIBUTES);
		} catch (IOException | JMException e) {
			throw new JmxCommunicationException("Error while reading the SCA progress MBean", e);
		}
		Map<String, Object> values = new HashMap<>();
		for (Attribute attribute : list.asList()) {
			values.put(attribute.getName(), attribute.getValue());
		}
		// Example: if the MBean has no EstimatedTimeRemaining, the map holds 8 entries instead of
		// 9 and the message lists the 8 names found; without this check the unboxing below would
		// fail with a NullPointerException.
		if (values.size() != ATTRIBUTES.length) {
			throw new JmxCommunicationException("The SCA progress MBean lacks attributes: " + values.keySet());
		}
		ScaProgressBean bean = new ScaProgressBean();
		// Numeric attributes go through Number, so an Integer or a Long from the MBean both
		// convert; a value of another type throws ClassCastException, which is not wrapped.
		bean.setElapsedTime(((Number) values.get("ElapsedTime")).longValue());
		bean.setPercentCompleted(((Number) values.get("PercentCompleted")).doubleValue());
		bean.setCurrentPhaseMessage((String) values.get("CurrentPhaseMessage"));
		bean.setEstimatedTimeRemaining(((Number) values.get("EstimatedTimeRemaining")).longValue());
		bean.setItemsCompletedInCurrentPhase(((Number) values.get("ItemsCompletedInCurrentPhase")).intValue());
		bean.setItemsRemainingInCurrentPhase(((Number) values.get("ItemsRemainingInCurrentPhase")).intValue());
		bean.setCurrentPhaseUnits((String) values.get("CurrentPhaseUnits"));
		bean.setCurrentPhaseIsVariableLength((Boolean) values.get("CurrentPhaseIsVariableLength"));
		bean.setAnalysisHasStarted((Boolean) values.get("AnalysisHasStarted"));
		return bean;
	}
}
