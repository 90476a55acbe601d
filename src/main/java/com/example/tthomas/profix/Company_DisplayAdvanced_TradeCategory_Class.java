/*
 * Holds one trade category a company works in: an id, a description and a license number. Its type
 * is fixed at trade_category unless setType changes it. The qualification adapter shows the
 * description as the subtitle and as the unfolded text, together with the license number.
 */
package com.example.tthomas.profix;

public class Company_DisplayAdvanced_TradeCategory_Class {

    /**
     * Only the folded title depends on type; the cell's colour and icon come from this class
     * alone.
     */
    Company_DisplayAdvanced_QualificationCategory_Enum type = Company_DisplayAdvanced_QualificationCategory_Enum.trade_category;
    int tradeCatId = -1;
    String tradeCatDesc = "";
    String licenseNum = "";

    /**
     * The type is not a parameter, so it keeps its trade_category default.
     */
    public Company_DisplayAdvanced_TradeCategory_Class(int tradeCatId, String tradeCatDesc, String licenseNum) {

        this.tradeCatId = tradeCatId;
        this.tradeCatDesc = tradeCatDesc;
        this.licenseNum = licenseNum;
    }

    public void setType(Company_DisplayAdvanced_QualificationCategory_Enum type) {
        this.type = type;
    }

    public Company_DisplayAdvanced_QualificationCategory_Enum getType() {
        return type;
    }

    public void setTradeCatId(int tradeCatId) {
        this.tradeCatId = tradeCatId;
    }

    public int getTradeCatId() {
        return tradeCatId;
    }

    public void setTradeCatDesc(String tradeCatDesc) {
        this.tradeCatDesc = tradeCatDesc;
    }

    public String getTradeCatDesc() {
        return tradeCatDesc;
    }

    public void setLicenseNum(String licenseNum) {
        this.licenseNum = licenseNum;
    }

    public String getLicenseNum() {
        return licenseNum;
    }
}
