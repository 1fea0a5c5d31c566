/*
 * Shows a tip as a full-screen dialog with a title, a message, an optional image and an optional
 * background. newInstance puts the tip's strings in the arguments bundle but keeps the drawable
 * and bitmap in plain fields, which onCreateView reads. A fragment recreated by the system starts
 * with those fields null, so the image is hidden and the layout's own background stays.
 */
package com.valrolia.mirubee;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valrolia.model.Tip;

public class TipDialogFragment extends DialogFragment {

    private Drawable drawable = null;
    private Bitmap bmp = null;

    /**
     * Create a new instance of TipDialogFragment for the given tip,
     * background drawable and image.
     */
    static public TipDialogFragment newInstance(Tip tip, Drawable drawable, Bitmap bmp) {
        TipDialogFragment f = new TipDialogFragment();
        f.drawable = drawable;
        f.bmp = bmp;
        Bundle args = new Bundle();
        args.putString("title", tip.getTitle());
        args.putString("message", tip.getMessage());
        args.putString("image", tip.getImage());
        f.setArguments(args);

        return f;
    }

    @Override
    public void onStart() {
        super.onStart();

        //make dialog full screen
        Dialog dialog = getDialog();
        // getDialog returns null when the fragment is not shown as a dialog, and the window resize
        // is then skipped; the resize sits in onStart because the dialog window exists by then.
        if (dialog != null) {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            dialog.getWindow().setLayout(width, height);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Theme_Light_Panel is set here so it applies when the dialog is created.
        setStyle(STYLE_NORMAL, android.R.style.Theme_Light_Panel);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_tip2, container, false);

        String message = getArguments().getString("message");
        String title = getArguments().getString("title");

        ((TextView) v.findViewById(R.id.textTitle)).setText(title);
        ((TextView) v.findViewById(R.id.textContent)).setText(message);
        if (drawable != null)
            Utils.mySetBackgroundDrawable((RelativeLayout) v.findViewById(R.id.dialog_container), drawable);

        ImageView imageView = (ImageView) v.findViewById(R.id.image);
        // GONE rather than empty, so a missing image takes no layout space.
        if (bmp != null) {
            imageView.setImageBitmap(bmp);
        } else {
            imageView.setVisibility(View.GONE);
        }
        ImageView closeImage = (ImageView) v.findViewById(R.id.img_close);
        // The close icon dismisses the fragment together with its dialog.
        closeImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                dismiss();
            }
        });


        return v;
    }
}
