package io.embrace.android.embracesdk.swazzle;

import java.util.HashMap;
import java.util.Map;

/**
 * Class used to easily hold a context of Objects that can be used by any Swazzled Classes
 */
final public class SwazzleContext {
    private SwazzleContext() {}

    /**
     * Package-private and not synchronized itself; only the static methods below lock on the
     * class. HashMap holds null values, so get returning null may also mean the key holds null.
     */
    static final Map<String, Object> context = new HashMap<>();

    /**
     * Gets an Object stored in the {@link SwazzleContext} for the given key
     *
     * @param key Key of the Object you retrieve from the context
     * @return If stored this will return the Object referenced by the key, otherwise will return NULL
     */
    public synchronized static Object get(String key) {
        // A null key is never looked up; get, remove and containsKey all treat it as absent.
        if (key != null) {
            return context.get(key);
        }
        return null;
    }

    /**
     * Adds an Object to the {@link SwazzleContext} with a key.
     *
     * @param key   The key that should be used to reference the Object
     * @param value Object to store in the context
     * @return True if the Object was added to the context, otherwise false
     */
    public synchronized static boolean put(String key, Object value) {
        if (key != null) {
            // Replaces any earlier value for the key, and still returns true.
            context.put(key, value);
            return true;
        }
        return false;
    }

    /**
     * Removes an Object from the {@link SwazzleContext}
     *
     * @param key Key of the Object to be removed
     * @return The Object that was removed from the context, NULL if the Object was not in the context
     */
    public synchronized static Object remove(String key) {
        if (key != null) {
            return context.remove(key);
        }
        return null;
    }


    /**
     * Removes all Objects from the {@link SwazzleContext}
     */
    public synchronized static void clear() {
        context.clear();
    }

    /**
     * Checks if the given key is currently storing an Object in the {@link SwazzleContext}.
     *
     * @param key Key to check
     * @return True if the key is added to the context, false otherwise
     */
    public synchronized static boolean containsKey(String key) {
        if (key != null) {
            return context.containsKey(key);
        }
        return false;
    }

}
