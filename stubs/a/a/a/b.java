package a.a.a;

import android.content.Context;
import android.graphics.Color;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Stand-in for the Toasty library, which no registry serves, under the short names its callers
 * use: a() makes a success toast and b() an error toast, each showing its text on its colour.
 * b.a_2 sets the error, success and text colours, and b() applies them.
 */
public class b {
    private static int errorColor = Color.RED, successColor = Color.GREEN, textColor = Color.WHITE;

    public static Toast a(Context context, CharSequence text) {
        return a(context, text, Toast.LENGTH_SHORT);
    }

    public static Toast a(Context context, CharSequence text, int length) {
        return make(context, text, length, successColor);
    }

    public static Toast b(Context context, CharSequence text) {
        return b(context, text, Toast.LENGTH_SHORT);
    }

    public static Toast b(Context context, CharSequence text, int length) {
        return make(context, text, length, errorColor);
    }

    private static Toast make(Context context, CharSequence text, int length, int color) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextColor(textColor);
        view.setBackgroundColor(color);
        view.setPadding(32, 16, 32, 16);
        Toast toast = Toast.makeText(context, text, length);
        toast.setView(view);
        return toast;
    }

    public static class a_2 {
        private int error = errorColor, success = successColor, text = textColor;

        public static a_2 a() {
            return new a_2();
        }

        public a_2 b(int color) {
            error = color;
            return this;
        }

        public a_2 c(int color) {
            success = color;
            return this;
        }

        public a_2 a(int color) {
            text = color;
            return this;
        }

        public void b() {
            errorColor = error;
            successColor = success;
            textColor = text;
        }
    }
}
