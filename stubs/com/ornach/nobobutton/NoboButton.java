package com.ornach.nobobutton;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Stand-in for the NoboButton library, which no registry serves: a plain button that shows its
 * text and takes clicks.
 */
public class NoboButton extends Button {
    public NoboButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
