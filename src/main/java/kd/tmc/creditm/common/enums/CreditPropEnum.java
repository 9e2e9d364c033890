/*
 * Maps the two stored codes for the nature of a credit limit, circle and fix, to enum constants
 * and to localised display names.
 */
package kd.tmc.creditm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 上下级授信额度性质枚举（固定，循环）
 */
public enum CreditPropEnum {

    /**
     * 循环
     */
    CIRCLE("circle"),
    /**
     * 固定
     */
    FIX("fix");

    private String value;

    CreditPropEnum(String value){
        this.value = value;
    }

    public String getValue(){
        return value;
    }

    /**
     * Returns the localised name for a stored code, or an empty string for any other code; a null
     * code makes the string switch throw NullPointerException.
     */
    public static String getName(String value){

        switch(value){
            case "circle":
                return ResManager.loadKDString("循环", "CreditPropEnum_0", "tmc-creditm-common");
            case "fix":
                return ResManager.loadKDString("固定", "CreditPropEnum_1", "tmc-creditm-common");
            default: break;
        }
        return "";
    }

    public static boolean isCircle(String val){
        return CIRCLE.getValue().equals(val);
    }

    public static boolean isFix(String val){
        return FIX.getValue().equals(val);
    }
}
