/*
 * Encodes the two credit-limit change types as single letters, A for lock and B for release, with
 * display names and a test for each.
 */
package kd.tmc.creditm.common.enums;

import kd.bos.dataentity.resource.ResManager;
import kd.sdk.annotation.SdkDeprecated;

/**
 *  授信额度变更类型 占用，释放
 */
public enum UseCreditChangeTypeEnum {
    LOCK("A"), RELEASE("B");

    private String value;

    UseCreditChangeTypeEnum(String value){
        this.value = value;
    }

    @SdkDeprecated
    public String getValue(){
        return this.value;
    }

    public static String getName(String value){
        switch(value){
            case "A":
                return ResManager.loadKDString("占用", "UseCreditChangeTypeEnum_0", "tmc-creditm-common");
            case "B":
                return ResManager.loadKDString("释放", "UseCreditChangeTypeEnum_1", "tmc-creditm-common");
            default: break;
        }
        return "";
    }

    /**
     * Reads the field directly instead of going through the deprecated getValue; any code other
     * than A, including null, returns false.
     */
    public static boolean isLock(String val){
        return LOCK.value.equals(val);
    }

    public static boolean isRelease(String val){
        return RELEASE.value.equals(val);
    }
}
