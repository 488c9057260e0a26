/*
 * A transparent EditText for one text entry that removes itself when editing ends. The constructor
 * sets its text, size, keyboard type, gravity and length limit, and registers the field as
 * activeInstance. Done, Next, Enter on a single-line field, the Back key and removeForced all end
 * in setEditing. setEditing sends the text to AMTRoot.onTextEntered on the game thread unless
 * callbackId is 0, hides the keyboard, takes the view out of its parent and clears activeInstance.
 */
package app.engine;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.InputFilter;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.evriren.AMTActivity;
import com.evriren.AMTRoot;

public class InputFocusView extends EditText {
    public static InputFocusView activeInstance;
    /**
     * Passed back with the text; 0 means no text is sent.
     */
    public long callbackId;

    public InputFocusView(Context context, Typeface typeface, int size, int maxLength, String text, int color, long callbackId, int inputMode, boolean center, boolean secure, boolean multiline) {
        super(context);
        // Only the most recent field is tracked, which is what removeForced acts on.
        activeInstance = this;
        setText(text);
        this.callbackId = callbackId;
        DisplayMetrics metrics = new DisplayMetrics();
        Display display = AMTActivity.getRunningInstance().getWindowManager().getDefaultDisplay();
        display.getMetrics(metrics);
        float density = 1.0f;
        if (metrics.density > 0.0f) {
            // setTextSize takes scaled pixels, so size is divided by the density: 48 at density
            // 3.0 becomes 16.
            density = 1.0f / metrics.density;
        }
        setTextColor(color);
        setTextSize(density * size);
        // Multiline wins over inputMode and keeps the field's default class. Modes 0 to 4 pick
        // text, number, email, password or URI, and any other value keeps the default.
        if (multiline) {
            setInputType(getInputType() | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            setGravity(Gravity.TOP);
        } else if (inputMode == 0) {
            setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        } else if (inputMode == 1) {
            setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        } else if (inputMode == 2) {
            setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        } else if (inputMode == 3) {
            setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        } else if (inputMode == 4) {
            setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        }
        if (center) {
            setGravity(Gravity.CENTER_HORIZONTAL);
        }
        if (secure) {
            // The variation becomes the password one of the field's class, so the text is hidden.
            int inputClass = getInputType() & InputType.TYPE_MASK_CLASS;
            int variation = inputClass == InputType.TYPE_CLASS_NUMBER ? InputType.TYPE_NUMBER_VARIATION_PASSWORD : InputType.TYPE_TEXT_VARIATION_PASSWORD;
            setInputType((getInputType() & ~InputType.TYPE_MASK_VARIATION) | variation);
        }
        // Zero or less means no limit; a positive value replaces any other input filters.
        if (maxLength > 0) {
            setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        }
        if (typeface != null) {
            setTypeface(typeface);
        }
        setFocusable(true);
        setBackgroundColor(Color.TRANSPARENT);
        setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Enter counts only when a key event comes with the action and the field is
                // single-line, so in a multiline field it still adds a line.
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT || (!multiline && event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    // The true argument marks the text as accepted.
                    InputFocusView.this.setEditing(true);
                    return true;
                }
                return false;
            }
        });
    }

    public static boolean removeForced() {
        if (activeInstance != null) {
            // The id is cleared first, so a forced removal sends no text to the engine.
            activeInstance.callbackId = 0L;
            activeInstance.setEditing(false);
            return true;
        }
        return false;
    }

    public void setEditing(boolean accept) {
        // The text is read now, before the view is removed.
        final String text = getText().toString();
        if (this.callbackId != 0) {
            AMTActivity.getRunningInstance().runOnGameThread(new Runnable() {
                @Override
                public void run() {
                    // callbackId is read when this runs on the game thread, not when it was
                    // queued.
                    AMTRoot.onTextEntered(text, InputFocusView.this.callbackId, accept);
                }
            });
        }
        try {
            AMTActivity activity = AMTActivity.getRunningInstance();
            if (activity != null) {
                InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (inputManager != null && activity.getWindow() != null) {
                    View view = activity.getWindow().getCurrentFocus();
                    if (view != null) {
                        // The keyboard is hidden from whatever view holds focus in the window,
                        // which need not be this one.
                        inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                }
            }
        } catch (Exception exc) {
            AMTActivity.logDebug("MyTextField", "Exception was occured while hide keyboard: " + exc.getLocalizedMessage());
        }
        try {
            setFocusable(false);
            setOnEditorActionListener(null);
            setVisibility(View.INVISIBLE);
            ((ViewGroup) getParent()).removeView(this);
        } catch (Exception exc2) {
            AMTActivity.logDebug("MyTextField", "Exception was occured while finish editing: " + exc2.getLocalizedMessage());
        }
        activeInstance = null;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            setEditing(false);
            // Returning false lets the event go on to its usual handling after editing has ended.
            return false;
        }
        return super.onKeyPreIme(keyCode, event);
    }
}
