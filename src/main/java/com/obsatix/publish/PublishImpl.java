/*
 * Fixes the channel reported by this build to the PUBLISH_GP identifier.
 */
package com.obsatix.publish;

public class PublishImpl implements IPublishChannel {
    @Override
    public String getPublishChannel() {
        return PUBLISH_GP;
    }
}
