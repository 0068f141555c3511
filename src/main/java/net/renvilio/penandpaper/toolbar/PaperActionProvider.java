/*
 * Toolbar button that opens a popup of nine paper previews plus a gallery button. The chosen index
 * is saved in the "blub" preferences as "paperType" and passed to the current page through
 * setBackgroundType, and the toolbar button takes the same preview. Indices below 3 are built from
 * PenSetting.PAPER_TYPES directly, the rest from the resource id in PAPER_TYPES_PREVIEW. This rule
 * appears in three places and must stay the same in each. setMainActivity must come first, because
 * both opening the popup and picking a paper use mainActivity.
 */
package net.renvilio.penandpaper.toolbar;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.ActionProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.PopupWindow;

import net.renvilio.penandpaper.MainActivity;
import net.renvilio.penandpaper.R;
import net.renvilio.penandpaper.touch.PenSetting;

public class PaperActionProvider extends ActionProvider implements Dismissable {

    private Context mContext;
    MainActivity mainActivity;
    PopupWindow popupMessage;
    Button button;
    View[] paperButtons;
    PenPreviewDrawable penPreview;

    public PaperActionProvider(Context context) {
        super(context);
        mContext = context;
    }

    @Override
    public void setMainActivity(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public View onCreateActionView() {
        button = new Button(mContext);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onTouch();
            }
        });
        // Falls back to 3 when nothing is stored, which gives a decoded preview.
        int paperType = mContext.getSharedPreferences("blub", Context.MODE_PRIVATE)
                .getInt("paperType", 3);

        // paper type 9 is a gallery image and keeps the default background
        Drawable myDrawable = null;
        // Example: 1 uses PAPER_TYPES[1], 5 decodes PAPER_TYPES_PREVIEW[5], and 9 or higher leave
        // myDrawable null.
        if (paperType < 3) {
            myDrawable = new PaperPreviewDrawable(mContext, PenSetting.PAPER_TYPES[paperType]);
        } else if (paperType < 9) {
            myDrawable = new PaperPreviewDrawable(mContext, BitmapFactory.decodeResource(mContext.getResources(),
                    PenSetting.PAPER_TYPES_PREVIEW[paperType]));
        }

        if (paperType != 9) {
            button.setBackgroundDrawable(myDrawable);
        }

        return button;
    }

    /**
     * Toggles the popup. Each open inflates a new layout and replaces paperButtons, which the
     * click listeners read only when clicked.
     */
    private void onTouch() {
        if (popupMessage != null && popupMessage.isShowing()) {
            popupMessage.dismiss();
        } else {
            mainActivity.dismissActionProvider();

            LayoutInflater layoutInflater = LayoutInflater.from(mContext);

            View view = layoutInflater.inflate(R.layout.paper_picker, null);
            // Nine slots, filled from paperShowerButton1 to 9 in order, so slot j stands for paper
            // type j.
            paperButtons = new Button[9];
            paperButtons[0] = view.findViewById(R.id.paperShowerButton1);
            paperButtons[1] = view.findViewById(R.id.paperShowerButton2);
            paperButtons[2] = view.findViewById(R.id.paperShowerButton3);
            paperButtons[3] = view.findViewById(R.id.paperShowerButton4);
            paperButtons[4] = view.findViewById(R.id.paperShowerButton5);
            paperButtons[5] = view.findViewById(R.id.paperShowerButton6);
            paperButtons[6] = view.findViewById(R.id.paperShowerButton7);
            paperButtons[7] = view.findViewById(R.id.paperShowerButton8);
            paperButtons[8] = view.findViewById(R.id.paperShowerButton9);

            Drawable drawable;
            for (int i = 0; i < paperButtons.length; i++) {
                if (i < 3) {
                    drawable = new PaperPreviewDrawable(mContext, PenSetting.PAPER_TYPES[i]);
                } else {
                    drawable = new PaperPreviewDrawable(mContext, BitmapFactory.decodeResource(mContext.getResources(),
                            PenSetting.PAPER_TYPES_PREVIEW[i]));
                }
                paperButtons[i].setBackgroundDrawable(drawable);

                // The listener can't capture the changing loop index i, so it finds its own index
                // j by comparing the clicked view with each slot.
                paperButtons[i].setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        for (int j = 0; j < paperButtons.length; j++) {

                            if (v.equals(paperButtons[j])) {

                                mainActivity.deleteGalleryBackground();

                                // saves settings
                                SharedPreferences.Editor edit = mContext.getSharedPreferences("blub", Context.MODE_PRIVATE).edit();
                                // Storing j here makes the next onCreateActionView rebuild the
                                // button with the same preview.
                                edit.putInt("paperType", j);
                                edit.commit();

                                Drawable previewDrawable;
                                if (j < 3) {
                                    previewDrawable = new PaperPreviewDrawable(mContext, PenSetting.PAPER_TYPES[j]);
                                } else {
                                    previewDrawable = new PaperPreviewDrawable(mContext, BitmapFactory.decodeResource(
                                            mContext.getResources(), PenSetting.PAPER_TYPES_PREVIEW[j]));
                                }

                                mainActivity.painterFrame.currentPage.setBackgroundType(j, 0L,
                                        mainActivity);

                                // Picking a paper leaves the popup open, while the toolbar button
                                // switches to the new preview at once.
                                button.setBackgroundDrawable(previewDrawable);
                            }
                        }
                    }
                });
            }

            // The gallery button closes the popup before asking the activity for an image.
            Button imageSelectButton = (Button) view.findViewById(R.id.button1);
            imageSelectButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popupMessage.dismiss();
                    mainActivity.getImageFromGallery();
                }
            });

            // Half-transparent black backdrop, as in ColorActionProvider.
            view.setBackgroundColor(Color.argb(128, 0, 0, 0));

            popupMessage = new PopupWindow(view, LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);

            popupMessage.showAsDropDown(button, 0, 0);
        }
    }

    @Override
    public boolean hasSubMenu() {
        return true;
    }

    @Override
    public boolean dismissPopupMessage() {
        // Returns true only when a showing popup was closed.
        if (popupMessage != null && popupMessage.isShowing()) {
            popupMessage.dismiss();
            return true;
        } else {
            return false;
        }
    }
}
