/*
 * Declares a getter for the build's distribution channel along with the known channel identifier
 * strings that implementations return. PUBLISH_XiaoMi and PUBLISH_GP_XiaoMi hold the same string,
 * so comparing against the returned value cannot tell them apart.
 */
package com.obsatix.publish;

public interface IPublishChannel {
    String getPublishChannel();

    String PUBLISH_CN = "lost2_cn";
    String PUBLISH_BAIDU = "lost2_cn_baidu";
    String PUBLISH_HUAWEI = "lost2_cn_huawei";
    String PUBLISH_GlOBAL_HUAWEI = "lost2_gp_huawei";
    String PUBLISH_OPPO = "lost2_cn_oppo";
    String PUBLISH_VIVO = "lost2_cn_vivo";
    String PUBLISH_XiaoMi = "lost2_mi";
    String PUBLISH_UC = "lost2_cn_uc";
    String PUBLISH_TT = "lost2_cn_tt";
    String PUBLISH_TENCENT = "lost2_cn_tencent";
    String PUBLISH_GP_XiaoMi = "lost2_mi";
    String PUBLISH_GP_LEIDIAN = "lost2_ld";
    String PUBLISH_GP = "lost2_gp";
    String PUBLISH_SAMSUNG = "lost2_samsung";
    String PUBLISH_AMAZON = "lost2_amazon";
    String PUBLISH_JP = "lost2_jp";
    String PUBLISH_BILIBILI = "lost2_cn_bili";
    String PUBLISH_DeveloperTest = "lost2_test";
    String PUBLISH_NOWGG = "lost2_gg";
    String PUBLISH_Android_CN = "lost2_android_cn";

}
