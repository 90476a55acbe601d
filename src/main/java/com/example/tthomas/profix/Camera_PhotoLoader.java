package com.example.tthomas.profix;

/**
 * Adds nothing; chained calls on it return the shared base instance.
 */
public class Camera_PhotoLoader extends Camera_ImageLoader {
}
