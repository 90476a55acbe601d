package com.example.tthomas.profix;

/**
 * Adds nothing to Camera_ImageLoader.
 */
public class Camera_PhotoLoader extends Camera_ImageLoader {
}
