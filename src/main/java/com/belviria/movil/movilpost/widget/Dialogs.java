/*
 * A fluent wrapper around AlertDialog.Builder. Chained calls set the title, message, cancelability
 * and content view, and the input methods put a prefilled EditText, with side margins, into that
 * view. create adds OK and Cancel buttons that both go through clickButton to the registered
 * OnClickListener. show also opens the soft keyboard on the input. The static helpers build and
 * show one-off error, message and confirm dialogs straight from a Builder, without a Dialogs
 * instance.
 */
package com.belviria.movil.movilpost.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.belviria.movil.movilpost.App;

public class Dialogs {

    /**
     * Passed as the type argument of showMessage; the two-argument overload uses
     * INFORMATION_MESSAGE.
     */
    public static final int ERROR_MESSAGE = 0;
    public static final int INFORMATION_MESSAGE = 1;
    public static final int WARNING_MESSAGE = 2;
    public static final int QUESTION_MESSAGE = 3;

    /**
     * Every fluent call writes into this one builder, so settings pile up until create builds the
     * AlertDialog from it.
     */
    private final AlertDialog.Builder builder;
    /**
     * Stays null until one of the input methods runs; getInputStr, show and clickButton all check
     * for null before touching it.
     */
    private EditText input;

    public Dialogs(Context context) {
        this.builder = new AlertDialog.Builder(context);
        // Dialogs start non-cancelable, so the back key or a touch outside does not dismiss them;
        // callers opt in with cancelable(true).
        cancelable(false);
    }

    public Dialogs title(CharSequence title) {
        this.builder.setTitle(title);
        return this;
    }

    public Dialogs message(CharSequence message) {
        this.builder.setMessage(message);
        return this;
    }

    public Dialogs cancelable(boolean cancelable) {
        this.builder.setCancelable(cancelable);
        return this;
    }

    /**
     * Passes the view to the builder unchanged, while setView below wraps it first.
     */
    public Dialogs setRootView(View view) {
        this.builder.setView(view);
        return this;
    }

    public Dialogs setView(View view) {
        // Wraps the view in a LinearLayout so the margins take effect inside the dialog's content
        // area.
        LinearLayout layout = new LinearLayout(builder.getContext());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        // LayoutParams margins are in pixels, so this gives 3 * 8 = 24 px on the left and right
        // and none above or below, whatever the screen density.
        params.setMargins(
                3 * 8,
                0,
                3 * 8,
                0);
        view.setLayoutParams(params);
        layout.addView(view);
        return setRootView(layout);
    }

    public EditText getInput() {
        return input;
    }

    public Dialogs input(CharSequence text, int type) {
        // Each call builds a new EditText and replaces the dialog view, so only the last input set
        // is shown and returned by getInput.
        input = new EditText(builder.getContext());
        input.setInputType(type);
        input.setText(text);
        return setView(input);
    }

    public Dialogs input(CharSequence text) {
        return input(text, InputType.TYPE_CLASS_TEXT);
    }

    public Dialogs inputNumber(int n) {
        return input(String.valueOf(n), InputType.TYPE_CLASS_NUMBER);
    }

    public Dialogs inputDecimal(double d) {
        // For example 2.5 is prefilled as "2.5", and the decimal flag lets the keyboard type the
        // point.
        return input(String.valueOf(d), InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_CLASS_NUMBER);
    }

    public Dialogs inputPsw(CharSequence text) {
        // The password variation masks the prefilled text and whatever the user types.
        return input(text, InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
    }

    public CharSequence getInputStr() {
        // Returns the EditText's Editable rather than a String, so a caller wanting a fixed value
        // calls toString on it.
        return input == null ? null : input.getText();
    }

    public interface OnClickListener {
        void onClick(Dialogs dialogs, boolean ok);
    }

    /**
     * May be left null; clickButton then only cancels and hides the keyboard.
     */
    private OnClickListener onClickListener;

    public Dialogs onClickListener(OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
        return this;
    }

    /**
     * The listener runs before cancel(), so it can still read the input. ok is true for OK and
     * false for Cancel. The keyboard is hidden last, after either button.
     */
    public void clickButton(DialogInterface dialog, int which, boolean ok) {

        if (onClickListener != null) {
            onClickListener.onClick(this, ok);
        }

        if (!ok) {
            dialog.cancel();
        }

        if (input != null) {
            App.ocultarTecladoVirtual(input);
        }
    }

    public AlertDialog create(boolean addOk, boolean addNo) {

        // Each button is added only when its flag is set, and the boolean passed to clickButton
        // tells the listener which button was pressed.
        if (addOk) {
            builder.setPositiveButton(android.R.string.ok, (dialog, which) -> clickButton(dialog, which, true));
        }

        if (addNo) {
            builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> clickButton(dialog, which, false));
        }

        return builder.create();
    }

    public AlertDialog create() {
        return create(true, true);
    }

    public Dialogs show() {

        // The no-argument create always adds both OK and Cancel.
        AlertDialog dialog = create();

        if (input != null) {
            Window w = dialog.getWindow();
            // Asks for the soft keyboard to be shown when the window appears; selectAll lets the
            // first keystroke replace the prefilled value, for example "5" from inputNumber(5).
            w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            input.selectAll();
            input.requestFocus();
        }

        dialog.show();
        return this;
    }


    /*========================= Dialogos predefinidos =========================*/

    public static void showError(Context context, Exception e, DialogInterface.OnClickListener onClickListener) {
        // The title is the exception's simple class name and the body is its message; a null
        // listener leaves "Cerrar" closing the dialog with no callback.
        new AlertDialog.Builder(context)
                .setCancelable(false)
                .setTitle(e.getClass().getSimpleName())
                .setMessage(e.getMessage())
                .setPositiveButton("Cerrar", onClickListener)
                .create()
                .show();
    }

    public static void showError(Context context, Exception e) {
        showError(context, e, null);
    }

    public static void showMessage(Context context, CharSequence title, CharSequence body, int type) {
        new AlertDialog.Builder(context)
                .setCancelable(false)
                .setTitle(title)
                .setMessage(body)
                .setPositiveButton("Cerrar", null)
                .create()
                .show();
    }

    public static void showMessage(Context context, CharSequence title, CharSequence body) {
        showMessage(context, title, body, INFORMATION_MESSAGE);
    }

    public interface OnConfirmListener {
        void ok();

        void cancel();
    }

    public static void showConfirm(Context context, String title, String body, OnConfirmListener listener) {

        // Both buttons call the listener, so listener must not be null once either button is
        // tapped.
        new AlertDialog.Builder(context)
                .setCancelable(false)
                .setTitle(title)
                .setMessage(body)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> listener.ok())
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> listener.cancel())
                .create()
                .show();
    }

    public static void test(Context context) {


        // Builds a password dialog with both buttons, whose listener reads the typed text back
        // through getInputStr.
        new Dialogs(context)
                .title("Title")
                .message("MSG")
                .inputPsw("Hide")
                .onClickListener((dialogs, ok) -> dialogs.getInputStr())
                .create()
                .show();
    }

}
