package com.example.tthomas.profix;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds contact details in free text. Before a bid is accepted the chat refuses messages that
 * pass on a way to reach someone outside the app (e-mail, phone, links, chat apps); it also
 * strips phone numbers before reading dates, and Bid_NewBidCompletedProbids pulls a poster's
 * e-mail and phone out of a contact text.
 */
public final class Utils_PreventBannedText
{
    private static final Pattern EMAIL_PATTERN = Pattern.compile(
            "[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}");

    // 10 digits ("5551234567", "(555) 123-4567", "555.123.4567", "+1 555 123 4567") or a local
    // 7-digit number with a separator ("555-1234")
    private static final Pattern PHONE_PATTERN = Pattern.compile(
            "(?<![\\w.])(?:\\+?1[\\s.-]?)?(?:\\(\\d{3}\\)|\\d{3})[\\s.-]?\\d{3}[\\s.-]?\\d{4}(?!\\w|\\.\\d)"
                    + "|(?<![\\w.])\\d{3}[.-]\\d{4}(?!\\w|\\.\\d)");

    private static final Pattern LINK_PATTERN = Pattern.compile(
            "(?i)\\b(?:https?://|www\\.)\\S+|\\b[a-z0-9-]+\\.(?:com|net|org|io|co|us|biz|info|me)\\b"
                    + "|\\bdot\\s+com\\b");

    // Chat apps and e-mail providers ("outlook" is left to the link check: it is also a plain word)
    private static final Pattern COMMUNICATION_PATTERN = Pattern.compile(
            "(?i)\\b(?:whats\\s?app|skype|telegram|viber|snapchat|wechat|kik|hangouts|messenger|facebook"
                    + "|instagram|imessage|facetime|gmail|yahoo|hotmail|aol|icloud|protonmail|msn)\\b");

    private Utils_PreventBannedText()
    {
    }

    /**
     * The e-mail addresses in the text, in order, as written. Never null.
     */
    public static List<String> getEmails(String text)
    {
        return findAll(EMAIL_PATTERN, text);
    }

    /**
     * The phone numbers in the text, in order, exactly as written (the chat removes them with
     * String.replace). Never null.
     */
    public static List<String> getPhones(String text)
    {
        return findAll(PHONE_PATTERN, text);
    }

    /**
     * True when the message contains the given piece of personal information (an address line),
     * ignoring case and runs of white space.
     */
    public static boolean hasPersonalInfo(String message, String personalInfo)
    {
        if (message == null || personalInfo == null || personalInfo.trim().length() == 0)
        {
            return false;
        }
        return normalize(message).contains(normalize(personalInfo));
    }

    /**
     * True when the message holds a way to get in touch outside the app: an e-mail address, a
     * phone number, a link or web address, or the name of a chat app or e-mail provider.
     */
    public static boolean hasCommunicationRef(String message)
    {
        if (message == null)
        {
            return false;
        }
        return !getEmails(message).isEmpty()
                || !getPhones(message).isEmpty()
                || LINK_PATTERN.matcher(message).find()
                || COMMUNICATION_PATTERN.matcher(message).find();
    }

    private static List<String> findAll(Pattern pattern, String text)
    {
        List<String> found = new ArrayList<>();
        if (text == null)
        {
            return found;
        }

        Matcher matcher = pattern.matcher(text);
        while (matcher.find())
        {
            found.add(matcher.group());
        }
        return found;
    }

    private static String normalize(String text)
    {
        return text.trim().replaceAll("\\s+", " ").toLowerCase(Locale.US);
    }
}
