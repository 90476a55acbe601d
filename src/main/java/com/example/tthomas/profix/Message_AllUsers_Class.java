/*
 * Holds one customer's name and thumbnail URL, built by Firebase through the no-argument
 * constructor when the users list maps each record.
 */
package com.example.tthomas.profix;

public class Message_AllUsers_Class {

    private String Name;
    private String Thumb_Image;


    public Message_AllUsers_Class() {

    } //constructor vazio necessário para acedermos aos dados dentro do Firebase


    public Message_AllUsers_Class(String uname, String thumbImage) {
        this.Name = uname;
        this.Thumb_Image = thumbImage;
    }


    public String getName() {
        return Name;
    }

    public void setName(String name) {
        this.Name = name;
    }


    public String getThumb_Image() {
        return Thumb_Image;
    }

    public void setThumb_Imagee(String thumbImage) {
        this.Thumb_Image = thumbImage;
    }
}
