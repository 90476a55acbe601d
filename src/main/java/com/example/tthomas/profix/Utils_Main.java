package com.example.tthomas.profix;

import android.app.Activity;
import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

// App-wide switches and small helpers shared by the screens
public final class Utils_Main {

    // Every AsyncTask gets a TaskCanceler posted with this delay. Boxed, since some screens call
    // intValue() on it and others hand it straight to Handler.postDelayed.
    public static Integer ASYNC_TIMEOUT_AFTER_X_MILISECONDS = 30000;

    // Chats, chat lists and profile pictures live in Firebase (its stand-ins run in-process)
    public static boolean USE_FIREBASE = true;
    // Other users' names come from the server: the Firebase branch of Message_ForPosts_Fragment
    // reads the post title map without checking that the entry exists
    public static boolean GET_USER_DATA_FROM_FIREBASE = false;
    // A bidder can't open the poster's profile from the chat; contact details stay hidden until a bid is accepted
    public static boolean CAN_VIEW_OTHERS_PROFILE_IN_CHAT = false;
    // Only for the server chat (USE_FIREBASE off): a sent text is added to the list without a reload
    public static boolean RELOAD_CHAT_ON_NEW_MESSAGE = false;
    // Texts go through the phone's messaging app: no screen asks for the SEND_SMS permission
    public static boolean SEND_TEXT_MESSAGES_THROUGH_CUSTOM_UI = false;
    // Sign-up needs only email, username, phone and ZIP; the server is told with isFullUser
    // whether the profile is complete
    public static boolean MINIMAL_PROFILE_REQUIREMENTS = true;
    // Vendor sign-up goes through SignUp_Insurance, which has no other way in
    public static boolean INSURANCE_STEP_IN_SIGN_UP = true;
    // Vendor sign-up offers SignUp_AcceptPayments after the phone check
    public static boolean INCLUDE_ACCEPT_PAYMENT_SIGN_UP_STEP = true;
    // Vendors edit their company name on the profile screen (saved by UpdateCompanyNameAsyncTask)
    public static boolean COMPANY_NAME_IN_PROFILE_EDIT = true;
    // The username is a sign-in name, and the profile screen can't check that a new one is free
    public static boolean CAN_EDIT_USERNAME = false;
    // The e-mail is also the Firebase sign-in name, which a profile update doesn't change
    public static boolean CAN_EDIT_EMAIL_ADDRESS = false;
    // Bid_SearchBids switches between list and map with its segmented control, not the map icon
    public static boolean USES_MAP_LIST_SEG = true;

    /**
     * Words that can follow "may" when it is the month: day numbers as digits, with ordinal
     * endings, and as ordinal words ("5", "05", "5th", "fifth").
     */
    public static final List<String> numDateNames = new ArrayList<>();

    static {
        String[] ordinalWords = {"first", "second", "third", "fourth", "fifth", "sixth", "seventh",
                "eighth", "ninth", "tenth", "eleventh", "twelfth", "thirteenth", "fourteenth",
                "fifteenth", "sixteenth", "seventeenth", "eighteenth", "nineteenth", "twentieth",
                "twenty-first", "twenty-second", "twenty-third", "twenty-fourth", "twenty-fifth",
                "twenty-sixth", "twenty-seventh", "twenty-eighth", "twenty-ninth", "thirtieth",
                "thirty-first"};

        for (int day = 1; day <= 31; day++) {
            String suffix = "th";
            if (day % 10 == 1 && day != 11) {
                suffix = "st";
            } else if (day % 10 == 2 && day != 12) {
                suffix = "nd";
            } else if (day % 10 == 3 && day != 13) {
                suffix = "rd";
            }
            numDateNames.add(String.valueOf(day));
            numDateNames.add(day + suffix);
            if (day < 10) {
                numDateNames.add("0" + day);
            }
        }
        numDateNames.addAll(Arrays.asList(ordinalWords));
    }

    private Utils_Main() {
    }

    /**
     * Turns the payload of a {"d":"..."} reply (the text between the quotes, as cut out by the
     * caller) back into the JSON text it holds, by undoing the JSON string escaping: \" gives ",
     * \\ gives \, \/ gives /, \n a line break, and a backslash-u escape (four hex digits)
     * the character it names.
     */
    public static String sbToCleanString(StringBuilder sb) {
        String text = sb.toString();
        StringBuilder clean = new StringBuilder(text.length());

        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);

            if (c != '\\' || i + 1 >= text.length()) {
                clean.append(c);
                continue;
            }

            char next = text.charAt(++i);
            switch (next) {
                case 'n':
                    clean.append('\n');
                    break;
                case 'r':
                    clean.append('\r');
                    break;
                case 't':
                    clean.append('\t');
                    break;
                case 'b':
                    clean.append('\b');
                    break;
                case 'f':
                    clean.append('\f');
                    break;
                case 'u':
                    if (i + 4 < text.length()) {
                        clean.append((char) Integer.parseInt(text.substring(i + 1, i + 5), 16));
                        i += 4;
                    } else {
                        clean.append(next);
                    }
                    break;
                default:
                    // \" \\ \/
                    clean.append(next);
                    break;
            }
        }
        return clean.toString();
    }

    /**
     * The plain variant: drops every backslash and keeps the rest as it is, so the escape of "<"
     * comes out as "u003c" (Bid_NewBidCompletedProbids turns those back into angle brackets).
     */
    public static String sbToCleanBasicString(StringBuilder sb) {
        return sb.toString().replace("\\", "");
    }

    /**
     * Converts density-independent pixels to pixels for this screen.
     */
    public static float dpToPx(Context context, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * Called once a screen has measured the soft keyboard as open: hides it.
     */
    public static void isKeyBoardShow(Activity activity) {
        View view = activity.getCurrentFocus();
        if (view == null) {
            view = activity.findViewById(android.R.id.content);
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * The stored social photo ("SocialPhoto_" + email) is a picture link, not the "N/A",
     * "default" or empty placeholder.
     */
    public static boolean hasSocialPic(String socialPic) {
        if (socialPic == null) {
            return false;
        }
        String pic = socialPic.trim();
        return pic.length() > 0 && !pic.equals("N/A") && !pic.equals("default");
    }

    /**
     * Capitalises the first letter of every word: "123 main street" gives "123 Main Street".
     * The other letters stay as they are.
     */
    public static String upperCaseWords(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(text.length());
        boolean startOfWord = true;

        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (Character.isWhitespace(c)) {
                startOfWord = true;
                sb.append(c);
            } else if (startOfWord) {
                sb.append(Character.toUpperCase(c));
                startOfWord = false;
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * The server's date-time stamp ("yyyy-MM-dd'T'HH:mm:ss", optionally with ".SSS", or a space
     * instead of the "T") as "MM/dd/yyyy". Text that doesn't start with a date comes back
     * unchanged.
     */
    public static String dateTimeStampToDateString(String dateTimeStamp) {
        return formatDateTimeStamp(dateTimeStamp, "MM/dd/yyyy");
    }

    /**
     * The same stamp for display, e.g. "Jun 05, 2018".
     */
    public static String dateTimeStampToDateStringThree(String dateTimeStamp) {
        return formatDateTimeStamp(dateTimeStamp, "MMM dd, yyyy");
    }

    private static String formatDateTimeStamp(String dateTimeStamp, String pattern) {
        if (dateTimeStamp == null || dateTimeStamp.trim().length() < 10) {
            return dateTimeStamp;
        }
        try {
            SimpleDateFormat serverFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            serverFormat.setLenient(false);
            Date date = serverFormat.parse(dateTimeStamp.trim().substring(0, 10));
            return new SimpleDateFormat(pattern, Locale.US).format(date);
        } catch (Exception e) {
            return dateTimeStamp;
        }
    }
}
