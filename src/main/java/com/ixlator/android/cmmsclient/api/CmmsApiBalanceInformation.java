/*
 * Snapshot of an account balance: an id, a billing model, amounts, an expiration, display text and
 * a currency. One constructor sets all eight fields and the other leaves Java defaults. Only
 * getters are exposed.
 */
package com.ixlator.android.cmmsclient.api;

import java.io.Serializable;

public class CmmsApiBalanceInformation implements Serializable {

    private String id;
    private String billingModel;
    /**
     * balance and rechargeValue are doubles, so amounts are binary floating point and no rounding
     * is applied here; currency is stored as a separate string.
     */
    private double balance;
    /**
     * Kept as the long it was given; this class fixes no unit for it.
     */
    private long expiration;
    private String displayName;
    private String code;
    private double rechargeValue;
    private String currency;

    /**
     * Every field keeps its default: null strings, 0.0 amounts and 0 expiration. An unset balance
     * therefore reads the same as a zero balance.
     */
    public CmmsApiBalanceInformation() {
    }

    /**
     * Arguments are assigned in declaration order, and balance and rechargeValue are both doubles,
     * so swapping them compiles silently.
     */
    public CmmsApiBalanceInformation(String id, String billingModel, double balance, long expiration, String displayName, String code, double rechargeValue, String currency) {
        this.id = id;
        this.billingModel = billingModel;
        this.balance = balance;
        this.expiration = expiration;
        this.displayName = displayName;
        this.code = code;
        this.rechargeValue = rechargeValue;
        this.currency = currency;
    }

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
        return "CmmsApiBalanceInformation{" +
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
