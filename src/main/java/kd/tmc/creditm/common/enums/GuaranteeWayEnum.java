/*
 * Lists the six guarantee-way codes and turns a stored code into its localised label through
 * getName.
 */
package kd.tmc.creditm.common.enums;

import kd.bos.dataentity.resource.ResManager;
import kd.sdk.annotation.SdkDeprecated;

public enum GuaranteeWayEnum {

    ENSURE("ensure"),
    ENSUAMT("ensuamt"),
    MORTGAGE("mortgage"),
    PLEDGE("pledge"),
    OTHER("other"),
    NONE("none");
    private String value;

    private GuaranteeWayEnum(String value){
        this.value = value;
    }

    /**
     * getValue is the only way to read the code; there are no predicate helpers here, so callers
     * compare its result themselves.
     */
    @SdkDeprecated
    public String getValue(){
        return value;
    }

    /**
     * A string switch maps each code to its label, and none maps to the credit/unsecured label.
     * Any unknown code gives an empty string, and null throws NullPointerException from the
     * switch.
     */
    public static String getName(String value){
        switch (value){
            case "ensure" :
                return  ResManager.loadKDString("保证", "CreditGuarTypeEnum_1", "tmc-creditm-common");
            case "ensuamt" :
                return ResManager.loadKDString("保证金", "CreditGuarTypeEnum_2", "tmc-creditm-common");
            case "mortgage" :
                return ResManager.loadKDString("抵押", "CreditGuarTypeEnum_3", "tmc-creditm-common");
            case "pledge" :
                return ResManager.loadKDString("质押", "CreditGuarTypeEnum_4", "tmc-creditm-common");
            case "other" :
                return ResManager.loadKDString("其他", "CreditGuarTypeEnum_5", "tmc-creditm-common");
            case "none" :
                return ResManager.loadKDString("信用/无担保", "CreditGuarTypeEnum_6", "tmc-creditm-common");
            default: break;
        }
        return "";
    }
}
