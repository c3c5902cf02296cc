/*
 * Checks an event name and an optional identifier against naming rules, logging a warning for the
 * first rule broken and returning false.
 */
package io.embrace.android.embracesdk;

import android.text.TextUtils;

class EmbEventNameValidator {

    private EmbEventNameValidator() {

    }

    /**
     * Checks run in order and stop at the first failure: a blank name, a leading underscore, a
     * "#", then the same rules for the identifier. A name "_x" fails before the identifier is
     * examined, and name "ok" with a null identifier passes.
     */
    static boolean validateEventName(String eventName, String eventIdentifier) {
        if (TextUtils.isEmpty(eventName)) {
            EmbLogger.logWarning("Event name must not be blank");
        } else if (eventName.startsWith("_")) {
            EmbLogger.logWarning("Event name must not begin with an underscore");
        } else if (eventName.contains("#")) {
            EmbLogger.logWarning(String.format("Event name must not contain the %s character", "#"));
        } else if (TextUtils.isEmpty(eventIdentifier)) {
            return true; // blank event identifier is valid
        } else if (eventIdentifier.startsWith("_")) {
            EmbLogger.logWarning("Event identifier must not begin with an underscore");
        } else if (eventIdentifier.contains("#")) {
            EmbLogger.logWarning(String.format("Event identifier must not contain the %s character", "#"));
        } else {
            return true;
        }
        return false;
    }
}
