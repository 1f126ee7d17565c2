/*
 * Title-less dialog fragment with share, delete and edit buttons that forwards each tap to the
 * listener given to setListener. With no listener set, every tap does nothing. Only delete closes
 * the dialog, while share and edit leave it open.
 */
package com.melsavel.colorify.images;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.melsavel.colorify.R;

public class ImageOptionsDialog extends DialogFragment {

    ImageOptionsDialogListener listener;

    public ImageOptionsDialog() {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The title feature must be requested before the window's content is set, which is why it
        // is done here on the freshly created dialog.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    public void setListener(ImageOptionsDialogListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.image_options_dialog, container, false);
        view.findViewById(R.id.dialogShare).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if( listener!= null ) {
                    listener.share();
                }
            }
        });
        view.findViewById(R.id.dialogDelete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if( listener != null ) {
                    listener.delete();
                    // Runs after delete() returns, so the dialog closes while any confirmation the
                    // listener opened stays on screen.
                    dismiss();
                }
            }
        });

        view.findViewById(R.id.dialogEdit).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if( listener != null ) {
                    listener.edit();
                }
            }
        });
        return view;
    }



}
