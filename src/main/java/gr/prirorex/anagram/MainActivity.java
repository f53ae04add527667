/*
 * Runs the anagram game's single screen. The static mode field switches it between the language
 * list, category list, sub-category list and play, and the game state lives in static fields so it
 * survives activity recreation. onCreate sets up the shared objects, ad consent, launch counters
 * and coin rewards, and reads the saved choices. It then shows the game screen, or, when the
 * activity is recreated, reopens the screen named by mode. The selection methods update the game
 * or the language manager, save the choice with savePreferences and go back to the game screen.
 * Settings, coins and counters all live in the private shared preferences file named default.
 */
package gr.prirorex.anagram;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class MainActivity extends AppCompatActivity implements View.OnClickListener 
{
  /**
   * The current activity; static helpers read the theme, resources and content resolver through
   * it, so it must be set before they run.
   */
  static MainActivity instance;
  static GameController controller; 
  static LanguageManager languageManager;
  static AnagramGame game;  
  static BackgroundThread backgroundThread;
  /**
   * Set once the consent status is known or the consent form closes; nothing here clears it.
   */
  static boolean consentGiven;
  
  private long coins=0;
  
  /**
   * Screen state: 1 language list, 2 category list, 3 sub-category list, 5 play; onBackPressed,
   * onClick and routeByMode all branch on it.
   */
  static int mode;
  
  private ConsentForm consentForm = null;
  
  FullscreenDialog dialog=null;
  /**
   * 1 when startGame ran last, 2 for startGameAlt; after recreation, routeByMode uses it to
   * restart the same kind of round.
   */
  int pendingAction=0;
  
  private boolean muted=false;
  /**
   * savedSub and savedIndex hold the selection captured by showCategories, so that going back
   * from the category list can restore it.
   */
  private String savedSub;
  private int savedIndex;
  
  private static Point screenSize; 
  
  /**
   * Opens the store page, then clears pref_app_rate so that maybeShowRateDialog never asks again.
   */
  private void rateApp()
  {
    Intent intent = new Intent(Intent.ACTION_VIEW);
    intent.setData(Uri.parse("market://details?id="+getApplicationContext().getPackageName()));
	startActivity(intent);
	
	Context context=getApplicationContext();	              
	SharedPreferences sharedPref = context.getSharedPreferences("default",Context.MODE_PRIVATE);
	SharedPreferences.Editor editor = sharedPref.edit();
	editor.putBoolean("pref_app_rate",false);
	editor.apply();     	
  }
  
  /**
   * Asks for the current consent status. When the status checked against ConsentStatus.UNKNOWN
   * matches, the consent form is shown; any other status marks consent as given. A failed update
   * leaves consentGiven unchanged.
   */
  private void requestConsent()
  {   
    ConsentInformation consentInformation = ConsentInformation.getInstance(this);
    consentInformation.requestConsentInfoUpdate(new String[] {
        "pub-0000000000000000"
    }, new ConsentInfoUpdateListener() 
    {
        @Override
        public void onConsentInfoUpdated(final ConsentStatus consentStatus)
        {
          if( consentInformation.getConsentStatus()==ConsentStatus.UNKNOWN )
          {
    	    showConsentForm();
          }
          else
          {
            consentGiven=true;
          }
        }

        @Override
        public void onFailedToUpdateConsentInfo(final String errorDescription) 
        {
        }
    });    
  }
  
  private void showConsentForm()
  {
	URL url=null;  
    try 
    {
      url = new URL("https://policies.google.com/technologies/partner-sites");
    } 
    catch (MalformedURLException e) 
    {
      e.printStackTrace();
    }
    ConsentForm.Builder builder=new ConsentForm.Builder(MainActivity.this, url);
    builder.withListener(new ConsentFormListener() 
    {
      @Override
      public void onConsentFormClosed(final ConsentStatus consentStatus, final Boolean userPrefersAdFree) 
      {
    	consentGiven=true;   	  
      }

      @Override
      public void onConsentFormError(final String errorDescription) 
      {
      }

      @Override
      public void onConsentFormLoaded() 
      {
        consentForm.show();
      }

      @Override
      public void onConsentFormOpened() 
      {
      }
    });
    builder.withPersonalizedAdsOption();
    builder.withNonPersonalizedAdsOption();
    consentForm=builder.build();
    consentForm.load();
  }
  
  private void shareApp()
  {
    Context context=getApplicationContext();
    String appName = context.getString(R.string.app_name);                    
    Intent shareIntent = new Intent(Intent.ACTION_SEND);                  
    shareIntent.setType("text/plain");                  
    shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);                      
    shareIntent.putExtra(Intent.EXTRA_SUBJECT, appName);
    shareIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=gr.prirorex.anagram");
    Intent chooserIntent = Intent.createChooser(shareIntent, context.getString(R.string.open_with));
    chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    startActivity(chooserIntent); 
  }
  
  /**
   * Rebuilds the language list, then restores the saved language (or the one matching the device
   * locale when none is saved), then the category, subcategory and level. It reads through
   * instance, so onCreate sets instance first. Any exception is printed and stops the restore
   * partway, leaving the later selections as they were.
   */
  private 
  void loadPreferences()
  {
    int index;
    int level;
    String category;
    String subCategory;
    
	languageManager=new LanguageManager();

	try
	{
	  languageManager.populateLanguages();
	
	  Context  context=instance.getApplicationContext();
	  SharedPreferences sharedPref = context.getSharedPreferences("default",Context.MODE_PRIVATE);

	  String language = sharedPref.getString("language","");
	
	  if( language.isEmpty() )
	  {
	    index=MainActivity.languageManager.findLocaleIndex();		  
        language = MainActivity.languageManager.getCodeAt(index);
	  }
	  
	  category = sharedPref.getString("category","");
	  level = sharedPref.getInt("level",0);	
	  subCategory = sharedPref.getString("sub","");
	
	  muted = sharedPref.getBoolean("pref_mute",false);
	
	  MainActivity.languageManager.selectByCode(language);

	  game.setCategoryDir(languageManager.getCurrentCode());
	
	  // A language with no categories gives the saved category and level nothing to apply to.
	  if( game.loadCategories()==0 )
	    return;

	  game.selectCategoryByName(category);
	  game.selectSubCategoryByName(subCategory);  
	  game.setLevel(level);
	}
	catch( IOException e )
	{
	  e.printStackTrace();
	}	
	catch( Exception e )
	{
	  e.printStackTrace();
	}
	
  }
  
  /**
   * Reopens the screen named by mode after recreation; mode 5 restarts the kind of round that
   * pendingAction recorded, always passing true.
   */
  private void routeByMode()
  {
    switch (mode) 
    {
      case 1:
    	showLanguages();
    	break;
      case 2:
        try 
        {
          showCategories();
        } 
        catch (Exception e) 
        {
          e.printStackTrace();
        }
        break;
      case 3:
    	showSubCategories();
        break;
      case 5:
        controller.showGameScreen();
    	if( pendingAction==1 )
          startGame(true);
    	else
    	 startGameAlt(true);  
        break;
      default:
        controller.showGameScreen();
    	break;
    }
  
  }

  /**
   * Builds the rate prompt. Rating opens the store, and feedback opens the mail chooser; both
   * clear pref_app_rate. Ask-later only dismisses, so the prompt can appear again.
   */
  private AlertDialog buildRateDialog(String sTitle,String sMessage)
  {
    AlertDialog.Builder builder=new AlertDialog.Builder(this);
    builder.setPositiveButton(getString(R.string.dialog_app_rate),
    	new DialogInterface.OnClickListener() 
        {
          public void onClick(DialogInterface dialog, int which) 
          {        
        	rateApp();     
          }
        });            
        builder.setNegativeButton(getString(R.string.dialog_your_feedback),
          new DialogInterface.OnClickListener() 
          {
        	public void onClick(DialogInterface dialog, int which) 
            {
              sendFeedback(MainActivity.this);
              Context  context=getApplicationContext();	              
              SharedPreferences sharedPref = context.getSharedPreferences("default",Context.MODE_PRIVATE);
              SharedPreferences.Editor editor = sharedPref.edit();
              editor.putBoolean("pref_app_rate",false);
              editor.apply();
            }
          });
          builder.setNeutralButton(getString(R.string.dialog_ask_later),
            new DialogInterface.OnClickListener() 
            {
              public void onClick(DialogInterface dialog, int which) 
              {
        	    dialog.dismiss();
              }
            });
          // Setting Dialog Message
          builder.setMessage(sMessage);
          builder.setTitle(sTitle);
          return builder.create();
  }
  
  /**
   * Side of the largest square that fits below the action bar: on a 1080x1920 screen with a 168 px
   * bar, min(1080, 1752) gives 1080.
   */
  public static int getBoardSize()
  {
    Point size = getScreenSize();
    int actionBarHeight = getActionBarHeight();
    int height = size.y - actionBarHeight;
    return Math.min(size.x, height);
  }
  
  public static Point getScreenSize()
  {
	return screenSize;    	 
  }
  
  /**
   * Resolves actionBarSize from the theme; returns 0 when the attribute is absent.
   */
  static int getActionBarHeight()
  {
    int actionBarHeight = 0;
    TypedValue tv = new TypedValue();
    if (instance.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv,  true))
      actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data,instance.getResources().getDisplayMetrics());
    return actionBarHeight;
  } 
  /**
   * True only when the store package exists and its label is not "Market"; a missing package gives
   * false.
   */
  public static boolean isStoreInstalled(Context context)
  {
    PackageManager mPackageManager;
    mPackageManager = context.getPackageManager();
    try
    {
      PackageInfo packageInfo= mPackageManager.getPackageInfo("com.android.vending", PackageManager.GET_ACTIVITIES);
      String label = (String) packageInfo.applicationInfo.loadLabel(mPackageManager);

      return (label != null && !label.equals("Market"));
    }
    catch (PackageManager.NameNotFoundException e)
    {
    }
    return false;
  }
  
  /**
   * Opens an email chooser with the device and app version in the body; any failure is only
   * logged.
   */
  public static void sendFeedback(Context context)
  {
    Intent email = new Intent(Intent.ACTION_SEND);
    //Strings to Email TO, CC, Subject and Email Content
    String[] emailTo={"feedback@developer.example"};
	  
    email.putExtra(Intent.EXTRA_EMAIL, emailTo);
    email.putExtra(Intent.EXTRA_CC, "");
    try 
    {
       PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
       String appversion = pInfo.versionName;
        
       email.putExtra(Intent.EXTRA_SUBJECT, "Feedback for Your Android App");
       email.putExtra(Intent.EXTRA_TEXT,"\n\n----------------------------------\n Device OS: Android \n Device OS version: " +
                   Build.VERSION.RELEASE + "\n App Version: " + appversion + "\n Device Brand: " + Build.BRAND +
                   "\n Device Model: " + Build.MODEL + "\n Device Manufacturer: " + Build.MANUFACTURER);
       email.setType("message/rfc822");
       context.startActivity(Intent.createChooser(email, "Choose an Email client :"));
    } 
    catch (Exception e) 
    {
      Log.d("OpenFeedback", e.getMessage());
    }
  }
  
  /**
   * pref_launch_count is read before onCreate applies its increment, so the prompt appears on the
   * 10th, 20th and 30th launches, and so on, when the stored count is 9, 19, 29.
   */
  private void maybeShowRateDialog()
  {
    Context  context=getApplicationContext();
    SharedPreferences sharedPref = context.getSharedPreferences("default",Context.MODE_PRIVATE);
    boolean pref_app_rate=sharedPref.getBoolean("pref_app_rate",true);
    long pref_launch_count=sharedPref.getLong("pref_launch_count",0);
	    
	if( pref_app_rate && pref_launch_count % 10 == 9 )
	{
	  if( isStoreInstalled(this.getApplicationContext()) )
	  {
	    AlertDialog alert=buildRateDialog(getString(R.string.rate_app_title),getString(R.string.rate_app_message));
	        
	    alert.show();
	  }
	}
  }

  /**
   * True only when the system setting firebase.test.lab is exactly "true"; onCreate and
   * onCreateOptionsMenu then skip ads, consent and the menu.
   */
  public boolean isTestLab()
  {
    String testLabSetting = Settings.System.getString(instance.getContentResolver(), "firebase.test.lab");
    
    if (testLabSetting == null) 
    {
      return false;
    }
    
    if (testLabSetting.equals("true"))
    { 
      return true;
    }
    
    return false;
  }

  /**
   * Choosing the current category again keeps its level; a different category is selected and its
   * level is derived from the mode. Categories with more than one subcategory lead to the
   * sub-category list; the others go straight to the game screen.
   */
  public void selectCategory(int category)
  {    	
    if( game.getCurrentIndex()!=category )
    {
      game.selectCategory(category);
      game.updateLevelFromMode();    	
    }
    
    int subCategoryCount=game.subCategories.size();
    	
    savePreferences();
    if( subCategoryCount > 1 )
    {
	  mode=3;
	  showSubCategories();
    }
    else
    { 
      controller.showGameScreen();
    }
  }
    
  /**
   * Switching language moves the category directory and resets to the first category and
   * subcategory. If the new language has no categories, the method returns without saving or
   * changing screen. Picking the current language only returns to the game screen.
   */
  public void selectLanguage(int languageIndex) throws IOException
  {
    if( languageManager.getSelectedIndex()!=languageIndex )
    {
      languageManager.setSelectedIndex(languageIndex);
      
	  String dirname=languageManager.getCurrentCode();
      game.setCategoryDir(dirname);
      if( game.loadCategories() == 0 )
        return;
      
      game.selectCategory(0);
      game.selectSubCategory(0);
    
      savePreferences();
    }
    controller.showGameScreen();
  }
  
  public void selectSubCategory(int index)
  {
    game.selectSubCategory(index);
      
	savePreferences();
      	
    controller.showGameScreen();
  }
  
  /**
   * Sets mode 5 so that onClick forwards letter taps, then prepares the round. restartRound is
   * posted 1 ms later on this thread's looper, so it runs after the current call stack has
   * finished.
   */
  public void startGame(final boolean skip)
  {
    pendingAction=1;
    mode=5;	
	controller.showGameDialog();
	new Handler().postDelayed(
      new Runnable()
      {
        public void run()
        {
    	  controller.restartRound(skip);
        }
      },1);
  }
  
  /**
   * Same as startGame, but records pendingAction 2, which makes routeByMode pick this method after
   * recreation.
   */
  public void startGameAlt(final boolean skip)
  {
    pendingAction=2;
    mode=5;	
	controller.showGameDialog();
	new Handler().postDelayed(
      new Runnable()
      {
        public void run()
        {
    	  controller.restartRound(skip);
        }
      },1);
  }
  
  /**
   * Writes the four keys that loadPreferences reads back: language, category, level and sub.
   */
  public void savePreferences()
  {
    Context  context=instance.getApplicationContext();
    SharedPreferences sharedPref = context.getSharedPreferences("default",Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = sharedPref.edit();

    
    editor.putString("language", languageManager.getSelectedCodeOrEmpty() );
    editor.putString("category", game.getCategoryName());
	editor.putInt("level", game.getLevel() );
	editor.putString("sub", game.getSelectedSub() );
	editor.apply();
  }
  
  public void setMuted(boolean b)
  {
    Context  context=getApplicationContext();	              
    SharedPreferences sharedPref = context.getSharedPreferences("default",Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = sharedPref.edit();
    muted=b;
    editor.putBoolean("pref_mute",b);
    editor.apply(); 
  }
  
  /**
   * Enters mode 2 and remembers the current subcategory and the index that setCategoryDir returns,
   * for onBackPressed to restore. The category list opens only when there is more than one
   * category.
   */
  public 
  void showCategories()
  {
    mode=2;
    savedSub=game.getSelectedSub();
    savedIndex=game.setCategoryDir(languageManager.getCurrentCode());
    try 
    {
      if( game.loadCategories()>1 )
        game.showCategoryList();
    } 
    catch (IOException e) 
    {
      e.printStackTrace();
    }
  }
  
  public
  void showLanguages()
  {
	mode=1;
    languageManager.showLanguageDialog();
  }
  
  public
  void showSubCategories()
  {
	mode=3;
    game.showSubCategoryList();
  }
  
  /**
   * The field holds the running total and every call writes the whole total, so the field must be
   * loaded from pref_coins first, as onCreate does.
   */
  public
  void addCoins(int delta)
  {
	  coins+=delta;
	  Context  context=getApplicationContext();	              
      SharedPreferences sharedPref = context.getSharedPreferences("default",Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = sharedPref.edit();

      editor.putLong("pref_coins", coins);
      editor.apply();
  }
   
  /**
   * Replaces the content view with the game layout: a bold header squarewidth/13 tall across the
   * top, and a list below it. With a 1080 px board the margin is 10 and the header 83 px, so the
   * list starts at y=93.
   */
  ListView buildBoard(String title)
  {
    Point size = getScreenSize();
    int actionBarHeight = getActionBarHeight();    
    int sizeY=size.y-actionBarHeight;
    int squarewidth=getBoardSize();
    int margin=squarewidth/100;
    int textHeight=squarewidth/13;
    
    instance.setContentView(R.layout.game);
    FrameLayout layout = instance.findViewById(R.id.layout);

    BigTextView header=new BigTextView(this);
    header.setTextSize(textHeight);
    header.setBold();
    header.setText(title);

    FrameLayout.LayoutParams lp_header = new FrameLayout.LayoutParams(size.x-2*margin, textHeight);
    lp_header.leftMargin=0;
    lp_header.topMargin=0;

    layout.addView(header, lp_header);

    ListView	listView = new ListView(instance);

    FrameLayout.LayoutParams lp_list = new FrameLayout.LayoutParams(size.x-2*margin, sizeY-2*textHeight);
    lp_list.leftMargin=margin;
    lp_list.topMargin=margin+textHeight;
    layout.addView(listView, lp_list);
    
    return listView;
  }  
  public
  long getCoins()
  {
    return coins;
  }
  
  /**
   * Used words are stored per language and category, under a key of pref_used_words_ followed by
   * the code, a dash and the category id.
   */
  public
  String getUsedWordsKey()
  {
    String key=languageManager.getSelectedCode()+"-"+game.getCategoryId();
    return "pref_used_words_"+key;		  
  }
  
  public
  boolean isMuted()
  {
	return muted;  
  }
  
  /**
   * Stops any playing sound first. Modes 1, 4, 5 and 6 save and return to the game screen. Mode 2
   * restores the selection taken by showCategories, raising a negative index to 0. Mode 3 goes
   * back to the category list without saving. Any other mode uses the default back action.
   */
  @Override
  public void onBackPressed() 
  {
    if( controller!=null )
    {
      MediaPlayer  p=controller.player;
      if( p!=null )
        p.reset();
    }
    switch( mode )
    {
      case 1: // select language
      case 4:
      case 5: // start
      case 6:
        break;
      case 2:
        if( savedIndex < 0 )
         savedIndex=0;		  
        game.selectCategory(savedIndex);
        game.setSelectedSub(savedSub);
        break;
      case 3: // sub-categories      
        try 
        {
          showCategories();          
        } 
        catch (Exception e) 
        {
          e.printStackTrace();
        }
        return;
      default:
        super.onBackPressed();
        return;
    }
            
    savePreferences();
    
    controller.showGameScreen();
  } 
  
  @Override
  public void onClick(View v) 
  {
	// Taps are forwarded as view ids only during play (mode 5); an exception from the controller is
	// printed and the tap is dropped.
	switch (mode) 
	{
      case 1:
      case 2:
    	break;
      case 5:
        try 
        {
   	      controller.onLetterClicked(v.getId());
        }
        catch( Exception e )
        {
    	  e.printStackTrace();
        }
    	break;
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) 
  {
    // controller and game are static and are created before super.onCreate, so a recreated activity
    // keeps the running game.
    if( controller==null )
      controller=new GameController();
    if( game==null )
      game=new AnagramGame();
    
    super.onCreate(savedInstanceState);
        
    // A non-null earlier instance means the activity is being recreated; the end of onCreate uses
    // this to choose between the game screen and routeByMode.
    MainActivity    prev_instance=instance; 
    instance=this;
    
    screenSize = new Point(0, 0);
    WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
    if (wm != null) 
    {
      Display display = wm.getDefaultDisplay();
        if (display != null) 
        {
          display.getSize(screenSize);
        }
    }
    // Started once per process; onDestroy shuts it down and clears the field, so the next creation
    // starts a new one.
    if (backgroundThread == null) 
    {
      backgroundThread = new BackgroundThread();
      backgroundThread.start();
    }

    if( !isTestLab() )
    {
      MobileAds.initialize(this, new OnInitializationCompleteListener() {
          @Override
          public void onInitializationComplete(InitializationStatus initializationStatus) {
          }
       });
     
      requestConsent();
    }

      
    SharedPreferences sharedPref = this.getApplicationContext().getSharedPreferences("default",Context.MODE_PRIVATE);
    long launch_count=sharedPref.getLong("pref_launch_count",0);
    coins=sharedPref.getLong("pref_coins",0);
      
    SharedPreferences.Editor editor = sharedPref.edit();
    // The increment is only staged here; the editor is applied at the end of onCreate, after
    // maybeShowRateDialog has read the old count.
    editor.putLong("pref_launch_count",launch_count+1);
    maybeShowRateDialog();	
      
  	loadPreferences();
  	
  	Window window = getWindow();
    window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
          
	  
    // A first install (stored version 0) earns 20 coins, and any stored version other than 52
    // earns 10 and records 52, so a first launch gives 30. If the stored value is not an int, the
    // 20 are skipped.
    int pref_launch_version = 0;
	try
	{
      pref_launch_version = sharedPref.getInt("pref_launch_version", 0);
	  if( pref_launch_version==0 )
        addCoins(20);
	}
    catch( ClassCastException e )
    {
    }
	if( pref_launch_version != 52 )
	{
	  addCoins(10);
	  editor.putInt("pref_launch_version", 52);
	}
	// A launch on a new calendar day earns 3 coins; the very first launch has no stored date and
	// earns none.
	String pref_launch_date=sharedPref.getString("pref_launch_date", "");
	Calendar currentDate=Calendar.getInstance();
	SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
    String dateNow = formatter.format(currentDate.getTime());
    if( !pref_launch_date.isEmpty() )
    {
      if( !dateNow.equals(pref_launch_date) )
      {
        addCoins(3);
      }
	}
	editor.putString("pref_launch_date", dateNow);
	  
    editor.apply(); 
	  
    if( prev_instance==null )
    {
      controller.showGameScreen();
    }
    else
    {
      routeByMode();          	
    }
  }
  
  @Override
  public boolean onCreateOptionsMenu(Menu menu) 
  {    
    // Shows no menu under Test Lab or without the store, but still reports the menu as handled.
    if( isTestLab() )
      return true;
    if( !isStoreInstalled(getApplicationContext()) )
      return true;
	
	getMenuInflater().inflate(R.menu.menu_main, menu);
    return true;
  }
  
  @Override
  public void onDestroy() 
  {
    // The static thread field is cleared after shutdown, so a later onCreate starts a fresh
    // thread.
    if( dialog!=null )
    {
      dialog.dismiss();
      dialog=null;
    }
    if( backgroundThread!=null )
    {
      backgroundThread.shutdown();
      backgroundThread=null;
    }
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) 
  {
    int id = item.getItemId();
        
    if (id == R.id.action_rate) 
    {    	
      rateApp();
    }
	else if( id == R.id.action_webpage )
	{
	  String url = "https://www.facebook.com/ExampleGamesPage/";
	  Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	  instance.startActivity(i);
	}
	else if( id == R.id.action_invite )
	{
	  shareApp();
	}	
	else if( id == R.id.action_other_apps )
	{
	  Intent i = new Intent(Intent.ACTION_VIEW, 
	  	      Uri.parse("https://play.google.com/store/apps/developer?id=Example+Developer"));
	  startActivity(i);
	}	
    return super.onOptionsItemSelected(item);
  }
}
