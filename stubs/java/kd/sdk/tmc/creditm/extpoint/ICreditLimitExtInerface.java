/*
 * Stand-in for the SDK's credit-limit extension point: an extension may give the rate at which a
 * credit use converts one currency into another.
 */
package kd.sdk.tmc.creditm.extpoint;

import java.math.BigDecimal;
import java.util.Date;

public interface ICreditLimitExtInerface {

    BigDecimal getCredituseRate(Long sourceCurrencyId, Long targetCurrencyId, Long orgId, Date date);
}
