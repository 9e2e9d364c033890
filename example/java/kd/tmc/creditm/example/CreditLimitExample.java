/*
 * Does the host's part for the credit-management helpers: feeds a little data into the stand-in
 * store (an org tree, a currency, a bank, a credit type, a credit framework and a credit limit
 * drawn from it), then calls the helpers as a business bill's plug-in would and prints what they
 * compute.
 */
package kd.tmc.creditm.example;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.creditm.common.helper.CreditFrameworkHelper;
import kd.tmc.creditm.common.helper.CreditLimitHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.model.CreditLimitUseBean;

public class CreditLimitExample {

    /**
     * Runs top to bottom in one pass. Master data comes first, because the framework and limit
     * fields hold these objects and the bean takes their ids. The framework is saved before the
     * limit that points at it, and only then does the bill ask for credit.
     */
    public static void main(String[] args) {
        DynamicObject group = save("bos_org", "number", "G01", "name", "Group");
        // The parent link places the company below the group in the org tree.
        DynamicObject company = save("bos_org", "number", "C01", "name", "Company", "parent", group);
        DynamicObject cny = save("bd_currency", "number", "CNY", "name", "Yuan", "amtprecision", 2);
        // Type "0" marks the fin org as a bank, the same convention StoreTest.finOrg follows.
        DynamicObject bankType = save("bd_finorgtype", "number", "BANK", "type", "0");
        DynamicObject bankCate = save("bd_bankcate", "number", "ICBC", "name", "ICBC");
        DynamicObject bank = save("bd_finorginfo", "number", "ICBC-SH", "name", "ICBC Shanghai", "finorgtype", bankType, "bank_cate", bankCate);
        // Status C and enable "1" save the type as audited and enabled.
        DynamicObject loan = save("cfm_credittype", "number", "LOAN", "name", "Loan", "status", "C", "enable", "1");

        // A framework of 10000 shared down from the group; 8000 of it for loans, 2000 of which is
        // not yet allocated to a limit.
        DynamicObject frame = limit("creditm_limit_framework", "F-001", group, loan, cny, bank, 10000);
        frame.set("isframework", true);
        frame.set("notallocationamt", new BigDecimal(4000));
        // row returns the new org row after filling its total and available amounts, so the
        // not-allocated amount is set on it afterwards.
        row(frame, "entry_org", "o_", 10000, "o_org", group).set("o_notallocationamt", new BigDecimal(4000));
        row(frame, "entry_type", "t_", 8000, "t_credittype", loan).set("t_notallocationamt", new BigDecimal(2000));
        // Saved before the limit, so the limit's framework field refers to a stored framework.
        SaveServiceHelper.save(new DynamicObject[]{frame});

        // A limit of 6000 drawn from the framework: 5000 for loans, 3000 for the company's loans.
        DynamicObject limit = limit("cfm_creditlimit", "L-001", group, loan, cny, bank, 6000);
        limit.set("framework", frame);
        row(limit, "entry_org", "o_", 6000, "o_org", group);
        row(limit, "entry_type", "t_", 5000, "t_credittype", loan);
        // A combination row keyed on both the company and the loan type. It is the only mult row,
        // which is why the printout reads row 0 of entry_mult.
        row(limit, "entry_mult", "m_", 3000, "m_org", company, "m_credittype", loan);
        SaveServiceHelper.save(new DynamicObject[]{limit});

        // The company's loan bill of 1000 with the bank asks for credit.
        CreditLimitUseBean useBean = new CreditLimitUseBean();
        // The bean carries ids only; the filter and the fill step find limits by these ids and
        // check the bill amount against them.
        useBean.setOrgId(company.getLong("id"));
        useBean.setCurrencyId(cny.getLong("id"));
        useBean.setCreditTypeId(loan.getLong("id"));
        useBean.setFinOrgId(bank.getLong("id"));
        useBean.setBizAmt(new BigDecimal(1000));

        QFilter filter = CreditLimitHelper.getCreditLimitFilter(useBean);
        // Only id and number are loaded. fillCanUseCreditLimitAmt then sets curravaamt on each
        // candidate, which the loop prints.
        List<DynamicObject> candidates = List.of(TmcDataServiceHelper.load("cfm_creditlimit", "id,number", new QFilter[]{filter}));
        CreditLimitHelper.fillCanUseCreditLimitAmt(useBean, candidates);
        for (DynamicObject candidate : candidates) {
            System.out.println("candidate limit " + candidate.getString("number") + ": usable " + candidate.getBigDecimal("curravaamt"));
        }

        DynamicObject use = BusinessDataServiceHelper.newDynamicObject("cfm_credituse");
        use.set("org", company);
        use.set("credittype", loan);
        // Needs at least one candidate: on an empty list, get(0) throws IndexOutOfBoundsException.
        DynamicObject occupied = candidates.get(0);
        // The use bill supplies the org and credit type that pick the rows. CreditLimitAmtHelper's
        // dealAmt adds an amount to a used field and subtracts it from the matching available
        // field. If the head is moved that way, 6000 available becomes 1000 used and 5000
        // available.
        CreditLimitHelper.handleCreditLimtByType(occupied, use, useBean.getBizAmt(), false);
        // The changes stay on the in-memory candidate until this save stores them.
        SaveServiceHelper.save(new DynamicObject[]{occupied});
        System.out.println("after occupying 1000: used " + occupied.getBigDecimal("useamt") + ", available " + occupied.getBigDecimal("avaramt")
                + ", company's loan combination available " + occupied.getDynamicObjectCollection("entry_mult").get(0).getBigDecimal("m_avaramt"));
        // Filling again after the save shows how the occupation changed the usable amount.
        CreditLimitHelper.fillCanUseCreditLimitAmt(useBean, Collections.singletonList(occupied));
        System.out.println("usable now " + occupied.getBigDecimal("curravaamt"));

        // Reads the framework back from the store by its primary key before asking how much of it
        // the company may still draw for loans.
        BigDecimal frameAmount = CreditFrameworkHelper.getOrgTypeAmount(TmcDataServiceHelper.loadSingle(frame.getPkValue(), "creditm_limit_framework"),
                company.getLong("id"), loan.getLong("id"));
        System.out.println("framework " + frame.getString("number") + " still allows the company's loans " + frameAmount);
    }

    /**
     * values are field/value pairs in order; an odd count makes values[i + 1] throw
     * ArrayIndexOutOfBoundsException. The object is saved at once, before callers read its id or
     * place it in other objects.
     */
    private static DynamicObject save(String entity, Object... values) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < values.length; i += 2) {
            obj.set((String) values[i], values[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    /**
     * Builds an unsaved, audited (status C) downshare bill with avaramt equal to totalamt; the
     * caller adds rows and saves it. It serves both the framework and the limit entity.
     */
    private static DynamicObject limit(String entity, String number, DynamicObject org, DynamicObject type, DynamicObject currency,
            DynamicObject bank, int total) {
        DynamicObject limit = BusinessDataServiceHelper.newDynamicObject(entity);
        limit.set("number", number);
        limit.set("status", "C");
        limit.set("orgsharetype", "downshare");
        limit.set("org", org);
        limit.set("credittype", type);
        limit.set("currency", currency);
        limit.set("bank", bank);
        limit.set("banktype", "finorg");
        limit.set("totalamt", new BigDecimal(total));
        limit.set("avaramt", new BigDecimal(total));
        return limit;
    }

    /** A share row of the limit over the given orgs or credit types, with its total available. */
    private static DynamicObject row(DynamicObject limit, String entry, String prefix, int total, Object... baseValues) {
        DynamicObject row = limit.getDynamicObjectCollection(entry).addNew();
        for (int i = 0; i < baseValues.length; i += 2) {
            // Each base field is multi-select, so its single DynamicObject becomes the collection
            // value through generateMultiPropValue; a value that is not a DynamicObject fails the
            // cast.
            row.set((String) baseValues[i], CreditLimitHelper.generateMultiPropValue(row, (String) baseValues[i], (DynamicObject) baseValues[i + 1]));
        }
        // prefix picks the row's field family: "t_" gives t_totalamt and t_avaramt, both set to
        // total.
        row.set(prefix + "totalamt", new BigDecimal(total));
        row.set(prefix + "avaramt", new BigDecimal(total));
        return row;
    }
}
