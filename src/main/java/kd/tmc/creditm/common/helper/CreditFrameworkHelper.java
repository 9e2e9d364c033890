/*
 * Computes and maintains the available amounts of shared credit frameworks
 * (creditm_limit_framework) and of the credit limits drawn from them. Availability for an org and
 * credit type is the minimum of the framework total and its org entries, type entries and org-type
 * combination entries, each read from a not-allocated or an available column depending on the
 * caller's flags. creditWriteBackFrame deducts a used amount from those same columns under a
 * mutex. It first resolves a merged framework to its merge target and checks the stored header
 * amount before saving. Other methods build filters for the frameworks and credit types an org may
 * use, and walk the links from frameworks to their limits.
 */
package kd.tmc.creditm.common.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.tmc.creditm.common.enums.CreditmApplyTypeEnum;
import kd.tmc.creditm.common.enums.OrgShareTypeEnum;
import kd.tmc.creditm.common.resources.CreditmComResourceEnum;
import kd.tmc.fbp.common.constant.DBRouteConst;
import kd.tmc.fbp.common.enums.BaseEnableEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.MutexServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 共享额度相关帮助类
 */
public class CreditFrameworkHelper {

    /**
     * Seeds the lookup with the single framework id and walks downward through all levels. The
     * result holds the ids of bills found under it, not the seed itself.
     */
    public static Set<Long> getCreditLimitIds(long frameWorkId) {
        Set<Long> limitIds = new HashSet<>();
        limitIds.add(frameWorkId);
        return getFrameWorkUse(limitIds, new HashSet<>(), true);
    }

    /**
     * Breadth-first walk over audited bills whose framework field points into frameWorkIds,
     * accumulating their ids into useIds. Each level's bills become the next level's parents while
     * isLookUp is true. Example: frame 1 has audited children 2 (a framework) and 3 (not a
     * framework, source bill 5). Then useIds becomes {2,3}, 5 is removed if present, and the next
     * call queries children of {2,3}. The recursion stops when a level returns no rows.
     */
    public static Set<Long> getFrameWorkUse(Set<Long> frameWorkIds, Set<Long> useIds, boolean isLookUp) {

        // The alias sid flattens the multi-valued source bill field, so a bill with several source
        // bills appears once per source row.
        DynamicObjectCollection creditBills = QueryServiceHelper.query("creditm_limit_framework","id,isframework,framework,sourcebillids.fbasedataid sid",new QFilter[]{
                new QFilter("status", QCP.equals, BillStatusEnum.AUDIT.getValue()),
                new QFilter("framework", QCP.in, frameWorkIds)});
        if (EmptyUtil.isEmpty(creditBills)) {
            return useIds;
        }
        useIds.addAll( creditBills.parallelStream().map(o -> o.getLong("id")).collect(Collectors.toSet()));
        // Source bills of non-framework children are dropped, so a limit that was replaced by a
        // newer one is not counted twice. Only ids already collected can be removed here.
        useIds.removeAll( creditBills.parallelStream().filter(o -> !o.getBoolean("isframework")).map(o -> o.getLong("sid")).collect(Collectors.toSet()));


        // Every row matched framework in frameWorkIds, so this keeps the rows with a non-empty
        // framework as the parents for the next level.
        frameWorkIds = creditBills.parallelStream()
                .filter(o -> EmptyUtil.isNoEmpty(o.getLong("framework")))
                .map(o -> o.getLong("id")).collect(Collectors.toSet());

        if (isLookUp && !EmptyUtil.isEmpty(frameWorkIds)) {
            return getFrameWorkUse(frameWorkIds, useIds, isLookUp);
        }

        return useIds;
    }

    //获取某一类型可用金额
    public static BigDecimal getOrgTypeAmount(DynamicObject creditLimit, long orgId, long creditTypeId) {
        // Public entry that reads the check flags from the framework itself and combines the org,
        // type and combination limits.
        return getOrgTypeAvaAmount(creditLimit, orgId, creditTypeId);
    }

    /**
     * 将额度的可用分录的金额
     *
     * @param creditLimit
     * @param orgId
     * @param isAmountCheck
     * @return
     */
    public static BigDecimal getOrgEntryAvaAmount(DynamicObject creditLimit, long orgId, boolean isAmountCheck, boolean isBizUse) {
        // Returns the smallest matching org entry amount, or ZERO when no entry applies. Example:
        // two matching entries with 100 and 60 give 60.
        DynamicObjectCollection entrys = creditLimit.getDynamicObjectCollection("entry_org");
        String shareType = creditLimit.getString("orgsharetype");
        BigDecimal amount = null;
        for (DynamicObject entry : entrys) {
            DynamicObjectCollection vals = entry.getDynamicObjectCollection("o_org");
            Set<Long> collIds = CreditLimitHelper.getCollIds(vals);
            // 非资金网管直接跳过共享组织数大于1的情况 涉及到参与共享组织
            if (!isBizUse && !isAmountCheck && collIds.size() > 1) {
                continue;
            }
            //下级共享且当前只考虑额度分配判+单据金额判断(不为业务提前占用)-->当前登录组织是创建组织下级的组织 且创建组织存在已提交单据，取存在已提交单据中最小的值
            if (!isBizUse && !isAmountCheck && OrgShareTypeEnum.DOWNSHARE.getValue().equals(shareType) && CreditLimitHelper.isParentOrg(entry, orgId)) {
                BigDecimal entryAmount = entry.getBigDecimal("o_totalamt");
                //获取额度单据中各组织的金额（已减去关联单据的分配金额,若该组织不存在已提交的额度单据也不会进入"CreditLimitHelper.isParentOrg()",所以不考虑该组织不存在已提交的额度单据）
                Map<Long, BigDecimal> creditlimitOrgAmountMap = getCreditlimitOrgAmountMap(creditLimit.getLong("id"));
                if (EmptyUtil.isNoEmpty(creditlimitOrgAmountMap)) {
                    //当前组织已用的金额
                    BigDecimal hasReAmount = creditlimitOrgAmountMap.getOrDefault(orgId, BigDecimal.ZERO);
                    // Example: entry total 1000 and the org already holds limits of 300, so 700
                    // remains for this entry.
                    entryAmount = entryAmount.subtract(hasReAmount);
                }
                amount = amount == null ? entryAmount : amount.min(entryAmount);
                continue;
            }
            // The org matches either directly, or, under down-share, by sitting below the entry's
            // orgs. Business use reads o_avaramt, allocation reads o_notallocationamt.
            if (collIds.contains(orgId) || (OrgShareTypeEnum.DOWNSHARE.getValue().equals(shareType) && CreditLimitHelper.isParentOrg(entry, orgId))) {
                BigDecimal entryAmount = entry.getBigDecimal("o_notallocationamt");
                if (isBizUse) {
                    entryAmount = entry.getBigDecimal("o_avaramt");
                }
                amount = amount == null ? entryAmount : amount.min(entryAmount);
            }
        }
        return amount == null ? BigDecimal.ZERO : amount;
    }

    /**
     * 查询共享额度下面的组织已创建的信用额度金额
     *
     * @param frameWorkId 共享额度Id
     */
    private static Map<Long, BigDecimal> getCreditlimitOrgAmountMap(Long frameWorkId) {
        // Sums totalamt per org over audited cfm_creditlimit rows of one framework, leaving out
        // limits that other limits name as their source.
        QFilter filter = new QFilter("status", QCP.equals, BillStatusEnum.AUDIT.getValue())
                .and("framework", QCP.in, frameWorkId);
        DataSet limitDs = QueryServiceHelper.queryDataSet("getCreditlimitOrgAmountMap", "cfm_creditlimit", "id,org,totalamt,sourcebillids.fbasedataid sid", new QFilter[]{filter}, null);
        // 剔除源单
        Set<String> sids = new HashSet<>();
        // The scan only collects source ids: the sid column gives a limit merged from several
        // sources once per source, so the sums below read one row per limit.
        for (Row row : limitDs.copy()) {
            String sid = row.getString("sid");
            if (EmptyUtil.isEmpty(sid)) {
                continue;
            }
            sids.add(sid);
        }
        limitDs = QueryServiceHelper.queryDataSet("getCreditlimitOrgAmountMap", "cfm_creditlimit", "id,org,totalamt", new QFilter[]{filter}, null);
        if (EmptyUtil.isNoEmpty(sids)) {
            // The collected source ids are joined into an in-list expression. Example: sids {7,9}
            // give "id not in (7,9)".
            limitDs = limitDs.filter("id not in (" + sids.stream().collect(Collectors.joining(",")) + ")");
        }
        // Grouping on org merges the remaining limits of one org into a single summed row.
        DataSet totalamtOrgDs = limitDs.groupBy(new String[]{"org"}).sum("totalamt").finish();
        Map<Long, BigDecimal> orgAmountMap = new HashMap<>();
        for (Row row : totalamtOrgDs) {
            orgAmountMap.put(row.getLong("org"), row.getBigDecimal("totalamt"));
        }
        return orgAmountMap;
    }

    /**
     * Returns null when there are no type entries or none lists creditTypeId, and the caller then
     * applies no type cap. Otherwise it returns the minimum of the matching entries, as in
     * getOrgEntryAvaAmount.
     */
    public static BigDecimal getTypeEntryAvaAmount(DynamicObjectCollection entryTypes, long creditTypeId, boolean isAmountCheck, boolean isBizUse) {
        BigDecimal amount = null;
        if (EmptyUtil.isEmpty(entryTypes)) {
            return amount;
        }
        for (DynamicObject entry : entryTypes) {
            DynamicObjectCollection vals = entry.getDynamicObjectCollection("t_credittype");
            Set<Long> collIds = CreditLimitHelper.getCollIds(vals);
            // 非资金网管直接跳过共享信用类别数大于1的情况
            if (!isAmountCheck && collIds.size() > 1) {
                continue;
            }
            if (collIds.contains(creditTypeId)) {
                // min可用，max已用
                BigDecimal entryAmount = entry.getBigDecimal("t_notallocationamt");
                if (isBizUse) {
                    entryAmount = entry.getBigDecimal("t_avaramt");
                }
                amount = amount == null ? entryAmount : amount.min(entryAmount);
            }
        }
        return amount;
    }

    /**
     * Minimum over combination entries that list both orgId and creditTypeId. When nothing
     * matches, it returns ZERO if isMultCol is set (the combination is not allowed), else null (no
     * cap).
     */
    public static BigDecimal getMultAvaAmount(DynamicObjectCollection entryMults, long orgId, long creditTypeId, boolean isMultCol, boolean isBizUse) {
        BigDecimal amount = null;
        boolean isContain = false;
        for (DynamicObject entry : entryMults) {
            DynamicObjectCollection valOrgs = entry.getDynamicObjectCollection("m_org");
            DynamicObjectCollection valTypes = entry.getDynamicObjectCollection("m_credittype");
            Set<Long> collOrgIds = CreditLimitHelper.getCollIds(valOrgs);
            Set<Long> collTypeIds = CreditLimitHelper.getCollIds(valTypes);
            if (collOrgIds.contains(orgId) && collTypeIds.contains(creditTypeId)) {
                // Business use reads m_avaramt, allocation reads m_notallocationamt.
                BigDecimal entryAmount = isBizUse ? entry.getBigDecimal("m_avaramt") : entry.getBigDecimal("m_notallocationamt");
                amount = amount == null ? entryAmount : amount.min(entryAmount);
                isContain = true;
            }
        }
        if (isMultCol && !isContain) {
            return BigDecimal.ZERO;
        }
        return amount;
    }

    /**
     * Caps the framework total by each dimension in turn. Example: notallocationamt 500, org 300,
     * type 200, combination null gives 200. With isamountcheck off, the starting cap is totalamt
     * instead.
     */
    private static BigDecimal getOrgTypeAvaAmount(DynamicObject creditLimit, long orgId, long creditTypeId) {
        boolean isAmountCheck = creditLimit.getBoolean("isamountcheck");
        BigDecimal totalAmount = creditLimit.getBigDecimal(isAmountCheck ? "notallocationamt" : "totalamt");
        BigDecimal orgAvaAmount = getOrgEntryAvaAmount(creditLimit, orgId, isAmountCheck,false);
        // 不存在可用的数 或者 可用金额 <= 0，直接返回组织可用的min可用，max已用
        if (orgAvaAmount.compareTo(BigDecimal.ZERO) <= 0) {
            // A zero or negative org amount is returned as is, so a non-positive org availability
            // is never raised by the later min steps.
            return orgAvaAmount;
        }
        // 取最小值
        totalAmount = totalAmount.min(orgAvaAmount);

        // 获取可用类型
        DynamicObjectCollection entryTypes = creditLimit.getDynamicObjectCollection("entry_type");
        BigDecimal typeAvaAmount = getTypeEntryAvaAmount(entryTypes, creditTypeId, isAmountCheck,false);
        if (typeAvaAmount != null) {
            totalAmount = totalAmount.min(typeAvaAmount);
        }

        // 获取组织、类别
        boolean isMultCol = creditLimit.getBoolean("ismultcontrol");
        DynamicObjectCollection entryMults = creditLimit.getDynamicObjectCollection("entry_mult");

        // With ismultcontrol set and no matching combination, this returns ZERO, which forces the
        // result to zero.
        BigDecimal multAvaAmount = getMultAvaAmount(entryMults, orgId, creditTypeId, isMultCol, false);
        if (multAvaAmount != null) {
            totalAmount = totalAmount.min(multAvaAmount);
        }
        return totalAmount;
    }

    /**
     * 获取额度企业组织、信用类型
     *
     * @param limits
     * @return
     */
    public static DataSet getCreditLimitOrgtypeDs(Set<Long> limits) {
        // The org and credittype columns are renamed horg and htype, so they do not collide with
        // same-named columns when joined with other datasets.
        return QueryServiceHelper.queryDataSet("getCreditLimitOrgtypeDs", "cfm_creditlimit", "id,number,org horg,credittype htype,isframework,framework", new QFilter[]{new QFilter("id", QCP.in, limits)}, null);
    }

    /**
     * 获取可用金额
     *
     * @param ds
     * @param key
     * @return
     */
    public static Map<Long, Pair<BigDecimal, BigDecimal>> getEntryAmtMap(DataSet ds, String key) {

        // Maps each key to a pair of sums: left is amount, right is preamount.
        Map<Long, Pair<BigDecimal, BigDecimal>> map = new HashMap<>();
        // After grouping, each key value appears in one row, so every pair starts from zero plus
        // that row's sums.
        ds = ds.groupBy(new String[]{key}).sum("amount").sum("preamount").finish();
        for (Row row : ds) {
            Long keyId = row.getLong(key);
            boolean isEmpty = EmptyUtil.isEmpty(map.get(keyId));
            Pair<BigDecimal, BigDecimal> usePair = Pair.of(isEmpty ? BigDecimal.ZERO : map.get(keyId).getLeft(), isEmpty ? BigDecimal.ZERO : map.get(keyId).getRight());
            map.put(keyId, Pair.of(usePair.getLeft().add(row.getBigDecimal("amount")), usePair.getRight().add(row.getBigDecimal("preamount"))));
        }

        return map;
    }

    /**
     * 获取可用金额， 这里key为组织 - 类别确定
     *
     * @param ds
     * @return
     */
    public static Map<String, Pair<BigDecimal, BigDecimal>> getEntryMultAmtMap(DataSet ds) {
        // Same as getEntryAmtMap, but keyed on the org and credit type combination. Example: org
        // 10 and type 20 give the key "10#20".
        Map<String, Pair<BigDecimal, BigDecimal>> map = new HashMap<>();
        ds = ds.groupBy(new String[]{"org", "credittype"}).sum("amount").sum("preamount").finish();
        for (Row row : ds) {
            // The key format must match whatever callers build to look the amounts up.
            String key = row.getLong("org") + "#" + row.getLong("credittype");
            boolean isEmpty = EmptyUtil.isEmpty(map.get(key));
            Pair<BigDecimal, BigDecimal> usePair = Pair.of(isEmpty ? BigDecimal.ZERO : map.get(key).getLeft(), isEmpty ? BigDecimal.ZERO : map.get(key).getRight());
            map.put(key, Pair.of(usePair.getLeft().add(row.getBigDecimal("amount")), usePair.getRight().add(row.getBigDecimal("preamount"))));
        }
        return map;
    }

    /**
     * 获取所有子级组织id以及自己
     *
     * @param orgIds
     * @return
     */
    public static List<Long> getAllSubOrgs(List orgIds) {
        // Delegates to the platform org service. The true flag and the list of starting orgs are
        // passed through unchanged.
        return OrgUnitServiceHelper.getAllSubordinateOrgs("08", orgIds, true);
    }

    /**
     * 获取共享范围内非空组织Ids
     *
     * @param frameWork
     * @return
     */
    public static Set<Long> getEntryOrgIds(DynamicObject frameWork) {
        // For an appointed share, the listed orgs are used as they are. For any other share type,
        // each entry's orgs are expanded to their subordinates. Entries with no org are skipped.
        Set<Long> orgIds = new HashSet<>();
        String shareType = frameWork.getString("orgsharetype");
        DynamicObjectCollection entryOrgs = frameWork.getDynamicObjectCollection("entry_org");
        for (DynamicObject entryOrg : entryOrgs) {
            DynamicObjectCollection orgs = entryOrg.getDynamicObjectCollection("o_org");
            Set<Long> collIds = CreditLimitHelper.getCollIds(orgs);
            if (collIds.size() == 0) {
                continue;
            }
            if (OrgShareTypeEnum.APPOINTSHARE.getValue().equals(shareType)) {
                orgIds.addAll(collIds);
                continue;
            }
            List<Long> subOrgIds = getAllSubOrgs(new ArrayList<>(collIds));
            orgIds.addAll(subOrgIds);
        }

        return orgIds;
    }

    /**
     * 获取类型分录中的信用类别Ids
     *
     * @param frameWork
     * @return
     */
    public static Set<Long> getEntryTypeIds(DynamicObject frameWork) {
        // Returns null, not an empty set, when the framework has no type entries.
        // getFrameTypeFilter then applies no type restriction.
        DynamicObjectCollection entryTypes = frameWork.getDynamicObjectCollection("entry_type");
        if (EmptyUtil.isEmpty(entryTypes)) {
            return null;
        }
        Set<Long> typeIds = new HashSet<>();
        for (DynamicObject entryType : entryTypes) {
            DynamicObjectCollection creditColls = entryType.getDynamicObjectCollection("t_credittype");
            typeIds.addAll(CreditLimitHelper.getCollIds(creditColls));
        }
        return typeIds;
    }

    /**
     * 共享额度本期可用金额回写
     *
     * @param frameWorkId  共享额度Id
     * @param orgId        企业组织Id
     * @param creditTypeId（融资）信用类别Id
     * @param amount       扣减金额
     */
    public static void creditWriteBackFrame(Long frameWorkId, Long orgId, Long creditTypeId, BigDecimal amount) {
        // An empty amount ends the write-back before the lock is taken, so nothing is changed.
        if (EmptyUtil.isEmpty(amount)) {
            return;
        }
        // The mutex on the framework id serialises concurrent write-backs. If it is not granted,
        // the call fails with the bill number in the message and nothing is changed.
        boolean isSuccess = MutexServiceHelper.request(String.valueOf(frameWorkId), "creditm_limit_framework", "updateFrame");
        if (!isSuccess) {
            DynamicObject frameWork = TmcDataServiceHelper.loadSingleFromCache(frameWorkId, "cfm_creditlimit", "number");
            throw new KDBizException(CreditmComResourceEnum.CreditFrameworkHelper_0.loadKDString(frameWork.getString("number")));
        }
        // The finally block releases the lock whether the update succeeds or throws.
        try {
            DynamicObject[] frameWorks = TmcDataServiceHelper.load("creditm_limit_framework", "totalamt,notallocationamt,ismergesrc,orgsharetype,entry_org.o_org,entry_org.o_totalamt,entry_org.o_singleamt,entry_org.o_notallocationamt,entry_type.t_credittype,entry_type.t_totalamt,entry_type.t_singleamt,entry_type.t_notallocationamt,entry_mult.m_org,entry_mult.m_credittype,entry_mult.m_totalamt,entry_mult.m_notallocationamt", new QFilter[]{new QFilter("id", QCP.equals, frameWorkId)});

            List<DynamicObject> updateFrames = new ArrayList<>(frameWorks.length);
            List<Object[]> paramList = new ArrayList<>(frameWorks.length);
            for (DynamicObject frameWork : frameWorks) {
                // 判断源单必须用有效单据的，那么就存在合并覆盖的情况，就存在用户本期可用经由多次单据审核，本次可用的金额就不一样。
                frameWork = getRealCreditLimitFrame(frameWork);
                BigDecimal notAllocationAmt = frameWork.getBigDecimal("notallocationamt");
                // getResAmount floors at zero. Example: 80 available minus 100 used leaves 0, not
                // -20.
                BigDecimal resAmount = getResAmount(notAllocationAmt, amount);
                // The reduced header amount is written only where the stored amount is still the
                // loaded one, so a concurrent write-back that got there first makes the check fail.
                paramList.add(new Object[]{resAmount, notAllocationAmt, frameWork.getLong("id")});
                frameWork.set("notallocationamt", resAmount);
                // 回写金额
                boolean isDownShare = OrgShareTypeEnum.DOWNSHARE.getValue().equals(frameWork.getString("orgsharetype"));
                DynamicObjectCollection orgEntrys = frameWork.getDynamicObjectCollection("entry_org");
                // Down-share: every entry whose orgs sit above the org is reduced. Entries with no
                // orgs are skipped before isParentOrg is asked.
                if (isDownShare) {
                    for (DynamicObject orgEntry : orgEntrys) {
                        DynamicObjectCollection orgs = orgEntry.getDynamicObjectCollection("o_org");
                        if (!EmptyUtil.isNoEmpty(orgs) || !CreditLimitHelper.isParentOrg(orgEntry, orgId)) {
                            continue;
                        }
                        orgEntry.set("o_notallocationamt", getResAmount(orgEntry.getBigDecimal("o_notallocationamt"), amount));
                    }
                } else {
                    // Other share types reduce only the entries that list the org itself.
                    orgEntrys.stream().filter(o ->
                            CreditLimitHelper.getCollIds(o.getDynamicObjectCollection("o_org"))
                                    .contains(orgId)
                    ).forEach(t -> {
                        t.set("o_notallocationamt",
                                getResAmount(t.getBigDecimal("o_notallocationamt"), amount));
                    });
                }

                DynamicObjectCollection typeEntrys = frameWork.getDynamicObjectCollection("entry_type");
                // Every type entry listing the credit type is reduced by the full amount. Entries
                // shared by several types are included.
                typeEntrys.stream().filter(o ->
                        CreditLimitHelper.getCollIds(o.getDynamicObjectCollection("t_credittype"))
                                .contains(creditTypeId)
                ).forEach(t -> {
                    t.set("t_notallocationamt",
                            getResAmount(t.getBigDecimal("t_notallocationamt"), amount));
                });

                DynamicObjectCollection multEntrys = frameWork.getDynamicObjectCollection("entry_mult");
                // A combination entry is reduced only when it lists both the org and the credit
                // type.
                multEntrys.stream().filter(o ->
                        CreditLimitHelper.getCollIds(o.getDynamicObjectCollection("m_org"))
                                .contains(orgId) &&
                                CreditLimitHelper.getCollIds(o.getDynamicObjectCollection("m_credittype")).contains(creditTypeId)
                ).forEach(t -> {
                    t.set("m_notallocationamt",
                            getResAmount(t.getBigDecimal("m_notallocationamt"), amount));
                });

                updateFrames.add(frameWork);
            }
            int[] updateCount = DB.executeBatch(new DBRoute(DBRouteConst.TMC.getRouteKey()),
                    "update t_cfm_creditlimit_e set fnotallocationamt=? where fnotallocationamt=? and fid=?",
                    paramList);
            // If fewer rows matched than bills were prepared, the stored amount changed since
            // loading. The call throws, and the finally block releases the lock without saving.
            if (paramList.size() != Arrays.stream(updateCount).sum()) {
                throw new KDBizException(CreditmComResourceEnum.CreditFrameworkHelper_2.loadKDString());
            }
            // The save runs only after the header check passes, and persists the reduced header
            // and entry amounts.
            SaveServiceHelper.save(updateFrames.toArray(new DynamicObject[]{}));
        } finally {
            MutexServiceHelper.release(String.valueOf(frameWorkId), "creditm_limit_framework", "updateFrame");
        }
    }

    /**
     * 扣减金额后的剩余金额，小于0时取0
     *
     * @param totalAmount
     * @param amount
     * @return
     */
    private static BigDecimal getResAmount(BigDecimal totalAmount, BigDecimal amount) {
        // Example: 100 minus 30 gives 70, and 20 minus 30 gives 0.
        BigDecimal resAmount = totalAmount.subtract(amount);
        return BigDecimal.ZERO.compareTo(resAmount) > 0 ? BigDecimal.ZERO : resAmount;
    }

    /**
     * 获取使用银行类别+信用类别+币别能找到的共享额度
     *
     * @param orgId      当前企业组织
     * @param bank       使用银行
     * @param creditType 融资额度类别
     * @param currencyId 币别Id
     * @return 共享额度过滤条件
     */
    public static QFilter getFrameLimitFilter(long orgId, DynamicObject bank, String bankType, DynamicObject creditType, long currencyId, BigDecimal totalAmt) {
        // Base conditions: audited, not closed, a framework bill, and the same currency.
        QFilter filter = new QFilter("status", QCP.equals, BillStatusEnum.AUDIT.getValue()).and("isclose", QCP.equals, "0").and(
                "isframework", QCP.equals, "1").and("currency", QCP.equals, currencyId);
        // 使用银行
        QFilter bankFilter = CreditLimitHelper.getBankFilter(bank, bankType).or("isignorebank", QCP.equals, true);
        filter.and(bankFilter);
        // A framework with no type entries accepts every credit type. Otherwise one of its type
        // entries must list this type.
        filter.and(QFilter.isNull("entry_type").or(
                new QFilter("entry_type.t_credittype.fbasedataid", QCP.in, creditType.getLong("id")))
        );
        // Appointed share requires the org to be listed in an org entry. Down-share frameworks all
        // pass here and are narrowed after loading.
        QFilter orgFilter = new QFilter("orgsharetype", QCP.equals, OrgShareTypeEnum.APPOINTSHARE.getValue()).and(
                new QFilter("entry_org.o_org.fbasedataid", QCP.equals, orgId));
        QFilter downFilter = new QFilter("orgsharetype", QCP.equals, OrgShareTypeEnum.DOWNSHARE.getValue());
        DynamicObject[] frameWorks = TmcDataServiceHelper.load("creditm_limit_framework", "id,orgsharetype,ismultcontrol,entry_org.o_org,entry_mult.m_org,entry_mult.m_credittype", new QFilter[]{filter, orgFilter.or(downFilter)});
        Set<Long> filterBillIds = Arrays.stream(frameWorks).map(o -> o.getLong("id")).collect(Collectors.toSet());
        // A filter that matches no rows, returned when no framework qualifies.
        QFilter frameFilter = QFilter.of("1!=1");
        if (EmptyUtil.isNoEmpty(frameWorks)) {
            // 金额判断，需要判断组织类别组合唯一
            // 排除下级共享且非父级的单据（找到组织单据里面存在登录组织是创建组织下级组织的数据进行剔除）
            List<DynamicObject> downShareBills = Arrays.stream(frameWorks).filter(o -> OrgShareTypeEnum.DOWNSHARE.getValue().equals(o.getString("orgsharetype"))).collect(Collectors.toList());
            // Down-share bills where the org is not below any entry org are dropped.
            Set<Long> downShareBillNotIds = getDownShareBillNotIds(downShareBills, orgId);
            filterBillIds.removeAll(downShareBillNotIds);
            // 排除组织-类别不一致数据
            List<DynamicObject> multConBills = Arrays.stream(frameWorks).filter(o -> o.getBoolean("ismultcontrol")).collect(Collectors.toList());
            // Multi-controlled bills without an entry pairing this org and type are dropped.
            Set<Long> multConBillNotIds = getMultConBillNotIds(multConBills, orgId, creditType.getLong("id"));
            filterBillIds.removeAll(multConBillNotIds);
        }
        if (filterBillIds.size() > 0) {
            // Only ids that survive both removals are kept in the returned filter.
            frameFilter = new QFilter("id", QCP.in, filterBillIds);
        }
        return frameFilter;
    }

    /**
     * Collects the ids of multi-controlled bills with no combination entry that lists both the org
     * and the type. Bills without ismultcontrol are skipped, so they are never excluded.
     */
    private static Set<Long> getMultConBillNotIds(List<DynamicObject> multConBills, long orgId, long typeId) {
        Set<Long> multConNotIds = new HashSet<>();
        for (DynamicObject multConBill : multConBills) {
            if (!multConBill.getBoolean("ismultcontrol")) {
                continue;
            }
            DynamicObjectCollection multEntrys = multConBill.getDynamicObjectCollection("entry_mult");
            boolean isContain = false;
            for (DynamicObject multEntry : multEntrys) {
                Set<Long> orgIds = CreditLimitHelper.getCollIds(multEntry.getDynamicObjectCollection("m_org"));
                Set<Long> typeIds = CreditLimitHelper.getCollIds(multEntry.getDynamicObjectCollection("m_credittype"));
                // isContain is overwritten per entry and breaks on the first match, so it ends
                // true only if some entry matched.
                isContain = orgIds.contains(orgId) && typeIds.contains(typeId);
                if (isContain) {
                    break;
                }
            }
            if (!isContain) {
                multConNotIds.add(multConBill.getLong("id"));
            }
        }
        return multConNotIds;
    }

    /**
     * Collects the ids of down-share bills where isParentOrg holds for none of the org entries.
     * Bills of other share types are never collected.
     */
    private static Set<Long> getDownShareBillNotIds(List<DynamicObject> downShareBills, long orgId) {
        Set<Long> downShareNotIds = new HashSet<>();
        for (DynamicObject downShareBill : downShareBills) {
            String orgShareType = downShareBill.getString("orgsharetype");
            if (!OrgShareTypeEnum.DOWNSHARE.getValue().equals(orgShareType)) {
                continue;
            }
            DynamicObjectCollection entryOrgs = downShareBill.getDynamicObjectCollection("entry_org");
            boolean isParentOrg = false;
            for (DynamicObject entryOrg : entryOrgs) {
                isParentOrg = CreditLimitHelper.isParentOrg(entryOrg, orgId);
                if (isParentOrg) {
                    break;
                }
            }
            if (!isParentOrg) {
                downShareNotIds.add(downShareBill.getLong("id"));
            }
        }
        return downShareNotIds;
    }

    /**
     * 获取共享额度可用的类型
     *
     * @param frameWork 共享额度凭单
     * @param org       组织
     * @return 过滤条件
     */
    public static QFilter getFrameTypeFilter(DynamicObject frameWork, DynamicObject org) {

        // Base filter for credit types: not comprehensive, audited and enabled. It is returned as
        // is when the framework or org is missing.
        QFilter filter = new QFilter("iscomprehensive", QCP.equals, "0")
                .and(new QFilter("status", QCP.equals, BillStatusEnum.AUDIT.getValue())
                        .and(new QFilter("enable", QCP.equals, BaseEnableEnum.ENABLE.getValue())));
        if (EmptyUtil.isEmpty(frameWork) || EmptyUtil.isEmpty(org)) {
            return filter;
        }

        boolean isMultCon = frameWork.getBoolean("ismultcontrol");
        // Multi-controlled frameworks allow only the types paired with this org in combination
        // entries. If there are none, the filter matches no rows.
        if (isMultCon) {
            Set<Long> collIds = new HashSet<>();
            DynamicObjectCollection multEntrys = frameWork.getDynamicObjectCollection("entry_mult");
            for (DynamicObject multEntry : multEntrys) {
                DynamicObjectCollection types = multEntry.getDynamicObjectCollection("m_credittype");
                DynamicObjectCollection orgs = multEntry.getDynamicObjectCollection("m_org");
                Set<Long> typeIds = CreditLimitHelper.getCollIds(types);
                Set<Long> orgIds = CreditLimitHelper.getCollIds(orgs);
                if (orgIds.contains(org.getLong("id"))) {
                    collIds.addAll(typeIds);
                }
            }
            if (EmptyUtil.isEmpty(collIds)) {
                return QFilter.of("1!=1");
            }
            return filter.and(new QFilter("id", QCP.in, collIds));
        }

        // Otherwise the types listed in type entries are allowed, and a framework without type
        // entries leaves every type allowed.
        Set<Long> entryTypeIds = getEntryTypeIds(frameWork);
        if (EmptyUtil.isNoEmpty(entryTypeIds)) {
            filter.and(new QFilter("id", QCP.in, entryTypeIds));
        }
        return filter;
    }

    /**
     * 获取共享额度源单，后续需要回写金额
     *
     * @param frameBill
     * @return
     */
    public static DynamicObject getRealCreditLimitFrame(DynamicObject frameBill) {
        // 如果当前凭单有合并源单的话，那么往上递归，找到没有源单的共享额度凭单
        if (frameBill.getBoolean("ismergesrc")) {
            // Follows the merge link one step and recurses until it reaches a bill whose
            // ismergesrc is false. Each step loads the next bill.
            DynamicObject targetCredit = getMergeTargetCredit(frameBill);
            return getRealCreditLimitFrame(targetCredit);
        } else {
            return frameBill;
        }
    }

    /**
     * 获取合并后的源单，即当前授信凭单合并于目标授信上来的目标授信凭单
     *
     * @param srcCredit
     * @return
     */
    public static DynamicObject getMergeTargetCredit(DynamicObject srcCredit) {
        // The target is the framework that lists this bill among its source bill ids.
        QFilter idFilter = new QFilter("sourcebillids.fbasedataid", QCP.equals, srcCredit.getPkValue());
        DynamicObject frame = TmcDataServiceHelper.loadSingle("creditm_limit_framework", "id", new QFilter[]{idFilter});
        if (frame == null) {
            // A merged bill with no target stops the caller with an error naming the bill number.
            throw new KDBizException(CreditmComResourceEnum.CreditFrameworkHelper_1.loadKDString(srcCredit.getString("number")));
        }
        // The first load reads only id. Loading again by primary key returns the full bill, so
        // callers can read and set its amounts.
        return TmcDataServiceHelper.loadSingle(frame.getPkValue(), "creditm_limit_framework");
    }

    /**
     * 获取上一有效单据的总金额
     *
     * @param limit 额度单或者申请单
     * @return 不存在上一版本有效版本或者不存在上个版本是变更场景，默认返回0
     */
    public static BigDecimal getSrcCreditLimitAmount(DynamicObject limit) {
        // Starts from ZERO, which is returned whenever no earlier valid amount applies.
        BigDecimal srcTotalAmt = BigDecimal.ZERO;
        if ("creditm_apply".equals(limit.getDynamicObjectType().getName())) {
            // A change application takes the total of the limit it changes. Other application
            // types return ZERO.
            if (CreditmApplyTypeEnum.isChange(limit.getString("applytype"))) {
                return limit.getDynamicObject("creditlimit").getBigDecimal("totalamt");
            }
            return srcTotalAmt;
        }
        //合并新增的时候，判断是否存在有效的上一单据
        if (limit.getBoolean("ismergenew")) {
            DynamicObjectCollection sourcebills = limit.getDynamicObjectCollection("sourcebillids");
            if (EmptyUtil.isEmpty(sourcebills)) {
                return srcTotalAmt;
            }
            // Reads one cfm_creditlimit row among the source bills. Its totalamt counts only when
            // that row is tied to a framework.
            DynamicObject parentLimit = QueryServiceHelper.queryOne("cfm_creditlimit", "totalamt,framework", new QFilter[]{
                    new QFilter("id", QCP.in, sourcebills.stream().map(o -> o.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toSet()))});
            if (parentLimit != null && EmptyUtil.isNoEmpty(parentLimit.getLong("framework"))) {
                return parentLimit.getBigDecimal("totalamt");
            }
        }
        return srcTotalAmt;
    }
}
