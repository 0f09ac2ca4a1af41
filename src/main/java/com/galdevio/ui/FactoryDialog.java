package com.galdevio.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lenovo.optimizer.R;

/**
 * A factory dialog is a popup dialog with title, content, and up to 3 buttons. The user of this 
 * class should just specify text title, content and text for the buttons and their click listeners. The
 * content could be text string.
 * 
 */

public final class FactoryDialog extends Dialog {

	private Context context;
	
	/**
	 * Standard constructor.
	 */
	
    public FactoryDialog(Context context) {
    	// Every FactoryDialog uses the R.style.dialog theme.
    	super(context, R.style.dialog);
    	this.context = context;
    }
  
/**
 * Helper class for creating a custom dialog
 */
    public static final class Builder {
    	
    	private Context context;
    	private String title;
    	private String message;
    	private String positiveText;
    	private DialogInterface.OnClickListener positiveListener;
    	private String negativeText;
    	private DialogInterface.OnClickListener negativeListener;
    	private String neutralText;
    	private DialogInterface.OnClickListener neutralListener;
        private View contentView;
        
        public Builder(Context context) {
            this.context = context;
        }

        /**
         * Set the Dialog message from String
         * @param message
         * @return
         */
        public final Builder setMessage(String message) {
            this.message = message;
            return this;
        }
    
        /**
         * Set the Dialog message from its resource id.
         * @param messageId
         * @return
         */
        public final Builder setMessageResource(int messageId) {
            // getText returns styled text for resources with markup. The cast needs a plain-text
            // resource or it throws ClassCastException.
            this.message = (String) context.getText(messageId);
            return this;
        }
        
        /**
         * Set the Dialog title from its resource id.
         * @param titleId
         * @return
         */
        public final Builder setTitle(int titleId) {
            this.title = (String) context.getText(titleId);
            return this;
        }
        
        
        /**
         * Set the positive button resource and it's listener
         * @param positiveButtonText
         * @param listener
         * @return
         */
        public final Builder setPositiveButton(int positiveButtonText, DialogInterface.OnClickListener listener) {
            this.positiveText = (String) context.getText(positiveButtonText);
            this.positiveListener = listener;
            return this;
        }
        
        /**
         * Set the neg button resource and it's listener
         * @param negativeButtonText
         * @param listener
         * @return
         */
        public final Builder setNegativeButton(int negativeButtonText, DialogInterface.OnClickListener listener) {
            this.negativeText = (String) context.getText(negativeButtonText);
            this.negativeListener = listener;
            return this;
        }

        /**
         * Clearing both text and listener makes create() hide the middle button.
         */
        public final Builder clearNegativeButton() {
        	this.negativeText = null;
        	this.negativeListener = null;
            return this;
        }
        /**
         * Create the custom dialog from the builder's settings.
         * 
         */
        
        public final FactoryDialog create() {
            // A null button text hides that button. A non-null message wins over contentView.
            // contentView replaces the content container's children only when message is null.
            // With neither set, the layout's own content stays.
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // instantiate the dialog with the custom Theme
            final FactoryDialog dialog = new FactoryDialog(context);
            // Inflated without a parent, so its size comes from the LayoutParams passed to
            // addContentView below.
            View layout = inflater.inflate(R.layout.dialog_factory, null);
            dialog.addContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // set the title
           ((TextView) layout.findViewById(R.id.dialog_factory_title)).setText(title);
            // set the confirm button and the listener
            if (positiveText!= null) {
            	 ((Button) layout.findViewById(R.id.btn_left)).setText(positiveText);
                 // Without a listener the button shows its text but a click does nothing. No
                 // button ever dismisses the dialog by itself, so a listener must do that.
                 if (positiveListener != null) {
                	 layout.findViewById(R.id.btn_left).setOnClickListener(new View.OnClickListener() {
                         public void onClick(View v) {
                        	 // The dialog and BUTTON_POSITIVE are passed the same way an
                        	 // AlertDialog calls its listeners.
                        	 positiveListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                         }
                     });
                 }
           }else {
        	   // hide the button when no text is set
        	   layout.findViewById(R.id.btn_left).setVisibility(View.GONE);
            }
            // set neg button
            if (negativeText != null) {
            	((Button) layout.findViewById(R.id.btn_middle)).setText(negativeText);
                 if (negativeListener != null) {
                	 layout.findViewById(R.id.btn_middle).setOnClickListener(new View.OnClickListener() {
                         public void onClick(View v) {
                        	 // BUTTON_NEGATIVE is reported for the middle button, btn_middle.
                        	 negativeListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                         }
                     });
                 }
           }else {
        	   // hide the button when no text is set
        	   layout.findViewById(R.id.btn_middle).setVisibility(View.GONE);
            }
            // set neutral button
            if (neutralText != null) {
            	((Button) layout.findViewById(R.id.btn_right)).setText(neutralText);
                 if (neutralListener != null) {
                	 layout.findViewById(R.id.btn_right).setOnClickListener(new View.OnClickListener() {
                         public void onClick(View v) {
                        	 // BUTTON_NEUTRAL is reported for the right button, btn_right.
                        	 neutralListener.onClick(dialog, DialogInterface.BUTTON_NEUTRAL);
                         }
                     });
                 }
           }else {
        	   // hide the button when no text is set
        	   layout.findViewById(R.id.btn_right).setVisibility(View.GONE);
            }
          // set the content message
            if (message != null) {
            	((TextView) layout.findViewById(R.id.dialog_factory_msg)).setText(message);
            } else if (contentView != null) {
                // if no message set
                // add the contentView to the dialog body
            	((LinearLayout) layout.findViewById(R.id.dialog_factory_content)).removeAllViews();
            	((LinearLayout) layout.findViewById(R.id.dialog_factory_content)).addView(contentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            } 
            dialog.setContentView(layout);
            return dialog;
        }
    }
}
