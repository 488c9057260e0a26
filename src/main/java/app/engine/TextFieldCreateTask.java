/*
 * Holds every argument of one text-field creation request so the request can be posted as a
 * Runnable and replayed later through AMTRoot.forwardCreateTextField.
 */
package app.engine;

import com.evriren.AMTRoot;

public class TextFieldCreateTask implements Runnable {
    public int x;
    public int y;
    public int width;
    public int height;
    public String fontName;
    public int fontSize;
    public int color;
    public String text;
    public int maxBytes;
    public long callback;
    public int inputMode;
    public boolean center;
    public boolean secure;
    public boolean multiline;

    /**
     * Copies each argument into the field of the same meaning; the fields are public and can still
     * be changed before run.
     */
    public TextFieldCreateTask(int inX, int inY, int inWidth, int inHeight, String inFontName, int inFontSize, int inColor, String inText, int inMaxBytes, long inCallback, int inInputMode, boolean inCenter, boolean inSecure, boolean inMultiline) {
        this.x = inX;
        this.y = inY;
        this.width = inWidth;
        this.height = inHeight;
        this.fontName = inFontName;
        this.fontSize = inFontSize;
        this.color = inColor;
        this.text = inText;
        this.maxBytes = inMaxBytes;
        this.callback = inCallback;
        this.inputMode = inInputMode;
        this.center = inCenter;
        this.secure = inSecure;
        this.multiline = inMultiline;
    }

    /**
     * Posted with runOnUiThread, so the field is created on the UI thread.
     */
    @Override
    public void run() {
        // The arguments go out in constructor order, so a change to forwardCreateTextField's
        // parameters must be matched here and in the constructor.
        AMTRoot.forwardCreateTextField(this.x, this.y, this.width, this.height, this.fontName, this.fontSize, this.color, this.text, this.maxBytes, this.callback, this.inputMode, this.center, this.secure, this.multiline);
    }
}
