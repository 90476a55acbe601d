package com.example.tthomas.profix;

import java.util.HashMap;

/**
 * Maps each qualification category to its display label, so screens show one fixed text per
 * category.
 */
public final class Utils_EnumMaps {
    // This map associates an enumeration with its string description - type safe way so there won't be
    // any hard-coded strings within the application

    // The enumeration covers the company qualification categories

    public static final HashMap<Company_DisplayAdvanced_QualificationCategory_Enum, String> COMPANY_DISPLAY_ADVANCED_QUALIFICATION_CATEGORY_ENUMS_MAP = new HashMap<Company_DisplayAdvanced_QualificationCategory_Enum, String>() {{
        // The double-brace initializer fills the map once, at class load.
        put(Company_DisplayAdvanced_QualificationCategory_Enum.trade_category, "Trade Category");
        put(Company_DisplayAdvanced_QualificationCategory_Enum.license, "License");
        put(Company_DisplayAdvanced_QualificationCategory_Enum.insurance, "Insurance");
        put(Company_DisplayAdvanced_QualificationCategory_Enum.experience, "Experience");
        put(Company_DisplayAdvanced_QualificationCategory_Enum.certification, "Certification");
    }};

    /**
     * Returns "" for null and for any category without a label, never null.
     */
    public static String getQualCatDesc(Company_DisplayAdvanced_QualificationCategory_Enum qualificationCategoryEnum) {
        if (COMPANY_DISPLAY_ADVANCED_QUALIFICATION_CATEGORY_ENUMS_MAP.containsKey(qualificationCategoryEnum)) {
            return COMPANY_DISPLAY_ADVANCED_QUALIFICATION_CATEGORY_ENUMS_MAP.get(qualificationCategoryEnum);
        } else
            return "";
    }
}
