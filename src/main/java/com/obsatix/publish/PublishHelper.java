package com.obsatix.publish;

/**
 * The build's publish channel (PublishImpl) and the rule for the China-market channels.
 */
public class PublishHelper {
    private static IPublishChannel sChannel;

    public static IPublishChannel getInstance() {
        if (sChannel == null) sChannel = new PublishImpl();
        return sChannel;
    }

    /**
     * True for lost2_cn and every lost2_cn_* channel, lost2_mi and lost2_android_cn.
     */
    public static boolean isPublishCn() {
        String channel = getInstance().getPublishChannel();
        return channel.equals(IPublishChannel.PUBLISH_CN) || channel.startsWith(IPublishChannel.PUBLISH_CN + "_")
                || channel.equals(IPublishChannel.PUBLISH_XiaoMi) || channel.equals(IPublishChannel.PUBLISH_Android_CN);
    }
}
