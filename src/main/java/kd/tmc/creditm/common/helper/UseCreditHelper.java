/*
 * Loads and checks credit-use records in cfm_use_credit and reads the business bills they refer
 * to, driven by a per-bill-type configuration record in creditm_useconfig. That configuration
 * supplies field names (gathered by getSelectProps), a stored filter condition, and an optional
 * ICreditAmount plugin class name. getBizQfilter and checkbillisLegal turn it into queries against
 * the bill's own entity, while getCreditAmount and getEntryCreditAmount compute amounts from the
 * configured field or through the plugin, rounded to the currency's precision. Other methods
 * validate a row's required fields, detect a reused business code, map outstanding amounts by
 * record id and look up an audited surety bill for a debt.
 */
package kd.tmc.creditm.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.creditm.common.amount.ICreditAmount;
import kd.tmc.creditm.common.enums.UseCreditChangeTypeEnum;
import kd.tmc.fbp.common.enums.BaseEnableEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class UseCreditHelper {

	private static final Log logger = LogFactory.getLog(UseCreditHelper.class);

    /**
     * 占用授信字段
     * @return 占用授信字段
     */
    public static String getSelectProperties(){
        // The id- and group-based loaders fetch only these fields, so any field later read from
        // their results must be listed here.
        return String.join(",",
                "id", "description", "finorginfo", "credittype", "changetype", "remark", "creditprop", "lockamount",
                "creditbusinesstype", "creditproduct", "businesscode", "expiredate", "startdate", "currency",
                "creditamount", "businessamount", "contractno", "creditrate", "releaseamount", "bindid",
                "discreditamount", "amountreleased", "creditcurrency", "org", "curcyamountreleased", "bizentryid",
                "billstatus", "billno", "rootid", "businesscode", "bizdate", "registrant", "groupid", "uniquecode",
                "bizbilltype");
    }

    /**
     * 根据id获取占用授信信息
     * @param useCreditId 占用授信id
     * @return 占用授信单据对象
     */
    public static DynamicObject loadSingleUseCreditById(Long useCreditId){
         return BusinessDataServiceHelper.loadSingle(useCreditId, "cfm_use_credit",getSelectProperties());
    }



    /**
     * 根据占用授信唯一码获取占用授信
     * @param uniqueCode 占用授信唯一码
     * @return 占用授信单据对象
     */
    public static DynamicObject loadSingleUseCreditByUniqueCode(String uniqueCode){
        return BusinessDataServiceHelper.loadSingle("cfm_use_credit", getSelectProperties(),
                new QFilter("uniquecode", QCP.equals, uniqueCode).toArray());
    }

    /**
     * 根据占用授信唯一码获取占用授信
     * @param uniqueCode 占用授信唯一码
     * @return 占用授信单据对象
     */
    public static DynamicObject loadUseCreditByUniqueCode(String uniqueCode){
        // Unlike loadSingleUseCreditByUniqueCode, no field list is passed, so the whole record is
        // loaded.
        return BusinessDataServiceHelper.loadSingle("cfm_use_credit",
                new QFilter("uniquecode", QCP.equals, uniqueCode).toArray());
    }

    /**
     * 获取组相同的占用授信
     * @param groupId 占用授信组id
     * @return 占用授信单据对象
     */
    public static DynamicObject[] loadUseCreditsByGroupId(String groupId){
        // Returns every credit-use record sharing the group id, with the entity name taken from
        // the metadata cache.
        return BusinessDataServiceHelper.load(EntityMetadataCache.getDataEntityType("cfm_use_credit").getName(), getSelectProperties(),
                new QFilter("groupid", QCP.equals, groupId).toArray());
    }

    /**
     * 获取业务单据详细配置
     * @param bizTypeNum 业务单类型
     * @return 配置单据对象
     */
    public static DynamicObject getUseConfig(String bizTypeNum){
        // Only enabled configurations match, keyed by the bill type number stored on the
        // configuration itself; getUseConfigFromType matches on the referenced bill type's number
        // instead.
        return TmcDataServiceHelper.loadSingleFromCache("creditm_useconfig", new QFilter[]{new QFilter("biztypenum",QCP.equals,bizTypeNum),
                new QFilter("enable",QCP.equals,BaseEnableEnum.ENABLE.getValue())});
    }

    /**
     * 根据业务单类型编码获取业务单据详细配置
     * @param bizType 业务单类型
     * @return 配置单据对象
     */
    public static DynamicObject getUseConfigFromType(String bizType){
        return TmcDataServiceHelper.loadSingleFromCache("creditm_useconfig",
                new QFilter[] { new QFilter("biztype.number", QCP.equals, bizType),
                        new QFilter("enable",QCP.equals,BaseEnableEnum.ENABLE.getValue()) });
    }

    /**
     * 获取业务单据的过滤条件
     * @param config 配置单据对象
     * @param org 业务组织
     * @return 业务单据过滤条件
     */
    public static QFilter getBizQfilter(DynamicObject config,DynamicObject org){
        // A missing configuration or organisation, or an empty stored condition, yields a filter
        // that matches nothing, so a later query finds no bill instead of every bill.
        if(EmptyUtil.isAnyoneEmpty(config,org)){
            return QFilter.of("1!=1");
        }
        String filterCon = config.getString("filtercon_tag");
        if(EmptyUtil.isEmpty(filterCon)){
            return QFilter.of("1!=1");
        }
        DynamicObjectCollection entitys = config.getDynamicObjectCollection("entryentity");
        // The configuration must have an entry row whose field is "org"; otherwise get() throws
        // NoSuchElementException.
        DynamicObject entry = entitys.stream().filter(o -> "org".equals(o.getString("field"))).findFirst().get();
        String orgProp = entry.getString("fieldname");
        DynamicObject bizType = config.getDynamicObject("biztype");
        // 过滤条件
        FilterCondition condition = SerializationUtils.fromJsonString(filterCon, FilterCondition.class);
        // 数据类型
        MainEntityType dataType = EntityMetadataCache.getDataEntityType(bizType.getString("number"));
        // 获取过滤条件
        QFilter filter = getFilter(dataType, condition);
        // The built condition is further restricted to bills whose mapped organisation field
        // equals the given organisation's primary key.
        return filter.and(new QFilter(orgProp, QCP.equals, org.getPkValue()));
    }

    /**
     * 获取过滤条件
     * @param dataType 数据类型
     * @param condition 过滤条件
     * @return 过滤条件
     */
    public static QFilter getFilter(MainEntityType dataType, FilterCondition condition){
        FilterBuilder fb = new FilterBuilder(dataType, condition, true);
        // buildFilter must run before getQFilter, which reads the result it produces.
        fb.buildFilter(true);
        return fb.getQFilter();
    }

    /**
     * 获取业务单据
     * @param config 配置单据对象
     * @param bizId 业务单据id
     * @return 业务单据对象
     */
    public static DynamicObject getBizBill(DynamicObject config, Object bizId) {
        DynamicObject bizType = config.getDynamicObject("biztype");
        Map<String, String> selectProps = getSelectProps(config);
        List<String> fields = new ArrayList<>();
        // Header field names come from the configuration; "creditot" and "credittype" are keys
        // produced from its entry rows by getSelectProps.
        fields.addAll(Arrays.asList(selectProps.get("billnoprop"),selectProps.get("currencyprop"),selectProps.get("creditprop")
                ,selectProps.get("amtprop"),selectProps.get("startdateprop"),selectProps.get("enddateprop")
                , selectProps.get("creditot"), selectProps.get("credittype")));
        // For this bill type the investor type under the credit entry is also loaded, e.g.
        // "entry.e_investortype" when the credit entry field is "entry".
        if("cfm_loanbill_bond".equals(config.getString("biztypenum"))){
            fields.add(selectProps.get("creditentry") + ".e_investortype");
        }
        // When the amount field is notrepayamount, drawamount is fetched as well so it is present
        // on the loaded bill.
        if("notrepayamount".equals(selectProps.get("amtprop"))){
            fields.add("drawamount");
        }
        String sels = fields.stream().collect(Collectors.joining(","));
        return TmcDataServiceHelper.loadSingle(bizId, bizType.getString("number"), sels);
    }

	/**
	 * Header fields are stored under their own names, and each entry row adds three keys: field to
	 * fieldname, field+"_T" to fieldtype and field+"_P" to fieldprop. For a row with field "org"
	 * and fieldname "applyorg", "org" maps to "applyorg". An entry row whose field equals a header
	 * key overwrites it.
	 */
	public static Map<String, String> getSelectProps(DynamicObject config) {
		// 封装业务单据对应字段
		Map<String, String> propMap = new HashMap<>();
		// 单据编号字段
		propMap.put("billnoprop", config.getString("billnoprop"));
		// 授信方式字段
		propMap.put("creditprop", config.getString("creditprop"));
		// 授信分录字段
		propMap.put("creditentry", config.getString("creditentry"));
		// 授信金额字段
		propMap.put("amtprop", config.getString("amtprop"));
		// 币种字段
		propMap.put("currencyprop", config.getString("currencyprop"));
		// 提款期限字段
		propMap.put("startdateprop", config.getString("startdateprop"));
		// 结束期限字段
		propMap.put("enddateprop", config.getString("enddateprop"));
		DynamicObjectCollection entitys = config.getDynamicObjectCollection("entryentity");
		for (DynamicObject entity : entitys) {
			propMap.put(entity.getString("field"), entity.getString("fieldname"));
			propMap.put(entity.getString("field") + "_T", entity.getString("fieldtype"));
			propMap.put(entity.getString("field") + "_P", entity.getString("fieldprop"));
		}
		return propMap;
	}

    /**
     * 获取业务单据的授信金额
     * @param config 配置单据对象
     * @param bizBill 业务单据对象
     * @return 授信金额
     */
    public static BigDecimal getCreditAmount(DynamicObject config,DynamicObject bizBill){
        return getCreditAmount(config, bizBill,false);
    }

    /**
     * 获取业务单据的授信金额
     * @param config 配置单据对象
     * @param bizBill 业务单据对象
     * @param isCircle 是否循环信用额度
     * @return 授信金额
     */
    public static BigDecimal getCreditAmount(DynamicObject config,DynamicObject bizBill,boolean isCircle){
        String amtProp = config.getString("amtprop");
        String amtPlugin = config.getString("amountplugin");
        // Without a plugin the raw field value is returned, unrounded and possibly null.
        if(EmptyUtil.isEmpty(amtPlugin)){
            // 如果插件为空，直接获取业务单据的授信金额
            return bizBill.getBigDecimal(amtProp);
        }

        ICreditAmount service = null;
        try {
            // The plugin is created by reflection through its no-argument constructor on every
            // call; any failure is logged and reported as a zero amount, so a wrong class name
            // silently reads as zero.
            service = (ICreditAmount) Class.forName(amtPlugin).newInstance();
        } catch (Exception e) {
            logger.error(e.getMessage());
            return BigDecimal.ZERO;
        }
        BigDecimal amount =BigDecimal.ZERO;
        // isCircle selects the plugin's NotRe variant for revolving credit.
        if (isCircle) {
            amount = service.getCreditAmountNotRe(bizBill);
        }else {
            amount = service.getCreditAmount(bizBill);
        }
        // Precision defaults to 6 unless the bill carries the configured currency field, in which
        // case the currency's precision is used; e.g. 1234.56789 at precision 2 becomes 1234.57.
        int amtPrecision = 6;
        String currencyProp = config.getString("currencyprop");
        if(EmptyUtil.isNoEmpty(currencyProp) && bizBill.getDynamicObjectType().getProperties().containsKey(currencyProp)){
            amtPrecision = CreditLimitHelper.getAmtPrecision(bizBill.getDynamicObject(currencyProp));
        }
        // A null plugin result is reported as zero.
        return amount!=null ? amount.setScale(amtPrecision, RoundingMode.HALF_UP) :BigDecimal.ZERO;
    }

    /**
     * 获取业务单据分录的授信金额
     * @param config 配置单据对象
     * @param bizBill 业务单据对象
     * @param entryId 分录id
     * @param isCircle 是否循环信用额度
     * @return 授信金额
     */
    public static BigDecimal getBillCreditAmount(DynamicObject config,DynamicObject bizBill,Long entryId,boolean isCircle){
        String creditEntry = config.getString("creditentry");
        // Entry-level amounts are used only when a credit entry is configured and an entry id is
        // given; an entry absent from the plugin's map counts as zero.
        if(EmptyUtil.isNoEmpty(creditEntry) && entryId != null){
            Map<Long, BigDecimal> entryCreditAmountMap = getEntryCreditAmount(config, bizBill,isCircle);
            return entryCreditAmountMap.getOrDefault(entryId,BigDecimal.ZERO);
        }
        return getCreditAmount(config,bizBill,isCircle);
    }

    /**
     * 获取业务单据分录的授信金额
     * @param config 配置单据对象，包含业务单据的配置信息
     * @param bizBill 业务单据对象，需要获取授信金额的源单据
     * @return Map<Long,BigDecimal> 业务单据分录的授信金额
     */
    public static Map<Long, BigDecimal> getEntryCreditAmount(DynamicObject config,DynamicObject bizBill){
        return getEntryCreditAmount(config,bizBill,false);
    }

    /**
     * 获取业务单据分录的授信金额
     * @param config 配置单据对象，包含业务单据的配置信息
     * @param bizBill 业务单据对象，需要获取授信金额的源单据
     * @param isCircle 是否循环信用额度
     * @return Map<Long,BigDecimal> 业务单据分录的授信金额
     */
    public static Map<Long, BigDecimal> getEntryCreditAmount(DynamicObject config,DynamicObject bizBill,boolean isCircle){
        Map<Long, BigDecimal> entryCreditAmountMap = new HashMap<>();
        String amtPlugin = config.getString("amountplugin");
        // Without a plugin there are no per-entry amounts, so getBillCreditAmount returns zero for
        // every entry in that case.
        if(EmptyUtil.isEmpty(amtPlugin)){
            // 如果没有配置插件，则直接返回空集合
            return entryCreditAmountMap;
        }

        ICreditAmount service = null;
        try {
            service = (ICreditAmount) Class.forName(amtPlugin).newInstance();
        } catch (Exception e) {
            logger.error(e.getMessage());
            return entryCreditAmountMap;
        }
        if (isCircle) {
            entryCreditAmountMap = service.getEntryCreditAmountNotRe(bizBill);
        }else {
            entryCreditAmountMap = service.getEntryCreditAmount(bizBill);
        }
        int amtPrecision = 6;
        String currencyProp = config.getString("currencyprop");
        if(EmptyUtil.isNoEmpty(currencyProp) && bizBill.getDynamicObjectType().getProperties().containsKey(currencyProp)){
            amtPrecision = CreditLimitHelper.getAmtPrecision(bizBill.getDynamicObject(currencyProp));
        }

        // Values are replaced for keys already present, which leaves the map's structure unchanged
        // while iterating; null amounts become zero and the rest are rounded half up to the
        // currency precision.
        for(Map.Entry<Long, BigDecimal> entry : entryCreditAmountMap.entrySet()){
            BigDecimal val = entry.getValue();
            entryCreditAmountMap.put(entry.getKey(),val == null ? BigDecimal.ZERO : val.setScale(amtPrecision, RoundingMode.HALF_UP));
        }
        return entryCreditAmountMap;
    }

    /**
     * Messages for every failed check are concatenated; an empty string means the row passed.
     */
    public static String checkRow(DynamicObject row) {
        StringBuilder errorMessage = new StringBuilder();
        if(EmptyUtil.isEmpty(row.getDynamicObject("finorginfo"))){
            errorMessage.append(ResManager.loadKDString("请先填写金融机构。", "UseCreditCheckUtil_0", "tmc-creditm-formplugin", new Object[0]));
        }
        if(EmptyUtil.isEmpty(row.getBigDecimal("creditamount"))){
            errorMessage.append(ResManager.loadKDString("请先填写占用授信金额。", "UseCreditCheckUtil_2", "tmc-creditm-formplugin", new Object[0]));
        }

        // An expiry date is required only for rows whose business bill type is "other".
        if("other".equals(row.getString("bizbilltype")) && EmptyUtil.isEmpty(row.getDate("expiredate"))){
            errorMessage.append(ResManager.loadKDString("请先填写到期日期。", "UseCreditCheckUtil_3", "tmc-creditm-formplugin", new Object[0]));
        }
        if(EmptyUtil.isEmpty(row.getDynamicObject("currency"))){
            errorMessage.append(ResManager.loadKDString("请先填写币种。", "UseCreditCheckUtil_4", "tmc-creditm-formplugin", new Object[0]));
        }
        // The credit-use amount may not exceed the business amount.
        if(row.getBigDecimal("creditamount").compareTo(row.getBigDecimal("businessamount"))>0){
            errorMessage.append(ResManager.loadKDString("占用授信金额不能大于业务金额。", "UseCreditCheckUtil_5", "tmc-creditm-formplugin", new Object[0]));
        }
        return errorMessage.toString();
    }

    /**
     * 校验业务编号是否已经存在
     * @param businessCode 业务编号
     * @param uniqueCode 唯一码
     */
    public static boolean checkCodeExist(String businessCode,String uniqueCode) {
        // True when another lock record of type "other" uses the same business code; excluding the
        // caller's own unique code lets an existing record be saved again.
        QFilter qFilter = new QFilter("businesscode", QCP.equals, businessCode)
                .and(new QFilter("changetype", QCP.equals, UseCreditChangeTypeEnum.LOCK.getValue()))
                .and(new QFilter("uniquecode", QCP.not_equals, uniqueCode))
                .and(new QFilter("bizbilltype", QCP.equals, "other"));
        return TmcDataServiceHelper.exists("cfm_use_credit", qFilter.toArray());
    }

    /**
     * 校验业务单据是否合法
     * @param org 业务组织
     * @param bizBillType 业务单据类型
     * @param billId 业务单据id
     * @param bizEntryId 业务分录id
     */
    public static boolean checkbillisLegal(DynamicObject org,String bizBillType,Long billId,long bizEntryId){
        // Rows of type "other" have no configured business bill, so they are accepted without a
        // lookup.
        if("other".equals(bizBillType)){
            return true;
        }
        DynamicObject config = TmcDataServiceHelper.loadSingleFromCache("creditm_useconfig",
                new QFilter[] { new QFilter("biztypenum", QCP.equals, bizBillType),
                        new QFilter("enable", QCP.equals, BaseEnableEnum.ENABLE.getValue()) });
        return checkbillisLegal(org, config,billId, bizEntryId);
    }

    /**
     * 校验业务单据是否合法
     * @param org 业务组织
     * @param config 配置单据对象
     * @param billId 业务单据id
     * @param bizEntryId 业务分录id
     */
    public static boolean checkbillisLegal(DynamicObject org,DynamicObject config,Long billId,long bizEntryId){
        // A missing configuration, including none enabled for the bill type, makes the bill
        // illegal.
        if(EmptyUtil.isEmpty(config)){
            return false;
        }
        QFilter bizQfilter = getBizQfilter(config, org);
        DynamicObject bizType = config.getDynamicObject("biztype");
        String creditProp = config.getString("creditprop");
        String creditEntry =config.getString("creditentry");
        // The result of and() is discarded, so this check depends on and() adding the condition to
        // bizQfilter itself. A match-nothing filter from getBizQfilter keeps the result false.
        bizQfilter.and(new QFilter("id", QCP.equals, billId));
        if(EmptyUtil.isEmpty(creditEntry)){
            // 授信分录为空，授信方式等于表单
            bizQfilter.and(new QFilter(creditProp, QCP.equals, 0));
        }else{
            // With a credit entry configured, the credit property must equal 0 and the entry field
            // must equal the given entry id.
            bizQfilter.and(new QFilter(creditProp, QCP.equals, 0)).and(creditEntry,QCP.equals,bizEntryId);
        }
        return TmcDataServiceHelper.exists(bizType.getString("number"), new QFilter[] { bizQfilter });
    }

    /**
     * 获取占用授信金额map
     *
     * @param creditBindIds 占用授信id集合
     * @return 占用授信id与未释放业务金额的map
     */
    public static Map<Long, BigDecimal> getCreditAmtMap(Set<Long> creditBindIds){
        // Only lock records are read; ids that are not found or are not locks are absent from the
        // map.
        DynamicObjectCollection creditUseBills = QueryServiceHelper.query("cfm_use_credit","id,creditamount,businessamount,amountreleased"
                ,new QFilter[]{new QFilter("changetype",QCP.equals, UseCreditChangeTypeEnum.LOCK.getValue()),new QFilter("id",QCP.in,creditBindIds)});
        // Each value is business amount minus amount released, e.g. 1000 − 250 = 750.
        return creditUseBills.parallelStream().collect(Collectors.toMap(e -> e.getLong("id"), o -> o.getBigDecimal("businessamount").subtract(o.getBigDecimal("amountreleased"))));
    }

    public static DynamicObject loadSuretyBillByDebit(Long debitId) {
        QFilter qFilter = new QFilter("entry.debtbillid",QCP.equals,debitId);
        // The surety bill must be audited and not in surety_end status; queryOne returns one row
        // with the debt currency and surety amount under the aliases currency and suretyamount.
        qFilter.and("billstatus", QCP.equals, BillStatusEnum.AUDIT.getValue()).and("bizstatus",QCP.not_equals,"surety_end");
        return QueryServiceHelper.queryOne("fbd_suretybill", "amount,entry.debtcurrency currency,entry.suretyamount suretyamount", new QFilter[]{qFilter});
	}

}
