package kd.tmc.creditm.common.amount;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 使用额度金额
 */
public interface ICreditAmount {

    /**
     * 使用额度
     */
    BigDecimal getCreditAmount(DynamicObject bill);

    /**
     * 分录维度使用额度
     */
    Map<Long, BigDecimal> getEntryCreditAmount(DynamicObject bill);
    /**
     * 使用额度（不扣减还款）
     */
    BigDecimal getCreditAmountNotRe(DynamicObject bill);

    /**
     * 分录维度使用额度（不扣减还款）
     */
    Map<Long, BigDecimal> getEntryCreditAmountNotRe(DynamicObject bill);
}
