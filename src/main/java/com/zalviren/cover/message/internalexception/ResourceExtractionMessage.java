package com.zalviren.cover.message.internalexception;

import com.zalviren.cover.message.Message;

/**
 * A resource that ships with the library could not be found or read.
 */
public final class ResourceExtractionMessage implements Message {

    private final String resourceName;

    /**
     * @param resourceName the name of the missing resource.
     */
    public ResourceExtractionMessage(final String resourceName) {
        this.resourceName = resourceName;
    }

    @Override
    public String getMessage() {
        return "The internal resource " + resourceName + " could not be extracted."
            + " The installation may be incomplete or damaged; reinstalling may help.";
    }
}
