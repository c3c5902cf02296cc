/*
 * Keeps one shared, in-memory profile of the app user: identifier, email, username, payer flag and
 * personas. The constructor loads it from EmbSystemUtils, and each update writes back through that
 * same store. Update methods act only when the new value differs from the stored one; they then
 * change the field, schedule a delayed notice on the main looper, and persist. Before the server
 * has sent its persona list, an unknown but well-formed persona waits in invalidPersonas.
 * updateServerPersonas later promotes the ones the server lists and drops user personas it does
 * not know.
 */
package io.embrace.android.embracesdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class EmbUser {
    private static final String EmbPersonaLoggedIn = "logged_in";
    private static final String EmbPersonaNewUser = "new_user";
    private static final String EmbPersonaFirstDayUser = "first_day";
    private static final String EmbPersonaPowerUser = "power_user";
    private static final String EmbPersonaVip = "vip";
    private static final String EmbPersonaCreator = "content_creator";
    private static final String EmbPersonaTester = "tester";
    private static final String EmbPersonaPayer = "payer";
    private static final Integer EMB_PERSONA_MAX_ALLOWED_LENGTH = 16;
    private static Set<String> globalPersonas = null;
    private static final int EmbUserUpdatedMessageDelayInMiliseconds = 1000;
    private static final String PERSONA_REGEX = "^[a-zA-Z0-9_]{1," + EMB_PERSONA_MAX_ALLOWED_LENGTH + "}$";
    private boolean hasServerPersonas = false;

    /**
     * Built when the class loads, so the constructor's calls to Embrace and EmbSystemUtils run at
     * that point.
     */
    private static EmbUser sharedEmbUser = new EmbUser();

    final AppBuildConfig buildConfig;

    private boolean userMessagePending;
    private String internalIdentifier;
    private String emailAddress;
    private boolean payer;

    private Set<String> userPersonas;
    private Set<String> allPersonas;
    private Set<String> invalidPersonas;
    private String username;

    private final EmbSystemUtils systemUtils = EmbSystemUtils.getInstance();

    private EmbUser() {
        // payer and first_day are absent here; they reach reports only as derived personas.
        globalPersonas = new HashSet<String>(
                Arrays.asList(
                        EmbPersonaLoggedIn,
                        EmbPersonaPowerUser,
                        EmbPersonaNewUser,
                        EmbPersonaVip,
                        EmbPersonaCreator,
                        EmbPersonaTester
                )
        );

        Embrace.getInstance();
        Context context = Embrace.getContext();
        buildConfig = new AppBuildConfig(context);
        internalIdentifier = systemUtils.userIdentifier();
        emailAddress = systemUtils.userEmailAddress();
        payer = systemUtils.isUserPayer();
        username = systemUtils.getUsername();
        // Includes custom personas persisted by an earlier server update, but hasServerPersonas
        // stays false until this session's update arrives.
        allPersonas = new HashSet<>(globalPersonas);
        Set<String> customPersonas = systemUtils.customPersonas();
        if (customPersonas != null) {
            allPersonas.addAll(customPersonas);
        }
        userPersonas = systemUtils.userPersonas();
        // An empty set stands in for nothing stored, so later contains, add and copy calls have a
        // set to work on.
        if (userPersonas == null) {
            userPersonas = new HashSet<String>();
        }
        invalidPersonas = new HashSet<String>();
    }

    static EmbUser getInstance() {
        return sharedEmbUser;
    }

    void updateInternalIdentifier(String aInternalIdentifier, EmbSystemUtils systemUtils) throws EmbraceSdkException {
        if (!TextUtils.equals(aInternalIdentifier, systemUtils.userIdentifier())) {
            internalIdentifier = aInternalIdentifier;
            triggerUserUpdateMessage();
            systemUtils.setUserIdentifier(aInternalIdentifier);
        }
    }

    void updateEmailAddress(String aEmailAddress, EmbSystemUtils systemUtils) throws EmbraceSdkException {
        if (!TextUtils.equals(aEmailAddress, systemUtils.userEmailAddress())) {
            emailAddress = aEmailAddress;
            triggerUserUpdateMessage();
            systemUtils.setUserEmailAddress(aEmailAddress);
        }
    }

    /**
     * Clearing the flag also drops an explicitly set payer persona. Setting it adds nothing to
     * userPersonas, because payer is derived at report time.
     */
    void updatePayingUser(boolean isPayer, EmbSystemUtils systemUtils) throws EmbraceSdkException {
        if (isPayer != systemUtils.isUserPayer()) {
            payer = isPayer;
            if (!isPayer) {
                removePersona(EmbPersonaPayer, systemUtils);
            }
            triggerUserUpdateMessage();
            systemUtils.setUserPayer(isPayer);
        }
    }



    /**
     * A missing id or email is sent as an empty string rather than omitted.
     */
    Map<String, Object> mapRepresentation() {
        Map<String, Object> userDic = new HashMap<String, Object>();
        userDic.put("id", internalIdentifier != null ? internalIdentifier : "");
        userDic.put("em", emailAddress != null ? emailAddress : "");

        // A copy: the derived personas are reported, not stored with the user's own.
        Set<String> userPersonasData = new HashSet<>(userPersonas);
        if (payer) {
            userPersonasData.add(EmbPersonaPayer);
        }

        EmbSystemUtils systemUtils = EmbSystemUtils.getInstance();
        if (systemUtils.isFirstDay()) {
            userPersonasData.add(EmbPersonaFirstDayUser);
        }
        userDic.put("per", userPersonasData);

        return userDic;
    }

    /**
     * allPersonas only grows, so pruning removes only names that no list has ever held. For
     * example, with "beta" pending and the server sending {"beta"}, beta moves into userPersonas
     * and one notice is scheduled.
     */
    synchronized void updateServerPersonas(Set<String> personas, EmbSystemUtils systemUtils) throws EmbraceSdkException {
        allPersonas.addAll(personas);
        hasServerPersonas = true;

        // Persisted so the next constructor counts these names as known.
        systemUtils.setCustomPersonas(personas);

        Set<String> oldAllowedInvalidPersonas = new HashSet<String>();
        boolean userPersonasUpdated = false;

        for (String invalidPersona : invalidPersonas) {
            if (personas.contains(invalidPersona)) {
                oldAllowedInvalidPersonas.add(invalidPersona);
                userPersonasUpdated = true;
            }
        }

        userPersonas.addAll(oldAllowedInvalidPersonas);

        for (String oldAllowedInvalidPersona : oldAllowedInvalidPersonas) {
            invalidPersonas.remove(oldAllowedInvalidPersona);
        }

        Iterator<String> userPersonasIterator = userPersonas.iterator();
        while(userPersonasIterator.hasNext()) {
            String userPersona = userPersonasIterator.next();
            if (!allPersonas.contains(userPersona)) {
                // Removing through the iterator avoids a ConcurrentModificationException during
                // the loop.
                userPersonasIterator.remove();
                userPersonasUpdated = true;
            }
        }
        
        // Saved whether or not anything changed; the notice below is sent only on a change.
        systemUtils.setUserPersonas(userPersonas);

        if (userPersonasUpdated) {
            triggerUserUpdateMessage();
        }
    }

    /**
     * Before the server list arrives, an unknown "Beta_1" passes the pattern and waits without
     * being reported, while "beta-1" fails it and is dropped. After the list arrives, only listed
     * names are accepted, and the pattern is not checked. A known name such as "vip" is added,
     * announced and persisted at once.
     */
    void setPersona(String value, EmbSystemUtils systemUtils) throws EmbraceSdkException {
        if (userPersonas.contains(value)) {
            return;
        }
        if (hasServerPersonas) {
            if (!allPersonas.contains(value)) {
                if (buildConfig.isDebug()) {
                    EmbLogger.logWarning(String.format("persona %s is not on the registered list, ignoring", value));
                }
                return;
            }
        }
        else if (!allPersonas.contains(value)) {
            if (!personaIsAllowed(value)) {

                if (buildConfig.isDebug()) {
                    EmbLogger.logWarning("personas must only consist of alphanumeric characters or underscores and be at most "
                            + EMB_PERSONA_MAX_ALLOWED_LENGTH + " characters");
                }
                return;
            }
            // Not yet known; kept until the server's persona list confirms it
            invalidPersonas.add(value);
            return;
        }

        userPersonas.add(value);
        triggerUserUpdateMessage();
        systemUtils.setUserPersonas(userPersonas);
    }

    void removePersona(String value, EmbSystemUtils systemUtils) throws EmbraceSdkException {

        if (userPersonas.contains(value)) {
            userPersonas.remove(value);
            triggerUserUpdateMessage();
            systemUtils.setUserPersonas(userPersonas);
        } else if (invalidPersonas.contains(value)) {
            // A pending persona was never persisted or reported, so removing it needs no notice or
            // save.
            invalidPersonas.remove(value);
        }
        else {
            EmbLogger.logDebug(String.format("persona %s is not currently set, ignoring", value));
        }
    }

    /**
     * The pattern allows 1 to 16 letters, digits or underscores: a 16-character name passes and a
     * 17-character one fails. The isEmpty check short-circuits on null before matches is called.
     */
    private boolean personaIsAllowed(String persona) {
        return !TextUtils.isEmpty(persona) &&
                persona.matches(PERSONA_REGEX);

    }

    void updateUsername(String aUsername, EmbSystemUtils systemUtils) throws EmbraceSdkException {
        if(!TextUtils.equals(aUsername, systemUtils.getUsername())) {
            username = aUsername;
            triggerUserUpdateMessage();
            systemUtils.setUsername(aUsername);
            EmbLogger.logInfo(String.format("current user username updated: %s", aUsername));
        }
    }

    /**
     * Debounces changes: the first one posts a send 1000 ms later, and changes inside that window
     * are covered by the same single message.
     */
    private void triggerUserUpdateMessage() throws EmbraceSdkException {
        if (!userMessagePending) {
            userMessagePending = true;
            Handler uiHandler = new Handler(Looper.getMainLooper());
            uiHandler.postDelayed(sendUserMessageCompletionRunnable(), EmbUserUpdatedMessageDelayInMiliseconds);
        }
    }

    private Runnable sendUserMessageCompletionRunnable() throws EmbraceSdkException {
        return new Runnable() {
            @Override
            public void run() {
                // Cleared before sending, so a later change schedules a message again whatever
                // becomes of this one. A send that fails is flagged for retry by EmbServer.
                userMessagePending = false;
                try {
                    // Sent with no callback, so the outcome is seen only through the error log
                    // below.
                    EmbServer.getInstance().sendUserMessageCompletion(null);
                } catch (EmbraceSdkException e) {
                    EmbLogger.logError("error sending user message completion", e);
                }
            }
        };
    }

    /**
     * Unlike mapRepresentation, it includes the username. org.json drops a key whose value is
     * null, so a missing id, email or username is absent rather than empty.
     */
    JSONObject toJsonObject() {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("id", internalIdentifier);
            jsonObject.put("em", emailAddress);
            jsonObject.put("un", username);

            JSONArray array = new JSONArray();

            // A copy: the derived personas are reported, not stored with the user's own.
            Set<String> userPersonasData = new HashSet<>(userPersonas);
            if (payer) {
                userPersonasData.add(EmbPersonaPayer);
            }

            if (systemUtils.isFirstDay()) {
                userPersonasData.add(EmbPersonaFirstDayUser);
            }
            for(String persona:userPersonasData){
                array.put(persona);
            }
            jsonObject.put("per", array);

        } catch (JSONException exception) {
            // The caller gets null instead of a partly filled object.
            return null;
        }

        return jsonObject;
    }
}
