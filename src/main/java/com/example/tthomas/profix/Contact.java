package com.example.tthomas.profix;

/**
 * A person the user can text: from the phone's contacts (userID "") or a fixer from the server.
 * The pickers store the selected ones with Gson.
 */
public class Contact
{
    private String name;
    private String phoneNumber;
    private String userID;
    private boolean isSelected;
    /**
     * The position in the list the contact was read into.
     */
    private int index;

    public Contact(String name, String phoneNumber, String userID, boolean isSelected, int index)
    {
        this.name = name;
        this.phoneNumber = phoneNumber;
        this.userID = userID;
        this.isSelected = isSelected;
        this.index = index;
    }

    public String getName() {
        return name;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public boolean getIsSelected() {
        return isSelected;
    }

    public void setIsSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }

    public int getIndex() {
        return index;
    }
}
