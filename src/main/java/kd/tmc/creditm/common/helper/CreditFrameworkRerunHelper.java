/*
 * Recomputes the unallocated amounts of a credit limit framework from the audited frameworks that
 * draw on it. rerunNotallocationAmount first widens the framework's id into its whole merge chain
 * through getMergeSrcbillIds. It then sums the totals of audited frameworks pointing at any id in
 * that chain and writes the head remainder. Next it rebuilds the organisation, credit type and
 * organisation-plus-type entry remainders in that order. The first entry that would go negative
 * stops the run with a localised message, and an empty string means every remainder was written.
 */
package kd.tmc.creditm.common.helper;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.creditm.common.constant.EntityConst;
import kd.tmc.creditm.common.enums.OrgShareTypeEnum;
import kd.tmc.creditm.common.resources.CreditmComResourceEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 综合授信变更获取授信额度逻辑
 */
public class CreditFrameworkRerunHelper {

    /**
     * 重新计算各组织 各业务品种 及合计数
     */
    public static String rerunNotallocationAmount(DynamicObject frameWork) {
        Set<Long> frameWorkIds =  Stream.of( frameWork.getLong("id")).collect(Collectors.toSet());
        DynamicObjectCollection sourceBillIds = frameWork.getDynamicObjectCollection("sourcebillids");
        Set<Long> frameSrcIds = new HashSet<>();
        // Only a framework built by merging others lists its sources here; otherwise frameSrcIds
        // stays empty and the chain is just this framework's id.
        if(frameWork.getBoolean("ismergenew")){
            frameSrcIds = sourceBillIds.parallelStream().map(o->o.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toSet());
        }
        Set<Long> mergeSrcbillIds = getMergeSrcbillIds(frameWorkIds, frameSrcIds);
        // 过滤出来源变更单生成的综合授信，这里是集合可能会有多个
        DynamicObjectCollection useFrames = QueryServiceHelper.query(EntityConst.CREDITM_LIMIT_FRAMEWORK,
                "id,org,credittype,totalamt,ismergenew,sourcebillids.fbasedataid sid",
                new QFilter[]{new QFilter("framework", QCP.in, mergeSrcbillIds),
                        new QFilter("status", QCP.equals, BillStatusEnum.AUDIT.getValue())
                });
        // Collects the ids that merged frameworks in the result replaced, and the next line drops
        // those rows so a framework and its merged successor are not both counted. Example: X (id
        // 5, 300) and Y (merged from 5, 400) give sids {5}, X is removed and the sum is 400.
        Set<Long> sids = useFrames.parallelStream().filter(o->o.getBoolean("ismergenew")).map(o->o.getLong("sid")).collect(Collectors.toSet());
        useFrames.removeAll(useFrames.parallelStream().filter(u-> sids.contains(u.getLong("id"))).collect(Collectors.toSet()));
        // A framework merged from several sources comes once per source row; it counts once.
        Set<Long> countedIds = new HashSet<>();
        useFrames.removeIf(o -> !countedIds.add(o.getLong("id")));

        // Head remainder is totalamt minus this sum: 1000 less the 400 above gives 600, and it is
        // written with no sign check, unlike the entry remainders.
        BigDecimal headAmount = useFrames.stream().map(o->o.getBigDecimal("totalamt")).reduce(BigDecimal.ZERO, BigDecimal::add);
        // 重算后的头未分配金额
        frameWork.set("notallocationamt",frameWork.getBigDecimal("totalamt").subtract(headAmount));
        // Rows are summed by totalamt under three keys: org#credittype text, org id and credit
        // type id. updateMultEntryNotAllocationAmt splits the text key back into two longs.
        Map<String, BigDecimal> orgTypeAmountMap = useFrames.parallelStream().collect(Collectors
                .toMap(o-> o.getString("org") +"#"+ o.getString("credittype"), t->t.getBigDecimal("totalamt"), (v1, v2)-> v1.add(v2)));
        Map<Long, BigDecimal> orgAmountMap = useFrames.parallelStream().collect(Collectors
                .toMap(o-> o.getLong("org"), t->t.getBigDecimal("totalamt"), (v1, v2)-> v1.add(v2)));
        Map<Long, BigDecimal> typeAmountMap = useFrames.parallelStream().collect(Collectors
                .toMap(o-> o.getLong("credittype"), t->t.getBigDecimal("totalamt"), (v1, v2)-> v1.add(v2)));
        // The updates run in this order and the first non-empty message is returned at once, so
        // later entry tables keep their previous values.
        String orgRes = updateOrgEntryNotAllocationAmt(frameWork, orgAmountMap);
        if(EmptyUtil.isNoEmpty(orgRes)){return orgRes;}
        String typeRes = updateTypeEntryNotAllocationAmt(frameWork, typeAmountMap);
        if(EmptyUtil.isNoEmpty(typeRes)){return typeRes;}
        String multRes = updateMultEntryNotAllocationAmt(frameWork, orgTypeAmountMap);
        if(EmptyUtil.isNoEmpty(multRes)){return multRes;}
        return "";
    }

    /**
     * 组织分配明细
     */
    private static String updateOrgEntryNotAllocationAmt(DynamicObject frameWork, Map<Long, BigDecimal> orgAmountMap) {
        DynamicObjectCollection orgEntrys = frameWork.getDynamicObjectCollection("entry_org");
        // Every entry is reset to o_totalamt plus o_singleamt first, so a repeated run starts from
        // the full amount instead of subtracting twice.
        for (DynamicObject orgEntry : orgEntrys) {
            BigDecimal entryTotalAmt = orgEntry.getBigDecimal("o_totalamt").add(orgEntry.getBigDecimal("o_singleamt"));
            orgEntry.set("o_notallocationamt", entryTotalAmt);
        }
        boolean isDownShare = OrgShareTypeEnum.isDownshare(frameWork.getString("orgsharetype"));
        for(Map.Entry<Long, BigDecimal> orgAmount : orgAmountMap.entrySet()){
            // i is the entry's 1-based row number, advanced for every row whether it matches or
            // not, and used only in the message.
            int i = 1;
            for (DynamicObject orgEntry : orgEntrys) {
                Set<Long> orgIds = CreditLimitHelper.getCollIds(orgEntry.getDynamicObjectCollection("o_org"));
                // 组织
                if (isContainOrg(orgIds, orgAmount.getKey(), isDownShare)){
                    BigDecimal notAllocationAmt = orgEntry.getBigDecimal("o_notallocationamt");
                    BigDecimal resAmount = notAllocationAmt.subtract(orgAmount.getValue());
                    // A negative remainder stops the method, and the reported amount is the entry
                    // total minus that remainder, that is, all charged to the entry so far.
                    // Example: 500 plus single 100 gives 600; an org sum of 700 leaves -100, and
                    // 700 is reported.
                    if(BigDecimal.ZERO.compareTo(resAmount) > 0){
                        BigDecimal entryTotalAmt = orgEntry.getBigDecimal("o_totalamt").add(orgEntry.getBigDecimal("o_singleamt"));
                        return CreditmComResourceEnum.CreditFrameworkRerunHelper_0.loadKDString(i, entryTotalAmt.subtract(resAmount));
                    }else {
                        orgEntry.set("o_notallocationamt", resAmount);
                    }
                }
                i++;
            }
        }
        return "";
    }

    /**
     * Without downshare an org matches only when its id is in the entry. With downshare only the
     * entry's first id, taken from the set's iterator, is checked by
     * CreditLimitHelper.isCheckParentOrg against the org, and an empty entry never matches.
     */
    private static boolean isContainOrg(Set<Long> orgIds, long orgId, boolean isDownShare){
        if(!isDownShare && orgIds.contains(orgId)){
            return true;
        }
        if(isDownShare && orgIds.size() > 0){
            return CreditLimitHelper.isCheckParentOrg(orgIds.iterator().next(), orgId);
        }
        return false;
    }

    /**
     * 业务分配明细
     */
    private static String updateTypeEntryNotAllocationAmt(DynamicObject frameWork, Map<Long, BigDecimal> typeAmountMap) {
        // Follows the same reset-then-subtract flow as the organisation entries, but matches by
        // exact credit type id with no downshare rule.
        DynamicObjectCollection typeEntrys = frameWork.getDynamicObjectCollection("entry_type");
        for (DynamicObject typeEntry : typeEntrys) {
            BigDecimal entryTotalAmt = typeEntry.getBigDecimal("t_totalamt").add(typeEntry.getBigDecimal("t_singleamt"));
            typeEntry.set("t_notallocationamt", entryTotalAmt);
        }
        for(Map.Entry<Long, BigDecimal> typeAmount : typeAmountMap.entrySet()){
            int i = 1;
            for (DynamicObject typeEntry : typeEntrys) {
                Set<Long> typeIds = CreditLimitHelper.getCollIds(typeEntry.getDynamicObjectCollection("t_credittype"));
                // 业务品种
                if (typeIds.contains(typeAmount.getKey())){
                    BigDecimal notAllocationAmt = typeEntry.getBigDecimal("t_notallocationamt");
                    BigDecimal resAmount = notAllocationAmt.subtract(typeAmount.getValue());
                    if(BigDecimal.ZERO.compareTo(resAmount) > 0){
                        BigDecimal entryTotalAmt = typeEntry.getBigDecimal("t_totalamt").add(typeEntry.getBigDecimal("t_singleamt"));
                        return CreditmComResourceEnum.CreditFrameworkRerunHelper_1.loadKDString(i, entryTotalAmt.subtract(resAmount));
                    }else {
                        typeEntry.set("t_notallocationamt", resAmount);
                    }
                }
                i++;
            }
        }
        return "";
    }

    /**
     * 组织且业务明细
     */
    private static String updateMultEntryNotAllocationAmt(DynamicObject frameWork, Map<String, BigDecimal> orgTypeAmountMap) {
        DynamicObjectCollection multEntrys = frameWork.getDynamicObjectCollection("entry_mult");
        for (DynamicObject multEntry : multEntrys) {
            // These entries start from m_totalamt alone, with no single amount added.
            BigDecimal entryTotalAmt = multEntry.getBigDecimal("m_totalamt");
            multEntry.set("m_notallocationamt", entryTotalAmt);
        }
        for(Map.Entry<String, BigDecimal> orgTypeAmount : orgTypeAmountMap.entrySet()){
            int i = 1;
            for (DynamicObject multEntry : multEntrys) {
                Set<Long> orgIds = CreditLimitHelper.getCollIds(multEntry.getDynamicObjectCollection("m_org"));
                Set<Long> typeIds = CreditLimitHelper.getCollIds(multEntry.getDynamicObjectCollection("m_credittype"));
                // The key is expected in two parts; a key of any other shape is skipped for this
                // entry, and that skip does not advance the row counter i.
                String[] split = orgTypeAmount.getKey().split("#");
                if(split == null || split.length != 2){
                    continue;
                }
                // 组织且业务品种
                if(orgIds.contains(Long.parseLong(split[0])) && typeIds.contains(Long.parseLong(split[1]))){
                    BigDecimal notAllocationAmt = multEntry.getBigDecimal("m_notallocationamt");
                    BigDecimal resAmount = notAllocationAmt.subtract(orgTypeAmount.getValue());
                    if(BigDecimal.ZERO.compareTo(resAmount) > 0){
                        BigDecimal entryTotalAmt = multEntry.getBigDecimal("m_totalamt");
                        return CreditmComResourceEnum.CreditFrameworkRerunHelper_2.loadKDString(i, entryTotalAmt.subtract(resAmount));
                    }else {
                        multEntry.set("m_notallocationamt", resAmount);
                    }
                }
                i++;
            }
        }
        return "";
    }

    /*
     * 综合授信变更 获取源单ids
     */
    public static Set<Long> getMergeSrcbillIds(Set<Long> frameWorkIds, Set<Long> frameSrcIds) {
        // Walks the merge chain one level per call, adding ids to frameWorkIds in place; with no
        // source ids the caller's set comes back unchanged.
        if(EmptyUtil.isNoEmpty(frameSrcIds)){
            DynamicObjectCollection frameBills = QueryServiceHelper.query("creditm_limit_framework",
                    "ismergenew,sourcebillids.fbasedataid sourcebillids",
                    new QFilter[]{new QFilter("id", QCP.in, frameSrcIds)});
            // When none of the source ids is found, they are not added and the set is returned as
            // it stood.
            if(EmptyUtil.isEmpty(frameBills)){
                return frameWorkIds;
            }
            frameWorkIds.addAll(frameSrcIds);
            // The next level is the sources of those frameworks that were themselves merged. The
            // recursive call's return value is ignored because it is the same set, already
            // updated.
            frameSrcIds = frameBills.parallelStream().filter(o->o.getBoolean("ismergenew")).map(o->o.getLong("sourcebillids")).collect(Collectors.toSet());
            if(EmptyUtil.isEmpty(frameSrcIds)){
                return frameWorkIds;
            }
            getMergeSrcbillIds(frameWorkIds, frameSrcIds);
        }
        return frameWorkIds;
    }
}
