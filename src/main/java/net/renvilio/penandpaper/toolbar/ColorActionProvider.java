/*
 * Toolbar button that opens a color picker popup and keeps the chosen color in the "blub"
 * preferences under "color_3". The button's ColorPreviewDrawable reads that key whenever it draws,
 * so onColorChanged only has to store the value and invalidate the button. setMainActivity must be
 * called before the first click, because opening the popup calls
 * mainActivity.dismissActionProvider().
 */
package net.renvilio.penandpaper.toolbar;

import afzkl.development.colorpickerview.view.ColorPickerView;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.ActionProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.PopupWindow;

import net.renvilio.penandpaper.MainActivity;
import net.renvilio.penandpaper.R;

public class ColorActionProvider extends ActionProvider implements
        ColorPickerView.OnColorChangedListener, Dismissable {

    private Context mContext;
    MainActivity mainActivity;
    PopupWindow popupMessage;
    Button button;

    public ColorActionProvider(Context context) {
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
        ColorPreviewDrawable prevDrawable = new ColorPreviewDrawable(mContext);
        button.setBackgroundDrawable(prevDrawable);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onTouch();
            }
        });

        return button;
    }

    /**
     * Toggles the popup. A tap while it is showing closes it. Otherwise a new popup is built each
     * time, starting from the stored color, or black when none is stored.
     */
    void onTouch() {
        if (popupMessage != null && popupMessage.isShowing()) {
            popupMessage.dismiss();
        } else {
            mainActivity.dismissActionProvider();
            LayoutInflater layoutInflater = LayoutInflater.from(mContext);

            View view = layoutInflater.inflate(R.layout.dialog_color_picker, null);
            int initialColor = mContext
                    .getSharedPreferences("blub", Context.MODE_PRIVATE)
                    .getInt("color_3", Color.BLACK);

            ColorPickerView mColorPickerView = (ColorPickerView) view.findViewById(R.id.color_picker_view);
            mColorPickerView.setOnColorChangedListener(this);
            mColorPickerView.setColor(initialColor, true);

            // Alpha 128 of 255 gives a half-transparent black backdrop.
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
        if (popupMessage != null && popupMessage.isShowing()) {
            popupMessage.dismiss();
            return true;
        } else {
            return false;
        }

    }

    @Override
    public void onColorChanged(int newColor) {
        SharedPreferences.Editor edit = mContext.getSharedPreferences("blub", Context.MODE_PRIVATE).edit();
        edit.putInt("color_3", newColor);
        edit.commit();
        button.invalidate();
    }
}
