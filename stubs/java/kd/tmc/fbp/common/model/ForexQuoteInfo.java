/*
 * Stand-in for the treasury base module's forex quote: the pair that was quoted and its middle
 * price.
 */
package kd.tmc.fbp.common.model;

import java.math.BigDecimal;

public class ForexQuoteInfo {

    private String fxquote;
    private BigDecimal middleprice;

    public String getFxquote() {
        return fxquote;
    }

    public void setFxquote(String fxquote) {
        this.fxquote = fxquote;
    }

    public BigDecimal getMiddleprice() {
        return middleprice;
    }

    public void setMiddleprice(BigDecimal middleprice) {
        this.middleprice = middleprice;
    }
}
