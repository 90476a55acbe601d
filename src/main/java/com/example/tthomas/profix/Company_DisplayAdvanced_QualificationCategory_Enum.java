package com.example.tthomas.profix;

/**
 * Kinds of company qualification, from which the qualification adapter picks colours, icons and
 * titles.
 */
public enum Company_DisplayAdvanced_QualificationCategory_Enum {
    trade_category,
    insurance,
    certification,
    license,
    experience
}
