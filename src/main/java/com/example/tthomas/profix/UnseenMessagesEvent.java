package com.example.tthomas.profix;

/**
 * EventBus event with the number of unread messages, shown on the messaging badge. The count is
 * a decimal number, or "", "0" or "N/A" for none.
 */
public class UnseenMessagesEvent
{
    public String numOfUnseenMessages;

    public UnseenMessagesEvent(String numOfUnseenMessages)
    {
        this.numOfUnseenMessages = numOfUnseenMessages;
    }
}
