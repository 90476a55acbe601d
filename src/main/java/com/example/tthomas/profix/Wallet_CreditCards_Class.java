/*
 * Holds one saved payment card as six strings (number, holder, expiry month, expiry year, card
 * type and ID), with a getter and a setter for each and no validation or conversion. The
 * six-argument constructor takes them in exactly that order; since every parameter is a String, a
 * swapped argument still compiles.
 */
package com.example.tthomas.profix;

public class Wallet_CreditCards_Class {
    //properties
    private String CardNumber;
    private String CardHolder;
    private String ExpiryMonth;
    private String ExpiryYear;
    private String CreditCardType;
    private String CardID;

    /**
     * Leaves every field null; each getter returns null until its setter has been called.
     */
    public Wallet_CreditCards_Class(){

    }

    //constructor
    public Wallet_CreditCards_Class(String CardNumber, String CardHolder, String ExpiryMonth, String ExpiryYear, String CreditCardType, String CardID){
        this.CardNumber = CardNumber;
        this.CardHolder = CardHolder;
        this.ExpiryMonth = ExpiryMonth;
        this.ExpiryYear = ExpiryYear;
        this.CreditCardType = CreditCardType;
        this.CardID = CardID;
    }


    public String getCardNumber() {
        return CardNumber;
    }

    public void setCardNumber(String cardNumber) {
        CardNumber = cardNumber;
    }

    public String getCardHolder() {
        return CardHolder;
    }

    public void setCardHolder(String cardHolder) {
        CardHolder = cardHolder;
    }

    public String getExpiryMonth() {
        return ExpiryMonth;
    }

    public void setExpiryMonth(String expiryMonth) {
        ExpiryMonth = expiryMonth;
    }

    public String getExpiryYear() {
        return ExpiryYear;
    }

    public void setExpiryYear(String expiryYear) {
        ExpiryYear = expiryYear;
    }

    public String getCreditCardType() {
        return CreditCardType;
    }

    public void setCreditCardType(String creditCardType) {
        CreditCardType = creditCardType;
    }

    public String getCardID() {
        return CardID;
    }

    public void setCardID(String cardID) {
        CardID = cardID;
    }


}
