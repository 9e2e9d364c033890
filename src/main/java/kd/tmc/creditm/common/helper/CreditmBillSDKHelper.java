/*
 * Gets a credit-use exchange rate between two currencies by asking extension plugins registered
 * for ICreditLimitExtInerface. It returns zero when either currency id is empty, when both are the
 * same, or when no plugin yields a result.
 */
package kd.tmc.creditm.common.helper;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sdk.tmc.creditm.extpoint.ICreditLimitExtInerface;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 授信单据插件工具类
 */
public class CreditmBillSDKHelper {

	private final static Log logger = LogFactory.getLog(CreditmBillSDKHelper.class);
	
    public static BigDecimal getCredituseRate(Long sourceCurrencyId, Long targetCurrencyId, Long orgId, Date date){

        if (EmptyUtil.isAnyoneEmpty(new Object[]{sourceCurrencyId,targetCurrencyId}) || sourceCurrencyId.equals(targetCurrencyId)){
            return BigDecimal.ZERO;
        }
        PluginProxy<ICreditLimitExtInerface> pluginProxy = PluginProxy.create(ICreditLimitExtInerface.class, "kd.sdk.tmc.creditm.extpoint.ICreditLimitExtInerface");
        logger.info("begin do ICreditLimitExtInerface");
        // callReplace collects one result per plugin; only the first rate is used, and any others
        // are ignored.
        List<BigDecimal> rateList = pluginProxy.callReplace(proxy -> proxy.getCredituseRate(sourceCurrencyId,
        		targetCurrencyId, orgId,date));
        if (EmptyUtil.isNoEmpty(rateList)) {
        	logger.info("ICreditLimitExtInerface result:{}",rateList.get(0));
        	return rateList.get(0);
        }
        logger.info("end do ICreditLimitExtInerface");
        return BigDecimal.ZERO;
    }
    
}
