package com.example.tthomas.profix;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Checks and cleans the values the screens send to the server. Built with "USE_STATES" it also
 * knows the US states (and DC) by name and by postal abbreviation; a state is kept by its full
 * name, e.g. "New York".
 */
public class Utils_DbValidation
{
    /**
     * Abbreviation to full name, filled only for "USE_STATES".
     */
    private final Map<String, String> states = new LinkedHashMap<>();

    public Utils_DbValidation()
    {
    }

    public Utils_DbValidation(String mode)
    {
        if ("USE_STATES".equals(mode))
        {
            String[][] usStates = {
                    {"AL", "Alabama"}, {"AK", "Alaska"}, {"AZ", "Arizona"}, {"AR", "Arkansas"},
                    {"CA", "California"}, {"CO", "Colorado"}, {"CT", "Connecticut"}, {"DE", "Delaware"},
                    {"DC", "District of Columbia"}, {"FL", "Florida"}, {"GA", "Georgia"}, {"HI", "Hawaii"},
                    {"ID", "Idaho"}, {"IL", "Illinois"}, {"IN", "Indiana"}, {"IA", "Iowa"},
                    {"KS", "Kansas"}, {"KY", "Kentucky"}, {"LA", "Louisiana"}, {"ME", "Maine"},
                    {"MD", "Maryland"}, {"MA", "Massachusetts"}, {"MI", "Michigan"}, {"MN", "Minnesota"},
                    {"MS", "Mississippi"}, {"MO", "Missouri"}, {"MT", "Montana"}, {"NE", "Nebraska"},
                    {"NV", "Nevada"}, {"NH", "New Hampshire"}, {"NJ", "New Jersey"}, {"NM", "New Mexico"},
                    {"NY", "New York"}, {"NC", "North Carolina"}, {"ND", "North Dakota"}, {"OH", "Ohio"},
                    {"OK", "Oklahoma"}, {"OR", "Oregon"}, {"PA", "Pennsylvania"}, {"RI", "Rhode Island"},
                    {"SC", "South Carolina"}, {"SD", "South Dakota"}, {"TN", "Tennessee"}, {"TX", "Texas"},
                    {"UT", "Utah"}, {"VT", "Vermont"}, {"VA", "Virginia"}, {"WA", "Washington"},
                    {"WV", "West Virginia"}, {"WI", "Wisconsin"}, {"WY", "Wyoming"}};

            for (String[] state : usStates)
            {
                states.put(state[0], state[1]);
            }
        }
    }

    /**
     * Makes a value safe to join with "|" into a payload: drops the field separator "|", and the
     * backslash and double quote, which the reply cleaning on the way back can't carry. With trim
     * the outer white space goes too. null gives "".
     */
    public String cleanString(String value, boolean trim)
    {
        if (value == null)
        {
            return "";
        }

        String clean = value.replace("|", "").replace("\\", "").replace("\"", "");

        if (trim)
        {
            clean = clean.trim();
        }
        return clean;
    }

    /**
     * A state name or abbreviation, in any case, as its full name: "ny" and "NEW YORK" give "New
     * York". Anything else comes back trimmed but otherwise unchanged, so isValidState can reject
     * it; null stays null.
     */
    public String convertState(String state)
    {
        if (state == null)
        {
            return null;
        }

        String fullName = findState(state);
        return fullName != null ? fullName : state.trim();
    }

    /**
     * Like convertState, but also reads a state written with dots or extra spaces ("N.Y.",
     * "new  york"). Text that isn't a state comes back exactly as given.
     */
    public String convertStateSoft(String state)
    {
        if (state == null)
        {
            return null;
        }

        String fullName = findState(state.replace(".", "").replaceAll("\\s+", " "));
        return fullName != null ? fullName : state;
    }

    /**
     * Writes out a state abbreviation that follows a comma, as in "Austin, TX " (the caller adds
     * the trailing space): gives "Austin, Texas ". Returns the text unchanged when no abbreviation
     * is found.
     */
    public String convertStateAbbreviationsInString(String text)
    {
        if (text == null || states.isEmpty())
        {
            return text;
        }

        String result = text;
        for (Map.Entry<String, String> state : states.entrySet())
        {
            result = result.replaceAll("(?i), " + state.getKey() + "(?=[\\s,]|$)", ", " + state.getValue());
        }
        return result;
    }

    /**
     * True for a US state's full name or abbreviation, in any case.
     */
    public boolean isValidState(String state)
    {
        return state != null && findState(state) != null;
    }

    /**
     * The first word of a full name: "Mary Ann Smith" gives "Mary".
     */
    public String getFirstName(String fullName)
    {
        if (fullName == null)
        {
            return "";
        }

        String[] names = fullName.trim().split("\\s+");
        return names[0];
    }

    /**
     * Everything after the first word: "Mary Ann Smith" gives "Ann Smith"; one word gives "".
     */
    public String getLastName(String fullName)
    {
        if (fullName == null)
        {
            return "";
        }

        String[] names = fullName.trim().split("\\s+", 2);
        return names.length > 1 ? names[1] : "";
    }

    /**
     * The full name of the state the whole text names, or null.
     */
    private String findState(String text)
    {
        String state = text.trim();

        for (Map.Entry<String, String> entry : states.entrySet())
        {
            if (entry.getKey().equalsIgnoreCase(state) || entry.getValue().equalsIgnoreCase(state))
            {
                return entry.getValue();
            }
        }
        return null;
    }
}
