/*
 * Names the two ways limits are shared across organisations, downshare and appointshare, with
 * display names and a downshare test.
 */
package kd.tmc.creditm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 组织共享类型枚举（向下共享，指定共享）
 */
public enum OrgShareTypeEnum {

    /**
     * 向下共享
     */
    DOWNSHARE("downshare"),
    /**
     * 指定共享
     */
    APPOINTSHARE("appointshare");

    private String value;

    OrgShareTypeEnum(String value){
        this.value = value;
    }

    public String getValue(){
        return value;
    }

    public static String getName(String value){

        switch(value){
            case "downshare":
                return ResManager.loadKDString("向下共享", "OrgShareTypeEnum_0", "tmc-creditm-common");
            case "appointshare":
                return ResManager.loadKDString("指定共享", "OrgShareTypeEnum_1", "tmc-creditm-common");
            default: break;
        }
        return "";
    }

    /**
     * CreditFrameworkRerunHelper uses this to choose parent-org matching over exact org-id
     * matching; null or any other code counts as not downshare.
     */
    public static boolean isDownshare(String value) {
        return DOWNSHARE.getValue().equals(value);
    }
}
