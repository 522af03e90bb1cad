/*
 * Callback interface through which long-running work reports errors, warnings, exceptions and
 * progress. One of the three style constants is passed as progressStyle to initializeProgress,
 * which sets how progress is shown.
 */
package com.dallerio.controlapplet.common;

/**
 * ProgressTracker is a wrapper object used to provide progress tracking functionality.
 */
public interface ProgressTracker {

    public final static int DETERMINATE = 0;
    public final static int NON_DETERMINATE = 1;
    public final static int NON_DETERMINATE_NO_FEEDBACK = 2;

    public void notifyException(String activityMessage, Exception exception);

    public void notifyError(String errorString);

    public void notifyWarning(String warningMessage);

    public void initializeProgress(String message, int progressStyle);

    public void setProgressMaximum(int maxValue);

    public void updateProgress(int i);
}
