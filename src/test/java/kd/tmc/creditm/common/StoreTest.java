/*
 * Gives the credit tests a common base: the store is reset before each test, and small builders
 * create objects from field/value pairs. The builders turn int amounts into BigDecimal, and turn
 * single or array values of collection fields into multi-select rows. The named builders (org,
 * currency, finOrg, creditType) save master data at once, while limit returns an unsaved bill so a
 * test can add rows before saving it.
 */
package kd.tmc.creditm.common;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.db.DB;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.creditm.common.helper.CreditLimitHelper;

/**
 * Shared fixture: every test starts from an empty stand-in store and feeds its own data.
 */
public abstract class StoreTest {

    @BeforeEach
    void emptyStore() {
        // JUnit runs this superclass setup before a subclass's own @BeforeEach methods, so their
        // seed data always lands in an empty store.
        DB.reset();
    }

    /** A new object of the entity with the given field/value pairs (not saved). */
    protected static DynamicObject obj(String entity, Object... fieldValues) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        setAll(obj, fieldValues);
        return obj;
    }

    protected static DynamicObject save(String entity, Object... fieldValues) {
        // Builds and stores in one step, returning the object so it can serve as a field value
        // elsewhere.
        return save(obj(entity, fieldValues));
    }

    protected static DynamicObject save(DynamicObject obj) {
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    /** Adds a row to an entry; a DynamicObject or DynamicObject[] value of a multi-select field becomes its rows. */
    protected static DynamicObject row(DynamicObject bill, String entry, Object... fieldValues) {
        DynamicObject row = bill.getDynamicObjectCollection(entry).addNew();
        setAll(row, fieldValues);
        return row;
    }

    /**
     * Pairs are applied in order, so a field named twice keeps its last value; an odd count throws
     * ArrayIndexOutOfBoundsException.
     */
    private static void setAll(DynamicObject obj, Object[] fieldValues) {
        for (int i = 0; i < fieldValues.length; i += 2) {
            String field = (String) fieldValues[i];
            Object value = fieldValues[i + 1];
            // Fields whose property is a collection are multi-select. One DynamicObject is wrapped
            // into a one-element array, an array passes as is, and any other type fails the cast.
            if (obj.getDynamicObjectType().getProperty(field) instanceof DynamicCollectionProperty) {
                value = CreditLimitHelper.generateMultiPropValue(obj, field,
                        value instanceof DynamicObject ? new DynamicObject[]{(DynamicObject) value} : (DynamicObject[]) value);
            } else if (value instanceof Integer && !"amtprecision".equals(field)) {
                value = new BigDecimal((Integer) value);
            }
            obj.set(field, value);
        }
    }

    protected static DynamicObject org(String number, DynamicObject parent) {
        return save("bos_org", "number", number, "name", number, "parent", parent);
    }

    protected static DynamicObject currency(String number, int precision) {
        return save("bd_currency", "number", number, "name", number, "amtprecision", precision);
    }

    /** A fin org; a bank (finorgtype type "0") when bankCate is given. */
    protected static DynamicObject finOrg(String number, DynamicObject bankCate) {
        // Each call saves its own fin org type, numbered like the fin org: type "1" with no bank
        // category, "0" with one.
        DynamicObject type = save("bd_finorgtype", "number", number, "type", bankCate == null ? "1" : "0");
        return save("bd_finorginfo", "number", number, "name", number, "finorgtype", type, "bank_cate", bankCate);
    }

    protected static DynamicObject creditType(String number, boolean comprehensive) {
        // Saved audited (status C) and enabled ("1"); comprehensive sets iscomprehensive.
        return save("cfm_credittype", "number", number, "name", number, "iscomprehensive", comprehensive,
                "status", "C", "enable", "1");
    }

    /** An audited, open credit limit (or framework) with avaramt = totalamt, not saved. */
    protected static DynamicObject limit(String entity, String number, String shareType, DynamicObject org,
            DynamicObject type, DynamicObject currency, DynamicObject bank, int total) {
        // isframework is true only for the creditm_limit_framework entity. The int total goes
        // through setAll twice, as totalamt and avaramt, and becomes BigDecimal.
        return obj(entity, "number", number, "status", "C", "orgsharetype", shareType, "org", org, "credittype", type,
                "currency", currency, "bank", bank, "banktype", "finorg", "totalamt", total, "avaramt", total,
                "isframework", "creditm_limit_framework".equals(entity));
    }

    protected static BigDecimal bd(String value) {
        return new BigDecimal(value);
    }

    protected static Date date(String yyyyMMdd) {
        try {
            // The pattern has dashes, so the argument must be written with them despite the
            // parameter name. Unparsable text is rethrown as IllegalArgumentException.
            return new SimpleDateFormat("yyyy-MM-dd").parse(yyyyMMdd);
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
