package com.example.tthomas.profix;

/**
 * One NAICS industry code of a vendor.
 */
public class NAICS
{
    private String code;

    public NAICS(String code)
    {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
