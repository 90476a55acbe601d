/*
 * Holds one company qualification: its category plus four free-text strings. The qualification
 * adapter uses the category to choose the cell colour, icon and title. The issuer becomes the
 * folded subtitle, and all four strings are joined into the unfolded description. Limit and
 * expiration date are kept as strings, so they are shown exactly as given, with no parsing or
 * checks.
 */
package com.example.tthomas.profix;

public class Company_DisplayAdvanced_Qualification_Class {

    /**
     * type has no default and is used with equals by the adapter, so it must be set to a non-null
     * value before binding.
     */
    Company_DisplayAdvanced_QualificationCategory_Enum type;
    String issuer = "";
    String limit = "";
    String description = "";
    String expirationDate = "";

    /**
     * Stores the arguments as given, with no checks; a null replaces the field's empty default.
     */
    public Company_DisplayAdvanced_Qualification_Class(Company_DisplayAdvanced_QualificationCategory_Enum type,
                                         String issuer, String limit, String description, String expirationDate) {
        this.type = type;
        this.issuer = issuer;
        this.limit = limit;
        this.description = description;
        this.expirationDate = expirationDate;
    }

    public void setType(Company_DisplayAdvanced_QualificationCategory_Enum type) {
        this.type = type;
    }

    public Company_DisplayAdvanced_QualificationCategory_Enum getType() {
        return type;
    }

    public void setIssuer(String issuer) {
        this.issuer = issuer;
    }

    public String getIssuer() {
        return issuer;
    }

    public void setLimit(String limit) { this.limit = limit; }

    public String getLimit() {
        return limit;
    }

    public void setDescription(String description) { this.description = description; }

    public String getDescription() {
        return description;
    }

    public void setExpirationDate(String expirationDate) {
        this.expirationDate = expirationDate;
    }

    public String getExpirationDate() {
        return expirationDate;
    }
}
