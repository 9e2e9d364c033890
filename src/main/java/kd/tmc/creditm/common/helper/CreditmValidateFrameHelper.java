/*
 * Checks a credit bill (creditm_apply or cfm_creditlimit) against its credit framework agreement
 * and gathers localized error messages; an empty list means the bill passes. checkLimitFrame first
 * resolves the current agreement. It then checks, in order: start date, bank (via checkBankType),
 * credit property, currency, credit type (via checkCreditType), organization membership and
 * hierarchy, and finally the available amount.
 */
package kd.tmc.creditm.common.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.tmc.creditm.common.enums.CreditPropEnum;
import kd.tmc.creditm.common.enums.CreditmApplyTypeEnum;
import kd.tmc.creditm.common.resources.CreditmComResourceEnum;
import kd.tmc.fbp.common.enums.CreditFinTypeEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 校验授信协议与授信额度信息
 */
public class CreditmValidateFrameHelper {

    /**
     * 综合校验单据申请组织,授信类别等信息
     */
    public static List<String> checkLimitFrame(DynamicObject dataEntity, DynamicObject creditFrame) {
    	// Messages accumulate so several failures are reported together. Only a bank mismatch and
    	// the over-occupied case return early.
    	List<String> msgList = new ArrayList<>(10);
        /**
         * 获取当前单据所属主体最新授信协议
         */
        creditFrame = CreditFrameworkHelper.getRealCreditLimitFrame(creditFrame);
        /**
         * 只占用金额（已用额度或预占额度）
         */
        BigDecimal usedOrFixAmt = CreditFrameworkHelper.getSrcCreditLimitAmount(dataEntity);
        BigDecimal totalamt = dataEntity.getBigDecimal("totalamt");
        DynamicObject org = dataEntity.getDynamicObject("org");
        DynamicObject credittype = dataEntity.getDynamicObject("credittype");
        DynamicObject currency = dataEntity.getDynamicObject("currency");
        Date startdate = dataEntity.getDate("startdate");
        Date enddate = dataEntity.getDate("enddate");
        // 授信开始日期不能早于授信协议开始日期
        if (!EmptyUtil.isAnyoneEmpty(new Object[]{startdate, enddate}) && DateUtils.getDataFormat(startdate,true).compareTo(DateUtils.getDataFormat(creditFrame.getDate("startdate"),true)) < 0){
            msgList.add(CreditmComResourceEnum.CreditmValidateFrameHelper_2.loadKDString(DateUtils.formatString(creditFrame.getDate("startdate"),"yyyy-MM-dd")));
        }
        // 银行类型校验
        String checkBankType = checkBankType(dataEntity, creditFrame);
        if (EmptyUtil.isNoEmpty(checkBankType)){
            msgList.add(checkBankType);
            return msgList;
        }
        // 校验固定授信属性:如果协议设置为固定授信，则设置为浮动授信的单据均不允许保存。
        String creditProp = creditFrame.getString("creditprop");
        // A fixed agreement rejects any non-fixed bill; any other agreement property accepts
        // either.
        if (CreditPropEnum.FIX.getValue().equals(creditProp) && !CreditPropEnum.FIX.getValue().equals(dataEntity.getString("creditprop"))) {
            msgList.add(CreditmComResourceEnum.CreditmValidateFrameHelper_4.loadKDString(DateUtils.formatString(creditFrame.getDate("enddate"),"yyyy-MM-dd")));
        }
        // 币种必须与协议一致
        if (creditFrame.getDynamicObject("currency").getLong("id") != dataEntity.getDynamicObject("currency").getLong("id")){
            msgList.add(CreditmComResourceEnum.CreditmValidateFrameHelper_7.loadKDString());
        }
        String checkCreditType = checkCreditType(dataEntity, creditFrame);
        if (EmptyUtil.isNoEmpty(checkCreditType)){
            msgList.add(checkCreditType);
        }
        Set<Long> entrySet = CreditFrameworkHelper.getEntryOrgIds(creditFrame);
        // 组织必须是授信协议中的组织。
        if (("creditm_apply".equals(dataEntity.getDynamicObjectType().getName())
                && CreditmApplyTypeEnum.isAdd(dataEntity.getString("applytype")))
                || "cfm_creditlimit".equals(dataEntity.getDynamicObjectType().getName())){
            if (!entrySet.contains(org.getLong("id"))){
    		    msgList.add(CreditmComResourceEnum.CreditmValidateFrameHelper_1.loadKDString(org.getString("name")));
            }
        }
        
		// 如果授信组织不是根组织，则分录中的组织须为授信组织的下级组织
    	long rootOrgId = OrgUnitServiceHelper.getRootOrgId();
        // The root org skips this check. Otherwise every entry org other than the bill org must be
        // under it according to isParentOrg with the "08" argument. The loop stops at the first
        // org that fails, and an empty entry set passes.
        if(org.getLong("id")!=rootOrgId) {
    		entrySet = CreditFrameworkHelper.getEntryOrgIds(dataEntity);
    		boolean isParentOrg = true;
        	for (Long orgId : entrySet) {
				if(orgId.longValue() == org.getLong("id")) {
					continue;
				}
				isParentOrg = OrgUnitServiceHelper.isParentOrg("08", org.getLong("id"), orgId);
				if(!isParentOrg) {
					break;
				}
			}
        	if(!isParentOrg) {
    		    msgList.add(CreditmComResourceEnum.CreditmValidateFrameHelper_8.loadKDString(org.getString("name")));
        	}
        }
        
        // 原占用额度大于授信额度时不再校验额度
        if (usedOrFixAmt.compareTo(totalamt) > 0){
            return msgList;
        }
        // Example: totalamt 1000 with 300 already used leaves 700 to compare with the agreement's
        // available amount. If 500 is available, the message shows 500 + 300 = 800 at the
        // currency's precision.
        totalamt = totalamt.subtract(usedOrFixAmt);

        // 1.协议中该组织及授信类别的可用额度
        BigDecimal amount = CreditFrameworkHelper.getOrgTypeAmount(creditFrame, org.getLong("id"), credittype.getLong("id"));
        if (totalamt.compareTo(amount) > 0) {
            int precision = CreditLimitHelper.getAmtPrecision(currency);
            msgList.add(CreditmComResourceEnum.CreditmValidateFrameHelper_0.loadKDString(
                    new Object[]{org.getString("name"),
                            credittype.getString("name"),
                            amount.add(usedOrFixAmt).setScale(precision)}));
        }
        return msgList;
    }
    /**
     * Returns the first credit-type message, or null when the type fits. A comprehensive bill type
     * needs a comprehensive agreement type and no type-share entries. Otherwise a non-null set of
     * agreement type ids must contain the bill's type.
     */
    private static String checkCreditType(DynamicObject dataEntity, DynamicObject creditFrame){
        DynamicObject creditType = dataEntity.getDynamicObject("credittype");
        Set<Long> entryTypeIds = CreditFrameworkHelper.getEntryTypeIds(creditFrame);
        if (creditType.getBoolean("iscomprehensive")){
            // 授信主体为综合授信，那么协议的授信类别也必须为综合授信;如果协议中 类别共享 不为空，则提示错误
            DynamicObject frameCreditType = creditFrame.getDynamicObject("credittype");
            // The agreement's type is reloaded from cache with iscomprehensive so that the flag is
            // available to read.
            frameCreditType = TmcDataServiceHelper.loadSingleFromCache(frameCreditType.getPkValue(), "cfm_credittype", "iscomprehensive");
            if (!frameCreditType.getBoolean("iscomprehensive") || EmptyUtil.isNoEmpty(entryTypeIds)){
                return CreditmComResourceEnum.CreditmValidateFrameHelper_6.loadKDString(creditType.getString("name"));
            }
        }
        if (entryTypeIds != null && !entryTypeIds.contains(creditType.getLong("id"))){
            return CreditmComResourceEnum.CreditmValidateFrameHelper_5.loadKDString(creditType.getString("name"));
        }
        return null;
    }
    /**
     * Returns "" on success, which the caller treats as no message. A bill bank type that is set
     * must equal the agreement's. An agreement with isignorebank stops the checking there. For
     * banks whose type is not FINORG, the bill bank id must equal the agreement's (0 when it has
     * none) when the bill has a bank. For FINORG, the bank category ids found from each fin-org id
     * must match, using 0 when a bank is missing.
     */
    private static String checkBankType(DynamicObject dataEntity, DynamicObject creditFrame){
        DynamicObject bank = dataEntity.getDynamicObject("bank");
        DynamicObject frameBank = creditFrame.getDynamicObject("bank");
        String bankType = dataEntity.getString("banktype");

        //授信主体的银行类型与协议不一致
        if(EmptyUtil.isNoEmpty(bankType) && !bankType.equals(creditFrame.getString("banktype"))) {
        	return CreditmComResourceEnum.CreditmValidateFrameHelper_9.loadKDString(DateUtils.formatString(creditFrame.getDate("startdate"),"yyyy-MM-dd"));
        }
        if (creditFrame.getBoolean("isignorebank")){
            //忽略银行
            return "";
        }
        // An agreement without a bank is named with an empty name in the message.
        String frameBankName = EmptyUtil.isNoEmpty(frameBank) ? frameBank.getString("name") : "";
        //相同银行类别下银行非同一银行或同一关联银行
        if(!CreditFinTypeEnum.FINORG.getValue().equals(bankType)) {

            if(EmptyUtil.isNoEmpty(bank) && bank.getLong("id") != (EmptyUtil.isNoEmpty(frameBank) ? frameBank.getLong("id") : 0L)){
                return CreditmComResourceEnum.CreditmValidateFrameHelper_10.loadKDString(frameBankName);
            }
        } else {
            Object useBankCateId = CreditLimitHelper.getBankCateIdByFinOrgId(EmptyUtil.isNoEmpty(bank) ? bank.getLong("id") : 0L);
            Object creditLimitBankCateId = CreditLimitHelper.getBankCateIdByFinOrgId(EmptyUtil.isNoEmpty(frameBank) ? frameBank.getLong("id") : 0L);
            if(!useBankCateId.equals(creditLimitBankCateId)){
                return CreditmComResourceEnum.CreditmValidateFrameHelper_10.loadKDString(frameBankName);
            }
        }
        return "";
    }
}
