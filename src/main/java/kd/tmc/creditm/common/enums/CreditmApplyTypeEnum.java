/*
 * Defines the five credit application types by stored code and localised name, with static
 * predicates that test a raw code against one type or a group of types.
 */
package kd.tmc.creditm.common.enums;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import kd.sdk.annotation.SdkDeprecated;
import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 * 信贷管理申请类型
 */
public enum CreditmApplyTypeEnum {

    /**
     * 新增申请
     */
    ADD("add", new MultiLangEnumBridge("新增申请", "CreditmApplyTypeEnum_0", "tmc-creditm-common")),
    /**
     * 加入申请
     */
    JOIN("join", new MultiLangEnumBridge("加入申请", "CreditmApplyTypeEnum_1", "tmc-creditm-common")),
    /**
     * 续期申请
     */
    RENEWAL("renewal", new MultiLangEnumBridge("续期申请", "CreditmApplyTypeEnum_2", "tmc-creditm-common")),
    /**
     * 调整申请
     */
    ADJUST("adjust", new MultiLangEnumBridge("调整申请", "CreditmApplyTypeEnum_3", "tmc-creditm-common")),
    /**
     * 变更申请
     */
    CHANGE("change", new MultiLangEnumBridge("变更申请", "CreditmApplyTypeEnum_4", "tmc-creditm-common"));
    private String value;

    /**
     * Holds the text, resource key and module; getName calls loadKDString on every call rather
     * than keeping the result.
     */
    private MultiLangEnumBridge name;

    @SdkDeprecated
    public String getValue(){
        return this.value;
    }

    public String getName() {
        return this.name.loadKDString();
    }

    CreditmApplyTypeEnum(String value, MultiLangEnumBridge name) {
        this.value = value;
        this.name = name;
    }

    public static boolean isApplyTypes(String val){
        // Builds the set of all codes anew on every call, so an unknown code returns false.
        Set<String> values = Arrays.stream(CreditmApplyTypeEnum.values()).map(o -> o.getValue()).collect(Collectors.toSet());
        return values.contains(val);
    }
    public static boolean isAdd(String val){return ADD.getValue().equals(val);}
    public static boolean isRenewal(String val){return RENEWAL.getValue().equals(val);}

    public static boolean isAdjust(String val){
        return ADJUST.getValue().equals(val);
    }

    public static boolean isJoin(String val) {
        return JOIN.getValue().equals(val);
    }

    public static boolean isChange(String val){
        return CHANGE.getValue().equals(val);
    }

    /**
     * True for add or change only; each test calls equals on the constant, so a null code gives
     * false.
     */
    public static boolean isAddChange(String val) {
        return ADD.getValue().equals(val) || CHANGE.getValue().equals(val);
    }

    /**
     * Same as isAddChange but also true for renewal; adjust and join still return false.
     */
    public static boolean isAddChangeRenewal(String val) {
        return ADD.getValue().equals(val) || RENEWAL.getValue().equals(val) || CHANGE.getValue().equals(val);
    }
}
