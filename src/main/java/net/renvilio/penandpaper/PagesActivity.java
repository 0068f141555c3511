/*
 * Shows the saved pages as a scrolling grid of thumbnail buttons, led by a button that creates a
 * new page, and lets the user open, delete, share or export each page. The grid is rebuilt from
 * Page.loadList on every onResume and after a delete. Thumbnails and the new-page bitmap are
 * recycled on stop and before each rebuild. Opening or creating a page writes its id under
 * "currentId" in the "pages" preferences before MainActivity is started. Sharing and exporting
 * draw the page's content bitmap, replay its strokes, lay it over its paper background and send
 * the result to a JPEG file or the gallery.
 */
package net.renvilio.penandpaper;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupMenu;
import android.widget.PopupMenu.OnMenuItemClickListener;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import net.renvilio.penandpaper.logging.LevelLog;
import net.renvilio.penandpaper.touch.InkEngine;
import net.renvilio.penandpaper.touch.PenSetting;
import net.renvilio.penandpaper.touch.Stroke;
import net.renvilio.penandpaper.touch.StrokeStorage;
import net.renvilio.penandpaper.utils.FlowLayout;
import net.renvilio.penandpaper.utils.GalleryStore;
import net.renvilio.penandpaper.utils.ImageTools;

public class PagesActivity extends Activity {
	ScrollView scrollView;
	/**
	 * Filled by Page.loadList in createLayout and null until the first layout; onStop and refresh
	 * recycle each page's thumbnail through it.
	 */
	ArrayList<Page> pageList; 
	ActionBar actionBar;
	FlowLayout flowLayout;
	/**
	 * Created anew by each createNewPageButton call and owned here, so onStop and refresh can
	 * recycle it; the button shows this same bitmap.
	 */
	Bitmap newPageBitmap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The full-screen flag is set here, but the content view is set only later, in
		// createLayout.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	@Override
	public void onResume() {
		super.onResume();
		LevelLog.log(LevelLog.PAGES_OPENED);
		// The grid is rebuilt on every resume, so pages changed in the editor show their current
		// thumbnails on return.
		createLayout();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.w("PagesActivity", "onDestroy");

	}

	@Override
	public void onStop() {
		super.onStop();
		// Recycling here is matched by the rebuild in onResume, and removing all views leaves no
		// button showing a recycled bitmap.
		if (pageList != null) {
			Log.w("PagesActivity", "pageList!=null");
			for (int i = 0; i < pageList.size(); i++) {
				pageList.get(i).recycleThumbnail();
			}
		}
		if (newPageBitmap != null) {
			newPageBitmap.recycle();
		}

		flowLayout.removeAllViews();

		Log.w("PagesActivity", "onStop");
	}

	@Override
	public void onPause() {
		super.onPause();
		// The close event is logged before storeAndReset, so it falls into what that call handles.
		LevelLog.log(LevelLog.PAGES_CLOSED);
		LevelLog.storeAndReset(this);
	}

	/**
	 * Runs after a delete: it frees the old thumbnails, empties the list and then loads the pages
	 * again through createLayout, which also makes a fresh new-page bitmap.
	 */
	private void refresh() {
		if (pageList != null) {

			Log.w("PagesActivity", "pageList!=null");
			for (int i = 0; i < pageList.size(); i++) {
				pageList.get(i).recycleThumbnail();
			}
			pageList.clear();

		}
		if (newPageBitmap != null) {
			newPageBitmap.recycle();

		}
		Log.w("PagesActivity", "refresh");
		createLayout();
	}

	/**
	 * The action bar and scroll view are set up only on the first call; later calls reuse them and
	 * just empty the flow layout. If loading throws NumberFormatException or
	 * FileNotFoundException, the grid keeps the new-page button and any page buttons already
	 * added, and the content view is still set.
	 */
	private void createLayout() {
		if (actionBar == null) {
			actionBar = getActionBar();
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.show();
		}

		if (scrollView == null) {
			scrollView = (ScrollView) getLayoutInflater().inflate(
					R.layout.overview, null);
			scrollView.setBackgroundColor(Color.WHITE);
			flowLayout = (FlowLayout) scrollView.findViewById(R.id.flowLayout);

		} else {

			flowLayout.removeAllViews();

		}
		flowLayout.addView(createNewPageButton());

		try {
			pageList = Page.loadList(this);

			// The list is walked from its end. With pages at indices 0, 1 and 2, the buttons
			// appear as new-page, 2, 1, 0.
			for (int i = pageList.size() - 1; i >= 0; i--) {
				// The listeners capture the page id, not the list index, so a later reload of the
				// list does not change which page a button acts on.
				final int id = pageList.get(i).id;

				final CustomImageButton pageButton = new CustomImageButton(this);

				pageButton.setImageBitmap(pageList.get(i).getThumbnail(this));
				pageButton.setBackgroundResource(android.R.color.transparent);
				pageButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// commit writes synchronously, so the id is stored before MainActivity is
						// started.
						SharedPreferences prefs = getSharedPreferences("pages",
								Context.MODE_PRIVATE);
						SharedPreferences.Editor edit = prefs.edit();
						edit.putInt("currentId", id);
						edit.commit();
						Intent i = new Intent(PagesActivity.this,
								MainActivity.class);

						startActivity(i);

					}

				});

				pageButton
						.setOnLongClickListener(new View.OnLongClickListener() {

							@Override
							public boolean onLongClick(View v) {
								PopupMenu popup = new PopupMenu(
										PagesActivity.this, pageButton);
								popup.getMenuInflater().inflate(
										R.menu.page_popoup, popup.getMenu());
								popup.setOnMenuItemClickListener(new OnMenuItemClickListener() {

									@Override
									public boolean onMenuItemClick(MenuItem item) {
										if (item.getItemId() == R.id.page_delete) {
											// After the page is deleted, the whole grid is rebuilt
											// rather than only this button being removed.
											Page.deletePage(id,
													PagesActivity.this);
											refresh();
										} else if (item.getItemId() == R.id.page_open) {

											SharedPreferences prefs = getSharedPreferences(
													"pages",
													Context.MODE_PRIVATE);
											SharedPreferences.Editor edit = prefs
													.edit();
											edit.putInt("currentId", id);
											edit.commit();
											Intent i = new Intent(
													PagesActivity.this,
													MainActivity.class);

											startActivity(i);

										} else if (item.getItemId() == R.id.page_share) {
											// The stream is declared outside the try so the
											// finally block can close it on either path.
											FileOutputStream out = null;
											try {
												
												LevelLog.log(LevelLog.SHARE_PAGE, id);

												Page page = Page.loadPage(id,
														PagesActivity.this);

												File cache = getApplicationContext()
														.getExternalCacheDir();
												// The file name is fixed, so each share overwrites
												// the previous file in the external cache.
												File sharefile = new File(
														cache, "toshare.png");

												Log.d("share file type is",
														sharefile
																.getAbsolutePath());
												out = new FileOutputStream(
														sharefile);
												StrokeStorage strokeStorage = new StrokeStorage();
												page.loadStrokeStorage(
														PagesActivity.this,
														strokeStorage);

												Bitmap content = page
														.getContent(
																PagesActivity.this,
																true);

												InkEngine inkEngine = new InkEngine(
														PagesActivity.this);
												inkEngine.setBitmap(content);

												// The strokes are replayed from max(0,
												// undoStrokeIndex) through currentStroke inclusive,
												// and only those with STATUS_UNDOABLE are drawn.
												// With undoStrokeIndex 3 and currentStroke 5,
												// strokes 3, 4 and 5 are checked. A negative start
												// is clamped to 0. If currentStroke is below the
												// start, nothing is drawn.
												for (int i = Math
														.max(0,
																strokeStorage.undoStrokeIndex); i <= strokeStorage.currentStroke; i++) {
													if (strokeStorage.strokes
															.get(i).status == Stroke.STATUS_UNDOABLE) {
														inkEngine
																.draw(strokeStorage.strokes
																		.get(i));
													}
												}
												Bitmap background;
												// backgroundType 0 to 2 picks a solid colour from
												// PAPER_TYPES, 3 to 8 a drawable id from
												// PAPER_TYPES, and 9 and up the custom file
												// backgroundID + ".png". Each background is built at
												// half the content size, so content of 1200x1920
												// gives a 600x960 background.
												if (page.backgroundType < 3) {
													
													background = Bitmap
															.createBitmap(
																	content
																			.getWidth() / 2,
																	content.getHeight() / 2,
																	Config.ARGB_8888);
													background
															.eraseColor(PenSetting.PAPER_TYPES[page.backgroundType]);
												} else if (page.backgroundType < 9) {
													background = ImageTools
															.decodeSampledBitmapFromResource(
																	getResources(),
																	PenSetting.PAPER_TYPES[page.backgroundType],
																	content.getWidth() / 2,
																	content.getHeight() / 2);
												} else {
													// A paper file that can't be read gives the
													// plain paper of type 0, as in the editor.
													try {
														background = ImageTools
																.decodeSampledBitmapFromMyFile(
																		page.backgroundID
																				+ ".png",
																		content.getWidth() / 2,
																		content.getHeight() / 2,
																		PagesActivity.this);
													} catch (Exception e) {
														e.printStackTrace();
														background = Bitmap.createBitmap(content.getWidth() / 2,
																content.getHeight() / 2, Config.ARGB_8888);
														background.eraseColor(PenSetting.PAPER_TYPES[0]);
													}
												}
												Bitmap combined = Bitmap
														.createBitmap(
																content.getWidth(),
																content.getHeight(),
																Config.ARGB_8888);
												Canvas c = new Canvas(combined);

												// The half-size background is stretched from its own
												// bounds to the full content bounds, doubling both
												// sides. It is recycled right after, since its
												// pixels are now in combined.
												c.drawBitmap(
														background,
														new Rect(
																0,
																0,
																background
																		.getWidth(),
																background
																		.getHeight()),
														new Rect(
																0,
																0,
																content.getWidth(),
																content.getHeight()),
														null);
												background.recycle();
												// The ink is drawn after the paper so it lies on
												// top.
												c.drawBitmap(content, 0, 0,
														null);

												combined.compress(
														Bitmap.CompressFormat.JPEG,
														90, out);
												// The stream is flushed and closed before the intent
												// is sent, so the receiving app reads a complete
												// file.
												out.flush();
												out.close();
												content.recycle();
												combined.recycle();

												Intent shareIntent = new Intent(
														Intent.ACTION_SEND);
												shareIntent.setType("image/*");
												shareIntent.putExtra(
														Intent.EXTRA_STREAM,
														Uri.parse(
																"file://"
																		+ sharefile)
																);
												startActivity(shareIntent);
												

											} catch (IOException e) {
												// String.valueOf keeps a null exception message from
												// failing the log call.
												Log.e("ERROR",
														String.valueOf(e
																.getMessage()));

												e.printStackTrace();
											} finally {
												// The file is closed also when writing it failed.
												try {
													if (out != null)
														out.close();
												} catch (IOException e) {
													e.printStackTrace();
												}
											}
										} else if (item.getItemId() == R.id.page_export) {
											// Renders exactly as share does, but writes no file:
											// combined goes to the gallery through GalleryStore
											// with an empty title and description.
											try {
												LevelLog.log(LevelLog.SHARE_PAGE, id);
												Page page = Page.loadPage(id,
														PagesActivity.this);
												
												StrokeStorage strokeStorage = new StrokeStorage();
												page.loadStrokeStorage(
														PagesActivity.this,
														strokeStorage);
												
												Bitmap content = page
														.getContent(
																PagesActivity.this,
																true);
												
												InkEngine inkEngine = new InkEngine(
														PagesActivity.this);
												inkEngine.setBitmap(content);
												
												for (int i = Math
														.max(0,
																strokeStorage.undoStrokeIndex); i <= strokeStorage.currentStroke; i++) {
													if (strokeStorage.strokes
															.get(i).status == Stroke.STATUS_UNDOABLE) {
														inkEngine
																.draw(strokeStorage.strokes
																		.get(i));
													}
												}
												// Every branch below assigns a bitmap, including the
												// fallback.
												Bitmap background = null;
												if (page.backgroundType < 3) {
													
													background = Bitmap
															.createBitmap(
																	content
																			.getWidth() / 2,
																	content.getHeight() / 2,
																	Config.ARGB_8888);
													background
															.eraseColor(PenSetting.PAPER_TYPES[page.backgroundType]);
												} else if (page.backgroundType < 9) {
													background = ImageTools
															.decodeSampledBitmapFromResource(
																	getResources(),
																	PenSetting.PAPER_TYPES[page.backgroundType],
																	content.getWidth() / 2,
																	content.getHeight() / 2);
												} else {
													// A failing decode of the custom paper file is
													// caught here and gives the plain paper of type 0.
													try {
														background = ImageTools
																.decodeSampledBitmapFromMyFile(
																		page.backgroundID
																				+ ".png",
																		content.getWidth() / 2,
																		content.getHeight() / 2,
																		PagesActivity.this);
													} catch (Exception e) {
														e.printStackTrace();
														background = Bitmap.createBitmap(content.getWidth() / 2,
																content.getHeight() / 2, Config.ARGB_8888);
														background.eraseColor(PenSetting.PAPER_TYPES[0]);
													}

												}
												Bitmap combined = Bitmap
														.createBitmap(
																content.getWidth(),
																content.getHeight(),
																Config.ARGB_8888);
												Canvas c = new Canvas(combined);

												c.drawBitmap(
														background,
														new Rect(
																0,
																0,
																background
																		.getWidth(),
																background
																		.getHeight()),
														new Rect(
																0,
																0,
																content.getWidth(),
																content.getHeight()),
														null);
												background.recycle();
												c.drawBitmap(content, 0, 0,
														null);

												// content can be recycled before the insert because
												// its pixels are already drawn onto combined.
												content.recycle();
												GalleryStore
														.insertImage(
																getContentResolver(),
																combined, "",
																"");
												// The toast shows only when insertImage returns
												// without throwing.
												Toast.makeText(
														PagesActivity.this,
														"Exported to gallery",
														Toast.LENGTH_SHORT).show();

												combined.recycle();

											} catch (IOException e) {
												Log.e("ERROR",
														String.valueOf(e
																.getMessage()));

												e.printStackTrace();
											}
										}
										// Returning true consumes the click for every item,
										// including ids that none of the branches match.
										return true;
									}
								});
								popup.show();

								// Returning true consumes the long press, so the button's click
								// listener does not also open the page.
								return true;
							}

						});

				flowLayout.addView(pageButton);

			}
			Log.w("blub", "" + pageList.size());

		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

		// The same scroll view is set again on every rebuild.
		setContentView(scrollView);

	}

	private CustomImageButton createNewPageButton() {
		// The thumbnail keeps the screen's aspect ratio minus the action bar. On 1080x1920 with a
		// 168-pixel bar, the width is min(256, 270) = 256 and the height is round(256 / 1080 *
		// 1752) = 415. The float cast keeps the ratio from becoming integer 0.
		int displayWidth = getWindowManager().getDefaultDisplay().getWidth();
		int displayHeight = getWindowManager().getDefaultDisplay().getHeight();
		int thumbnailWidth = Math.min(256, displayWidth / 4);
		int mActionBarSize = 0;
		TypedArray styledAttributes = getTheme().obtainStyledAttributes(
				new int[] { android.R.attr.actionBarSize });
		// The action bar height comes from the theme, and it is 0 if the attribute is absent.
		mActionBarSize = (int) styledAttributes.getDimension(0, 0);
		styledAttributes.recycle();
		int thumbnailHeight = Math.round((float) thumbnailWidth
				/ displayWidth * ( displayHeight-mActionBarSize));

		// RGB_565 has no alpha, so every pixel of the tile comes from the icon and the outline
		// drawn below.
		newPageBitmap = Bitmap.createBitmap(thumbnailWidth, thumbnailHeight,
				Bitmap.Config.RGB_565);

		Canvas thumbnailCanvas = new Canvas(newPageBitmap);

		Paint paint = new Paint();
		paint.setAntiAlias(true);

		Rect outline = new Rect(0, 0, thumbnailWidth, thumbnailHeight);

		BitmapFactory.Options opts = new BitmapFactory.Options();

		opts.inPreferredConfig = Bitmap.Config.RGB_565;
		opts.inMutable = false;
		// The icon is decoded only to be scaled into the outline rectangle, so it is recycled as
		// soon as it is drawn.
		Bitmap bm = BitmapFactory.decodeResource(getResources(),
				R.drawable.new_page_icon3, opts);

		thumbnailCanvas.drawBitmap(
				bm,
				new Rect(0, 0, bm.getWidth(), bm.getHeight()),
				outline, null);
		bm.recycle();
		paint.setColor(Color.BLACK);
		// Integer division: 256 / 96 gives 2, and widths under 96 give 0, which Paint draws as a
		// one-pixel hairline.
		paint.setStrokeWidth(thumbnailWidth / 96);
		paint.setStyle(Paint.Style.STROKE);
		thumbnailCanvas.drawRect(outline, paint);
		final CustomImageButton newPageButton = new CustomImageButton(this);

		newPageButton.setImageBitmap(newPageBitmap);
		newPageButton.setBackgroundResource(android.R.color.transparent);
		newPageButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The new page is created first so that its id exists when it is stored as
				// currentId for MainActivity.
				Page page = Page.newPage(PagesActivity.this);

				SharedPreferences prefs = getSharedPreferences("pages",
						Context.MODE_PRIVATE);
				SharedPreferences.Editor edit = prefs.edit();
				edit.putInt("currentId", page.id);
				edit.commit();
				Intent i = new Intent(PagesActivity.this, MainActivity.class);

				startActivity(i);

			}

		});
		return newPageButton;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.pages, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnValue;
		// Only the about item is handled here; all other items go to the superclass, whose result
		// is returned.
		if (item.getItemId() == R.id.action_about) {
			AlertDialog aboutDialog = new AlertDialog.Builder(this)
					.setPositiveButton(android.R.string.ok, null)
					.setMessage(R.string.about_text).create();
			aboutDialog.show();
			// Make the text clickable after show()
			((TextView) aboutDialog.findViewById(android.R.id.message))
					.setMovementMethod(LinkMovementMethod.getInstance());
			returnValue = true;
		} else {
			returnValue = super.onOptionsItemSelected(item);
		}
		return returnValue;
	}
}
