// Stand-in for ML Kit's Latin-script recogniser options (see TextRecognition.java): the called members only.
package com.google.mlkit.vision.text.latin;

/**
 * Unlike ML Kit, this stub has no Builder, so DEFAULT_OPTIONS is the only instance.
 */
public class TextRecognizerOptions {
    public static final TextRecognizerOptions DEFAULT_OPTIONS = new TextRecognizerOptions();

    private TextRecognizerOptions() {
    }
}
