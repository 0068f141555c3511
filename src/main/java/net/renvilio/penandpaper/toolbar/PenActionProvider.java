/*
 * Provides the pen button on the action bar and a drop-down popup for choosing pen style and
 * width. Both choices live in the private "blub" SharedPreferences under "penStyle" and
 * "penWidth". The button's background is read from them when the button is created. The popup's
 * seek bar and style buttons write them back with commit. The popup holds a PenPreviewDrawable
 * that reads the same preferences each time it draws, so every change invalidates it and the
 * action button to show the new pen. setMainActivity and onCreateActionView must both run before
 * the first tap, because onTouch uses the activity and anchors the popup to the button.
 */
package net.renvilio.penandpaper.toolbar;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.ActionProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.SeekBar;

import net.renvilio.penandpaper.MainActivity;
import net.renvilio.penandpaper.R;
import net.renvilio.penandpaper.touch.PenSetting;

public class PenActionProvider extends ActionProvider implements SeekBar.OnSeekBarChangeListener, OnClickListener, Dismissable {

	/**
	 * Set through setMainActivity; onTouch calls it without a null check.
	 */
	MainActivity mainActivity;
	
	private Context mContext;
	/**
	 * Null until the first tap, and kept after dismissal so that isShowing tells whether the
	 * picker is open.
	 */
	PopupWindow popupMessage;
	/**
	 * Replaced each time the popup opens; only the popup's own listeners invalidate it, and they
	 * cannot fire before it exists.
	 */
	PenPreviewDrawable penPreview;
	/**
	 * Created by onCreateActionView; it is also the anchor the popup drops down from.
	 */
	Button button;
	public PenActionProvider(Context context) {
		super(context);
		mContext = context;
	}
	
	public void setMainActivity(MainActivity mainActivity) {
		this.mainActivity = mainActivity;
	}
	
	@Override
	public View onCreateActionView() {
		// Create the button shown on the action bar, styled after the current pen.
		button = new Button(mContext);
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onTouch();
			}
		});
		// If the stored style, or the default 0, matches none of the branches below, the button
		// keeps its default background.
		SharedPreferences prefs = mContext.getSharedPreferences("blub", Context.MODE_PRIVATE);
		int penStyle = prefs.getInt("penStyle", 0);
		
		if(penStyle == PenSetting.PENS_PEN) {
			Drawable drawable = mContext.getResources().getDrawable(R.drawable.pens_pen);
			button.setBackgroundDrawable(drawable);
		} else if(penStyle == PenSetting.PENS_NIB) {
			button.setBackgroundResource(R.drawable.pens_nib);
		} else if(penStyle == PenSetting.PENS_MARKER) {
			button.setBackgroundResource(R.drawable.pens_marker);
		} else if(penStyle == PenSetting.PENS_ERASER) {
			button.setBackgroundResource(R.drawable.pens_eraser);
		} else if(penStyle == PenSetting.PENS_CALLIGRAPHIC) {
			button.setBackgroundResource(R.drawable.pens_calli);
		} else if(penStyle == PenSetting.PENS_MARKER2) {
			button.setBackgroundResource(R.drawable.pens_marker2);
		} else if(penStyle == PenSetting.PENS_MARKER3) {
			button.setBackgroundResource(R.drawable.pens_marker3);
		}
		
		return button;
	}


	/**
	 * Toggles the picker: a tap while it is showing closes it, otherwise a fresh popup is built
	 * and shown under the button.
	 */
	void onTouch() {
		if(popupMessage != null && popupMessage.isShowing()) {
			popupMessage.dismiss();
		} else {
			mainActivity.dismissActionProvider();
			SharedPreferences prefs = mContext.getSharedPreferences("blub", Context.MODE_PRIVATE);
			float penWidth = prefs.getFloat("penWidth", 10);
			View v = LayoutInflater.from(mContext).inflate(R.layout.pen_picker, null);
			SeekBar seekBar = (SeekBar)v.findViewById(R.id.penWidthSeekBar);
			// Progress is set before the listener is attached, so loading the stored width does
			// not write it back; a stored 10.4 rounds to progress 10.
			seekBar.setProgress(Math.round(penWidth));
			seekBar.setOnSeekBarChangeListener(this);
			
			View penShower = v.findViewById(R.id.penShowerTextView);
			
			penPreview = new PenPreviewDrawable(mContext, 1.0f);
			penShower.setBackgroundDrawable(penPreview);
			
			ImageButton pens1Button = (ImageButton)v.findViewById(R.id.pens_pen_button);
			pens1Button.setOnClickListener(this);
			ImageButton pens2Button = (ImageButton)v.findViewById(R.id.pens_nib_button);
			pens2Button.setOnClickListener(this);
			ImageButton pens3Button = (ImageButton)v.findViewById(R.id.pens_marker_button);
			pens3Button.setOnClickListener(this);
			ImageButton pensEButton = (ImageButton)v.findViewById(R.id.pens_eraser_button);
			pensEButton.setOnClickListener(this);
			ImageButton pensCButton = (ImageButton)v.findViewById(R.id.pens_calli_button);
			pensCButton.setOnClickListener(this);
			ImageButton pensMButton = (ImageButton)v.findViewById(R.id.pens_marker2_button);
			pensMButton.setOnClickListener(this);
			ImageButton pensM3Button = (ImageButton)v.findViewById(R.id.pens_marker3_button);
			pensM3Button.setOnClickListener(this);
		
			// Half-transparent black (alpha 128 of 255) behind the picker controls.
			v.setBackgroundColor(Color.argb(128, 0, 0, 0));
			popupMessage = new PopupWindow(v, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			
			popupMessage.showAsDropDown(button, 0, 0);
		}
	}

	@Override
	public boolean hasSubMenu() {
		return true;
	}

	@Override
	public boolean dismissPopupMessage() {
		if(popupMessage != null && popupMessage.isShowing()) {
			popupMessage.dismiss();
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// Each progress step is committed at once as a float (progress 25 becomes 25.0f), so the
		// preview redraw that follows reads the new width.
		SharedPreferences prefs = mContext.getSharedPreferences("blub", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putFloat("penWidth", progress);
		edit.commit();
		penPreview.invalidateSelf();
		button.invalidate();
	}

	/**
	 * Only the value itself matters; the start and end of a drag need no handling.
	 */
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		
	}

	@Override
	public void onClick(View v) {
		// Each branch swaps the action button's background and commits the matching penStyle; a
		// view with any other id changes nothing but still triggers the redraws below.
		if(v.getId() == R.id.pens_pen_button) {
			Drawable drawable = mContext.getResources().getDrawable(R.drawable.pens_pen);
			button.setBackgroundDrawable(drawable);
			SharedPreferences prefs = mContext.getSharedPreferences("blub", Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = prefs.edit();
			edit.putInt("penStyle", PenSetting.PENS_PEN);
			edit.commit();
		} else if(v.getId() == R.id.pens_nib_button) {
			button.setBackgroundResource(R.drawable.pens_nib);
			SharedPreferences prefs = mContext.getSharedPreferences("blub", Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = prefs.edit();
			edit.putInt("penStyle", PenSetting.PENS_NIB);
			edit.commit();
		} else if(v.getId() == R.id.pens_marker_button) {
			button.setBackgroundResource(R.drawable.pens_marker);
			SharedPreferences prefs = mContext.getSharedPreferences("blub", Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = prefs.edit();
			edit.putInt("penStyle", PenSetting.PENS_MARKER);
			edit.commit();
		} else if(v.getId() == R.id.pens_eraser_button) {
			button.setBackgroundResource(R.drawable.pens_eraser);
			SharedPreferences prefs = mContext.getSharedPreferences("blub", Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = prefs.edit();
			edit.putInt("penStyle", PenSetting.PENS_ERASER);
			edit.commit();
		} else if(v.getId() == R.id.pens_calli_button) {
			button.setBackgroundResource(R.drawable.pens_calli);
			SharedPreferences prefs = mContext.getSharedPreferences("blub", Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = prefs.edit();
			edit.putInt("penStyle", PenSetting.PENS_CALLIGRAPHIC);			
			edit.commit();
		} else if(v.getId() == R.id.pens_marker2_button) {
			button.setBackgroundResource(R.drawable.pens_marker2);
			SharedPreferences prefs = mContext.getSharedPreferences("blub", Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = prefs.edit();
			edit.putInt("penStyle", PenSetting.PENS_MARKER2);	
			edit.commit();			
		} else if(v.getId() == R.id.pens_marker3_button) {
			button.setBackgroundResource(R.drawable.pens_marker3);
			SharedPreferences prefs = mContext.getSharedPreferences("blub", Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = prefs.edit();
			edit.putInt("penStyle", PenSetting.PENS_MARKER3);
			edit.commit();			
		}
		// The preview rereads the preferences in draw, so invalidating it is enough to show the
		// new pen.
		penPreview.invalidateSelf();
		button.invalidate();
	}

	
	
}
