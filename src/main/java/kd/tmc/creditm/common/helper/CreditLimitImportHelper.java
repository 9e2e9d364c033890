/*
 * Prepares and validates one imported credit-limit row, held as a map of field values in which
 * references and entry lists are fastjson objects. setData fills defaults (createorg from org,
 * isgrouplimit false) and works out each guarantee entry's gamount. verifyData then checks the
 * credit type, the org-share entries and the type-share entries, in that order. buildTree gives
 * share entries id/pid links. Every failed check goes through throwException, so the first failure
 * aborts the row. setData should run before verifyData because verifyEntryOrg unboxes
 * isgrouplimit, and setData puts that key when it is absent.
 */
package kd.tmc.creditm.common.helper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;
import kd.tmc.creditm.common.enums.OrgShareTypeEnum;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class CreditLimitImportHelper {
    public static void setData(Map<String, Object> rowdata) {
        // 创建组织、集团授信默认值
        Object createOrg = rowdata.get("createorg");
        if (createOrg == null || EmptyUtil.isEmpty(createOrg)){
            rowdata.put("createorg", rowdata.get("org"));
        }
        // Only a missing key gets the false default; a key that is present keeps its value even if
        // that value is null.
        boolean hasGroupLimit = rowdata.containsKey("isgrouplimit");
        if (!hasGroupLimit) {
            rowdata.put("isgrouplimit",Boolean.FALSE);
        }

        // 总授信额度
        BigDecimal totalamt = BigDecimal.ZERO;
        try {
            // totalamt must arrive as a String holding a number, for example "1000.5" becomes
            // 1000.5. Only NumberFormatException becomes the illegal-total business error.
            totalamt = BigDecimal.valueOf(Double.parseDouble((String)rowdata.get("totalamt")));
        }catch (NumberFormatException e){
            throwException(ResManager.loadKDString("总授信额度非法。", "CreditLimitBatchImportPlugin_13", "tmc-creditm-common"));
        }

        // 担保信息-匹配担保金额
        JSONArray gcontractEntries = (JSONArray)rowdata.get("entry_gcontract");
        if (gcontractEntries != null && gcontractEntries.size() > 0){
            for (Object gcontractEntry : gcontractEntries) {
                JSONObject gcontractEntryJson = (JSONObject)gcontractEntry;
                BigDecimal gratio = BigDecimal.ZERO;
                try {
                    // fastjson converts the value to BigDecimal; non-numeric text makes the
                    // conversion throw NumberFormatException, which is reported as an illegal
                    // guarantee ratio.
                    gratio = gcontractEntryJson.getBigDecimal("gratio");
                }catch (NumberFormatException e){
                    throwException(ResManager.loadKDString("担保比例非法。", "CreditLimitBatchImportPlugin_12", "tmc-creditm-common"));
                }

                if (EmptyUtil.isEmpty(gratio)) {
                    throwException(ResManager.loadKDString("担保比例不能为空。", "CreditLimitBatchImportPlugin_11", "tmc-creditm-common"));
                    continue;
                }
                // gratio is a percentage: gamount = totalamt × gratio / 100, kept at 6 decimals
                // with HALF_UP rounding. For example, totalamt 1000 and gratio 12.5 give
                // 125.000000. The entry JSON is changed in place, so the row map carries the
                // result.
                gcontractEntryJson.put("gamount",totalamt.multiply(gratio).divide(Constants.ONE_HUNDRED,6, RoundingMode.HALF_UP));
            }
        }
    }

    /**
     * 批量导入-校验授信数据
     */
    public static void verifyData(Map<String, Object> rowdata) {
        // 1.授信类别非空校验,必填
        verifyHeadData(rowdata);
        // 2.组织共享信息校验
        verifyEntryOrg(rowdata);
        // 3.类别共享信息校验
        verifyEntryType(rowdata);
    }

    /**
     * 校验授信类别非空
     */
    private static void verifyHeadData(Map<String, Object> rowdata) {
        // Only presence is checked here; whether the type exists is checked in verifyEntryType.
        JSONObject creditType = (JSONObject) rowdata.get("credittype");
        if (creditType == null) {
            throwException(ResManager.loadKDString("授信类别不能为空。", "CreditLimitBatchImportPlugin_14", "tmc-creditm-common"));
        }
    }


    /**
     * 校验类别共享信息
     */
    private static void verifyEntryType(Map<String, Object> rowdata) {
        // 4.专项授信时,类别共享信息只能有一条。并且授信类别一致
        // a.获取主体授信类别
        JSONObject creditType = (JSONObject) rowdata.get("credittype");
        // 4.1.授信类别为空时不校验类别共享
        if (creditType == null){
            return;
        }
        // 4.2 如果为非综合授信方案，则授信类别和原单保持一致，且仅一条
        String prop = creditType.getString("importprop");
        String creditTypenum = creditType.getString(prop);
        DynamicObject credittypeDo = TmcDataServiceHelper.loadSingleFromCache("cfm_credittype", "iscomprehensive",
                new QFilter[]{new QFilter(prop, "=", creditTypenum)});
        //类别不存在
        if (credittypeDo == null){
            throwException(ResManager.loadKDString("授信类别“%s”不存在。", "CreditLimitBatchImportPlugin_1", "tmc-creditm-common"), creditTypenum);
        }
        boolean isComprehensive = credittypeDo.getBoolean("iscomprehensive");
        // For a non-comprehensive type, exactly one type-share entry is required. Its t_credittype
        // number must name a single type (no comma) and equal the head value creditTypenum.
        if (!isComprehensive){
            JSONArray typeEntries = (JSONArray) rowdata.get("entry_type");
            int size = typeEntries == null ? 0 : typeEntries.size();
            if (size == 0 ){
                throwException(ResManager.loadKDString("授信类别为专项授信时，类别共享分录不能为空。", "CreditLimitBatchImportPlugin_7", "tmc-creditm-common"));
            }else if (size > 1){
                throwException(ResManager.loadKDString("授信类别为专项授信时，类别共享分录不能有多条。", "CreditLimitBatchImportPlugin_8", "tmc-creditm-common"));
            }else {
                String typeNumber = typeEntries.getJSONObject(0).getJSONObject("t_credittype").getString("number");
                // A comma in the number marks a multi-selected reference, which buildTree would
                // otherwise split into several numbers.
                if (typeNumber.contains(",")) {
                    throwException(ResManager.loadKDString("授信类别为专项授信时，类别共享分录的授信类别只能单选。", "CreditLimitBatchImportPlugin_9", "tmc-creditm-common"));
                }
                if (!StringUtils.equals(creditTypenum, typeNumber)){
                    throwException(ResManager.loadKDString("授信类别为专项授信时，类别共享分录的授信类别必须和授信类别一致。", "CreditLimitBatchImportPlugin_10", "tmc-creditm-common"));
                }
            }
        }
    }

    /**
     * 校验组织共享信息
     */
    private static void verifyEntryOrg(Map<String, Object> rowdata) {
        // Unboxing requires isgrouplimit to be present and non-null, which setData guarantees for
        // rows that lacked the key.
        boolean isGroupLimit = (boolean) rowdata.get("isgrouplimit");
        String orgShareType = (String) rowdata.get("orgsharetype");
        boolean isGroupAndDownShare = isGroupLimit && OrgShareTypeEnum.DOWNSHARE.getValue().equals(orgShareType);
        // 1.组织共享信息非空,必填
        JSONArray orgEntries = (JSONArray) rowdata.get("entry_org");
        if (orgEntries == null || orgEntries.size() == 0) {
            throwException(ResManager.loadKDString("组织共享分录不能为空。", "CreditLimitBatchImportPlugin_2", "tmc-creditm-common"));
        }
        // Outside group credit, exactly one org-share entry is allowed, and its o_org number must
        // equal the head org number.
        if (!isGroupLimit) {
            // 2.非集团授信时,组织共享只能有一条,并且授信组织一致
            if (orgEntries.size() > 1) {
                throwException(ResManager.loadKDString("非集团授信，只能添加一条组织共享记录。", "CreditLimitBatchImportPlugin_5", "tmc-creditm-common"));
            }
            JSONObject orgEntry = (JSONObject) orgEntries.get(0);
            JSONObject oorg = orgEntry.getJSONObject("o_org");
            JSONObject org = (JSONObject) rowdata.get("org");
            String oOrgNumber = oorg.getString("number");
            String orgNumber = org.getString("number");
            if (!StringUtils.equals(oOrgNumber, orgNumber)) {
                throwException(ResManager.loadKDString("非集团授信,组织共享记录的资金组织必须和授信主体相同。", "CreditLimitBatchImportPlugin_6", "tmc-creditm-common"));
            }
        }
        // For group credit with downward sharing, every entry must name a single org. Non-group
        // rows have already been limited to one entry above.
        if (isGroupAndDownShare) {
            // 3.集团授信并且组织共享方式为向下共享,组织共享记录的资金组织只能单选
            for (Object orgEntryObj : orgEntries) {
                JSONObject orgEntry = (JSONObject)orgEntryObj;
                JSONObject oorg = orgEntry.getJSONObject("o_org");
                String oOrgNumber = oorg.getString("number");
                if (oOrgNumber.contains(",")) {
                    throwException(ResManager.loadKDString("集团授信并且组织共享方式为向下共享时,组织共享记录的资金组织只能单选。", "CreditLimitBatchImportPlugin_4", "tmc-creditm-common"));
                }
            }
        }
    }

    /**
     * Walks the entries in order. An entry whose field number lists several comma-separated
     * numbers keeps its id, or gets a fresh global id, and each listed number is mapped to that
     * id. An entry with one number gets pid equal to the id of the latest earlier multi entry
     * listing that number, or 0 when there is none. For example, [{number "A,B"}, {number "B"}]
     * gives the second entry pid = the first entry's id. A single-number entry placed before its
     * multi entry gets pid 0.
     */
    private static void buildTree(JSONArray entrys, String field) {
        if (EmptyUtil.isEmpty(entrys) || EmptyUtil.isEmpty(field)) {
            return;
        }
        Map<String, Long> map = new HashMap<String, Long>(16);
        for (Object entry : entrys) {
            JSONObject jsonObject = (JSONObject)entry;
            JSONObject fieldValue = jsonObject.getJSONObject(field);
            String number = fieldValue.getString("number");
            String[] split = number.split(",");
            if (split.length > 1) {
                // 向下共享（或者授信类别）
                long globalId = DBServiceHelper.genGlobalLongId();
                Long id = jsonObject.getLong("id");
                if (EmptyUtil.isEmpty(id)) {
                    id = globalId;
                }
                jsonObject.put("id", id);
                for (String s : split) {
                    // A later multi entry listing the same number overwrites the mapping, so
                    // subsequent children attach to it.
                    map.put(s, id);
                }
            }else {
                // 向上共享（或者授信下级类别）
                Long parentId = map.get(split[0]);
                jsonObject.put("pid", EmptyUtil.isEmpty(parentId) ? 0L : parentId);
                long globalId = DBServiceHelper.genGlobalLongId();
                Long id = jsonObject.getLong("id");
                if (EmptyUtil.isEmpty(id)) {
                    id = globalId;
                }
                jsonObject.put("id", id);
            }
        }
    }

    /**
     * Org-share entries are linked only when the share type is not DOWNSHARE. Type-share entries
     * are linked only for a comprehensive credit type.
     */
    public static void buildTree(Map<String, Object> rowdata) {
        String orgShareType = (String) rowdata.get("orgsharetype");
        JSONObject credittype = (JSONObject) rowdata.get("credittype");
        boolean isDownShare = OrgShareTypeEnum.DOWNSHARE.getValue().equals(orgShareType);
        JSONArray orgEntrys = (JSONArray) rowdata.get("entry_org");
        JSONArray typeEntrys = (JSONArray) rowdata.get("entry_type");
        if (!isDownShare) {
            CreditLimitImportHelper.buildTree(orgEntrys, "o_org");
        }
        String prop = credittype.getString("importprop");
        // This relies on the credit type being found, which verifyEntryType enforces when
        // verifyData runs first.
        DynamicObject credittypeDo = TmcDataServiceHelper.loadSingleFromCache("cfm_credittype", "iscomprehensive",
                new QFilter[]{new QFilter(prop, "=", credittype.getString(prop))});
        boolean isComprehensive = credittypeDo.getBoolean("iscomprehensive");
        if (isComprehensive) {
            CreditLimitImportHelper.buildTree(typeEntrys, "t_credittype");
        }
    }

    /**
     * args fill the %s placeholders in format. The method always throws, so no statement after a
     * call to it runs.
     */
    public static void throwException(String format, Object... args) {
        throw new KDBizException(String.format(format, args));
    }
}
