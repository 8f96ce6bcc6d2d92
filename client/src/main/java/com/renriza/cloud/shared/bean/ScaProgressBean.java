/*
 * Mutable holder for one progress snapshot. Each field has a plain getter and setter with no
 * checks, derived values or rules linking fields, so a producer can fill it in any order and a
 * reader gets back exactly what was set.
 */
package com.renriza.cloud.shared.bean;

/**
 * Snapshot of an analyzer run's progress. Times are in ms; percentCompleted is a fraction (0..1).
 */
public class ScaProgressBean {

    /**
     * Primitive fields such as this start at 0 or false when never set, so a reader cannot tell an
     * unset value from a real zero.
     */
    private long elapsedTime;
    /**
     * The setter stores any double as given and nothing here keeps it in range, so 0.42 reads as
     * 42 percent only if the producer keeps to the fraction form.
     */
    private double percentCompleted;
    private String currentPhaseMessage;
    private long estimatedTimeRemaining;
    /**
     * The boxed Integer and Boolean fields stay null until set, unlike the primitive ones, so they
     * can stand for a value that was not reported. A caller that unboxes one of them into int or
     * boolean gets a NullPointerException when it is null.
     */
    private Integer itemsCompletedInCurrentPhase;
    private Integer itemsRemainingInCurrentPhase;
    private String currentPhaseUnits;
    private boolean currentPhaseIsVariableLength;
    private Boolean analysisHasStarted;

    public long getElapsedTime() {
        return elapsedTime;
    }

    public void setElapsedTime(long elapsedTime) {
        this.elapsedTime = elapsedTime;
    }

    public double getPercentCompleted() {
        return percentCompleted;
    }

    public void setPercentCompleted(double percentCompleted) {
        this.percentCompleted = percentCompleted;
    }

    public String getCurrentPhaseMessage() {
        return currentPhaseMessage;
    }

    public void setCurrentPhaseMessage(String currentPhaseMessage) {
        this.currentPhaseMessage = currentPhaseMessage;
    }

    public long getEstimatedTimeRemaining() {
        return estimatedTimeRemaining;
    }

    public void setEstimatedTimeRemaining(long estimatedTimeRemaining) {
        this.estimatedTimeRemaining = estimatedTimeRemaining;
    }

    public Integer getItemsCompletedInCurrentPhase() {
        return itemsCompletedInCurrentPhase;
    }

    public void setItemsCompletedInCurrentPhase(Integer itemsCompletedInCurrentPhase) {
        this.itemsCompletedInCurrentPhase = itemsCompletedInCurrentPhase;
    }

    public Integer getItemsRemainingInCurrentPhase() {
        return itemsRemainingInCurrentPhase;
    }

    public void setItemsRemainingInCurrentPhase(Integer itemsRemainingInCurrentPhase) {
        this.itemsRemainingInCurrentPhase = itemsRemainingInCurrentPhase;
    }

    public String getCurrentPhaseUnits() {
        return currentPhaseUnits;
    }

    public void setCurrentPhaseUnits(String currentPhaseUnits) {
        this.currentPhaseUnits = currentPhaseUnits;
    }

    public boolean getCurrentPhaseIsVariableLength() {
        return currentPhaseIsVariableLength;
    }

    public void setCurrentPhaseIsVariableLength(boolean currentPhaseIsVariableLength) {
        this.currentPhaseIsVariableLength = currentPhaseIsVariableLength;
    }

    public Boolean getAnalysisHasStarted() {
        return analysisHasStarted;
    }

    public void setAnalysisHasStarted(Boolean analysisHasStarted) {
        this.analysisHasStarted = analysisHasStarted;
    }
}
