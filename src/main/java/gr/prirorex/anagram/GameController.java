/*
 * Runs the word-puzzle screen and the home menu around it. layoutGame sizes and builds the
 * fullscreen dialog's views. startRound then gets the next puzzle from MainActivity.game, splits
 * it into letters or syllables and fills the pool, and the click handlers move tiles between the
 * pool and the answer row. The round's state lives in three lists: availableLetters for the pool,
 * answerLetters for the answer slots with "?" when empty, and answerChars for the solution pieces;
 * hintCount counts the leading slots locked by hints. letterViews mirrors these lists: the first
 * firstRowSize views are pool tiles and the rest are answer tiles, and refreshLetters copies the
 * list state onto them. A full answer is judged after each pool click and each hint; a win shows a
 * message whose dismissal, or a timer, starts the next round, and showGameScreen replaces the
 * dialog with the home menu.
 */
package gr.prirorex.anagram;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Random;

/**
 * Reaches the activity, the game data and the language settings only through MainActivity's static
 * fields instance, game and languageManager, so those must be set before any method here runs.
 */
class GameController
{
	/**
	 * Holds the last MediaPlayer from playRandomSound; it is released and replaced when the next
	 * sound plays, not when a clip completes.
	 */
	MediaPlayer			player			=	null;
	private WordInfo 	question;
	private ArrayList <String> availableLetters;	// current letters "in the pool".
	private ArrayList <String> answerLetters;		// answer letters, either in a partial/complete state, or a question mark.
	/**
	 * Solution pieces in answer order: single characters from splitAnswerIntoLetters, or syllables
	 * from splitWord when pendingAction is 2; useHint reads slot i from here.
	 */
	private String [] 	answerChars;			// answer letters, actual.
	/**
	 * Number of leading answer slots filled by hints; moveToPool refuses those indices,
	 * refreshLetters colours them red, and startRound resets it to zero.
	 */
	private int		hintCount = 0;
	
	/**
	 * Grid geometry computed by layoutGame and consumed by buildGrid: the gap between cells, the
	 * total grid size, one cell's size, the column and row counts, and gridTop as the grid's top
	 * offset inside game_layout.
	 */
	private int      gap          = 0;
	private int      gridWidth    = 0;
	private int      cellWidth    = 0;
	private int      gridHeight   = 0;
	private int      cellHeight   = 0;
	private int      columns      = 0;
	private int      rows         = 0;
	/**
	 * Number of pool tiles; view index i below it is pool tile i with id i, and any other index is
	 * answer slot i - firstRowSize with id 1000 plus that slot.
	 */
	private int      firstRowSize;
	private int      gridTop      = 0;
	/**
	 * Tile views in creation order; layoutGame and showGameDialog set it to null so that buildGrid
	 * creates new views instead of repositioning old ones.
	 */
	private ArrayList<AutoFitTextView> letterViews;
	/**
	 * The running zoom-in or zoom-out animation, kept so that a new zoom or a tap can cancel it;
	 * the listeners reset it to null on end or cancel.
	 */
	private AnimatorSet zoomAnimator;
	/**
	 * Stays null until addAdView runs and when that call is skipped in a test-lab run; layoutGame
	 * and zoomImage subtract the banner height only when it is non-null.
	 */
	private com.google.android.gms.ads.AdView adView = null;

	/**
	 * Questions with fewer letters than this are skipped.
	 */

	private static final int    MIN_LETTERS_PER_QUESTION = 3;

	/**
	 * Syllable mode is offered only for the seven language codes listed; an empty selected code
	 * matches none of them, so showGameScreen then adds no syllable button.
	 */
	private boolean supportsSyllables() {
		String lang = MainActivity.languageManager.getSelectedCodeOrEmpty();
		return lang.equals("el") || lang.equals("en") || lang.equals("es") || lang.equals("fr") || lang.equals("it") || lang.equals("nl") || lang.equals("pt");
	}

	/**
	 * Decodes a bitmap from the app's assets; try-with-resources closes the stream, and an asset
	 * that cannot be opened yields null after its stack trace is printed.
	 */
	private static Bitmap loadAsset(String assetName) {
		AssetManager assetManager = MainActivity.instance.getAssets();
		try (InputStream ims = assetManager.open(assetName)) {
			return BitmapFactory.decodeStream(ims);
		} catch (IOException ex) {
			ex.printStackTrace();
			return null;
		}
	}

	/**
	 * Scales the asset to a sizePx square and draws it onto a new ARGB_8888 bitmap cleared to
	 * transparent, so the drawable has exactly the button's size; it returns null when the asset
	 * does not load.
	 */
	private BitmapDrawable loadIconDrawable(String assetName, int sizePx) {
		Bitmap bitmap = loadAsset(assetName);
		if (bitmap == null) {
			return null;
		}
		Bitmap bm = Bitmap.createScaledBitmap(bitmap, sizePx, sizePx, false);
		Bitmap empty = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(empty);
		canvas.drawColor(Color.TRANSPARENT);
		canvas.drawBitmap(bm, 0.0f, 0.0f, null);
		return new BitmapDrawable(MainActivity.instance.getResources(), empty);
	}

	/**
	 * Returns the default display's height in pixels, or 0 when there is no window manager;
	 * showDefinition caps the thumbnail height at a quarter of this value.
	 */
	private static int getDisplayHeight(Context context) {
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		if (wm == null) {
			return 0;
		}
		Display display = wm.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		return size.y;
	}

	/**
	 * Builds the home-screen title. With a subcategory chosen, it reads the found count from the
	 * "default" preferences under "foundsub_" plus the data file path and the sub key, with 0 when
	 * the key is absent; for example title T, label L, 3 found and 12 in the subcategory give "T -
	 * L (3/12)". Without a subcategory it appends the game's progress text.
	 */
	private String buildCategoryTitle() {
		String r = MainActivity.game.getCategoryTitle();
		if (!MainActivity.game.getSelectedSubKey().isEmpty()) {
			SharedPreferences sp = MainActivity.instance.getApplicationContext().getSharedPreferences("default", Context.MODE_PRIVATE);
			String key = "foundsub_" + MainActivity.game.getDataFilePath() + "_" + MainActivity.game.getSelectedSubKey();
			return r + " - " + MainActivity.game.getSelectedSubLabel() + " (" + sp.getLong(key, 0) + "/" + MainActivity.game.getSubCategoryCount() + ")";
		}
		return r + " (" + MainActivity.game.getProgressText() + ")";
	}

	/**
	 * Works like getDisplayHeight but gives the width, uses MainActivity.instance, and also
	 * returns 0 when there is no default display.
	 */
	private static int getDisplayWidth() {
		WindowManager wm = (WindowManager) MainActivity.instance.getSystemService(Context.WINDOW_SERVICE);
		if (wm == null) {
			return 0;
		}
		Display display = wm.getDefaultDisplay();
		if (display == null) {
			return 0;
		}
		Point size = new Point();
		display.getSize(size);
		return size.x;
	}

	/**
	 * Shows the rejected word in a short toast and plays one of three sounds at random; the answer
	 * row stays filled, so the player can move letters back out of it.
	 */
	private void onWrongGuess(String word) {
		String s = MainActivity.instance.getString(R.string.notcorrect) + ": " + word;
		Toast toast = Toast.makeText(MainActivity.instance.getApplicationContext(), s, Toast.LENGTH_SHORT);
		toast.show();
		playRandomSound(new int[] { R.raw.no1, R.raw.no2, R.raw.no3 });
	}

	/**
	 * Posts the check 20 ms later, so it runs after the current layout pass. The check stops when
	 * there is no banner or no dialog, or when the banner already has a unit id. Without consent
	 * it posts itself again every second until consent is given.
	 */
	private void positionAd() {
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
				if (adView == null) {
					return;
				}
				if (MainActivity.instance.dialog == null) {
					return;
				}
				if (adView.getAdUnitId() != null) {
					return;
				}
				if (MainActivity.consentGiven == false) {
					handler.postDelayed(this, 1000);
					return;
				}
				LinearLayout layout = MainActivity.instance.dialog.findViewById(R.id.adView);
				// Moves the banner's container so that its bottom meets the bottom of the screen,
				// using the banner's measured height.
				layout.setY(MainActivity.getScreenSize().y - adView.getHeight());
				try {
					com.google.android.gms.ads.AdRequest.Builder adRequestBuilder = new com.google.android.gms.ads.AdRequest.Builder();
					adRequestBuilder.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB");
					adRequestBuilder.addTestDevice("235730E301F76C9B94B5EB7D56D3D637");
					adRequestBuilder.addTestDevice("082C034F6A36CB5A62B6A8EC31C180BA");
					adRequestBuilder.addTestDevice("BE9570CA54CE66F8177747EB6E6CDD7C");
					adRequestBuilder.addTestDevice("194FE4AE54FE9EEB9F3CF111094CCA70");
					adRequestBuilder.addTestDevice("AB2714E5055B4C187CA2B1C77B10F41B");
					adRequestBuilder.addTestDevice("E8029CE7B393F0BE65779A236DDA3ADB");
					com.google.android.gms.ads.AdRequest adRequest = adRequestBuilder.build();
					// Once the unit id is set here, later runs of this check return at the unit-id
					// test.
					adView.setAdUnitId(MainActivity.game.getTitle());
					adView.loadAd(adRequest);
					adView.bringToFront();
					adView.requestFocus();
				}
				catch (Exception e) {
					// Any exception while building or loading the ad is printed and ignored, and
					// the game goes on without an ad.
					e.printStackTrace();
				}
			}
		}, 20);
	}

	/**
	 * Reports a win and arranges for the next round; the form of the message depends on the
	 * question's description and source fields, and freezeQuestion is not read.
	 */
	private void showMessage(String message, boolean freezeQuestion) {
		int ver = Build.VERSION.SDK_INT;
		// activityState is 1 from API 17 up, the level at which
		// AlertDialog.Builder.setOnDismissListener exists, and the dismiss listeners below are
		// attached only then.
		int activityState = ver >= Build.VERSION_CODES.JELLY_BEAN_MR1 ? 1 : 0;

		AlertDialog.Builder builder;
		// While the activity is finishing, nothing is shown and no next round is scheduled.
		if (MainActivity.instance.isFinishing()) {
			return;
		}

		// Below API 17 the description is cleared so the toast path is taken; that path starts the
		// next round on a timer, with no dismiss listener needed.
		if (ver < Build.VERSION_CODES.JELLY_BEAN_MR1) {
			question.description = "";
		}

		// No description: a toast with the word and its definition, and the next round half a
		// second later.
		if (question.description.equals("")) {
			// The toast text is the message, with the definition in brackets when there is one;
			// for example message M and definition D give "M (D)".
			String s = message;
			if (!question.definition.isEmpty()) {
				s += " (" + question.definition + ")";
			}
			Toast toast = Toast.makeText(MainActivity.instance.getApplicationContext(), s, Toast.LENGTH_LONG);
			toast.show();
			// Advance question later.
			Runnable r = new Runnable() {
				public void run() {
					try {
						startRound(false);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			};
			Handler h = new Handler();
			h.postDelayed(r, 500);
			return;
		}

		// Without a source the description goes into a plain message, so both "<br>" and "<BR>"
		// become newlines. The loop repeats until neither form is left, e.g. "a<br>b<BR>c" becomes
		// three lines.
		if (question.source.equals("")) {
			// Adjust HTML line breaks for non-HTML Dialogs.
			String cat = question.description;
			for (;;) {
				int i = cat.indexOf("<br>");
				// n is the length of both tag forms, so the cut removes exactly the matched tag.
				int n = 4;
				if (i < 0) {
					i = cat.indexOf("<BR>");
				}
				if (i < 0) {
					break;
				}
				cat = cat.substring(0, i) + "\n" + cat.substring(i + n);
			}
			// The dialog title is the answer word itself.
			builder = new AlertDialog.Builder(MainActivity.instance).setTitle(question.letters);
			builder.setMessage(cat).setPositiveButton("ok", null);
			if (activityState == 1) {
				// The next question starts when the dialog is dismissed.
				builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						try {
							MainActivity.controller.startRound(false);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			}
			if (!MainActivity.instance.isFinishing()) {
				builder.show();
			}
			return;
		}

		// Description with a source: "ok" is the negative button so the positive one can open the
		// source link.
		builder = new AlertDialog.Builder(MainActivity.instance).setTitle(question.letters).setMessage(question.description);
		builder.setNegativeButton("ok", null);

		// The source is trimmed before the check, so a source of only spaces passed the empty test
		// above but gets no link button here, only "ok".
		final String source = question.source.trim();
		if (!source.isEmpty()) {
			builder.setPositiveButton(MainActivity.instance.getString(R.string.source), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Open a link.
					{
						Log.e("OpenURL", source);
						String url = source;
						try {
							Intent browse = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url));
							MainActivity.instance.startActivity(browse);
						} catch (ActivityNotFoundException e) {
							Log.e("ActivityNotFoundExc", "url=" + url + "#");
							e.printStackTrace();
						}
					}
				}
			});
		}
		// question.imageName names the image; the dialog icon is set only if the image loads.
		if (!question.imageName.isEmpty()) {
			Bitmap bitmap = MainActivity.game.loadImage(question.imageName);
			if (bitmap != null) {
				builder.setIcon(new BitmapDrawable(MainActivity.instance.getResources(), bitmap));
			}
		}
		// On this path activityState is always 1: below API 17 the description was cleared, and
		// the toast path returned earlier.
		if (activityState == 1) {
			builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					try {
						MainActivity.controller.startRound(false);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
		if (!MainActivity.instance.isFinishing()) {
			builder.show();
		}
	}

	/**
	 * Update letter views.
	 */
	private void refreshLetters()
	{
		// Returns while the grid has not been built yet, for example before layoutGame has run.
		if (letterViews == null) {
			return;
		}
		int i;
		for (i = 0; i < letterViews.size(); i++)
		{
			AutoFitTextView v = letterViews.get(i);
			// Views below firstRowSize show the pool in order, and the pool shrinks from the end,
			// so the last pool views are the ones hidden.
			if (i < firstRowSize) {
				// Pool letters.
				if (i < availableLetters.size()) {
					v.setText(availableLetters.get(i));
					v.setContentDescription(availableLetters.get(i));
					v.setVisibility(View.VISIBLE);
					v.setEnabled(true);
				} else {
					// Hide unused pool views.
					v.setVisibility(View.GONE);
				}
			} else {
				// Answer letters.
				int i2 = i - firstRowSize;
				if (i2 < answerLetters.size()) {
					v.setText(answerLetters.get(i2));
					String s = answerLetters.get(i2);
					if (s.equals("?")) {
						// Empty slots are announced by their position for accessibility; for
						// example slot index 2 reads "Guess Letter 3".
						s = "Guess Letter " + String.valueOf(i2 + 1);
					}
					v.setContentDescription(s);
					v.setVisibility(View.VISIBLE);
					v.setEnabled(true);
					// Hints are red.
					int color = i2 < hintCount ? Color.rgb(0xc0, 0x00, 0x00) : Color.rgb(0xff, 0xff, 0xff);
					v.setTextColor(color);
				} else {
					v.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * Shows the definition and, if the question names an image, a thumbnail that zooms when
	 * tapped. hasPhoto is not read.
	 */
	private void showDefinition(boolean hasPhoto) {
		BigTextView tvDefinition = MainActivity.instance.dialog.findViewById(R.id.definition);
		if (tvDefinition != null) {
			tvDefinition.setVisibility(View.VISIBLE);
			tvDefinition.setText(question.definition);
		}
		final ImageView imageView = MainActivity.instance.dialog.findViewById(R.id.imagequess);
		if (imageView == null) {
			return;
		}
		if (question.imageName == null || question.imageName.isEmpty()) {
			imageView.setVisibility(View.GONE);
			return;
		}

		// The thumbnail may be at most a quarter of the display height.
		int displayHeight = getDisplayHeight(MainActivity.instance);
		displayHeight /= 4;

		final Bitmap image = MainActivity.game.loadImage(question.imageName);
		if (image == null) {
			imageView.setVisibility(View.GONE);
			return;
		}

		int w = getDisplayWidth();
		// The image is first scaled to the full display width, keeping its aspect ratio; if it is
		// then too tall, both sides shrink by the same ratio. For example, a 1000x800 image on a
		// 1080x1920 display gives h 864 against a cap of 480, so w becomes 1080*480/864 = 600 and
		// h becomes 480.
		int h = (int) (image.getHeight() * ((w + 0.0) / image.getWidth()));
		if (h > displayHeight) {
			w = w * displayHeight / h;
			h = displayHeight;
		}
		Bitmap thumb = Bitmap.createScaledBitmap(image, w, h, true);
		imageView.setImageBitmap(thumb);
		imageView.setVisibility(View.VISIBLE);
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The zoom shows the full-size image, not the scaled thumbnail.
				zoomImage(imageView, image);
			}
		});
	}

	/**
	 * Marks the puzzle found, shows the win message that leads to the next round, adds one coin
	 * and plays the single win sound.
	 */
	private void onWin() {
		MainActivity.game.markFound(question);
		String s = MainActivity.instance.getString(R.string.youwin) + ": " + question.letters;
		showMessage(s, true);
		MainActivity.instance.addCoins(1);
		playRandomSound(new int[] { R.raw.yes1 });
	}

	/**
	 * Animates the full image from the thumbnail's on-screen rectangle to game_layout's rectangle
	 * and hides game_layout while zoomed. A tap on the enlarged view animates it back, restores
	 * the thumbnail's opacity and shows game_layout again.
	 */
	private void zoomImage(final View thumbView, Bitmap icon) {
		if (zoomAnimator != null) {
			zoomAnimator.cancel();
		}
		if (MainActivity.instance.dialog == null) {
			return;
		}
		final ImageView expandedView = MainActivity.instance.dialog.findViewById(R.id.expanded_image);
		expandedView.setImageBitmap(icon);
		final Rect startBounds = new Rect();
		final Rect finalBounds = new Rect();
		final Point globalOffset = new Point();
		thumbView.getGlobalVisibleRect(startBounds);
		MainActivity.instance.dialog.findViewById(R.id.game_layout).getGlobalVisibleRect(finalBounds, globalOffset);
		// Both rectangles are shifted by game_layout's global offset, so start and end positions
		// share one origin.
		startBounds.offset(-globalOffset.x, -globalOffset.y);
		finalBounds.offset(-globalOffset.x, -globalOffset.y);
		float startScale;
		// The start rectangle is stretched to the final aspect ratio so that a single scale fits
		// both axes. For example, a 100x50 thumbnail against a 400x400 final area takes the second
		// branch: startScale 0.25, startHeight 100, delta 25, so the start becomes 100x100.
		if ((float) finalBounds.width() / finalBounds.height() > (float) startBounds.width() / startBounds.height()) {
			startScale = (float) startBounds.height() / finalBounds.height();
			float startWidth = startScale * finalBounds.width();
			float deltaWidth = (startWidth - startBounds.width()) / 2;
			startBounds.left = (int) (startBounds.left - deltaWidth);
			startBounds.right = (int) (startBounds.right + deltaWidth);
		} else {
			startScale = (float) startBounds.width() / finalBounds.width();
			float startHeight = startScale * finalBounds.height();
			float deltaHeight = (startHeight - startBounds.height()) / 2;
			startBounds.top = (int) (startBounds.top - deltaHeight);
			startBounds.bottom = (int) (startBounds.bottom + deltaHeight);
		}
		if (adView != null) {
			// When a banner exists, the end position is raised by the banner's height.
			finalBounds.top -= adView.getHeight();
		}
		thumbView.setAlpha(0f);
		expandedView.setVisibility(View.VISIBLE);
		// The pivot is at the top-left so that scaling grows from the corner whose X and Y are
		// animated.
		expandedView.setPivotX(0f);
		expandedView.setPivotY(0f);
		final FrameLayout gameLayout = MainActivity.instance.dialog.findViewById(R.id.game_layout);
		gameLayout.setVisibility(View.GONE);
		AnimatorSet set = new AnimatorSet();
		set.play(ObjectAnimator.ofFloat(expandedView, View.X, startBounds.left, finalBounds.left)).with(ObjectAnimator.ofFloat(expandedView, View.Y, startBounds.top, finalBounds.top)).with(ObjectAnimator.ofFloat(expandedView, View.SCALE_X, startScale, 1f)).with(ObjectAnimator.ofFloat(expandedView, View.SCALE_Y, startScale, 1f));
		set.setDuration(500);
		set.setInterpolator(new DecelerateInterpolator());
		set.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				zoomAnimator = null;
			}
			@Override
			public void onAnimationCancel(Animator animation) {
				zoomAnimator = null;
			}
		});
		set.start();
		zoomAnimator = set;
		final float startScaleFinal = startScale;
		expandedView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// A tap first cancels a zoom-in that is still running, so the two sets never drive
				// the view at the same time.
				if (zoomAnimator != null) {
					zoomAnimator.cancel();
				}
				AnimatorSet set = new AnimatorSet();
				// These animators have only end values, so they start from wherever the view is at
				// the moment of the tap.
				set.play(ObjectAnimator.ofFloat(expandedView, View.X, startBounds.left)).with(ObjectAnimator.ofFloat(expandedView, View.Y, startBounds.top)).with(ObjectAnimator.ofFloat(expandedView, View.SCALE_X, startScaleFinal)).with(ObjectAnimator.ofFloat(expandedView, View.SCALE_Y, startScaleFinal));
				set.setDuration(500);
				set.setInterpolator(new DecelerateInterpolator());
				set.addListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						thumbView.setAlpha(1f);
						expandedView.setVisibility(View.GONE);
						zoomAnimator = null;
						if (MainActivity.instance.dialog == null) {
							return;
						}
						FrameLayout gameLayout = MainActivity.instance.dialog.findViewById(R.id.game_layout);
						if (gameLayout != null) {
							gameLayout.setVisibility(View.VISIBLE);
						}
					}
					@Override
					public void onAnimationCancel(Animator animation) {
						thumbView.setAlpha(1f);
						expandedView.setVisibility(View.GONE);
						zoomAnimator = null;
					}
				});
				set.start();
				zoomAnimator = set;
			}
		});
	}

	/**
	 * Returns as soon as any slot still holds "?", so only a full answer is judged. The slots are
	 * joined, including the fixed " " slots, and compared with question.letters, so answers with
	 * several words keep their spaces.
	 */
	private void checkAnswer() {
		String word = "";
		for (int i = 0; i < answerLetters.size(); i++)
		{
			if (answerLetters.get(i).equals("?")) {
				return;
			}
			word += answerLetters.get(i);
		}
		if (word.equals(question.letters)) {
			onWin();
		} else {
			onWrongGuess(word);
		}
	}

	/**
	 * Creates tile views on the first call, when letterViews is null, and otherwise repositions
	 * the existing ones. Cells are placed row by row from gridTop; pool cells get their index as
	 * id and a red background, answer cells get 1000 plus their slot and green. isLandscape is not
	 * read.
	 */
	private void buildGrid(boolean isLandscape) {
		if (MainActivity.instance.dialog == null) {
			return;
		}
		FrameLayout layout = MainActivity.instance.dialog.findViewById(R.id.game_layout);
		if (layout == null) {
			return;
		}
		// Sets MainActivity.mode to 5 while the game grid is up; showGameScreen sets it to 7.
		MainActivity.mode = 5;
		int textWidth = gridWidth / columns - gap;
		int textHeight = gridHeight / rows - gap;
		boolean refresh = (letterViews != null);
		if (!refresh) {
			letterViews = new ArrayList <AutoFitTextView> ();
		}
		int i, row = 0, col = 0;
		int i2 = 0;
		// Always lays out columns*4 cells, whatever rows is. For example, 7 portrait columns give
		// 28 cells, the first 14 pool and the other 14 answer; 10 landscape columns give 40.
		for (i = 0; i < columns * 4; i++) {
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(cellWidth, cellHeight);
			// Each cell is offset by whole cell-plus-gap steps; for example column 2 starts at
			// 2*(cellWidth+gap).
			lp.leftMargin = 0 + col * (cellWidth + gap);
			lp.topMargin = gridTop + row * (cellHeight + gap);
			AutoFitTextView button;
			if (refresh) {
				if (i2 < 0 || i2 >= letterViews.size()) {
					continue;
				}
				button = letterViews.get(i2);
				button.setLayoutParams(lp);
				button.setVisibility(View.VISIBLE);
			} else {
				button = new AutoFitTextView(MainActivity.instance);
				letterViews.add(button);
				button.setPadding(0, 0, 0, 0);

				button.setOnClickListener(MainActivity.instance);
				if (i < firstRowSize) {
					button.setId(i);
					button.setTextColor(Color.parseColor("white"));
					button.setBackgroundColor(Color.parseColor("red"));
				} else {
					button.setId(i + 1000 - firstRowSize);
					button.setTextColor(Color.parseColor("white"));
					button.setBackgroundColor(Color.rgb(0x00, 0xc0, 0x00));
				}
				layout.addView(button, lp);
			}

			// The index is only placeholder text; refreshLetters writes the letters when a round
			// starts.
			button.setText(String.valueOf(i2));
			button.setContentDescription(String.valueOf(i2));
			button.setMinimumWidth(textWidth);
			button.setMinimumHeight(textHeight);
			col++;
			if (col >= columns) {
				row++;
				col = 0;
			}
			i2++;
		}
		// If the existing view list is longer than the cells placed, the extra views are made
		// invisible.
		if (refresh) {
			while (i2 < letterViews.size()) {
				AutoFitTextView button = letterViews.get(i2);
				button.setVisibility(View.INVISIBLE);
				i2++;
			}
		}
		// The ad is positioned after the grid, once the dialog's views exist.
		positionAd();
	}

	/**
	 * Adds a square mute toggle at (x, y); its icon asset follows the muted state and is reloaded
	 * after each toggle.
	 */
	private void addSoundButton(FrameLayout parent, int x, int y, int cellSize) {
		final ImageButton sound = new ImageButton(MainActivity.instance);
		sound.setId(R.id.buttonSound);
		sound.setContentDescription(MainActivity.instance.getResources().getString(R.string.sound));
		FrameLayout.LayoutParams soundButtonLp = new FrameLayout.LayoutParams(cellSize, cellSize);
		soundButtonLp.leftMargin = x;
		soundButtonLp.topMargin = y;
		parent.addView(sound, soundButtonLp);
		String asset = MainActivity.instance.isMuted() ? "sound-off-flat.png" : "sound-on-flat.png";
		sound.setBackgroundDrawable(loadIconDrawable(asset, cellSize));
		sound.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				MainActivity.instance.setMuted(!MainActivity.instance.isMuted());
				String soundButtonActive = MainActivity.instance.isMuted() ? "sound-off-flat.png" : "sound-on-flat.png";
				sound.setBackgroundDrawable(loadIconDrawable(soundButtonActive, cellSize));
			}
		});
	}

	/**
	 * Puts the thumbnail view inside the game layout at top offset y, boardSize wide and
	 * imageHeight tall. The hidden zoom view goes into the outer layout at full size, so it stays
	 * visible while game_layout is hidden during a zoom.
	 */
	private void addImageViews(FrameLayout layout, int imageHeight, int y, FrameLayout fullLayout, int boardSize) {
		// Question image.
		ImageView imageView = new ImageView(MainActivity.instance);
		imageView.setId(R.id.imagequess);
		imageView.setContentDescription("Image guess");
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		FrameLayout.LayoutParams lpImage = new FrameLayout.LayoutParams(boardSize, imageHeight);
		lpImage.leftMargin = 0;
		lpImage.topMargin = y;
		layout.addView(imageView, lpImage);

		// Image to zoom in.
		ImageView expandedImages = new ImageView(MainActivity.instance);

		expandedImages.setId(R.id.expanded_image);
		expandedImages.setContentDescription("Zoom");
		expandedImages.setVisibility(View.INVISIBLE);
		FrameLayout.LayoutParams lpZoom = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		lpZoom.leftMargin = 0;
		lpZoom.topMargin = 0;
		fullLayout.addView(expandedImages, lpZoom);
	}

	/**
	 * With skip false, clears the round lists and asks nextPuzzle up to 50 times for an answer of
	 * at least three pieces; with skip true the loop does not run and the current question is
	 * reused. Afterwards it resets hints, rebuilds the pool, and shows the definition, category
	 * and coins before drawing the tiles.
	 */
	private void startRound(boolean skip)
	{
		if (!skip) {
			availableLetters = new ArrayList <String> ();
			answerLetters = new ArrayList <String> ();
			answerChars = null;
		}

		final int RETRIES = 50;
		for (int retry = 1; retry <= RETRIES && !skip; retry++) {
			question = MainActivity.game.nextPuzzle(skip);
			// When no puzzle is left, it returns to the home screen instead of starting a round.
			if (question == null) {
				showGameScreen();
				return;
			}
			// Syllables need special splitting.
			if (MainActivity.instance.pendingAction == 2) {
				// splitWord fills the 100-slot arrays and returns the piece count, and answerChars
				// keeps the first split entries. For example, a two-syllable word gives length 2,
				// below MIN_LETTERS_PER_QUESTION, so another puzzle is drawn.
				String [] all = new String [100];
				String [] matches = new String [100];
				int split = MainActivity.game.splitWord(question.letters, all, matches);
				answerChars = new String [split == 0 ? 1 : split];
				System.arraycopy(all, 0, answerChars, 0, split);
			} else {
				splitAnswerIntoLetters();
			}
			// After 50 puzzles that are all too short, the last one is used anyway.
			if (answerChars.length >= MIN_LETTERS_PER_QUESTION) {
				break;
			}
		}

		hintCount = 0;
		buildShuffledLetters();
		showDefinition(MainActivity.game.hasPhoto());
		updateCategoryView();
		AutoFitTextView coins = MainActivity.instance.dialog.findViewById(R.id.coins);
		updateCoinsLabel(coins);
		refreshLetters();
		// Tapping the coin label spends a hint; the listener is set again at each round.
		coins.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				MainActivity.controller.useHint();
			}
		});
	}

	/**
	 * Move the letter at answer position index back to the pool, leaving '?' in its place.
	 * Called when the user clicks the field.
	 */
	private void moveToPool(int index) {
		// Do not move back letters locked in by hints.
		if (index < hintCount) {
			return;
		}
		String letter = answerLetters.get(index);
		if (letter.equals("?")) {
			return;
		}
		// The letter goes to the end of the pool and its slot becomes "?", so the other answer
		// slots keep their positions.
		availableLetters.add(letter);
		answerLetters.remove(index);
		answerLetters.add(index, "?");
		refreshLetters();
	}

	/**
	 * Move a letter, from a position in the pool, to the first available '?' answer position.
	 * Called when the user clicks the field.
	 */
	private void moveToAnswer(int index)
	{
		String letter = availableLetters.get(index);
		// Nothing moves when the answer has no "?" slot left.
		if (letter.equals("?")) {
			return;
		}
		int i;
		for (i = 0; i < answerLetters.size(); i++)
		{
			if (answerLetters.get(i).equals("?")) {
				// Move letter from the pool to this answer.
				answerLetters.set(i, letter);
				availableLetters.remove(index);
				// Move letters (up to where they used to be) "backwards" in the pool.
				while (index < firstRowSize) {
					AutoFitTextView v = letterViews.get(index);
					if (index < availableLetters.size()) {
						v.setText(availableLetters.get(index));
						v.setContentDescription(availableLetters.get(index));
						if (availableLetters.get(index).equals("?")) {
							v.setVisibility(View.INVISIBLE);
						} else {
							v.setVisibility(View.VISIBLE);
						}
					} else {
						v.setText("?");
						v.setVisibility(View.INVISIBLE);
					}
					v.invalidate();
					index++;
				}
				// The answer tile shown is the view at firstRowSize + i, matching the slot just
				// filled.
				AutoFitTextView v = letterViews.get(firstRowSize + i);
				v.setText(letter);
				v.invalidate();
				break;
			}
		}
	}

	/**
	 * Reveal the next letter of the answer, at the cost of one coin.
	 */

	private void useHint() {
		// With no coins, no hint is given and nothing is charged.
		if (MainActivity.instance.getCoins() == 0) {
			return;
		}
		hintCount++;
		MainActivity.instance.addCoins(-1);
		AutoFitTextView coins = MainActivity.instance.dialog.findViewById(R.id.coins);
		updateCoinsLabel(coins);
		// Every hinted position from 0 to hintCount-1 is applied again on each call, so each
		// hinted slot ends up holding answerChars[i]. The piece comes from the pool, from a later
		// answer slot, or from a swap; the loop stops at the end of the answer when hintCount
		// exceeds it.
		for (int i = 0; i < hintCount; i++) {
			if (i >= answerLetters.size()) {
				break;
			}
			String letter = answerChars[i];
			if (answerLetters.get(i).equals("?")) {
				// Remove letter from pool.
				boolean removed = false;
				for (int j = 0; j < availableLetters.size(); j++) {
					if (availableLetters.get(j).equals(letter)) {
						availableLetters.remove(j);
						removed = true;
						break;
					}
				}
				// A letter already put in a later answer slot leaves that slot instead.
				for (int j = i + 1; j < answerLetters.size() && !removed; j++) {
					if (answerLetters.get(j).equals(letter)) {
						answerLetters.set(j, "?");
						removed = true;
					}
				}
				// When the piece is found nowhere, the slot stays "?".
				if (!removed) {
					continue;
				}
			} else if (!answerLetters.get(i).equals(letter)) {
				// Put letter in place and asimilate old one.
				boolean found = false;
				// The correct piece is searched for from slot i onward, and the two slots swap.
				// For example, answer [B,A,?] with hint A at slot 0 becomes [A,B,?].
				for (int j = i; j < answerLetters.size(); j++) {
					if (answerLetters.get(j).equals(letter)) {
						answerLetters.remove(j);
						answerLetters.add(j, answerLetters.get(i));
						answerLetters.remove(i);
						answerLetters.add(i, letter);
						found = true;
						break;
					}
				}
				if (!found) {
					boolean swapped = false;
					// Otherwise the pool's copy is swapped with the wrong slot letter, which goes
					// back to the pool at that same index.
					for (int j = 0; j < availableLetters.size(); j++) {
						if (availableLetters.get(j).equals(letter)) {
							availableLetters.remove(j);
							availableLetters.add(j, answerLetters.get(i));
							swapped = true;
							break;
						}
					}
					if (!swapped) {
						continue;
					}
				} else {
					continue;
				}
			}
			// Reached only after the piece was taken from the pool or a later slot, or swapped
			// with the pool.
			answerLetters.remove(i);
			answerLetters.add(i, letter);
		}
		refreshLetters();
		// A hint can complete the answer, so the answer is judged here too.
		checkAnswer();
	}

	/**
	 * Play one of the given sounds at random.
	 */
	private void playRandomSound(int [] sounds)
	{
		if (MainActivity.instance.isMuted()) {
			return;
		}
		Random random = new Random();
		// A one-element array skips the random draw.
		int sound = sounds.length == 1? sounds[0] : sounds[random.nextInt(sounds.length)];
		// The previous player is released before a new one replaces it, so clips do not overlap.
		if (player != null) {
			player.release();
		}
		player = MediaPlayer.create(MainActivity.instance, sound);
		float volume = 1.0f;
		AudioManager audioManager = (AudioManager) MainActivity.instance.getSystemService(Context.AUDIO_SERVICE);
		if (audioManager != null) {
			// Playback volume is the notification stream's level as a fraction of its maximum; for
			// example level 5 of 7 gives about 0.71.
			volume = (float) audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION) / audioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION);
		}
		player.setVolume(volume, volume);
		player.start();
	}

	/**
	 * Moves the answer pieces into the pool in ascending String order, taking the smallest
	 * remaining piece on each pass, and adds one "?" slot per non-space piece. A space in
	 * answerChars at the current slot count adds a fixed " " slot. For example, pieces [A,B," ",C]
	 * sort to " ",A,B,C; this gives the pool [A,B,C] and the slots [?,?," ",?].
	 */
	private void buildShuffledLetters()
	{
		availableLetters.clear();
		answerLetters.clear();
		ArrayList <String> temp = new ArrayList <String> ();
		for (int i = 0; i < answerChars.length; i++)
		{
			temp.add(answerChars[i]);
		}
		while (temp.size() != 0) {
			int idx = 0;
			for (int i = 1; i < temp.size(); i++) {
				// compareTo orders by UTF-16 code units, so a space sorts before letters and upper
				// case before lower case.
				if (temp.get(i).compareTo(temp.get(idx)) < 0) {
					idx = i;
				}
			}

			int i = answerLetters.size();
			if (answerChars[i].equals(" ")) {
				answerLetters.add(" ");
			}
			String from = temp.get(idx);
			if (!from.equals(" ")) {
				answerLetters.add("?");
				availableLetters.add(from);
			}
			temp.remove(idx);
		}
	}

	private void updateCoinsLabel(AutoFitTextView coins) {
		// Shows the coin count followed by " ?".
		coins.setText(String.valueOf(MainActivity.instance.getCoins()) + " ?");
	}

	/**
	 * Adds the syllable-mode button in the right column of the home screen's top row, with its
	 * label two text lines tall underneath; a tap calls startGameAlt.
	 */
	private void addPlayButton(FrameLayout fullLayout, int boardSize, int xoff, int yoff, int textHeight2) {
		ImageButton imageButton = new ImageButton(MainActivity.instance);
		imageButton.setId(R.id.buttonPlay2);
		imageButton.setBackgroundResource(R.drawable.play_syllable);
		imageButton.setContentDescription(MainActivity.instance.getResources().getString(R.string.select_syllables));
		imageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				MainActivity.instance.startGameAlt(false);
			}
		});

		imageButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(boardSize, boardSize);
		lp.leftMargin = xoff * 2 + boardSize;
		lp.topMargin = yoff;
		fullLayout.addView(imageButton, lp);
		BigTextView tv = new BigTextView(MainActivity.instance);
		tv.setText(MainActivity.instance.getResources().getString(R.string.select_syllables));
		tv.setHorizontalCenter(true);
		tv.setTextSize(textHeight2);
		lp = new FrameLayout.LayoutParams(boardSize, 2 * textHeight2);
		lp.leftMargin = xoff * 2 + boardSize;
		lp.topMargin = yoff + boardSize;
		fullLayout.addView(tv, lp);
	}

	/**
	 * Makes one string per UTF-16 unit of the answer; for example "cat" gives ["c","a","t"]. When
	 * letters is null, answerChars is left as it is.
	 */
	private void splitAnswerIntoLetters()
	{
		if (question.letters == null) {
			return;
		}
		answerChars = new String [question.letters.length() == 0? 1 : question.letters.length()];
		for (int i = 0; i < question.letters.length(); i++) {
			answerChars[i] = question.letters.substring(i, i + 1);
		}
	}

	/**
	 * Builds the game's header: the category, then " - " and the sub label when present. Next
	 * comes a level name, only for levels 1 to 3, since other levels add nothing. Last comes the
	 * progress text, for example "C - S (L) (P)".
	 */
	private void updateCategoryView() {
		BigTextView categoryView = MainActivity.instance.dialog.findViewById(R.id.category);
		String categoryText = MainActivity.game.getCategoryTitle();
		String subCategoryLabel = MainActivity.game.getSelectedSubLabel();
		if (!subCategoryLabel.isEmpty()) {
			categoryText += " - " + subCategoryLabel;
		}
		int levelLabel = 0;
		switch (MainActivity.game.getLevel()) {
			case 1:
				levelLabel = R.string.level_1;
				break;
			case 2:
				levelLabel = R.string.level_2;
				break;
			case 3:
				levelLabel = R.string.level_3;
				break;
		}
		if (levelLabel != 0) {
			categoryText += " (" + MainActivity.instance.getResources().getString(levelLabel) + ")";
		}
		categoryText += " (" + MainActivity.game.getProgressText() + ")";
		categoryView.setText(categoryText);
	}

	/**
	 * Opens a new fullscreen dialog. Resetting letterViews and adView makes the next grid build
	 * create new tiles and treats the banner as absent until addAdView runs.
	 */
	void showGameDialog() {
		MainActivity.instance.dialog = new FullscreenDialog(MainActivity.instance, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		letterViews = null;
		adView = null;
		MainActivity.instance.dialog.show();
	}

	/**
	 * Builds the game screen inside the dialog's layout: a game_layout frame holding the category
	 * title, sound toggle, coin counter, definition text, optional image and the tile grid. Sizes
	 * come from the shorter screen side; for example, 1080x1920 portrait gives margin 6,
	 * boundSize4 3, leftSoundW 180 and gap 3.
	 */
	void layoutGame()
	{
		letterViews = null;
		int bx;
		final int NLETTERS = 7;
		Point size = MainActivity.getScreenSize();
		boolean hasPicture = MainActivity.game.isPhoto();

		// Layout is as follows:
		// Sound, imagequess, (Text|letter buttons).
		int boardSize = Math.min(size.x, size.y);
		int margin = boardSize / 160;
		int boundSize4 = margin / 2;
		// margin/2 is 0 when the shorter side is below 320 pixels, so it is raised to 1.
		if (boundSize4 == 0) {
			boundSize4 = 1;
		}
		int verticalMargin = margin * 2;
		int bSize = size.y - verticalMargin;
		// Leave room for the ad.
		if (adView != null) {
			int verticalOffset = adView.getHeight();
			// Height not known yet: use a default.
			if (verticalOffset == 0) {
				verticalOffset = (size.y / 10);
			}
			bSize -= verticalOffset + boundSize4;
		}
		int leftSoundW = boardSize / 6;
		int dispWidth = size.x;

		bx = leftSoundW + margin;
		// w is the width left for the title between the side areas; for example 1080 - 6 - 2*186 =
		// 702.
		int w = dispWidth - margin - 2 * bx;
		boolean isLandscape = size.x > size.y;
		int horizontalMargin = boardSize / 300;
		gap = horizontalMargin;
		gridWidth = dispWidth - margin;
		// Landscape uses 10 columns by 2 rows, with 10 pool tiles, or 20 without a picture;
		// portrait uses 7 columns by 4 rows with 14 pool tiles.
		if (isLandscape) {
			columns = 10;
			rows = 2;
			firstRowSize = 10;
			if (!hasPicture) {
				firstRowSize *= 2;
			}
		} else {
			columns = NLETTERS;
			rows = 4;
			firstRowSize = 2 * columns;
		}
		int imageRight = 0;
		if (hasPicture) {
			imageRight = dispWidth - margin;
		}

		double availableHeight = bSize;
		// The grid takes 50% of the usable height in landscape and 40% in portrait.
		double space = isLandscape ? 0.50 : 0.40;
		availableHeight = availableHeight * space;
		gridHeight = (int) availableHeight;
		cellWidth = (int) ((gridWidth + 0f) / columns - horizontalMargin);
		cellHeight = gridHeight / rows - horizontalMargin;
		// Cells are kept no taller than they are wide. For example, with 1080x1920 and no banner:
		// gridWidth 1074 gives cellWidth 150; 40% of 1908 gives 763, hence cellHeight 187, clipped
		// to 150; gridHeight then becomes 4*153 = 612.
		if (cellHeight > cellWidth) {
			cellHeight = cellWidth;
		}
		// Ensure adequate (padded) vertical grid.
		gridHeight = rows * (cellHeight + horizontalMargin);

		// The category and definition views are created only when no category view exists in the
		// dialog yet.
		boolean createValues = (MainActivity.instance.dialog.findViewById(R.id.category) == null);

		// The font size is a thirtieth of the usable height, for example 63 for 1908; in landscape
		// it is scaled by w over that height.
		int fsize = bSize / 3 / 10;
		int lines = hasPicture ? 2 : (isLandscape ? 2 : 3);

		if (isLandscape) {
			fsize = (int) (fsize * (w + 0.0f) / bSize);
		}

		FrameLayout layout = MainActivity.instance.dialog.findViewById(R.id.layout);
		FrameLayout gameLayout = new FrameLayout(MainActivity.instance);
		gameLayout.setId(R.id.game_layout);
		FrameLayout.LayoutParams lp1 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);

		lp1.leftMargin = margin;
		lp1.topMargin = margin;
		layout.addView(gameLayout, lp1);

		int y = 0;

		// The sound button is two text lines tall plus padding; for example fsize 63 gives
		// textHeight1 88 and cellSize 182.
		int textHeight1 = (int) (fsize * 1.4f);
		int cellSize = 2 * textHeight1 + 2 * boundSize4;
		if (createValues) {
			BigTextView category = new BigTextView(MainActivity.instance);
			category.setId(R.id.category);
			category.setBold();
			category.setTextSize(fsize);
			category.centerVertically();
			lp1 = new FrameLayout.LayoutParams(w, fsize);
			lp1.leftMargin = 0;
			lp1.topMargin = 0;
			gameLayout.addView(category, lp1);
		}
		addSoundButton(gameLayout, w + boundSize4, y, cellSize);

		y += fsize + boundSize4;

		int defWidth = w - margin;
		// Without a picture the definition starts at bx and spans nearly the full width; with a
		// picture it sits right below the title.
		int gameTop = bx;
		if (!hasPicture) {
			defWidth = size.x - verticalMargin;
		} else {
			gameTop = y;
		}

		int defHeight = lines * (textHeight1 + boundSize4);

		if (createValues) {
			BigTextView definition = new BigTextView(MainActivity.instance);
			definition.setId(R.id.definition);
			definition.centerVertically();
			definition.setTextSize(fsize);
			lp1 = new FrameLayout.LayoutParams(defWidth, defHeight);
			lp1.leftMargin = 0;
			lp1.topMargin = gameTop;
			gameLayout.addView(definition, lp1);
		}

		y = gameTop + defHeight + boundSize4;

		if (MainActivity.instance.dialog.findViewById(R.id.coins) == null) {
			AutoFitTextView coins = new AutoFitTextView(MainActivity.instance);
			coins.setText("?");
			coins.setId(R.id.coins);
			coins.setMinimumWidth(leftSoundW);
			coins.setMinimumHeight(leftSoundW);
			coins.setContentDescription("Coins");
			lp1 = new FrameLayout.LayoutParams(leftSoundW, leftSoundW);
			// The coin counter is a leftSoundW square placed to the right of the title area.
			lp1.leftMargin = w + leftSoundW + margin;
			lp1.topMargin = 0;
			gameLayout.addView(coins, lp1);
		}

		// The grid's bottom edge sits boundSize4 above the usable height; for example 1908 - 612 -
		// 3 gives 1293.
		gridTop = bSize - gridHeight - boundSize4;
		int topMargin = y;
		if (imageRight > 0) {
			// The image is as tall as imageRight; if its bottom would go past the grid top, it is
			// shortened by the overlap.
			int bottomMargin = gridTop - (topMargin + imageRight + margin);
			if (bottomMargin < 0) {
				// Shrink the image to fit above the grid.
				imageRight += bottomMargin;
			}
		}

		if (!hasPicture) {
			// Without a picture the grid moves up to sit right under the definition.
			gridTop = topMargin + margin;
		} else {
			addImageViews(gameLayout, imageRight, topMargin, layout, gridWidth);
		}

		buildGrid(isLandscape);
	}

	/**
	 * Seven fixed colours for indices 0 to 6 in rainbow order; any other index gives black.
	 */
	int getRainbowColor(int idx) {

		switch (idx)
		{
			case 0:
				return Color.rgb(0xAF, 0, 0);
			case 1:
				return Color.rgb(0xF0, 0x7F, 0);
			case 2:
				return Color.rgb(0xFF, 0xFF, 0);
			case 3:
				return Color.rgb(0x00, 0xFF, 0x00);
			case 4:
				return Color.rgb(0x00, 0x00, 0xFF);
			case 5:
				return Color.rgb(0x4B, 0x00, 0x82);
			case 6:
				return Color.rgb(0x94, 0x00, 0xD3);
		}
		return Color.rgb(0x00, 0x00, 0x00);
	}

	/**
	 * Types 2, 3 and 4 give blue, magenta and yellow; any other type gives white.
	 */
	int getAccentColor(int type) {
		if (type == 2) {
			return Color.rgb(0x00, 0x00, 0xFF);
		}
		if (type == 3) {
			return Color.rgb(0xFF, 0x00, 0xFF);
		}
  	    if (type == 4) {
			return Color.rgb(0xFF, 0xFF, 0x00);
		}
		return Color.rgb(0xFF, 0xFF, 0xFF);
	}

	void onLetterClicked(int id) {
		// Pool ids are below 1000; answer ids start at 1000.
		if (id < 1000) {
			// Only pool clicks judge the answer, since moving a letter back to the pool cannot
			// complete it.
			moveToAnswer(id);
			checkAnswer();
		} else {
			moveToPool(id - 1000);
		}
	}

	/**
	 * Asks whether to reset progress after the puzzles run out. YES resets and restarts with
	 * startGameAlt when pendingAction is 2, as in startRound's syllable split, or with startGame
	 * otherwise; NO goes back to the home menu.
	 */
	void confirmEndOfQuestions()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.instance);
		builder.setTitle(MainActivity.instance.getResources().getString(R.string.confirm));
		builder.setMessage(MainActivity.instance.getResources().getString(R.string.endofquestions));
		builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				MainActivity.game.resetProgress();
				try {
					// startRound has gone home by now, so the round starts again from there.
					if (MainActivity.instance.pendingAction == 2) {
						MainActivity.instance.startGameAlt(false);
					} else {
						MainActivity.instance.startGame(false);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				showGameScreen();
			}
		});

		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Does nothing in a test-lab run, leaving adView null. Otherwise it adds a smart banner in a
	 * bottom-gravity LinearLayout over the dialog's content; the ad itself is loaded later by
	 * positionAd, so the dialog must already exist.
	 */
	void addAdView() {
		if (MainActivity.instance.isTestLab()) {
			return;
		}
		adView = new com.google.android.gms.ads.AdView(MainActivity.instance);
		adView.setAdSize(com.google.android.gms.ads.AdSize.SMART_BANNER);
		adView.buildLayer();
		LinearLayout layout = new LinearLayout(MainActivity.instance);

		layout.setId(R.id.adView);
		layout.setGravity(Gravity.BOTTOM);
		layout.addView(adView);
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		MainActivity.instance.dialog.addContentView(layout, lp);
	}

	/**
	 * Dismisses any game dialog and builds the home menu in the activity: a title, then play,
	 * category and language buttons, plus the syllable button when supported, in two columns and
	 * two rows.
	 */
	void showGameScreen() {
		if (MainActivity.instance.dialog != null) {
			MainActivity.instance.dialog.dismiss();
			MainActivity.instance.dialog = null;
		}
		MainActivity.instance.setContentView(R.layout.game);
		MainActivity.mode = 7;
		FrameLayout layout = MainActivity.instance.findViewById(R.id.layout);

		Point size = MainActivity.getScreenSize();
		int dispWidth = size.x;
		// The action bar height is subtracted, so the vertical spacing uses only the visible area.
		int dispHeight = size.y - MainActivity.getActionBarHeight();
		boolean isLandscape = dispWidth > dispHeight;
		int s = MainActivity.getBoardSize();

		// Button size: a third of the board size.
		int bh = s / 3;
		if (isLandscape) {
			// The compound assignment truncates back to an int; for example 300 becomes 240.
			bh *= 0.8;
		}
		int bw = bh;
		FrameLayout.LayoutParams lp;

		boolean syllablesPresent = supportsSyllables();
		// The free space is split into three equal gaps around two buttons; for example width 1080
		// with bh 300 gives xyoff 160, so the columns start at 160 and 620.
		int xyoff = (dispWidth - 2 * bh) / 3;
		int yoff = (dispHeight - 2 * bh) / 3;

		int textHeight = 0;
		if (size.x > size.y)
		{
			textHeight = size.y / 20;
		} else
		{
			textHeight = size.x / 20;
		}
		// Big wide title, on top of buttons.

		BigTextView title = new BigTextView(MainActivity.instance);
		title.setHorizontalCenter(true);
		title.setTextSize(textHeight);
		title.setId(R.id.category);
		lp = new FrameLayout.LayoutParams(dispWidth, 2 * textHeight);
		lp.leftMargin = 0;
		// The title sits a quarter of the way into the space above the first button row, less the
		// text height.
		lp.topMargin = (yoff - textHeight) / 2 / 2;
		layout.addView(title, lp);
		title.setText(buildCategoryTitle());

		ImageButton button = new ImageButton(MainActivity.instance);
		button.setBackgroundResource(R.drawable.category);
		button.setId(R.id.category);
		button.setContentDescription(MainActivity.instance.getResources().getString(R.string.select_category));
		button.setScaleType(ImageView.ScaleType.FIT_CENTER);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				try {
					MainActivity.instance.showCategories();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		lp = new FrameLayout.LayoutParams(bw, bh);
		lp.leftMargin = xyoff * 2 + bw;
		lp.topMargin = yoff * 2 + bh;
		layout.addView(button, lp);

		button = new ImageButton(MainActivity.instance);
		button.setId(R.id.button_play1);
		button.setBackgroundResource(R.drawable.play);
		button.setContentDescription(MainActivity.instance.getResources().getString(R.string.select_play));
		button.setScaleType(ImageView.ScaleType.FIT_CENTER);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				MainActivity.instance.startGame(false);
			}
		});

		lp = new FrameLayout.LayoutParams(bw, bh);
		lp.leftMargin = xyoff;
		lp.topMargin = yoff;
		layout.addView(button, lp);
		//
		// Label for the play button.
		//
		int textHeight2 = textHeight * 9 / 10;
		BigTextView tv = new BigTextView(MainActivity.instance);
		tv.setTextSize(textHeight2);
		tv.setText(MainActivity.instance.getResources().getString(R.string.select_play));
		tv.setHorizontalCenter(true);
		// The label is one and a half buttons wide and shifted left by a quarter button, so it is
		// centred under the play button.
		lp = new FrameLayout.LayoutParams(bw * 3 / 2, textHeight2);
		lp.leftMargin = xyoff - bw / 4;
		lp.topMargin = yoff + bh;
		layout.addView(tv, lp);

		button = new ImageButton(MainActivity.instance);
		button.setId(R.id.button_languages);
		button.setContentDescription(MainActivity.instance.getResources().getString(R.string.selectlanguage));
		// Set language icon.
		Bitmap b = MainActivity.languageManager.loadFlagBitmap(MainActivity.languageManager.getSelectedCodeOrEmpty());
		button.setScaleType(ImageView.ScaleType.FIT_CENTER);
		if (b != null) {
			// The flag is scaled to the button's width, keeping its aspect ratio.
			Bitmap b2 = Bitmap.createScaledBitmap(b, bw, (int) (bw * (b.getHeight() + 0.0f) / b.getWidth()), false);
			button.setImageBitmap(b2);
			button.setBackgroundColor(Color.TRANSPARENT);
		}
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				MainActivity.instance.showLanguages();
			}
		});
		lp = new FrameLayout.LayoutParams(bw, bw);
		lp.leftMargin = xyoff;
		lp.topMargin = yoff * 2 + bh;
		layout.addView(button, lp);

		if (syllablesPresent) {
			addPlayButton(layout, bh, xyoff, yoff, textHeight2);
		}
	}

	/**
	 * Reloads the game's used-word list, then starts a round; any exception from the round is
	 * printed and swallowed.
	 */
	void restartRound(boolean skip) {
		MainActivity.game.loadUsedWords();
		try {
			startRound(skip);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
