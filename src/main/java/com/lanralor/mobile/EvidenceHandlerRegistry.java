/*
 * Process-wide holder for the EvidenceHandler in use: getInstance creates a SurveyEvidenceHandler
 * on first call unless setInstance installed another handler earlier.
 */
package com.lanralor.mobile;

public class EvidenceHandlerRegistry {

    private static EvidenceHandler instance;

    public static EvidenceHandler getInstance() {
        if (instance == null) instance = new SurveyEvidenceHandler();
        return instance;
    }

    public static void setInstance(EvidenceHandler evidenceHandler) {
        instance = evidenceHandler;
    }

}
