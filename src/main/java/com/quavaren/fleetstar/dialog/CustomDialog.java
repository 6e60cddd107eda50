package com.quavaren.fleetstar.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavaren.fleetstar.R;

/**
 * The Class CustomDialog.
 */
public class CustomDialog extends Dialog implements View.OnClickListener {

    /**
     * The Interface ICustomDialogClickListener.
     */
    public interface ICustomDialogClickListener {

        /**
         * On positive btn click listener.
         */
        void onPositiveBtnClickListener();

        /**
         * On negative btn click listener.
         */
        void onNegativeBtnClickListener();
    }


    /**
     * The custom dialog click listener.
     */
    private ICustomDialogClickListener customDialogClickListener;

    /**
     * The cancel btn.
     */
    private ImageView cancelBtn;
    /**
     * The yes btn.
     */
    private Button yesBtn;
    /**
     * The no btn.
     */
    private Button noBtn;
    /**
     * The ok btn.
     */
    private Button okBtn;

    /**
     * The show ok btn.
     */
    private boolean showOkBtn;

    /**
     * The title.
     */
    private String title;

    /**
     * The message text.
     */
    private String messageText;
    /**
     * The textview message.
     */
    private TextView textviewMessage;
    /**
     * The textview title.
     */
    private TextView textviewTitle;

    /**
     * Instantiates a new custom dialog.
     *
     * @param context                  the context
     * @param customDialogClickListener the custom dialog listener
     * @param showOkBtn                otherwise show yes no btn
     */
    public CustomDialog(Context context,
                        ICustomDialogClickListener customDialogClickListener,
                        boolean showOkBtn) {

        // The listener may be null; onClick checks for it, so the buttons then only dismiss the
        // dialog.
        super(context);

        this.customDialogClickListener = customDialogClickListener;
        this.showOkBtn = showOkBtn;
    }

    /**
     * Instantiates a new custom dialog.
     *
     * @param context   the context
     * @param showOkBtn otherwise show yes no btn
     */
    public CustomDialog(Context context, boolean showOkBtn) {

        // This constructor leaves the click listener null, so every button only dismisses the
        // dialog.
        super(context);
        this.showOkBtn = showOkBtn;
    }

    /**
     * Sets the message text.
     *
     * @param messageText the new message text
     */
    public void setMessageText(String messageText) {

        // Read only in bindView during onCreate; a call after the dialog is first shown does not
        // change the visible text.
        this.messageText = messageText;
    }

    /**
     * Sets the title.
     *
     * @param title the new title
     */
    public void setTitle(String title) {

        // Overrides Dialog.setTitle without calling super. The window title bar is removed, so
        // this value goes to the custom header TextView in bindView.
        this.title = title;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Must come before setContentView; requesting a window feature after the content is added
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.layout_custom_dialog);

        bindView();
    }

    /**
     * Binds view.
     */
    private void bindView() {

        cancelBtn = (ImageView) findViewById(R.id.btn_cancel);
        yesBtn = (Button) findViewById(R.id.btn_yes);
        noBtn = (Button) findViewById(R.id.btn_no);
        okBtn = (Button) findViewById(R.id.btn_ok);
        textviewMessage = (TextView) findViewById(R.id.textview_message);
        textviewTitle = (TextView) findViewById(R.id.headerText);
        // OK starts hidden so the default layout shows yes and no; showOkBtn swaps which buttons
        // are visible.
        okBtn.setVisibility(View.INVISIBLE);
        cancelBtn.setOnClickListener(this);
        yesBtn.setOnClickListener(this);
        noBtn.setOnClickListener(this);
        okBtn.setOnClickListener(this);

        // INVISIBLE, not GONE, so hidden buttons keep their space in the layout.
        if (showOkBtn) {
            okBtn.setVisibility(View.VISIBLE);
            yesBtn.setVisibility(View.INVISIBLE);
            noBtn.setVisibility(View.INVISIBLE);
        }

        textviewMessage.setText(messageText);
        textviewTitle.setText(title);
    }

    @Override
    public void onClick(View v) {

        // Yes and OK both report positive. The cancel icon falls to default, which gives no
        // callback and only a dismiss.
        switch (v.getId()) {
            case R.id.btn_yes:

                if (customDialogClickListener != null) {
                    customDialogClickListener.onPositiveBtnClickListener();
                }
                break;

            case R.id.btn_ok:

                if (customDialogClickListener != null) {
                    customDialogClickListener.onPositiveBtnClickListener();
                }
                break;

            case R.id.btn_no:

                if (customDialogClickListener != null) {
                    customDialogClickListener.onNegativeBtnClickListener();
                }
                break;
            default:
                break;
        }
        // Runs for every click, including cancel, after any callback.
        dismiss();
    }
}
