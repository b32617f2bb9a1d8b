package com.ixlator.android.cmmsclient.api;

import java.io.Serializable;

public class CmmsApiBalanceInformation implements Serializable {

    private String id;
    private String billingModel;
    private double balance;
    private long expiration;
    private String displayName;
    private String code;
    private double rechargeValue;
    private String currency;

    public CmmsApiBalanceInformation() {
    }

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

    public void setId(String id) {
        this.id = id;
    }

    public String getBillingModel() {
        return billingModel;
    }

    public void setBillingModel(String billingModel) {
        this.billingModel = billingModel;
    }

    public double getBalance() {
        return balance;
    }

    public void setBalance(double balance) {
        this.balance = balance;
    }

    public long getExpiration() {
        return expiration;
    }

    public void setExpiration(long expiration) {
        this.expiration = expiration;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public double getRechargeValue() {
        return rechargeValue;
    }

    public void setRechargeValue(double rechargeValue) {
        this.rechargeValue = rechargeValue;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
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
