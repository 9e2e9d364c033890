/*
 * Stand-in for the treasury base module's guarantee-use service: the uses of guarantee contracts
 * are gm_guaranteeuse records of their source bill; saving a bill's uses replaces its earlier ones.
 */
package kd.tmc.fbp.common.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.model.guaranteeuse.GuaranteeUseBean;

public class GuaranteeUseHelper {

    public static void saveGuaranteeUse(List<GuaranteeUseBean> uses) {
        Set<Long> srcBillIds = uses.stream().map(GuaranteeUseBean::getSrcBillId).collect(Collectors.toSet());
        deleteGuaranteeUse(new ArrayList<>(srcBillIds));
        List<DynamicObject> records = new ArrayList<>(uses.size());
        for (GuaranteeUseBean use : uses) {
            DynamicObject record = BusinessDataServiceHelper.newDynamicObject("gm_guaranteeuse");
            record.set("srcbillid", use.getSrcBillId());
            record.set("srcbilltype", use.getSrcBillType());
            record.set("srcbillno", use.getSrcBillNo());
            record.set("gcontract", use.getgContractId());
            record.set("comment", use.getComment());
            record.set("bizamount", use.getBizAmount());
            record.set("gamount", use.getgAmount());
            record.set("gratio", use.getgRatio());
            record.set("exchrate", use.getExchrate());
            record.set("debtorg", use.getDebtOrgId());
            record.set("debtorgtext", use.getDebtOrgText());
            record.set("debtcurrency", use.getDebtCurrencyId());
            record.set("cparty", use.getCparty());
            record.set("debtstartdate", use.getDebtStartDate());
            record.set("debtenddate", use.getDebtEndDate());
            records.add(record);
        }
        SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
    }

    public static void deleteGuaranteeUse(List<Long> srcBillIds) {
        DeleteServiceHelper.delete("gm_guaranteeuse", new QFilter[]{new QFilter("srcbillid", "in", srcBillIds)});
    }
}
