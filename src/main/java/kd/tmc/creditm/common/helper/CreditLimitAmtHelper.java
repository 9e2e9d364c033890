/*
 * Applies a credit use's amount to a credit limit and reads the uses back. Each deal method finds
 * the rows of the limit that the use falls under, raises their used amount (or their held amount
 * when isPre) by the amount and lowers their available amount by it; a negative amount releases.
 * Org rows are matched as CreditLimitHelper matches them (isParentOrgColl under the limit's share
 * type), type rows by the credit type they list, combination rows by both. getCreditUseDs gives the
 * audited uses that getEntryShareAmt sums per org or per type.
 */
package kd.tmc.creditm.common.helper;

import java.math.BigDecimal;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;

/**
 * 授信额度金额处理帮助类
 */
public class CreditLimitAmtHelper {

    /**
     * 组织条目金额处理
     */
    public static void dealOrgEntryAmt(DynamicObject creditLimit, long orgId, boolean isPre, BigDecimal amount) {
        String shareType = creditLimit.getString("orgsharetype");
        for (DynamicObject orgEntry : creditLimit.getDynamicObjectCollection("entry_org")) {
            if (CreditLimitHelper.isParentOrgColl(orgEntry.getDynamicObjectCollection("o_org"), orgId, shareType)) {
                dealAmt(orgEntry, isPre ? "o_preamt" : "o_useamt", "o_avaramt", amount);
            }
        }
    }

    /**
     * 业务类型条目金额处理
     */
    public static void dealTypeEntryAmt(DynamicObject creditLimit, long creditTypeId, boolean isPre, BigDecimal amount) {
        for (DynamicObject typeEntry : creditLimit.getDynamicObjectCollection("entry_type")) {
            if (CreditLimitHelper.getCollIds(typeEntry.getDynamicObjectCollection("t_credittype")).contains(creditTypeId)) {
                dealAmt(typeEntry, isPre ? "t_preamt" : "t_useamt", "t_avaramt", amount);
            }
        }
    }

    /**
     * 组合条目金额处理
     */
    public static void dealMultEntryAmt(DynamicObject creditLimit, long creditTypeId, long orgId, boolean isPre, BigDecimal amount) {
        String shareType = creditLimit.getString("orgsharetype");
        for (DynamicObject multEntry : creditLimit.getDynamicObjectCollection("entry_mult")) {
            if (CreditLimitHelper.getCollIds(multEntry.getDynamicObjectCollection("m_credittype")).contains(creditTypeId)
                    && CreditLimitHelper.isParentOrgColl(multEntry.getDynamicObjectCollection("m_org"), orgId, shareType)) {
                dealAmt(multEntry, isPre ? "m_preamt" : "m_useamt", "m_avaramt", amount);
            }
        }
    }

    /**
     * 总授信额度处理
     */
    public static void dealHeadAmt(DynamicObject creditLimit, boolean isPre, BigDecimal amount) {
        dealAmt(creditLimit, isPre ? "preuseamt" : "useamt", "avaramt", amount);
    }

    private static void dealAmt(DynamicObject row, String useField, String avaField, BigDecimal amount) {
        row.set(useField, row.getBigDecimal(useField).add(amount));
        row.set(avaField, row.getBigDecimal(avaField).subtract(amount));
    }

    /**
     * 查询授信额度的已审核占用记录，已用及预占金额扣减返还金额
     * @param creditLimitIds 授信额度
     * @param baseIds 组织或业务类型
     * @param selField 分组字段（org或credittype）
     */
    public static DataSet getCreditUseDs(Set<Long> creditLimitIds, Set<Long> baseIds, String selField) {
        return QueryServiceHelper.queryDataSet("getCreditUseDs", "cfm_credituse",
                selField + ",case when amount>0 then amount-returnamt else amount end as amount,"
                        + "case when preamount>0 then preamount-returnamt else preamount end as preamount",
                new QFilter[]{new QFilter("creditlimit", "in", creditLimitIds), new QFilter(selField, "in", baseIds),
                        new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()),
                        new QFilter("realamt", ">", BigDecimal.ZERO)}, null);
    }
}
