/*
 * Balance read by Gson from the replies of CmmsManager.getBalance and redeem; each field takes the
 * key of its own name.
 */
package com.ixlator.android.cmmsclient.data;

import java.io.Serializable;

public class BalanceInformation implements Serializable {

    private String id;
    private String billingModel;
    /**
     * A key missing from the reply leaves a number at 0 and a string at null, so a missing balance
     * reads as 0.0.
     */
    private double balance;
    private long expiration;
    private String displayName;
    private String code;
    private double rechargeValue;
    private String currency;

    public String getId() {
        return id;
    }

    public String getBillingModel() {
        return billingModel;
    }

    public double getBalance() {
        return balance;
    }

    public long getExpiration() {
        return expiration;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getCode() {
        return code;
    }

    public double getRechargeValue() {
        return rechargeValue;
    }

    public String getCurrency() {
        return currency;
    }

    @Override
    public String toString() {
        return "BalanceInformation{" +
                "id=" + id +
                ", billingModel=" + billingModel +
                ", balance=" + balance +
                ", expiration=" + expiration +
                ", displayName=" + displayName +
                ", code=" + code +
                ", rechargeValue=" + rechargeValue +
                ", currency=" + currency +
                "}";
    }
}
