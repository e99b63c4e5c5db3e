/*
 * Stand-in for the SweetAlert dialog library (taimoor.sultani.sweetalert2, not served here): a small
 * dialog built in code with only the members the app calls - a type mark or a spinning bar for the
 * progress type, the title, the content, a confirm button shown for every type but the progress type
 * (and by showConfirmButton) and a cancel button shown by setCancelText.
 */
package taimoor.sultani.sweetalert2;

import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class Sweetalert extends Dialog {

    public static final int ERROR_TYPE = 1;
    public static final int SUCCESS_TYPE = 2;
    public static final int WARNING_TYPE = 3;
    public static final int PROGRESS_TYPE = 5;

    public interface OnSweetClickListener {
        void onClick(Sweetalert sweetAlertDialog);
    }

    private final TextView markView;
    private final ProgressBar progressBar;
    private final TextView titleView;
    private final TextView contentView;
    private final Button confirmButton;
    private final Button cancelButton;
    private final ProgressHelper progressHelper;
    private OnSweetClickListener confirmClickListener;

    public Sweetalert(Context context, int alertType) {
        super(context);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setBackgroundColor(Color.WHITE);
        root.setMinimumWidth(dp(280));
        root.setPadding(dp(24), dp(24), dp(24), dp(16));

        // The types are told apart by a coloured mark; the progress type spins a bar instead.
        markView = new TextView(context);
        markView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 40);
        markView.setGravity(Gravity.CENTER);
        root.addView(markView);

        progressBar = new ProgressBar(context);
        progressBar.setIndeterminate(true);
        root.addView(progressBar);
        progressHelper = new ProgressHelper(progressBar);

        // Dark text on the white background, so the texts stay readable whatever the app theme.
        titleView = new TextView(context);
        titleView.setTextColor(0xFF333333);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setGravity(Gravity.CENTER);
        titleView.setPadding(0, dp(12), 0, 0);
        titleView.setVisibility(View.GONE);
        root.addView(titleView);

        contentView = new TextView(context);
        contentView.setTextColor(0xFF555555);
        contentView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        contentView.setGravity(Gravity.CENTER);
        contentView.setPadding(0, dp(8), 0, 0);
        contentView.setVisibility(View.GONE);
        root.addView(contentView);

        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.setGravity(Gravity.CENTER);
        buttons.setPadding(0, dp(16), 0, 0);
        root.addView(buttons);

        cancelButton = new Button(context);
        cancelButton.setVisibility(View.GONE);
        // Closes at once. The library's cancel button runs a cancel listener when one is set and
        // otherwise closes with an animation, and this stub has neither.
        cancelButton.setOnClickListener(view -> dismiss());
        buttons.addView(cancelButton);

        // Without a listener the confirm button just closes the dialog.
        confirmButton = new Button(context);
        confirmButton.setText("OK");
        confirmButton.setOnClickListener(view -> {

            if (confirmClickListener != null) {
                confirmClickListener.onClick(this);
            } else {
                // A plain dismiss, without the closing animation the library plays at this point.
                dismiss();
            }
        });
        buttons.addView(confirmButton);

        setContentView(root);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));

        changeAlertType(alertType);
    }

    public Sweetalert setTitleText(String text) {

        showText(titleView, text);
        return this;
    }

    // Dialog.setTitle(int) ends here too, so both forms set the visible title.
    @Override
    public void setTitle(CharSequence title) {

        super.setTitle(title);
        showText(titleView, title);
    }

    public Sweetalert setContentText(String text) {

        showText(contentView, text);
        return this;
    }

    public Sweetalert setConfirmText(String text) {

        confirmButton.setText(text);
        return this;
    }

    public Sweetalert setCancelText(String text) {

        cancelButton.setText(text);
        cancelButton.setVisibility(text == null ? View.GONE : View.VISIBLE);
        return this;
    }

    public Sweetalert showConfirmButton(boolean show) {

        confirmButton.setVisibility(show ? View.VISIBLE : View.GONE);
        return this;
    }

    public Sweetalert setConfirmClickListener(OnSweetClickListener listener) {

        confirmClickListener = listener;
        return this;
    }

    public void changeAlertType(int alertType) {

        boolean progress = alertType == PROGRESS_TYPE;
        progressBar.setVisibility(progress ? View.VISIBLE : View.GONE);
        markView.setVisibility(progress ? View.GONE : View.VISIBLE);
        // Every alert but a progress one can be closed by its button.
        confirmButton.setVisibility(progress ? View.GONE : View.VISIBLE);
        switch (alertType) {
            case ERROR_TYPE:
                markView.setText("\u2715");
                markView.setTextColor(0xFFD9534F);
                break;
            case SUCCESS_TYPE:
                markView.setText("\u2713");
                markView.setTextColor(0xFF5CB85C);
                break;
            case WARNING_TYPE:
                markView.setText("!");
                markView.setTextColor(0xFFF0AD4E);
                break;
            default:
                markView.setText("");
                break;
        }
    }

    /**
     * Closes at once. The library plays a closing animation first.
     */
    public void dismissWithAnimation() {

        dismiss();
    }

    public ProgressHelper getProgressHelper() {

        return progressHelper;
    }

    public static class ProgressHelper {

        private final ProgressBar progressBar;

        ProgressHelper(ProgressBar progressBar) {

            this.progressBar = progressBar;
        }

        public void setBarColor(int color) {

            // Only tints this dialog's indeterminate ProgressBar, whereas the library's helper
            // drives its own spinning wheel view.
            progressBar.setIndeterminateTintList(ColorStateList.valueOf(color));
        }
    }

    private static void showText(TextView view, CharSequence text) {

        view.setText(text);
        view.setVisibility(text == null || text.length() == 0 ? View.GONE : View.VISIBLE);
    }

    private int dp(int value) {

        return Math.round(value * getContext().getResources().getDisplayMetrics().density);
    }
}
