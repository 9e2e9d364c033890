/*
 * Finds and sizes the credit-limit bills that a business document may draw on, and supplies the
 * checks, lookups and bookkeeping around their credit-use records. getCreditLimitFilter narrows
 * audited, open limits by org sharing, bank and credit type into an id filter.
 * fillCanUseCreditLimitAmt then computes each candidate's usable amount through
 * getCreditLimitAvarAmt, which takes the minimum of the head, org, type, combination and framework
 * amounts and adds back what this bill and its upstream bill already hold. Held amounts are keyed
 * as org id + limit id + credit type id, so getPreAmountByBill, getCreditLimitAvarAmt and
 * autoFillCreditLimitType must build that key the same way. Other helpers follow merged limits to
 * their target, copy uses when a merge is submitted, validate status and bank matching, roll child
 * entry amounts into parent rows and save guarantee uses.
 */
package kd.tmc.creditm.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.sdk.annotation.SdkDeprecated;
import kd.tmc.creditm.common.enums.CreditShareTypeEnum;
import kd.tmc.creditm.common.enums.GuaranteeWayEnum;
import kd.tmc.creditm.common.enums.OrgShareTypeEnum;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.CreditFinTypeEnum;
import kd.tmc.fbp.common.helper.GuaranteeUseHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.model.CreditLimitUseBean;
import kd.tmc.fbp.common.model.guaranteeuse.GuaranteeUseBean;
import kd.tmc.fbp.common.model.interest.ReturnCreditLimitInfo;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 授信额度单相关帮助类
 */
public class CreditLimitHelper {

    /**
     * Fields loaded for each candidate limit in getCreditLimitFilter. checkCreditType,
     * checkCreditLimitOrg and the zero-available check read only these, so any new check in that
     * loop needs its field added here. A new set is built on every call, so callers may change it
     * freely.
     */
    public static final Set<String> getSelectProps() {
        Set<String> props = new HashSet<>();
        props.add("org");
        props.add("orgsharetype");
        props.add("credittype");
        props.add("avaramt");
        props.add("entry_org.o_org");
        props.add("entry_org.o_totalamt");
        props.add("entry_type.t_credittype");
        props.add("entry_type.t_totalamt");
        props.add("entry_mult.m_credittype");
        props.add("entry_mult.m_org");
        return props;
    }

    /**
     * 获取可用授信额度单过滤条件
     * @param useBean 授信调用Bean
     */
    public static QFilter getCreditLimitFilter(CreditLimitUseBean useBean) {
        // Base condition: audited, not closed, not a framework bill, and either shared downward or
        // appointed-shared with the using org listed in entry_org. For appointed sharing the org
        // match happens in the query itself, which is why the loop below adds appointed limits
        // without a further org check.
        QFilter filter = new QFilter("status", "=", BillStatusEnum.AUDIT.getValue())
                .and("isclose", "=", "0")
                // 非额度框架
                .and("isframework", "=", "0")
                .and(new QFilter("orgsharetype", "=", OrgShareTypeEnum.DOWNSHARE.getValue())
						.or(new QFilter("orgsharetype", "=", OrgShareTypeEnum.APPOINTSHARE.getValue())
								.and(new QFilter("entry_org.o_org.fbasedataid.id", "=",useBean.getOrgId()))));
        // 根据授信机构类型构建银行过滤条件
        String finorgType = EmptyUtil.isNoEmpty(useBean.getCreditFinType()) ?
                useBean.getCreditFinType() : CreditFinTypeEnum.FINORG.getValue();
        // Limits flagged isignorebank match on bank type alone. This is ORed with the concrete
        // bank match, so such limits pass for any bank of that type.
        QFilter typeFilter = new QFilter("banktype", "=", finorgType).and("isignorebank", "=", true);
        // bankFilter may also write the FINORG value back into the bean, so later readers of
        // getCreditFinType see the default too.
        QFilter bankFilter = bankFilter(useBean).or(typeFilter);
        //银行机构/银行集团设置过滤字段isignorebank
        filter.and(bankFilter);
        // The properties are joined with commas in set order; the order does not matter to the
        // load.
        DynamicObject[] creditLimits = TmcDataServiceHelper.load("cfm_creditlimit", String.join(",", getSelectProps()), new QFilter[]{filter});
        Set<Long> ids = new HashSet<>(creditLimits.length);
        // The id set stays empty when nothing loads, and the method then returns a filter that
        // matches no limit.
        if(EmptyUtil.isNoEmpty(creditLimits)) {
        	//可用额度为0,判断是否被本业务单占用，或者占用过
        	Set<Object> creditIds = Arrays.stream(creditLimits).filter(o -> o.getBigDecimal("avaramt")
        			.compareTo(BigDecimal.ZERO) == 0).map(DataEntityBase::getPkValue).collect(Collectors.toSet());
        	// When at least one limit is exhausted (avaramt exactly zero), creditIds is replaced
        	// by the limits that hold audited uses with positive realamt from this bill. When no
        	// limit is exhausted the loop below never reads creditIds, because every limit passes
        	// on its non-zero amount.
        	if (EmptyUtil.isNoEmpty(creditIds)) {
        		// A new bill has no pk or entity name, so this query finds nothing and exhausted
        		// limits are then dropped.
        		DynamicObjectCollection creditUses = getCredituseBill(useBean.getPkId(), useBean.getEntityName());
        		creditIds = creditUses.stream().map(o -> o.get("creditlimit")).collect(Collectors.toSet());
        		// When the bill was converted from an upstream bill, the limits held by that
        		// upstream bill are also accepted, so a downstream bill can take over an exhausted
        		// limit its source was using.
        		if (EmptyUtil.isNoEmpty(useBean.getSourceBillId()) && EmptyUtil.isNoEmpty(useBean.getSourceType())) {
        			DynamicObjectCollection creditUsesPre = getCredituseBill(useBean.getSourceBillId(), useBean.getSourceType());
        			if (EmptyUtil.isNoEmpty(creditUsesPre)) {
        				//合并上下游授信额度单
        				creditIds.addAll(creditUsesPre.stream().map(o -> o.get("creditlimit")).collect(Collectors.toSet()));
        			}
        		}
        	}
            // A limit passes when it still has a non-zero available amount, or when it is
            // exhausted but held by this bill or its source. Example: avaramt 0 and an audited use
            // from this bill with realamt 100 keeps the limit; avaramt 0 with no such use drops
            // it.
            for (DynamicObject creditLimit : creditLimits) {
                //可用额度为0,判断是否被本业务单占用
                if(creditLimit.getBigDecimal("avaramt").compareTo(BigDecimal.ZERO) != 0 ||
                        creditIds.contains(creditLimit.getPkValue())) {
                    //非维护业务类型
                    if (!checkCreditType(creditLimit, useBean.getCreditTypeId()))
                        continue;
                    // Appointed-share limits already matched the org in the query, so only
                    // downward-shared limits go through the parent-org check.
                    if (OrgShareTypeEnum.APPOINTSHARE.getValue().equals(creditLimit.getString("orgsharetype"))) {
						ids.add(creditLimit.getLong("id"));
					} else {
						//非维护使用组织
						Long creditLimitId = checkCreditLimitOrg(creditLimit, useBean.getOrgId());
						// checkCreditLimitOrg returns the id or null, so a non-null result means
						// some entry_org row covers the using org.
						if (EmptyUtil.isNoEmpty(creditLimitId)) {
							ids.add(creditLimit.getLong("id"));
						}
					}
                }
            }
        }
        // The result is an id filter for reuse in list or F7 queries, not the loaded objects.
        return new QFilter("id", "in", ids);
    }

    /**
     * 根据当前业务单据Id，查询具体的授信占用单
     * @param souId 当前业务单Id
     * @param souType 当前业务单类型
     * @return
     */
    private static DynamicObjectCollection getCredituseBill(Long souId, String souType) {
    	// Only audited uses with positive realamt count, so released or fully returned uses do not
    	// keep an exhausted limit selectable.
    	return QueryServiceHelper.query("cfm_credituse", "id,creditlimit",
                new QFilter[]{new QFilter("sourcebillid", "=", souId),
                        new QFilter("sourcetype", "=", souType),
                        new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()),
                        new QFilter("realamt", ">", 0)});
    }

    /**
     * 非银行集团授信 银行机构过滤
     * 银行集团授信 银行类别（银行性质）中有一个match即可
     * @return
     */
    private static QFilter bankFilter(CreditLimitUseBean useBean) {
        // The bean is changed in place when its fin type is empty; getCreditLimitFilter and later
        // callers depend on this default.
        if(EmptyUtil.isEmpty(useBean.getCreditFinType()))
            useBean.setCreditFinType(CreditFinTypeEnum.FINORG.getValue());
        Long finOrgId = useBean.getFinOrgId();
        // For non-FINORG fin types the limit's bank must equal the given id exactly.
        QFilter filter = new QFilter("bank", "=", finOrgId);
        boolean isFinOrg = CreditFinTypeEnum.FINORG.getValue().equals(useBean.getCreditFinType());
        if (!isFinOrg) {
            return filter;
        }
        // For FINORG the fin org is loaded. In the branch the code names isBank (finorgtype's type
        // equals "0") the match widens to any limit whose bank has the same bank category as this
        // fin org.
        DynamicObject finOrg = TmcDataServiceHelper.loadSingle(finOrgId, "bd_finorginfo");
        boolean isBank = "0".equals(finOrg.getDynamicObject("finorgtype").get("type"));
        if (isBank) {
            Object bankCateId = getBankCateIdByFinOrgId(finOrgId);
            filter = new QFilter("bank.bank_cate", "=", bankCateId);
        }
        return filter;
    }

    /**
     * 判断业务类型是否满足授信业务类型
     * @param creditLimit 授信额度
     * @param typeId 业务类型
     * @return
     */
    private static boolean checkCreditType(DynamicObject creditLimit, Long typeId) {
        // A limit with no entry_type rows does not control credit type, so every business type
        // passes.
        DynamicObjectCollection entryTypes = creditLimit.getDynamicObjectCollection("entry_type");
        //1.授信主体：不控制，通过
		if (EmptyUtil.isEmpty(entryTypes)) {
			// With no type rows any typeId passes, even an empty one.
			return true;
		}
		//2.非授信主体，业务类型为空，未通过检测
		if (EmptyUtil.isEmpty(typeId)){
			// A type-controlled limit rejects a bill that gives no credit type.
			return false;
		}
        for (DynamicObject entryType : entryTypes) {
            // Only the first selected type of each entry row is compared, through
            // getDynFormMultiple; further selections in the same row are ignored.
            DynamicObject type = getDynFormMultiple(entryType, "t_credittype");
            if(type != null && typeId.equals(type.getLong("id"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * 判断业务组织是否满足授信额度组织，是则返回授信额度Id，否则返回null
     * @param creditLimit 授信额度
     * @param orgId 业务组织
     * @return
     */
    private static Long checkCreditLimitOrg(DynamicObject creditLimit, Long orgId) {
        // The limit id is returned as soon as one entry_org row's first org equals the using org
        // or is its parent, and null when none does or there are no rows.
        DynamicObjectCollection entryOrgs = creditLimit.getDynamicObjectCollection("entry_org");
        for (DynamicObject entryOrg : entryOrgs) {
            if(isParentOrg(entryOrg, orgId)) {
                return creditLimit.getLong("id");
            }
        }
        return null;
    }

    /**
     * 填充可用授信额度字段
     * @param useBean
     * @param creditLimitList
     */
    public static void fillCanUseCreditLimitAmt(CreditLimitUseBean useBean, List<DynamicObject> creditLimitList) {
        // The given objects may carry only a few fields, so the limits are reloaded in full by pk
        // to get every entry. Each computed amount is written into curravaamt on the caller's
        // object with the same pk, so the caller's list is updated in place.
        DynamicObject[] creditLimitArr = TmcDataServiceHelper.load(
                creditLimitList.stream().map(DataEntityBase::getPkValue).toArray(),
                EntityMetadataCache.getDataEntityType("cfm_creditlimit"));
        // Held amounts are gathered once for the bean and shared by every limit in the loop.
        Map<String, BigDecimal> preAmountMap = getPreAmountByCreditType(useBean);
        //根据业务维度分别填充可用额度
        for (DynamicObject creditLimit : creditLimitArr) {
            BigDecimal avaAmt = getCanUseCreditLimitAmt(useBean, creditLimit, preAmountMap);
            // If several list items share a pk, only the first gets the amount.
            creditLimitList.stream()
                    .filter(o -> o.getPkValue().equals(creditLimit.getPkValue()))
                    .findFirst()
                    .ifPresent(srcCreditLimit -> srcCreditLimit.set("curravaamt", avaAmt));
        }
    }

	/**
	 * 获取预占金额
	 * @param useBean 业务信息
	 * @return
	 */
	public static Map<String, BigDecimal> getPreAmountByCreditType(CreditLimitUseBean useBean) {
        // An empty map results when the bean has neither a source bill nor its own pk and entity
        // name.
        Map<String, BigDecimal> sourceMap = new HashMap<>();
		Long compId = useBean.getOrgId();
		Long sourceBillId = useBean.getSourceBillId();
		String sourceType = useBean.getSourceType();
		//上游转下游单据，统计上游单据的预占信息
        if (EmptyUtil.isNoEmpty(sourceBillId) && EmptyUtil.isNoEmpty(sourceType)) {
            // The upstream bill's held amounts form the base map.
            sourceMap = getPreAmountByBill(compId, sourceBillId, sourceType);
        }
        //已存在业务单，统计对应预占信息
        if (EmptyUtil.isNoEmpty(useBean.getPkId()) && EmptyUtil.isNoEmpty(useBean.getEntityName())) {
            // This bill's own held amounts are merged in by key and summed. Example: upstream
            // holds 100 and this bill holds 50 under the same key, so the map holds 150.
            Map<String, BigDecimal> billMap = getPreAmountByBill(compId, useBean.getPkId(), useBean.getEntityName());
            Iterator<Map.Entry<String, BigDecimal>> iterator = billMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, BigDecimal> entry = iterator.next();
                sourceMap.put(entry.getKey(), sourceMap.getOrDefault(entry.getKey(), BigDecimal.ZERO).add(entry.getValue()));
            }
        }
		return sourceMap;
	}

	/**
	 * 查询预占金额
	 * @param compId 
	 * @param sourceBillId
	 * @param sourceType
	 * @return
	 */
	public static Map<String, BigDecimal> getPreAmountByBill(Long compId, Long sourceBillId, String sourceType) {
		Map<String, BigDecimal> preUseMap = new HashMap<>();
		if (EmptyUtil.isNoEmpty(sourceBillId) && EmptyUtil.isNoEmpty(sourceType)) {
			// Only audited uses of this org with positive realamt are read, so released or fully
			// returned uses add nothing.
			DynamicObjectCollection creditPreUse = QueryServiceHelper.query("cfm_credituse",
					"id,preamount,realamt,credittype,creditlimit", new QFilter[] { new QFilter("sourcebillid", "=", sourceBillId),
							new QFilter("sourcetype", "=", sourceType), new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()),
							new QFilter("org", "=", compId), new QFilter("realamt", ">", 0) });
			if (EmptyUtil.isEmpty(creditPreUse)) {
				return preUseMap;
			}
			for (DynamicObject use : creditPreUse) {
				long creditType = use.getLong("credittype");
				// The key joins org id, limit id and credit type id with no separator, and drops
				// the type when it is zero. Example: org 1, limit 23, type 4 gives "1234"; type 0
				// gives "123". Callers must build the same string to find the entry.
				String key = compId + use.getString("creditlimit")
						+ (EmptyUtil.isNoEmpty(creditType) ? String.valueOf(creditType) : "");
				// realamt, not preamount, is summed per key, so several uses from one bill on the
				// same limit and type add up.
				preUseMap.put(key, preUseMap.getOrDefault(key, BigDecimal.ZERO).add(use.getBigDecimal("realamt")));
			}
		}
		return preUseMap;
	}

    /**
     * 计算该授信额度单可用金额
     * @param useBean
     * @param creditLimit
     * @return
     */
    public static BigDecimal getCanUseCreditLimitAmt(CreditLimitUseBean useBean, DynamicObject creditLimit, Map<String, BigDecimal> preAmountMap) {
        // Only the bean's org and credit type are passed on; the other bean fields do not affect
        // the amount.
        return getCreditLimitAvarAmt(creditLimit, useBean.getCreditTypeId(), useBean.getOrgId(), preAmountMap);
    }

    /**
     * 获取授信及授信明细可用额度
     * @param creditLimit 授信额度单
     * @param creditTypeId 业务类型
     * @param compId 组织
     * @param preAmountMap 预占金额
     * @return
     */
    public static BigDecimal getCreditLimitAvarAmt(DynamicObject creditLimit, Long creditTypeId, Long compId, Map<String, BigDecimal> preAmountMap) {
    	// Head available amount of the limit, before any entry caps.
    	BigDecimal avarAmt = creditLimit.getBigDecimal("avaramt");
        //从授信主表中更新占用，未更新占用则无法使用
        BigDecimal orgEntryAmt = getOrgEntryAmt(creditLimit, compId);
        BigDecimal typeEntryAmt = getTypeEntryAmt(creditLimit, creditTypeId);
        BigDecimal multEntryAmt = getMultEntryAmt(creditLimit, compId, creditTypeId);
        // Same key layout as getPreAmountByBill: org id + limit id + type id, with the type left
        // out when empty.
        String key = compId + creditLimit.getString("id") +
                (EmptyUtil.isEmpty(creditTypeId) ? "" : creditTypeId);
        // A null map gives zero; a map without the key gives null, and the add-back below is then
        // skipped.
        BigDecimal preAmount = preAmountMap==null ? BigDecimal.ZERO : preAmountMap.get(key);
        // Worked example: avaramt 500, org entry 300, type entry 200, no combination cap, held 50
        // gives min(500,300,200) = 200, then 200 + 50 = 250.
        BigDecimal actAmt = avarAmt.min(orgEntryAmt);
        if (typeEntryAmt != null) {
            actAmt = actAmt.min(typeEntryAmt);
        }
        if (multEntryAmt != null) {
            actAmt = actAmt.min(multEntryAmt);
        }
        if (preAmount != null) {
			// 加回本单及上游单据已占用的额度
            actAmt = actAmt.add(preAmount);
        }
        //额度范围小于等于0，无需计算框架可用额度
        if (actAmt.compareTo(BigDecimal.ZERO) <= 0){
            // A non-positive result is returned at once, without the framework lookup and its
            // database queries.
            return actAmt;
        }
        // getFrameWorkAvaAmount returns null when there is no framework or its isamountcheck flag
        // is set, and the framework then sets no cap.
        DynamicObject frameWork = creditLimit.getDynamicObject("framework");
        BigDecimal frameWorkAvaAmount = getFrameWorkAvaAmount(frameWork, compId, creditTypeId);
        if (frameWorkAvaAmount != null){
            // The held amount is added to the framework figure as well, since framework usage also
            // counts this bill's uses. Example: framework 100 + held 50 = 150, and min(250,150)
            // gives 150.
            if (preAmount != null){
                frameWorkAvaAmount = frameWorkAvaAmount.add(preAmount);
            }
        	actAmt = actAmt.min(frameWorkAvaAmount);
		}
        return actAmt;
    }

    /**
     * 获取框架可用额度
     * @param frameWork 授信额度框架
     * @param org 组织
     * @param type 授信业务类型
     * @return
     */
    private static BigDecimal getFrameWorkAvaAmount(DynamicObject frameWork, Long org, Long type){
        // Only a framework whose isamountcheck flag is false is evaluated further. Null is the
        // no-cap result that getCreditLimitAvarAmt tests for.
        if (frameWork == null || frameWork.getBoolean("isamountcheck")){
            return null;
        }
        // Null org or type ids become 0 for the CreditFrameworkHelper lookups.
        long orgId = org == null ? 0L : org;
        long typeId = type == null ? 0L : type;
        // The framework reference on the limit is reloaded in full so its entries and totals are
        // available.
        DynamicObject[] frameWorks = TmcDataServiceHelper.loadByFilter("creditm_limit_framework",
                new QFilter[]{new QFilter("id", "=", frameWork.getPkValue())});
        frameWork = frameWorks[0];
        //是否合并上下游授信额度单
        DynamicObjectCollection sourceBillIds = frameWork.getDynamicObjectCollection("sourcebillids");
        Set<Long> srcBillIds = new HashSet<>();
        // When ismergenew is set and source frameworks exist, only the first source framework id
        // is passed on for merging.
        if(frameWork.getBoolean("ismergenew") && EmptyUtil.isNoEmpty(sourceBillIds)){
            srcBillIds.add(sourceBillIds.get(0).getDynamicObject("fbasedataid").getLong("id"));
        }
        // getMergeSrcbillIds turns this framework id and any source id into the framework ids
        // whose limits count. Usage is then summed from all limits under them that are not
        // themselves merge sources, so merged limits are not counted twice.
        Set<Long> allLimitIds = CreditFrameworkRerunHelper.getMergeSrcbillIds(Collections.singletonList(
                frameWork.getLong("id")).stream().collect(Collectors.toSet()), srcBillIds);
        DataSet frameWorkAvaAmountDs = QueryServiceHelper.queryDataSet("getFrameWorkAvaAmount",
                "cfm_creditlimit", "org,credittype,useamt,preuseamt",
                new QFilter[]{new QFilter("framework", "in", allLimitIds).and("ismergesrc", "=", false)}, null);
        // copy() lets the same query rows feed two groupings: usage per org and usage per credit
        // type, each as useamt + preuseamt.
        DataSet orgDs = frameWorkAvaAmountDs.copy().groupBy(new String[]{"org"}).sum("useamt")
                .sum("preuseamt").finish();
        DataSet typeDs = frameWorkAvaAmountDs.groupBy(new String[]{"credittype"}).sum("useamt")
                .sum("preuseamt").finish();
        Map<Long, BigDecimal> orgAmountMap = new HashMap<>();
        Map<Long, BigDecimal> typeAmountMap = new HashMap<>();
        for (Row orgRow : orgDs){
            orgAmountMap.put(orgRow.getLong("org"),
                    orgRow.getBigDecimal("useamt").add(orgRow.getBigDecimal("preuseamt")));
        }
        for (Row typeRow : typeDs){
            typeAmountMap.put(typeRow.getLong("credittype"),
                    typeRow.getBigDecimal("useamt").add(typeRow.getBigDecimal("preuseamt")));
        }
        // Framework total less all usage across orgs. Example: totalamt 1000, org sums 300 and 200
        // leaves 500.
        BigDecimal totalAmount = frameWork.getBigDecimal("totalamt");
		totalAmount= 
				totalAmount.subtract(orgAmountMap.values().stream().reduce(BigDecimal::add).orElse(BigDecimal.ZERO));
        // Each cap below can only lower the amount, so zero or less ends the calculation early.
        if (BigDecimal.ZERO.compareTo(totalAmount) >= 0){
            return BigDecimal.ZERO;
        }
        //获取组织条目可用额度
        dealOrgEntryUseAmount(frameWork, orgAmountMap);
        BigDecimal orgAvaAmount = CreditFrameworkHelper.getOrgEntryAvaAmount(
                frameWork, orgId, false, true);
        // The remaining total is capped by the available amount of the org entries covering the
        // org.
        totalAmount = totalAmount.min(orgAvaAmount);
        if (BigDecimal.ZERO.compareTo(totalAmount) >= 0){
            return BigDecimal.ZERO;
        }
        //获取授信业务可用额度
        dealTypeEntryUseAmount(frameWork, typeAmountMap);
		BigDecimal typeAvaAmount = CreditFrameworkHelper
				.getTypeEntryAvaAmount(frameWork.getDynamicObjectCollection("entry_type"), typeId, false, true);
        // A null type amount means no type cap applies.
        if (typeAvaAmount != null){
            totalAmount = totalAmount.min(typeAvaAmount);
        }
        if (BigDecimal.ZERO.compareTo(totalAmount) >= 0){
            return BigDecimal.ZERO;
        }
        //获取组合可用额度
        boolean isMultCol = frameWork.getBoolean("ismultcontrol");
        DynamicObjectCollection entryMults = frameWork.getDynamicObjectCollection("entry_mult");
		BigDecimal multAvaAmount = CreditFrameworkHelper
				.getMultAvaAmount(entryMults, orgId, typeId, isMultCol, true);
        if (multAvaAmount != null){
            totalAmount = totalAmount.min(multAvaAmount);
        }
        // The result is the framework total less usage, lowered by the org, type and combination
        // caps.
        return totalAmount;
    }

    /**
     * Adds each org's summed usage to every entry_org row whose orgs cover it under the
     * framework's share type, then sets o_avaramt = o_totalamt + o_singleamt - o_useamt. Example:
     * total 400, single 0, o_useamt 50 and 100 added gives use 150 and available 250. One org's
     * usage can land on several rows.
     */
    private static void dealOrgEntryUseAmount(DynamicObject frameWork, Map<Long, BigDecimal> orgAmountMap){
        DynamicObjectCollection orgEntrys = frameWork.getDynamicObjectCollection("entry_org");
        String shareType = frameWork.getString("orgsharetype");
        for (DynamicObject orgEntry : orgEntrys) {
            DynamicObjectCollection orgs = orgEntry.getDynamicObjectCollection("o_org");
            for (Map.Entry<Long, BigDecimal> orgAmount : orgAmountMap.entrySet()) {
                if (!isParentOrgColl(orgs, orgAmount.getKey(), shareType)) {
                    continue;
                }
                orgEntry.set("o_useamt",
                		orgEntry.getBigDecimal("o_useamt").add(orgAmount.getValue()));
            }
            //计算额度可用额度
            BigDecimal entryTotalAmount = orgEntry.getBigDecimal("o_totalamt")
                    .add(orgEntry.getBigDecimal("o_singleamt"));
            orgEntry.set("o_avaramt", entryTotalAmount.subtract(orgEntry.getBigDecimal("o_useamt")));
        }
    }

    /**
     * Same as dealOrgEntryUseAmount for entry_type rows, except that a type matches only by exact
     * id in t_credittype, with no parent lookup. t_avaramt = t_totalamt + t_singleamt - t_useamt.
     */
    private static void dealTypeEntryUseAmount(DynamicObject frameWork, Map<Long, BigDecimal> typeAmountMap){
        DynamicObjectCollection typeEntrys = frameWork.getDynamicObjectCollection("entry_type");
        for (DynamicObject typeEntry : typeEntrys) {
            DynamicObjectCollection types = typeEntry.getDynamicObjectCollection("t_credittype");
            for (Map.Entry<Long, BigDecimal> typeAmount : typeAmountMap.entrySet()) {
                // The id set depends only on the row, so it is the same on every pass of the inner
                // loop.
                Set<Long> typeCollIds = getCollIds(types);
                if (!typeCollIds.contains(typeAmount.getKey())) {
                    continue;
                }
                typeEntry.set("t_useamt",
                		typeEntry.getBigDecimal("t_useamt").add(typeAmount.getValue()));
            }
            //计算额度可用额度
            BigDecimal entryTotalAmount = typeEntry.getBigDecimal("t_totalamt")
                    .add(typeEntry.getBigDecimal("t_singleamt"));
            typeEntry.set("t_avaramt", entryTotalAmount.subtract(typeEntry.getBigDecimal("t_useamt")));
        }
    }

    /**
     * 获取组织可用金额
     * @param creditLimit 授信
     * @param orgId 组织
     * @return
     */
    private static BigDecimal getOrgEntryAmt(DynamicObject creditLimit, Long orgId) {
        // Under downward sharing the smallest available amount of all covering entries is used;
        // otherwise an exact org match is looked up.
        String orgShareType = creditLimit.getString("orgsharetype");
        BigDecimal avaAmt = BigDecimal.ZERO;
        DynamicObjectCollection orgEntrys = creditLimit.getDynamicObjectCollection("entry_org");
        //orgEntry为空、orgId为空的情况下 返回0
        if(EmptyUtil.isEmpty(orgId) || orgEntrys == null || orgEntrys.size() == 0) return avaAmt;
        // 向下共享时，取所有上级组织条目中最小的可用额度
        if (OrgShareTypeEnum.DOWNSHARE.getValue().equals(orgShareType)) {
            // isParent marks that a covering entry was seen, so the first match is taken as is and
            // later ones only lower it.
            boolean isParent = false;
            for (DynamicObject orgEntry : orgEntrys) {
                if(isParentOrg(orgEntry, orgId)) {
					BigDecimal avaAmtTemp = orgEntry.getBigDecimal("o_avaramt");
					// Example: covering entries with 300 and 120 give 120. When no entry covers
					// the org the result stays zero.
					avaAmt = isParent && avaAmt.compareTo(avaAmtTemp) <= 0 ? avaAmt : avaAmtTemp;
				} else {
					continue;
				}
				isParent = true;
            }
        } else {
            // For other share types the org must be listed directly; the smallest available amount
            // among rows that list it is used, and zero when none does.
            Map<String, BigDecimal> entryOrgAvaAmtMap = getEntryAvaAmtMap(orgEntrys, "o_avaramt", "o_org");
            avaAmt = entryOrgAvaAmtMap.getOrDefault(String.valueOf(orgId), BigDecimal.ZERO);
        }
        return avaAmt;
    }

    /**
     * 是否父级组织
     * @param orgEntry 组织条目
     * @param orgId 组织Id
     * @return
     */
    public static boolean isParentOrg(DynamicObject orgEntry, Long orgId) {
        // Only the first org selected in the entry row is tested.
        DynamicObject org = getDynFormMultiple(orgEntry, "o_org");
        return org != null && isCheckParentOrg(org.getLong("id"), orgId);
    }

    public static boolean isCheckParentOrg(long parentOrgId, long orgId) {
        // True for the same org, or when OrgUnitServiceHelper reports parentOrgId as a parent of
        // orgId under view "08".
        return parentOrgId == orgId || OrgUnitServiceHelper.isParentOrg("08", parentOrgId, orgId);
    }

    /**
     * Under appointed sharing the org must be listed exactly; under any other share type one
     * listed org equal to it or its parent is enough. An empty collection gives false.
     */
    public static boolean isParentOrgColl(DynamicObjectCollection orgColl, Long orgId, String orgshareType) {
		if (OrgShareTypeEnum.APPOINTSHARE.getValue().equals(orgshareType)) {
			Set<Long> orgCollIds = getCollIds(orgColl);
			return orgCollIds.contains(orgId);
		} else {
			for (DynamicObject org : orgColl) {
				DynamicObject multOrg = org.getDynamicObject("fbasedataid");
				boolean isParentOrg = multOrg == null ? false : isCheckParentOrg(multOrg.getLong("id"), orgId);
				if(isParentOrg) {
					return isParentOrg;
				}
			}
		}
		return false;
    }
    
    /**
     * 获取多组织下所有组织
     * @param orgColl 组织集合
     * @param isDownShare 是否向下共享
     * @return
     */
    public static Set<Long> getAllOrgIds(DynamicObjectCollection orgColl, boolean isDownShare) {
    	// Without downward sharing the listed ids are returned as is.
    	if (!isDownShare) {
    		return getCollIds(orgColl);
    	}
        Set<Long> orgIds = new HashSet<>();
        for (DynamicObject org : orgColl) {
            DynamicObject baseOrg = org.getDynamicObject("fbasedataid");
            //获取所有下级组织
            List<Long> subOrgIds = OrgUnitServiceHelper.getAllSubordinateOrgs("08",
                    Collections.singletonList(baseOrg.getLong("id")), true);
            orgIds.addAll(subOrgIds.parallelStream().collect(Collectors.toSet()));
        }
        return orgIds;
    }

    /**
     * 获取指定业务可用金额
     * @param creditLimit 额度单
     * @param typeId 业务
     * @return
     */
    private static BigDecimal getTypeEntryAmt(DynamicObject creditLimit, Long typeId) {
        // Returns null for no type control, zero for a missing type, and otherwise the type's
        // available amount.
        DynamicObject creditType = creditLimit.getDynamicObject("credittype");
        DynamicObjectCollection entryTypes = creditLimit.getDynamicObjectCollection("entry_type");
        BigDecimal avaAmt = BigDecimal.ZERO;
        // Null here means the limit sets no type cap, which callers skip.
        if (EmptyUtil.isEmpty(entryTypes)) {
			return null;
		}
		if (EmptyUtil.isEmpty(typeId)){
			// A type-controlled limit gives zero to a bill with no credit type.
			return BigDecimal.ZERO;
		}
        //非综合授信获取首条授信业务可用额度
        if(!creditType.getBoolean("iscomprehensive") && entryTypes.size() > 0) {
            // For a non-comprehensive credit type only the first type row is read, and the amount
            // stays zero unless its first type equals typeId.
            DynamicObject entryCreditType = getDynFormMultiple(entryTypes.get(0), "t_credittype");
            if (entryCreditType != null && entryCreditType.getLong("id") == typeId){
				avaAmt = entryTypes.get(0).getBigDecimal("t_avaramt");
			}
        } else {
            // For a comprehensive type the smallest t_avaramt among rows listing the type is used.
            // A type not listed gives null, which getCreditLimitAvarAmt and
            // autoFillCreditLimitType treat as no cap.
            Map<String, BigDecimal> entryTypeAvaAmtMap = getEntryAvaAmtMap(entryTypes, "t_avaramt", "t_credittype");
            avaAmt = entryTypeAvaAmtMap.get(String.valueOf(typeId));
        }
        return avaAmt;
    }

    /**
     * 获取组合条目上可用金额
     * @param creditLimit 授信单
     * @param orgId 组织
     * @param typeId 业务id
     * @return
     */
    private static BigDecimal getMultEntryAmt(DynamicObject creditLimit, Long orgId, Long typeId) {
        // Returns the smallest available amount of matching combination rows, or, when none match,
        // zero if ismultcontrol is set and null otherwise.
        DynamicObjectCollection multEntrys = creditLimit.getDynamicObjectCollection("entry_mult");
        boolean isMultControl = creditLimit.getBoolean("ismultcontrol");
		if (EmptyUtil.isEmpty(multEntrys) || 
				EmptyUtil.isEmpty(orgId) || EmptyUtil.isEmpty(typeId)){
			// With ismultcontrol set, missing rows, org or type yield zero and so block use;
			// without it they yield null, meaning no cap.
			return  isMultControl ? BigDecimal.ZERO : null;
		}
        List<BigDecimal> multAmt = new ArrayList<>(multEntrys.size());
        for (DynamicObject multEntry : multEntrys) {
            DynamicObjectCollection types = multEntry.getDynamicObjectCollection("m_credittype");
            DynamicObjectCollection orgs = multEntry.getDynamicObjectCollection("m_org");
            Set<Long> typeCollIds = getCollIds(types);
            boolean isParentOrgColl = isParentOrgColl(orgs, orgId, creditLimit.getString("orgsharetype"));
			// A row matches when it lists the type exactly and one of its orgs covers the org
			// under the limit's share type. Example: matching rows with m_avaramt 80 and 60 give
			// 60.
			if (typeCollIds.contains(typeId) && isParentOrgColl) {
				multAmt.add(multEntry.getBigDecimal("m_avaramt"));
			}
        }
        if (multAmt.size() > 0){
			return multAmt.stream().min(BigDecimal::compareTo).orElse(BigDecimal.ZERO);
		}
        // Rows exist but none match: zero when combination control is on, otherwise no cap.
        return isMultControl ? BigDecimal.ZERO : null;
    }

    /**
     * Maps each base data id, as a string, to the smallest amtField value among the entries that
     * list it. Callers look up with String.valueOf of a Long id.
     */
    public static Map<String, BigDecimal> getEntryAvaAmtMap(DynamicObjectCollection entrys, String amtField, String baseField) {
        Map<String, BigDecimal> amtMap = new HashMap<>(16);
        for (DynamicObject entry : entrys) {
            BigDecimal avaAmt = entry.getBigDecimal(amtField);
            DynamicObjectCollection colls = entry.getDynamicObjectCollection(baseField);
            colls.stream().forEach(o -> {
            	DynamicObject org = o.getDynamicObject("fbasedataid");
            	String orgId = org.getString("id");
				if (amtMap.containsKey(orgId)) {
					amtMap.put(orgId, amtMap.get(orgId).min(avaAmt));
				} else {
					amtMap.put(orgId, avaAmt);
				}
            });
        }
        return amtMap;
    }

    /**
     * Only top-level rows (empty pid) are mapped, from row id to the given amount field; child
     * rows are skipped.
     */
    public static Map<Long, BigDecimal> getParentAmtMap(DynamicObjectCollection entrys, String field) {
        Map<Long, BigDecimal> amtMap = new HashMap<>(16);
		if (EmptyUtil.isEmpty(entrys)) {
			return amtMap;
		}
        entrys.stream().filter(o -> EmptyUtil.isEmpty(o.getLong("pid"))).forEach(e -> {
            BigDecimal totalAmt = e.getBigDecimal(field);
            amtMap.put(e.getLong("id"), totalAmt);
        });
        return amtMap;
    }

    /**
     * 根据合并后的授信单查询合并前的授信单
     * @param mergedCredit
     * @return
     */
    public static DynamicObject[] getMergeSrcCredit(DynamicObject mergedCredit) {
        // The merged bill's sourcebillids list the limits that were merged into it.
        QFilter idFilter = new QFilter("id", "in",
                mergedCredit.getDynamicObjectCollection("sourcebillids").stream()
                        .map(o -> o.getDynamicObject("fbasedataid").getPkValue())
                        .toArray());
        DynamicObjectCollection creditLimitArr = QueryServiceHelper.query("cfm_creditlimit", "id",
                new QFilter[]{idFilter});
        // The query checks the listed source limits still exist; none found raises an error with
        // the merged bill's number.
        if (EmptyUtil.isEmpty(creditLimitArr)) {
            throw new KDBizException(
                    String.format(ResManager.loadKDString("授信额度%s单无法找到源单",
                            "CreditLimitHelper_0", "tmc-creditm-common",
                            new Object[0]), mergedCredit.getString("number")));
        }
        // The found ids are reloaded in full, since the query read only ids.
        return TmcDataServiceHelper.load(creditLimitArr.stream()
                .map(d -> d.get("id")).toArray(),
                EntityMetadataCache.getDataEntityType("cfm_creditlimit"));
    }

    /**
     * 获取最下游的授信额度节点
     * @param creditLimit 当前授信节点
     * @return
     */
    public static DynamicObject getRealCreditLimit(DynamicObject creditLimit) {
        // Follows the merge chain: each merge-source limit is replaced by the limit that lists it
        // as a source, until one is not a merge source. A broken link throws from
        // getMergeTargetCredit.
        if (creditLimit.getBoolean("ismergesrc")) {
            DynamicObject targetCredit = getMergeTargetCredit(creditLimit);
            return getRealCreditLimit(targetCredit);
        }
        return creditLimit;
    }

    /**
     * 获取合并后的授信额度单
     * @param srcCredit
     * @return
     */
    public static DynamicObject getMergeTargetCredit(DynamicObject srcCredit) {
        // The target is the limit whose sourcebillids include this one. Only the id is read first,
        // and the full object is loaded once it is found.
        QFilter idFilter = new QFilter("sourcebillids.fbasedataid", "=",
                srcCredit.getPkValue());
        DynamicObject creditLimit = TmcDataServiceHelper.loadSingle(
                "cfm_creditlimit","id", new QFilter[]{idFilter});
        if (creditLimit == null) {
            throw new KDBizException(
                    String.format(ResManager.loadKDString("授信额度%s单无法找到下游单据",
                            "CreditLimitHelper_1", "tmc-creditm-common",
                            new Object[0]), srcCredit.getString("number")));
        }
        return TmcDataServiceHelper.loadSingle(creditLimit.getPkValue(), "cfm_creditlimit");
    }

    /**
     * 判断授信额度单是否已经被占用过
     * @param data
     * @return
     */
    public static boolean isCreditUsed(DynamicObject data) {
        // Copies made by mergedCreditSubmit carry iscopy 1 and are ignored, so only audited uses
        // made directly on this limit count.
        return TmcDataServiceHelper.exists("cfm_credituse",
                new QFilter[]{
                        new QFilter("creditlimit", "=", data.getPkValue()),
                        new QFilter("iscopy", "=", '0'),
                        new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue())
                });
    }


    /**
     * 获取业务单据最新保存条<占用单记录>
     * @param entityName    业务单据类型
     * @param pkId  业务单据pid
     * @param creditLimitId 授信额度
     * @return
     */
    public static List<DynamicObject> getPrevCreditUseRec(String entityName, Object pkId, Object creditLimitId) {
        // Only the newest use by createtime is loaded, whatever its status; the list holds at most
        // one element.
        List<DynamicObject> useRecList = new ArrayList<>();
        // 获取业务单据更改前的占用记录
        QFilter sourceTypeFilter = new QFilter("sourcetype", "=", entityName);
        QFilter sourceIdFilter = new QFilter("sourcebillid", "=", pkId);
        QFilter creditLimitIdFilter = new QFilter("creditlimit", "=", creditLimitId);
        DynamicObjectCollection creditUseArr = QueryServiceHelper.query(
                "cfm_credituse", "id,billstatus", new QFilter[]{sourceTypeFilter, sourceIdFilter, creditLimitIdFilter}, "createtime desc", 1);
        if (EmptyUtil.isNoEmpty(creditUseArr)) {
            useRecList.addAll(Arrays.asList(TmcDataServiceHelper.load(
                    new Object[]{creditUseArr.get(0).get("id")},
                    EntityMetadataCache.getDataEntityType("cfm_credituse"))));
        }

        return useRecList;
    }


    /**
     * 业务单据自动填充额度控制维度
     * @param
     * @return
     */
    public static List<Map<String, Object>> autoFillCreditLimitType(
    		DynamicObject creditLimit, CreditLimitUseBean useBean, BigDecimal rate, BigDecimal realBizAmt) {
        // Builds one row for the bill's credit entry: the limit's usable amount, the dimension
        // that bound it, and the amounts to record.
        List<Map<String, Object>> dataList = new ArrayList<>(16);
        Long compId = useBean.getOrgId();
        Long creditTypeId = useBean.getCreditTypeId();
        BigDecimal avarAmt = creditLimit.getBigDecimal("avaramt");
        //从授信主表中更新占用，未更新占用则无法使用
        BigDecimal orgEntryAmt = getOrgEntryAmt(creditLimit, compId);
        BigDecimal typeEntryAmt = getTypeEntryAmt(creditLimit, creditTypeId);
        BigDecimal multEntryAmt = getMultEntryAmt(creditLimit, compId, creditTypeId);
        //1.初始化最小值Min(授信额度，组织，业务类型)
        String shareType = CreditShareTypeEnum.ORG.getName();
        avarAmt = avarAmt.min(orgEntryAmt);
        if (typeEntryAmt != null && avarAmt.compareTo(typeEntryAmt) > 0) {
            shareType = CreditShareTypeEnum.TYPE.getName();
            avarAmt = typeEntryAmt;
        }
        if (multEntryAmt != null && avarAmt.compareTo(multEntryAmt) > 0) {
            shareType = CreditShareTypeEnum.MULT.getName();
            avarAmt = multEntryAmt;
        }
        //2.可用额度加回已预占额度
        Map<String, BigDecimal> preAmountMap = getPreAmountByCreditType(useBean);
        if (preAmountMap != null) {
            String key = compId + creditLimit.getString("id") + (EmptyUtil.isNoEmpty(creditTypeId) ? creditTypeId: "");
            BigDecimal preAmt = preAmountMap.get(key);
            avarAmt = avarAmt.add(preAmt != null ? preAmt : BigDecimal.ZERO);
        }
        //3.最后填写计算币别实占
        BigDecimal creditRatio = useBean.getCreditRatio();
		// An empty ratio counts as the full amount for the amount field only; creditratio below
		// still stores the bean's own value.
		if (EmptyUtil.isEmpty(creditRatio)) {
			// 没有传入比例值，100%
			creditRatio = Constants.ONE_HUNDRED;
		}
        Map<String, Object> data = new HashMap<>();
        data.put("et_credittype", creditTypeId);
        data.put("et_ctrltype", shareType);
        data.put("et_avaamt", avarAmt);
        // amount = bizAmt × ratio / 100. Example: bizAmt 1000 and ratio 60 give 600. A null bizAmt
        // throws here.
        data.put("amount", useBean.getBizAmt().multiply(creditRatio).divide(Constants.ONE_HUNDRED));
        data.put("creditratio", useBean.getCreditRatio());
        data.put("exchangerate", rate);
		// 金额精度处理
        BigDecimal realAmt = realBizAmt.multiply(rate)
        		.setScale(getAmtPrecision(creditLimit.getDynamicObject("currency")), RoundingMode.HALF_UP);
        // et_useamt is realBizAmt × rate rounded HALF_UP to the limit currency's precision, or to
        // 0 decimals without a currency.
        data.put("et_useamt", realAmt);
        dataList.add(data);
        return dataList;
    }

	/**
	 * 获取币别精度
	 * 
	 * @param currency 币别
	 * @return 币别精度，如果币别为空，返回0
	 */
	@SdkDeprecated
	public static int getAmtPrecision(DynamicObject currency) {
		// A missing currency yields scale 0, so amounts formatted with it are rounded to whole
		// units.
		if (currency == null) {
			return 0;
		}
		return currency.getInt("amtprecision");
	}

    /**
     * 检查授信额度是否满足条件
     * @param creditLimit 授信额度
     */
    public static void checkCreditLimitStatus(String creditLimitNum, DynamicObject creditLimit, boolean isMerge) {
        // Throws when the limit is not audited or is closed. With isMerge the message names both
        // the original limit number and the new one it was merged into.
        Object billStatus = creditLimit.get("status");
        if(!BillStatusEnum.AUDIT.getValue().equals(billStatus)) {
            String msg = ResManager.loadKDString("授信额度单[%s]非已审核状态。", "CreditLimitHelper_11", "tmc-creditm-common",
                    new Object[]{creditLimit.getString("number")});
        	if(isMerge) { 
        		msg = String.format(ResManager.loadKDString("授信额度单[%1$s]已进行续授信，新授信额度单[%2$s]非已审核状态。", "CreditLimitHelper_12", "tmc-creditm-common"),
                creditLimitNum, creditLimit.getString("number")); 
        	}
            throw new KDBizException(msg);
        }
        boolean isClose = creditLimit.getBoolean("isclose");
        if(isClose) {
            String closeMsg = ResManager.loadKDString("授信额度单[%s]已关闭。", "CreditLimitHelper_13", "tmc-creditm-common",
                    new Object[]{creditLimit.getString("number")});
            if(isMerge) {
            	closeMsg = String.format(ResManager.loadKDString("授信额度单[%1$s]已进行续授信，新授信额度单[%2$s]已关闭。", "CreditLimitHelper_14", "tmc-creditm-common"),
            	creditLimitNum, creditLimit.getString("number"));
            }
            throw new KDBizException(closeMsg);
        }
    }

    /**
     * 校验状态
     * @param creditLimit 授信额度
     * @return
     */
    public static String checkStatus(DynamicObject creditLimit) {
        // Collects the names of the failed requirements, each followed by "、", then cuts the last
        // separator; an empty string means both checks passed.
        StringBuilder str = new StringBuilder();
        Object billStatus = creditLimit.get("status");
        if(!BillStatusEnum.AUDIT.getValue().equals(billStatus)) {
            str.append(ResManager.loadKDString("已审核", "CreditLimitHelper_18", "tmc-creditm-common",
                    new Object[]{})).append("、");
        }
        boolean isClose = creditLimit.getBoolean("isclose");
        if(isClose) {
            str.append(ResManager.loadKDString("未关闭", "CreditLimitHelper_19", "tmc-creditm-common",
                    new Object[]{})).append("、");
        }
        return EmptyUtil.isEmpty(str) ? "" : str.substring(0, str.length() - 1);
    }

    /**
     * 检查授信额度是否合法
     * */
    public static void checkCreditLimitLegal(CreditLimitUseBean useBean, DynamicObject creditLimit) {
        // Status is checked first; any failure throws with the list of requirements the limit did
        // not meet.
        String msg = checkStatus(creditLimit);
        if(EmptyUtil.isNoEmpty(msg)) {
            throw new KDBizException(ResManager.loadKDString("授信额度占用失败，只能占用%s的授信额度。",
                    "CreditLimitHelper_9", "tmc-creditm-common",
                    new Object[]{msg}));
        }
        //忽略授信机构时不校验机构
        if (creditLimit.getBoolean("isignorebank"))
            return;
        // With no fin org on the bean the bank is not checked.
        Long finOrgId = useBean.getFinOrgId();
        if (EmptyUtil.isEmpty(finOrgId)) {
			return;
		}
        // FINORG fin orgs in the bank branch are matched by bank category; every other case needs
        // the limit's bank to equal the bean's fin org id.
        boolean isFinorg = CreditFinTypeEnum.FINORG.getValue().equals(useBean.getCreditFinType());
        DynamicObject bank = creditLimit.getDynamicObject("bank");
        if (isFinorg) {
            DynamicObject finOrg = TmcDataServiceHelper.loadSingle(finOrgId,
                    "bd_finorginfo", "id,finorgtype,org");
            // The isBank branch compares the category of the bill's fin org with that of the
            // limit's bank. getBankCateIdByFinOrgId returns the input id when a fin org is missing
            // and 0 when it has no category.
            boolean isBank = "0".equals(finOrg.getDynamicObject("finorgtype").get("type"));
            if (isBank) {
                Object useBankCateId = getBankCateIdByFinOrgId(useBean.getFinOrgId());
                Object creditLimitBankCateId = getBankCateIdByFinOrgId((Long) bank.getPkValue());
                if (!useBankCateId.equals(creditLimitBankCateId)) {
                    throw new KDBizException(ResManager.loadKDString("授信额度占用失败，授信机构对应的银行类别不匹配，请检查。",
                            "CreditLimitHelper_7", "tmc-creditm-common", new Object[]{}));
                }
            } else if (!bank.getPkValue().equals(finOrgId)) {
                // Non-bank fin orgs must be the limit's bank itself.
                throw new KDBizException(ResManager.loadKDString("授信额度占用失败，授信机构不匹配，请检查。",
                        "CreditLimitHelper_17", "tmc-creditm-common", new Object[]{}));
            }
        } else if (!bank.getPkValue().equals(finOrgId)) {
            throw new KDBizException(ResManager.loadKDString("授信额度占用失败，授信机构不匹配，请检查。",
                    "CreditLimitHelper_17", "tmc-creditm-common", new Object[]{}));
        }
    }

    /**
     * 根据金融机构获取银行类别Id，找不到金融机构时返回传入的Id
     * @param finOrgId 金融机构Id
     */
    public static Object getBankCateIdByFinOrgId(Long finOrgId) {
        // Returns the fin org id itself when no record is found, and 0 when the record has no bank
        // category.
        DynamicObject finOrg = TmcDataServiceHelper.loadSingle("bd_finorginfo",
                "id,bank_cate", new QFilter[]{new QFilter("id", "=", finOrgId)});
        if (EmptyUtil.isEmpty(finOrg))
            return finOrgId;
        DynamicObject bankCate = finOrg.getDynamicObject("bank_cate");
        return bankCate != null ? bankCate.getPkValue() : Long.valueOf(0L);
    }

    /**
     * 合并操作提交时关闭源额度
     */
    public static void mergedCreditSubmit(DynamicObject mergedCredit) {
        //合并后源单未被关闭过，重新关闭
        boolean isMergeSrcClose = mergedCredit.getBoolean("ismergesrcclose");
        // ismergesrcclose keeps the close-and-copy from running twice. It is set only in memory at
        // the end, so the caller must save mergedCredit for it to last.
        if(isMergeSrcClose) return;
        DynamicObject[] srcCreditArr = getMergeSrcCredit(mergedCredit);
        if(EmptyUtil.isEmpty(srcCreditArr)) return;
        Object[] srcBillIds = Arrays.stream(srcCreditArr).map(DataEntityBase::getPkValue).toArray();
        QFilter creditUseIdFilter = new QFilter("creditlimit", "in", srcBillIds);
        // All uses of the source limits are read, whatever their status, and loaded in full so
        // they can be cloned.
        DynamicObjectCollection creditUseColl = QueryServiceHelper.query(
        		"cfm_credituse", "id", new QFilter[]{ creditUseIdFilter});
        Map<Object, List<DynamicObject>> creditUseMap = new HashMap<>();
        if(EmptyUtil.isNoEmpty(creditUseColl)) {
        	Object[] creditUseIdArr = creditUseColl.stream().map(d -> d.get("id")).toArray();
            // Uses are grouped by the pk of their credit limit to match each source limit below.
            creditUseMap = Stream.of(TmcDataServiceHelper.load(creditUseIdArr,
                    EntityMetadataCache.getDataEntityType("cfm_credituse")))
                    .collect(Collectors.groupingBy(o -> o.getDynamicObject("creditlimit").getPkValue()));
        }
        List<DynamicObject> newUseList = new ArrayList<>();
        for (DynamicObject srcCredit : srcCreditArr) {
            // Each source limit is closed and marked as a merge source with the current date and
            // user; getRealCreditLimit follows that mark.
            srcCredit.set("isclose", "1");
            srcCredit.set("ismergesrc", "1");
            srcCredit.set("closedate", DateUtils.getCurrentDate());
            srcCredit.set("closeuser", RequestContext.get().getCurrUserId());
            //获取源单占用单，复制到合并后单据
            List<DynamicObject> srcUseList = creditUseMap.get(srcCredit.getPkValue());
            if(srcUseList != null) {
                newUseList.addAll(srcUseList.stream().map(o -> {
                    // Each clone gets a new id, points at the merged limit and is marked iscopy,
                    // so isCreditUsed ignores it while the merged limit still carries the history.
                    DynamicObject newUseObj = TmcDataServiceHelper.clone(o);
                    newUseObj.set("id", DB.genLongId(newUseObj.getDataEntityType().getAlias()));
                    newUseObj.set("creditlimit", mergedCredit);
                    newUseObj.set("iscopy", 1);
                    return newUseObj;
                }).collect(Collectors.toList()));
            }
        }
        // Source limits are saved before the copied uses.
        TmcDataServiceHelper.save(srcCreditArr);
        if(newUseList.size() > 0) {
            TmcDataServiceHelper.save(newUseList.toArray(new DynamicObject[0]));
        }
        // Flag set last so a failed save above leaves the merge to be retried.
        mergedCredit.set("ismergesrcclose", 1);
    }

    /**
     * 获取基础资料多选框DynamicObject
     * @param obj 实体类
     * @param field 字段key,DynamicObjectCollection
     * @return
     */
    public static DynamicObject getDynFormMultiple(DynamicObject obj, String field){
        // Returns the first selected base data of a multi-select field, or null when nothing is
        // selected.
        DynamicObjectCollection dyns = obj.getDynamicObjectCollection(field);
        if(EmptyUtil.isNoEmpty(dyns)) {
            return dyns.get(0).getDynamicObject("fbasedataid");
        }
        return null;
    }

    /**
     * 根据占用单显式更新授信额度
     * @param creditLimit 授信额度
     * @param creditUse 授信占用单
     * @param amount 金额
     * @param isPre 是否预占
     */
	public static void handleCreditLimtByType(DynamicObject creditLimit, DynamicObject creditUse, BigDecimal amount,
			boolean isPre) {
		// Org comes from the use; a missing credit type becomes 0. The org, type and combination
		// entries are updated before the head amount, each through CreditLimitAmtHelper.
		long orgId = creditUse.getDynamicObject("org").getLong("id");
		DynamicObject creditType = creditUse.getDynamicObject("credittype");
		long creditTypeId = creditType != null ? creditType.getLong("id") : 0;
         //组织条目金额处理
         CreditLimitAmtHelper.dealOrgEntryAmt(creditLimit, orgId, isPre, amount);
         //业务类型条目金额处理
         CreditLimitAmtHelper.dealTypeEntryAmt(creditLimit, creditTypeId, isPre, amount);
         //组合条目金额处理
         CreditLimitAmtHelper.dealMultEntryAmt(creditLimit, creditTypeId, orgId, isPre, amount);
         //总授信额度处理
         CreditLimitAmtHelper.dealHeadAmt(creditLimit, isPre, amount);
    }

	/**
	 * 检查业务单是否已被退回过
	 * @param returnInfoMap
	 * @param creditLimitId
	 * @param creditUseIds
	 * @return
	 */
	public static Long checkBillHasReturn(Map<Long, ReturnCreditLimitInfo> returnInfoMap, Long creditLimitId,
			Set<Object> creditUseIds) {
		// bizBillId ends as the value from the last map entry visited, so with several entries
		// only that one bill id is used in the query and the result.
		Long bizBillId = 0L;
		Set<Long> returnIds = new HashSet<>(returnInfoMap.size());
		for (Map.Entry<Long, ReturnCreditLimitInfo> infos : returnInfoMap.entrySet()) {
			ReturnCreditLimitInfo param = infos.getValue();
			Long returnId = EmptyUtil.isEmpty(param.getReturnBillId()) ? param.getBizBillId() : param.getReturnBillId();
			bizBillId = EmptyUtil.isEmpty(param.getBizBillId()) ? returnId : param.getBizBillId();
			returnIds.add(returnId);
		}
    	// The use must have a return entry whose return id is among those collected and whose
    	// business bill id equals bizBillId.
    	QFilter returnIdFilter = new QFilter("returnentry.e_returnid", "in", returnIds)
    			.and(new QFilter("returnentry.e_bizbillid", "in", bizBillId));
		QFilter creditLimitFilter = new QFilter("creditlimit", "=", creditLimitId);
		QFilter creditLimitUseFilter = new QFilter("id", "in", creditUseIds);
		// Returns bizBillId when a matching use exists, otherwise 0.
		if (TmcDataServiceHelper.exists("cfm_credituse",
				new QFilter[] { creditLimitFilter, returnIdFilter, creditLimitUseFilter})) {
			return bizBillId;
		}
		return 0L;
	}

	/**
	 * 判断当前组织和业务类型下已使用金额  及 预占金额
	 * @param creditLimitId 授信额度主体
	 * @return 已用金额，预占金额
	 */
	public static Pair<BigDecimal, BigDecimal> getMultAmt(Long creditLimitId, Set<Long> orgIds, Set<Long> typeIds) {
		// Missing orgs or types give zero for both amounts without a query.
		if (EmptyUtil.isEmpty(orgIds) || EmptyUtil.isEmpty(typeIds)) {
			return Pair.of(BigDecimal.ZERO, BigDecimal.ZERO);
		}
		// Positive amounts are reduced by returnamt, non-positive ones kept as is. Grouping by
		// creditlimit over one limit gives at most one row: left is used, right is held.
		DataSet creditUseDataSet = QueryServiceHelper.queryDataSet("creditUse", "cfm_credituse",
				"id,case when amount>0 then amount-returnamt else amount end as amount," + 
        		"case when preamount>0 then preamount-returnamt else preamount end as preamount,creditlimit,credittype",
				new QFilter[] { new QFilter("creditlimit", "=", creditLimitId),
						new QFilter("org", "in", orgIds), new QFilter("credittype", "in", typeIds),
						new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()),
						new QFilter("realamt", ">", BigDecimal.ZERO) }, "credittype")
				.groupBy(new String[] { "creditlimit" }).sum("amount").sum("preamount").finish();
		if (creditUseDataSet != null && creditUseDataSet.hasNext()) {
			Row creditUse = creditUseDataSet.next();
			creditUseDataSet.close();
			return Pair.of(creditUse.getBigDecimal("amount"), creditUse.getBigDecimal("preamount"));
		}
		if (creditUseDataSet != null) {
			creditUseDataSet.close();
		}
		return Pair.of(BigDecimal.ZERO, BigDecimal.ZERO);
	}

	/**
	 * 获取业务类型使用额度
	 * @param creditLimitId 授信额度主体
	 * @return Map{分组字段值，{已用金额，预占金额}}
	 */
	public static Map<Long, Pair<BigDecimal, BigDecimal>> getCreditTypeAmt(Long creditLimitId, Set<Long> typeIds, String selField) {
		// One-limit form of getEntryShareAmt.
		Set<Long> creditIds = new HashSet<>(1);
		creditIds.add(creditLimitId);
		return getEntryShareAmt(creditIds, typeIds, selField);
	}

	public static Map<Long, Pair<BigDecimal, BigDecimal>> getEntryShareAmt(Set<Long> creditLimitId,Set<Long> baseIds, String selField) {
		Map<Long, Pair<BigDecimal, BigDecimal>> creditUseMap = new HashMap<>();
		// CreditLimitAmtHelper supplies the use rows; they are summed per value of selField,
		// mapping each id to used and held amounts.
		DataSet creditUseDs = CreditLimitAmtHelper.getCreditUseDs(creditLimitId, baseIds, selField);
		DataSet creditUseDataSet = creditUseDs.groupBy(new String[] { selField }).sum("amount").sum("preamount")
				.finish();
		for (Row row : creditUseDataSet) {
			creditUseMap.put(row.getLong(selField),
					Pair.of(row.getBigDecimal("amount"), row.getBigDecimal("preamount")));
		}
		return creditUseMap;
	}

    /**
     * 获取授信业务类型对象
     * @param id 授信业务类型Id
     * @return
     */
	@SdkDeprecated
    public static DynamicObject getCreditTypeById(long id) {
        // Read through the cache; an id not found gives null.
        Map<Object, DynamicObject> typeMap = TmcDataServiceHelper.loadFromCache(
                new Object[]{id}, "cfm_credittype");
        return typeMap.get(id);
    }

    /**
     * 获取多选基础资料名称，以逗号拼接
     */
	public static String getMultCollectName(DynamicObjectCollection colls) {
		if (EmptyUtil.isEmpty(colls)) {
			return "";
		}
		// Names are deduplicated in a set, so their order in the result is not fixed.
		Set<String> names = new HashSet<>(16);
		colls.forEach(o -> {
			if (o.getDynamicObject("fbasedataid") != null) {
				names.add(o.getDynamicObject("fbasedataid").getString("name"));
			}
		});
		String join = String.join(",", names);
		// Longer text is cut to 1997 characters plus "...", exactly 2000 in total.
		if (EmptyUtil.isNoEmpty(join) && join.length() > 2000) {
			join = join.substring(0, 1997) + "...";
		}
		return join;
	}

	/**
	 * 从元素中获取多选基础资料的名称
	 * @param colls 基础资料集合
	 * @return
	 */
	public static Map<Long, String> getMultFromDyn(DynamicObjectCollection colls) {
		// A repeated id keeps the last name; a row without base data throws.
		Map<Long, String> baseMap = new HashMap<>(16);
		colls.forEach(o -> {
			DynamicObject baseDyn = o.getDynamicObject("fbasedataid");
			baseMap.put(baseDyn.getLong("id") , baseDyn.getString("name"));
		});
		return baseMap;
	}

    /**
     * 获取多选框id或name
     */
	@SdkDeprecated
    public static String getMultCollectIdOrName(DynamicObjectCollection colls, boolean isId) {
        // Returns the id or name of the first selection only, or null for an empty collection.
        if(EmptyUtil.isEmpty(colls)) return null;
        return colls.get(0).getDynamicObject("fbasedataid").getString(isId ? "id" : "name");
    }

    /**
     * 获取多选框列表中Id集合
     * @param colls 多选框列表
     * @return
     */
    @SdkDeprecated
    public static Set<Long> getCollIds(DynamicObjectCollection colls){
        // Rows without base data are skipped; an empty or null collection gives an empty set.
        Set<Long> ids = new HashSet<>(16);
        if(EmptyUtil.isEmpty(colls)) {
            return ids;
        }
        colls.forEach(o -> {
        	if (o.getDynamicObject("fbasedataid") != null) {
        		ids.add(o.getDynamicObject("fbasedataid").getLong("id"));
			}
        });
        return ids;
    }

    /**
     * 获取分录中母分录多选框的Id集合
     * @param entry 分录标识
     * @return
     */
    public static Set<Long> getBaseIds(IDataModel model, String entry, String baseField){
        // Collects the selected ids of baseField from top-level rows of the entry only.
        int entryRowCount = model.getEntryRowCount(entry);
        Set<Long> ids = new HashSet<>(entryRowCount);
		for (int i = 0; i < entryRowCount; i++) {
			DynamicObject entryRowEntity = model.getEntryRowEntity(entry, i);
			// Rows with an empty pid are parent rows; child rows are skipped.
			if (!EmptyUtil.isNoEmpty(entryRowEntity.getLong("pid"))) {
				DynamicObjectCollection colls = (DynamicObjectCollection)model.getValue(baseField, i);
				ids.addAll(getCollIds(colls));
			}
		}
        return ids;
    }

    /**
     * 获取有没有其他Id
     * @param sets 设置Id
     * @param setBases 设置基Id
     * @return
     */
    @SdkDeprecated
    public static Long checkExist(Set<Object> sets, Set<Long> setBases) {
		if (EmptyUtil.isEmpty(sets) || EmptyUtil.isEmpty(setBases)) {
			return null;
		}
        Set<Long> setIds = new HashSet<>();
        sets.forEach(s -> setIds.add(Long.parseLong(String.valueOf(s))));
        for (Long setBase : setBases) {
            if(!setIds.contains(setBase)) {
                return setBase;
            }
        }
        return null;
    }

    /**
     * 汇总子分录金额到母分录
     * @param pids 需要汇总的母分录id集合
     */
    public static void setCreditTypeParentAmt(IDataModel model, IFormView view,Set<Long> pids){
        // Rows are read in order, expecting each parent row followed by its children. Children
        // whose pid is in pids are summed, and the sums are written to the parent when the next
        // parent row starts. Example: parent total 1000, children use 200 and hold 100 gives
        // parent use 200, held 100, available 700.
        if(pids.size() == 0){
            return;
        }
        int entryRowCount = model.getEntryRowCount("entry_type");
        int parentIdx = 0;
        Long tempPid = 0L;
        BigDecimal useAmt = BigDecimal.ZERO;
        BigDecimal preAmt = BigDecimal.ZERO;
        for (int i = 0; i < entryRowCount; i++) {
            DynamicObject rowEntity = model.getEntryRowEntity("entry_type", i);
            long pid = rowEntity.getLong("pid");
            if(EmptyUtil.isEmpty(pid)) {
                // A parent is written only when a summed child has been seen and use plus held is
                // positive.
                if(EmptyUtil.isNoEmpty(tempPid) && useAmt.add(preAmt).compareTo(BigDecimal.ZERO) > 0) {
					model.setValue("t_useamt", useAmt, parentIdx);
					model.setValue("t_preamt", preAmt, parentIdx);
					model.setValue("t_avaramt", ((BigDecimal)model.getValue("t_totalamt", parentIdx))
							.subtract(useAmt).subtract(preAmt), parentIdx);
                }
                parentIdx = i;
                useAmt = BigDecimal.ZERO;
                preAmt = BigDecimal.ZERO;
            }
        	else {
            	tempPid = rowEntity.getLong("pid");
				// Children of parents outside pids reset tempPid and add nothing.
				if (!pids.contains(tempPid)) {
					// 不在汇总范围内，清空
					tempPid = 0L;
				} else {
					//累加子分录金额
					useAmt = useAmt.add((BigDecimal)model.getValue("t_useamt", i));
					preAmt = preAmt.add((BigDecimal)model.getValue("t_preamt", i));
        		}
        	}
        }
		// The last group is written after the loop, and only here is the view refreshed.
		if (EmptyUtil.isNoEmpty(tempPid) && useAmt.add(preAmt).compareTo(BigDecimal.ZERO) > 0) {
			model.setValue("t_useamt", useAmt, parentIdx);
			model.setValue("t_preamt", preAmt, parentIdx);
			model.setValue("t_avaramt",
					((BigDecimal)model.getValue("t_totalamt", parentIdx)).subtract(useAmt).subtract(preAmt), parentIdx);
			view.updateView("t_avaramt", parentIdx);
        }
    }

    /**
     * 获取显示占用或预占
     * @param isPre 是否预占
     * @return
     */
    public static String getMsg(Boolean isPre) {
        // Returns the localized word for a hold when isPre is true, otherwise for use; null counts
        // as use.
        String msg = ResManager.loadKDString("占用", "CreditLimitHelper_15",
                "tmc-creditm-common", new Object[]{});
        if(isPre != null && isPre) {
            msg = ResManager.loadKDString("预占", "CreditLimitHelper_16",
                    "tmc-creditm-common", new Object[]{});
        }
        return msg;
    }

    /**
     * 获取多选框的子Id集合
     */
    public static Set<Long> getMultiPorpIds(DynamicObjectCollection colls, String prop){
        // Every row's collection must contain base data, or the lookup throws.
        Set<Long> setIds = new HashSet<>(colls.size());
        for (DynamicObject coll : colls) {
            DynamicObjectCollection propColls = coll.getDynamicObjectCollection(prop);
            setIds.addAll(propColls.stream().map(o -> o.getDynamicObject("fbasedataid").getLong("id"))
                    .collect(Collectors.toSet()));
        }
        return setIds;
    }

    /**
     * 声明id、pid用于父子树形关系
     * @param targetBill
     * @param entry
     * @param totalField
     * @param tableName
     */
    public static void createTreePid(DynamicObject targetBill, String entry, String totalField, String tableName){
        // Rows with a positive total become parents with new ids; each later row with a
        // non-positive total gets the pid of the latest parent, or 0 before any.
        DynamicObjectCollection detailEntrys = targetBill.getDynamicObjectCollection(entry);
        //有些为0不需要单独设置id
        long count = detailEntrys.stream()
                .filter(o -> o.getBigDecimal(totalField).compareTo(BigDecimal.ZERO) > 0).count();
		if (EmptyUtil.isEmpty(count)) {
			targetBill.getDynamicObjectCollection(entry).clear();
		}
        // One id is made for each positive row. Example: totals [500, 0, 0, 300, 0] give ids a and
        // b, and pids a, a and b for the zero rows.
        long[] ids = DBServiceHelper.genLongIds(tableName, (int)count);
        int i = 0;
        Long entryId = 0L;
        for (DynamicObject detailEntry : detailEntrys) {
            BigDecimal totalAmt = detailEntry.getBigDecimal(totalField);
            if(totalAmt.compareTo(BigDecimal.ZERO) > 0 && i < ids.length) {
                entryId = ids[i];
                detailEntry.set("id", entryId);
                i++;
            }
        	else {
        		detailEntry.set("pid", entryId);
        	}
        }
    }

    /**
     * 构建多选框基础数据集合
     * @param objs 多选框中的基础数据
     */
    public static DynamicObjectCollection generateMultiPropValue(DynamicObject entity, String propName, DynamicObject... objs) {
        // The item type of the collection property is used for the collection and for each new
        // row.
        DynamicCollectionProperty collectionProp = (DynamicCollectionProperty) entity.getDynamicObjectType().getProperty(propName);
        DynamicObjectCollection collection = new DynamicObjectCollection(collectionProp.getDynamicCollectionItemPropertyType(), entity);
        for (DynamicObject obj : objs) {
            DynamicObject newObj = new DynamicObject(collectionProp.getDynamicCollectionItemPropertyType());
            newObj.set("fbasedataid", obj);
            //用于获取基础资料外键id
            newObj.set("fbasedataid_id", obj.getPkValue());
            collection.add(newObj);
        }
        return collection;
    }

    /**
     * 修复重复数据 授信额度和授信占用
     * @param creditUsePairs
     */
	public static List<Pair<DynamicObject, List<DynamicObject>>> checkRepeatCreditUses(
			List<Pair<DynamicObject, List<DynamicObject>>> creditUsePairs) {
		//所有额度单的占用单
		List<DynamicObject> creditUseList = new ArrayList<>();
		// All uses from every pair go into one list for sorting.
		for (Pair<DynamicObject, List<DynamicObject>> creditUsePair : creditUsePairs) {
			creditUseList.addAll(creditUsePair.getRight());
		}
		DynamicObject[] creditLimitArr = TmcDataServiceHelper.load(
				creditUsePairs.stream().map(o -> o.getLeft().getLong("id")).toArray(),
				EntityMetadataCache.getDataEntityType("cfm_creditlimit"));
		// The limits are reloaded in full and indexed by id for rebuilding the pairs.
		Map<Long, DynamicObject> creditLimitMap = Arrays.stream(creditLimitArr)
				.collect(Collectors.toMap(o -> o.getLong("id"), o -> o));
		// 根据修改时间倒序排序
		creditUseList = creditUseList.stream()
				.sorted(Comparator.comparing(o -> o.getDate("modifytime"), Comparator.reverseOrder()))
				.collect(Collectors.toList());
		// Uses are sorted by modifytime, newest first. Per sourcebillentryid the first use sets
		// the time, and later ones with an older modifytime are removed, so only the newest per
		// entry remain; uses with equal times are all kept.
		Iterator<DynamicObject> useIters = creditUseList.iterator();
		//获取最近一个占用单
		Map<Long, Date> useDateMap = new HashMap<>(creditUseList.size());
		while (useIters.hasNext()) {
			DynamicObject creditUse = useIters.next();
			long sourceBillEntryId = creditUse.getLong("sourcebillentryid");
			Date modifyTime = useDateMap.get(sourceBillEntryId);
			if (modifyTime != null && modifyTime.compareTo(creditUse.getDate("modifytime")) > 0) {
				useIters.remove();
				continue;
			}
			useDateMap.put(sourceBillEntryId, creditUse.getDate("modifytime"));
		}
		// 根据额度单分组
		Map<Long, List<DynamicObject>> creditUseMap = creditUseList.stream()
				.collect(Collectors.groupingBy(o -> o.getDynamicObject("creditlimit").getLong("id")));
		// Limits left with no uses after the removal do not appear in the result.
		List<Pair<DynamicObject, List<DynamicObject>>> newPairLists = new ArrayList<>(creditUseMap.size());
		for (Map.Entry<Long, List<DynamicObject>> creditUse : creditUseMap.entrySet()) {
			newPairLists.add(Pair.of(creditLimitMap.get(creditUse.getKey()), creditUse.getValue()));
		}
		return newPairLists;
	}

	public static QFilter getFilter(String entityName, Long pkId) {
		// Matches the uses made by one business bill.
		return new QFilter("sourcebillid", "=", pkId)
				.and(new QFilter("sourcetype", "=", entityName));
	}

	/**
	 * 检查授信额度金额，不符合预期时返回错误信息，否则返回空串
	 * 已用额度、预占额度、可用额度不小于0，且可用额度不大于总授信额度
	 * 
	 * @param creditLimit
	 */
	public static String checkCreditLimitAmt(DynamicObject creditLimit) {
		// Returns an error message naming the limit when an amount falls out of range, otherwise
		// an empty string.
		BigDecimal amt = creditLimit.getBigDecimal("totalamt");
		BigDecimal avarAmt = creditLimit.getBigDecimal("avaramt");
		BigDecimal useAmt = creditLimit.getBigDecimal("useamt");
		BigDecimal preUseAmt = creditLimit.getBigDecimal("preuseamt");
		// Example: totalamt 1000 with avaramt 1200 fails, as does any negative available, used or
		// held amount.
		if (avarAmt.compareTo(BigDecimal.ZERO) < 0 || useAmt.compareTo(BigDecimal.ZERO) < 0
				|| preUseAmt.compareTo(BigDecimal.ZERO) < 0 || avarAmt.compareTo(amt) > 0) {
			DynamicObject currency = creditLimit.getDynamicObject("currency");
			int amtPrecision = getAmtPrecision(currency);
			return String.format(ResManager.loadKDString(
					"授信额度单“%1$s”处理结果异常：总授信额度“%2$s”，已用额度“%3$s”，预占额度“%4$s”，可用额度“%5$s”，请检查数据。",
					"CreditLimitService_22", "tmc-creditm-common"), creditLimit.getString("number"),
					amt.setScale(amtPrecision, RoundingMode.HALF_UP),
					useAmt.setScale(amtPrecision, RoundingMode.HALF_UP),
					preUseAmt.setScale(amtPrecision, RoundingMode.HALF_UP),
					avarAmt.setScale(amtPrecision, RoundingMode.HALF_UP));
		}
		return "";
	}

	/**
	 * 占用明细金额汇总校验
	 * 
	 * @param creditlimitIds
	 */
	public static String checkCreditUseTotal(List<Long> creditlimitIds) {
		// Positive amounts count net of returnamt and non-positive ones count as zero; only
		// audited uses are read.
		DataSet creditUseDs = QueryServiceHelper.queryDataSet("checkCreditUseTotal", "cfm_credituse",
				"creditlimit,case when amount>0 then amount-returnamt else 0 end amount,case when preamount>0 then preamount-returnamt else 0 end preamount",
				new QFilter[] { new QFilter("creditlimit", "in", creditlimitIds), new QFilter("billstatus", "=",
						BillStatusEnum.AUDIT.getValue()) }, null);
		DataSet totalUseDs = creditUseDs.groupBy(new String[] { "creditlimit" }).sum("amount").sum("preamount").finish();
		DataSet creditLimitDs = QueryServiceHelper.queryDataSet("getCreditlimit", "cfm_creditlimit",
				"id,number,useamt,preuseamt", new QFilter[] { new QFilter("id", "in", creditlimitIds) }, null);
		// The left join keeps limits with no uses, and their missing sums become 0 for comparison.
		DataSet joinDs = creditLimitDs.leftJoin(totalUseDs).on("id", "creditlimit")
				.select(new String[] { "id", "number", "useamt", "preuseamt", "case when amount is null then 0 else amount end amount",
						"case when preamount is null then 0 else preamount end preamount" })
				.finish();
		// The first limit whose useamt or preuseamt differs from its summed uses gives the
		// message; further limits are not checked.
		for (Row row : joinDs) {
			if (row.getBigDecimal("useamt").compareTo(row.getBigDecimal("amount")) == 0
					&& row.getBigDecimal("preuseamt").compareTo(row.getBigDecimal("preamount")) == 0) {
				continue;
			}
			joinDs.close();
			return String.format(ResManager.loadKDString(
					"授信额度占用单%1$s的占用明细汇总占用额度为%2$s，预占额度%3$s，和授信额度单不一致，请检查", "CreditLimitHelper_20",
					"tmc-creditm-common"), row.getString("number"), row.getBigDecimal("amount"),
					row.getBigDecimal("preamount"));
		}
		joinDs.close();
		return "";
	}

	/**
	 * 保存保函占用数据
	 * 
	 * @param bills
	 */
	public static void saveGuaranteeUse(DynamicObject[] bills) {
		List<GuaranteeUseBean> gUseList = new ArrayList<>(bills.length);
		List<Long> deleteBizIds = new ArrayList<>(bills.length);
		// Bills without guarantee contract rows are only queued for deleting their guarantee uses.
		// Deletion runs before saving, both through GuaranteeUseHelper.
		for (DynamicObject bill : bills) {
			Long billId = bill.getLong("id");
			DynamicObjectCollection gContractDC = bill.getDynamicObjectCollection("entry_gcontract");
			// 没有关联保函
			if (EmptyUtil.isEmpty(gContractDC)) {
				deleteBizIds.add(billId);
				continue;
			}

			// 关联了保函,新增业务单据的担保占用;
			String srcBillType = bill.getDataEntityType().getName();
			String billNo = bill.getString("number");
			DynamicObject cParty = bill.getDynamicObject("bank");
			DynamicObject bizOrg = bill.getDynamicObject("org");
			DynamicObject bizCurrency = bill.getDynamicObject("currency");
			Date startDate = bill.getDate("startdate");
			Date endDate = bill.getDate("enddate");
			BigDecimal bizAmount = bill.getBigDecimal("totalamt");
			// One bean per contract row, sharing the bill's id, type, number, org, currency, dates
			// and total; missing org, currency or bank give 0 or an empty string.
			for (DynamicObject gc : gContractDC) {
				GuaranteeUseBean gUse = new GuaranteeUseBean();
				gUse.setSrcBillId(billId);
				gUse.setSrcBillType(srcBillType);
				gUse.setSrcBillNo(billNo);
				gUse.setgContractId(gc.getDynamicObject("gcontract").getLong("id"));
				gUse.setComment(gc.getString("gcomment"));
				gUse.setBizAmount(bizAmount);
				gUse.setgAmount(gc.getBigDecimal("gamount"));
				gUse.setgRatio(gc.getBigDecimal("gratio"));
				gUse.setExchrate(gc.getBigDecimal("gexchrate"));
				gUse.setDebtOrgId(bizOrg == null ? 0L : bizOrg.getLong("id"));
				gUse.setDebtOrgText(bizOrg == null ? "" : bizOrg.getString("name"));
				gUse.setDebtCurrencyId(bizCurrency == null ? 0L : bizCurrency.getLong("id"));
				gUse.setCparty(cParty == null ? "" : cParty.getString("name"));
				gUse.setDebtStartDate(startDate);
				gUse.setDebtEndDate(endDate);
				gUseList.add(gUse);
			}
		}
		// 删除不存在保函的占用
		GuaranteeUseHelper.deleteGuaranteeUse(deleteBizIds);
		// 保存保函的占用
		GuaranteeUseHelper.saveGuaranteeUse(gUseList);
	}

	/**
	 * 判断保函是否存在 保函，抵押，质押
	 * 
	 * @param guaType 保函类型
	 * @return
	 */
	@SdkDeprecated
	public static boolean checkGuaType(String guaType) {
		// An empty string gives false.
		if (EmptyUtil.isEmpty(guaType)) {
			return false;
		}
		// The comma-separated list passes when it contains the ENSURE, MORTGAGE or PLEDGE value.
		List<String> guarTypes = Arrays.asList(guaType.split(","));
		if (!guarTypes.contains(GuaranteeWayEnum.ENSURE.getValue()) && !guarTypes.contains(GuaranteeWayEnum.MORTGAGE.getValue())
				&& !guarTypes.contains(GuaranteeWayEnum.PLEDGE.getValue())) {
			return false;
		}
		return true;
	}

	/**
	 * 判断两个列表中是否存在相同担保类型 保函，抵押，质押
	 * 
	 * @param guaType   当前单据类型
	 * @param gmGuaType 保函管理单据类型
	 * @return
	 */
	public static boolean checkGuaType(List<String> guaType, List<String> gmGuaType) {
		// True when any non-empty entry of the first list is in the second; either list empty
		// gives false.
		if (EmptyUtil.isEmpty(guaType) || EmptyUtil.isEmpty(gmGuaType)) {
			return false;
		}
		for (String type : guaType) {
			if (EmptyUtil.isEmpty(type)) {
				continue;
			}
			if(gmGuaType.contains(type)){
				return true;
			}
		}
		return false;
	}
		
	/**
	 * 获取授信占用单
	 * @param billType 业务单据类型
	 * @param billId 业务单据id
	 * @param entryId 业务单据明细id
	 * @return
	 */
	public static DynamicObject getCreditUseBill(Long billId, String billType, Long entryId) {
		// 兼容单据没单据分录id的情况，将单据id设置为单据明细id
		entryId = EmptyUtil.isEmpty(entryId) ? billId : entryId;
		// Only uses not released are read; without an entry id the bill id stands in, matching
		// uses recorded that way.
		QFilter filter = new QFilter("sourcebillid", "=", billId)
				.and("sourcebillentryid", "=", entryId)
				.and("isrelease", "=", "0");
    	// The bill type narrows the match only when given.
    	if (EmptyUtil.isNoEmpty(billType)) {
    		filter.and("sourcetype", "=", billType);
		}
    	// Only the newest use by createtime is loaded, or null when none exists.
    	DynamicObject[] creditUses = TmcDataServiceHelper.load("cfm_credituse",
				"id,credittype,org,currency,amount,preamount,returnamt,creditlimit,realamt,"
				+ "bizamount,bizcreditamount,creditrate,creditratio", new QFilter[] { filter }, "createtime desc",1);
		return EmptyUtil.isNoEmpty(creditUses) ? creditUses[0] : null;
	}
	
	/**
	 * Names the missing bean inputs as comma-separated field names, or returns an empty string
	 * when all are present.
	 */
	public static String checkBean(CreditLimitUseBean useBean) {
		StringBuilder str = new StringBuilder();
		// 检查授信传递参数
		if (EmptyUtil.isEmpty(useBean.getOrgId())) {
			str.append("org").append(",");
		}
		if (EmptyUtil.isEmpty(useBean.getCurrencyId())) {
			str.append("currency").append(",");
		}
		if (EmptyUtil.isEmpty(useBean.getBizAmt())) {
			str.append("bizamt").append(",");
		}
		return EmptyUtil.isEmpty(str) ? str.toString() : str.substring(0, str.length() - 1);
	}
	
	/**
	 * Sets the bean's ratio so only the available amount is drawn. Example: avaAmt 600, rate 2,
	 * precision 2 gives 300.00; with bizAmt 1000 the ratio is 0.30000000, stored as 30. A zero
	 * rate or bizAmt makes divide throw ArithmeticException.
	 */
	public static void creditPartUse(CreditLimitUseBean useBean, BigDecimal avaAmt, BigDecimal rate, DynamicObject currency) {
		// 按可用额度折算业务币金额，计算可占用比例
		BigDecimal realAmt = avaAmt.divide(rate, currency.getInt("amtprecision"), RoundingMode.HALF_DOWN);
		BigDecimal bizAmt = useBean.getBizAmt();
		BigDecimal ratio = realAmt.divide(bizAmt, 8, RoundingMode.HALF_DOWN);
		useBean.setCreditRatio(ratio.multiply(Constants.ONE_HUNDRED));
	}
	
	/**
	 * 根据业务单据信息，查询有效的授信占用
	 * @param billId 单据id
	 * @param billType 单据类型
	 * @param entryId 单据明细id
	 * @param selectFields 查询字段
	 * @return 授信占用集合
	 */
	public static DynamicObjectCollection queryCreditUses(Long billId, String billType, Long entryId, String selectFields) {
		// Entry id and bill type narrow the match only when given.
		QFilter filter = new QFilter("sourcebillid", "=", billId);
		if (EmptyUtil.isNoEmpty(billType)) {
			filter.and(new QFilter("sourcetype", "=", billType));
		}
		if (EmptyUtil.isNoEmpty(entryId)) {
			filter.and(new QFilter("sourcebillentryid", "=", entryId));
		}
		// Released uses and uses on closed limits are left out.
		filter.and(new QFilter("isrelease", "=", "0")).and(new QFilter("creditlimit.isclose", "=", "0"));
		if (EmptyUtil.isEmpty(selectFields)) {
			selectFields = "creditlimit,currency,amount,preamount,returnamt,realamt,sourcebillid,sourcebillentryid";
		}
		return QueryServiceHelper.query("cfm_credituse", selectFields, new QFilter[] { filter });
	}
	
	/**
	 * 同一业务单据分录存在其他暂存状态的占用单时，删除当前占用单
	 * @param creditUses
	 */
	public static void delOldCreditUse(List<DynamicObject> creditUses) {
		// Each use is deleted when another saved use exists for the same bill entry; one query
		// runs per use and deletes run together at the end.
		Set<Long> useIds = new HashSet<>();
		for (DynamicObject creditUse : creditUses) {
			long sourceBillId = creditUse.getLong("sourcebillid");
			long sourceBillEntryId = creditUse.getLong("sourcebillentryid");
			DynamicObjectCollection bills = QueryServiceHelper.query("cfm_credituse", "id",
					new QFilter[] { new QFilter("sourcebillid", "=", sourceBillId),
							new QFilter("sourcebillentryid", "=", sourceBillEntryId),
							new QFilter("id", "!=", creditUse.getPkValue()),
							new QFilter("billstatus", "=", BillStatusEnum.SAVE.getValue()) });
        	if (EmptyUtil.isNoEmpty(bills)) {
                useIds.add(creditUse.getLong("id"));
			}
		}
        if (!useIds.isEmpty()){
            DeleteServiceHelper.delete("cfm_credituse",
                    new QFilter[]{new QFilter("id", "in", useIds)});
        }
	}

    /**
     * 计算列表中组织或业务的总和
     * @param detailAmtMap 银企组织共享单独计算的结果
     * @param collIds 基础数据元集合id
     * @return 左右金额分别汇总后的结果
     */
    public static Pair<BigDecimal, BigDecimal> getSumAmt(Map<Long, Pair<BigDecimal, BigDecimal>> detailAmtMap, Set<Long> collIds) {
		// Left (used) values are summed into useAmt and right (held) values into preAmt, returned
		// as left then right; ids missing from the map add zero.
		BigDecimal preAmt = BigDecimal.ZERO;
		BigDecimal useAmt = BigDecimal.ZERO;
        for (Long collId : collIds) {
            Pair<BigDecimal, BigDecimal> amtPair = detailAmtMap.getOrDefault(collId, Pair.of(BigDecimal.ZERO, BigDecimal.ZERO));
            useAmt = useAmt.add(amtPair.getLeft());
            preAmt = preAmt.add(amtPair.getRight());
        }
        return Pair.of(useAmt, preAmt);
    }
    
	/**
	 * Builds a limit filter for the given bank: bank type plus the exact bank by default.
	 */
	public static QFilter getBankFilter(DynamicObject bank, String bankType) {
		QFilter filter = new QFilter("banktype", "=", bankType);
		QFilter bankFilter = new QFilter("bank", "=", bank.getPkValue());
		if (!CreditFinTypeEnum.FINORG.getValue().equals(bankType)) {
			return filter.and(bankFilter);
		}
		// For FINORG, in the branch where the fin org's finorgtype type equals "0" and it has a
		// bank category, every fin org of that category matches.
		bank = TmcDataServiceHelper.loadSingleFromCache(bank.getPkValue(), "bd_finorginfo", "finorgtype,bank_cate");
		if (EmptyUtil.isNoEmpty(bank) && bank.getDynamicObject("finorgtype") != null
				&& "0".equals(bank.getDynamicObject("finorgtype").getString("type")) && bank.getDynamicObject("bank_cate") != null) {
			DynamicObject bankCate = bank.getDynamicObject("bank_cate");
			DynamicObjectCollection fins = QueryServiceHelper.query("bd_finorginfo", "id",
					new QFilter[] { new QFilter("bank_cate", "=", bankCate.getPkValue()) });
			// With no fin org found for the category, the exact bank filter is used instead.
			if (EmptyUtil.isNoEmpty(fins)) {
				Set<Long> ids = fins.parallelStream().map(o -> o.getLong("id")).collect(Collectors.toSet());
				return new QFilter("bank", "in", ids);
			}
		}
		return filter.and(bankFilter);
	}
}
