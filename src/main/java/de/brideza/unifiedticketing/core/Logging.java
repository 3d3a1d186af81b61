package de.brideza.unifiedticketing.core;

import java.util.logging.Logger;

/**
 * Hands out the loggers of the framework.
 */
public class Logging {

    /**
     * Protected, as the class only offers the static getLogger.
     */
    protected Logging() {}

    /**
     * @param name name of the logger, by convention the full class name
     * @return the java.util.logging logger of that name
     */
    public static Logger getLogger(String name) {
        // One name always yields one shared logger, so a level set on it applies to every caller.
        return Logger.getLogger(name);
    }
}
