/*
 * Shows a value from the app panel in one of several forms: text, an image, a video, a web page, a
 * local HTML file, a vertical or horizontal bar, a battery gauge, or an external app opened on the
 * value. init styles the text view and picks the mode in showWhat. For the video, browser, bar and
 * battery modes it hides itself and adds a separate child view to getScreen(), so screen must be
 * set before init. execute reads the current value from appPanel by valueFrom and routes it to the
 * renderer for that mode. notify handles show, hide, refresh, clear and colour changes, and
 * setValue pushes a value in directly.
 */
package com.lannelix.lannelix;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.support.v4.content.res.ResourcesCompat;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.MediaController;
import android.widget.VideoView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ActionOutput extends MyTextView implements Action {

  public String name;
  public ActionScreen screen;
  public AppPanel appPanel;
  private int height;
  private String valueFrom = "";
  /**
   * Mode codes stored in showWhat. Exactly one mode applies to an instance, chosen once in init.
   */
  public final static int SHOW_NORMAL = 0;
  public final static int SHOW_IMAGE = 1;
  public final static int SHOW_VIDEO = 2;
  public final static int SHOW_SYSTEM = 3;
  public final static int SHOW_HTML = 4;
  public final static int SHOW_BAR = 5;
  public final static int SHOW_HBAR = 6;
  public final static int SHOW_BATTERY = 7;
  public final static int SHOW_BROWSER = 9;
  private int showWhat = SHOW_NORMAL;
  // for rounded
  private boolean rounded;
  /**
   * Used as the plain background colour and as the fill of the rounded or bordered shape. It is
   * also passed to loadImage when the aspect ratio is kept.
   */
  private int backgroundColor;
  private boolean border;
  private int textColor;
  private int radius;
  /**
   * barView, batt, videoView and webView are created only for their own mode and stay null
   * otherwise.
   */
  private RangeGraph barView = null;
  private MyBattery batt = null;
  private VideoView videoView = null;
  private WebView webView = null;
  private String value = "";
  private boolean keepAspect;
  private boolean zoom;
  private int controlWidth;
  private int controlHeight;
  private boolean isRefreshing = false;
  private MainActivity parent;

  public ActionOutput(MainActivity context) {
    super(context);
    parent = context;
    this.setGravity(Gravity.CENTER_VERTICAL);
  }

  public void init(List<String> allValues) {
    // The control size is only used when loading an image with its aspect ratio kept.
    controlWidth = LannelixUtils.asInteger("$0004",allValues);
    controlHeight = LannelixUtils.asInteger("$0003",allValues);
    // Either layout overload of the parent is used, the second taking an extra integer setting.
    // The same choice is repeated for each child view below.
    if (LannelixUtils.asBoolean("$0187",allValues))
      setLayoutParams(parent.getLayoutParams(allValues,LannelixUtils.asInteger("$0188",allValues)));
    else
      setLayoutParams(parent.getLayoutParams(allValues));

    textColor = LannelixUtils.asColor("$0008",allValues);
    setTextColor(textColor);
    // The transparent flag overrides any configured background colour.
    if (LannelixUtils.asBoolean("$0127",allValues) == true)
      backgroundColor = Color.TRANSPARENT;
    else
      backgroundColor = LannelixUtils.asColor("$0005",allValues);

    border = LannelixUtils.asBoolean("$0292",allValues);
    rounded = LannelixUtils.asBoolean("$0232",allValues);
    radius = LannelixUtils.asInteger("$0325",allValues);
    // height is only read when rounded is set, where it drives the corner radius.
    if (rounded)
      height = LannelixUtils.asInteger("$0003",allValues);
    // The configured font size is scaled by parent.ratioFont and rounded to whole pixels.
    setTextSize(TypedValue.COMPLEX_UNIT_PX,Math.round(parent.ratioFont(LannelixUtils.asInteger("$0006",allValues))));
    String fName = LannelixUtils.asString("$0182",allValues);
    // A matching font name wins. The bold flag is only consulted when none of the five names
    // match.
    if (fName.equals("Roboto Black"))
      setTypeface(ResourcesCompat.getFont(parent,R.font.robotoblack));
    else if (fName.equals("Roboto Medium"))
      setTypeface(ResourcesCompat.getFont(parent,R.font.robotomedium));
    else if (fName.equals("Roboto"))
      setTypeface(ResourcesCompat.getFont(parent,R.font.robotoregular));
    else if (fName.equals("Roboto Light"))
      setTypeface(ResourcesCompat.getFont(parent,R.font.robotolight));
    else if (fName.equals("Roboto Thin"))
      setTypeface(ResourcesCompat.getFont(parent,R.font.robotothin));
    else if (LannelixUtils.asBoolean("$0007",allValues))
      setTypeface(null, Typeface.BOLD);

    int gravity;
    // Gravity flags are separate bits, so adding them acts like a bitwise OR. For example, a value
    // of 1 gives right alignment, 2 gives horizontal centring, and any other value gives left
    // alignment.
    if (LannelixUtils.asBoolean("$0284",allValues))
      gravity = Gravity.TOP;
    else
      gravity = Gravity.CENTER_VERTICAL;
    switch (LannelixUtils.asInteger("$0080",allValues))
    {
      case 1:
        gravity = gravity + Gravity.RIGHT;
        setGravity(gravity);
        break;
      case 2:
        gravity = gravity + Gravity.CENTER_HORIZONTAL;
        setGravity(gravity);
        break;
      default:
        gravity = gravity + Gravity.LEFT;
        setGravity(gravity);
    }
    setText(LannelixUtils.asString("$0018",allValues));
    // now others
    if (LannelixUtils.asBoolean("$0141",allValues) == true)
      showWhat = SHOW_IMAGE;
    else if (LannelixUtils.asBoolean("$0160",allValues) == true)
      showWhat = SHOW_VIDEO;
    else if (LannelixUtils.asBoolean("$0142",allValues) == true)
      showWhat = SHOW_SYSTEM;
    else if (LannelixUtils.asBoolean("$0181",allValues) == true)
      showWhat = SHOW_HTML;
    else if (LannelixUtils.asBoolean("$0364",allValues) == true)
      showWhat = SHOW_BROWSER;
    else if (LannelixUtils.asBoolean("$0207",allValues) == true)
      showWhat = SHOW_BAR;
    else if (LannelixUtils.asBoolean("$0222",allValues) == true)
      showWhat = SHOW_HBAR;
    else if (LannelixUtils.asBoolean("$0262",allValues) == true)
      showWhat = SHOW_BATTERY;

    valueFrom =  LannelixUtils.asString("$0020",allValues);
    keepAspect =  LannelixUtils.asBoolean("$0239",allValues); // keep aspect
    zoom =  LannelixUtils.asBoolean("$0365",allValues);
    // The four view-backed modes hide this TextView and place their own view on the screen, laid
    // out with the same settings. Every other mode styles this view's own background.
    if (showWhat == SHOW_VIDEO)
    {
      this.setVisibility(GONE);
      videoView = new VideoView(parent);
      if (LannelixUtils.asBoolean("$0187",allValues))
        videoView.setLayoutParams(parent.getLayoutParams(allValues,LannelixUtils.asInteger("$0188",allValues)));
      else
        videoView.setLayoutParams(parent.getLayoutParams(allValues));
      getScreen().addView(videoView);
      // The MediaController is attached but hidden, so no playback controls are shown.
      MediaController mc = new MediaController(parent);
      mc.setVisibility(View.GONE);
      videoView.setMediaController(mc);
    }
    else if (showWhat == SHOW_BROWSER)
    {
      this.setVisibility(GONE);
      webView = new WebView(parent);
      // JavaScript and DOM storage are on, and cached pages are preferred over the network.
      webView.getSettings().setJavaScriptEnabled(true);
      webView.getSettings().setDomStorageEnabled(true);
      webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
      // Installing a WebViewClient keeps link navigation inside this WebView. The base
      // shouldOverrideUrlLoading lets the WebView load the URL itself.
      webView.setWebViewClient(new WebViewClient() {
                                 public boolean shouldOverrideUrlLoading(WebView view, String url) {
                                   return super.shouldOverrideUrlLoading(view, url);

                                 }

                                 @Override
                                 public void onPageStarted(WebView view, String url, Bitmap favicon) {
                                   super.onPageStarted(view, url, favicon);
                                 }

                                 @Override
                                 public void onPageFinished(WebView view, String url) {
                                   super.onPageFinished(view, url);
                                 }

                                 // Load errors are only logged, with their description.
                                 public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                                   super.onReceivedError(view, errorCode, description, failingUrl);
                                   Log.e("Error", description);
                                 }
                               }
      );
      if (LannelixUtils.asBoolean("$0187",allValues))
        webView.setLayoutParams(parent.getLayoutParams(allValues,LannelixUtils.asInteger("$0188",allValues)));
      else
        webView.setLayoutParams(parent.getLayoutParams(allValues));
      getScreen().addView(webView);
    }
    else if (showWhat == SHOW_BAR || showWhat == SHOW_HBAR)
    {
      this.setVisibility(GONE);
      // Passing true makes the graph horizontal. Its background and bar colours reuse the
      // background and text colour settings.
      barView = new RangeGraph(parent, showWhat == SHOW_HBAR);
      barView.backgroundColor = LannelixUtils.asColor("$0005",allValues);
      barView.barColor = LannelixUtils.asColor("$0008",allValues);
      if (LannelixUtils.asBoolean("$0187",allValues))
        barView.setLayoutParams(parent.getLayoutParams(allValues,LannelixUtils.asInteger("$0188",allValues)));
      else
        barView.setLayoutParams(parent.getLayoutParams(allValues));
      getScreen().addView(barView);
    }
    else if (showWhat == SHOW_BATTERY)
    {
      this.setVisibility(GONE);
      batt = new MyBattery(parent);
      batt.backgroundColor = LannelixUtils.asColor("$0005",allValues);
      batt.barColor = LannelixUtils.asColor("$0008",allValues);
      if (LannelixUtils.asBoolean("$0187",allValues))
        batt.setLayoutParams(parent.getLayoutParams(allValues,LannelixUtils.asInteger("$0188",allValues)));
      else
        batt.setLayoutParams(parent.getLayoutParams(allValues));
      getScreen().addView(batt);
    }
    else
      setNoImageBackground();
  }

  /**
   * Applies the non-image background. For a rounded view, the radius starts at half the scaled
   * height, and a positive configured radius replaces it only when smaller. For example, if
   * ratioY(height) is 40, the radius starts at 20. A configured radius that scales to 8 then
   * replaces it. Horizontal padding is half the radius on each side.
   */
  private void setNoImageBackground() {
    setBackgroundColor(backgroundColor);
    if (rounded)
    {
      float rad = parent.ratioY(height)/2f;
      if ((radius > 0) && parent.ratioY(radius) < rad )
        rad = parent.ratioY(radius);
      GradientDrawable shape =  new GradientDrawable();
      shape.setCornerRadius( rad );
      shape.setColor(backgroundColor);
      if (border)
        shape.setStroke(Math.round(parent.ratioY(2f)),textColor);
      float padding = rad/2f;
      this.setPadding(Math.round(padding),0,Math.round(padding),0);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
        setBackground(shape);
      else
        setBackgroundDrawable(shape);
    }
    else
    {
      // Without rounding or a border, only the plain colour set above remains.
      if (border)
      {
        GradientDrawable shape =  new GradientDrawable();
        shape.setColor(backgroundColor);
        shape.setStroke(Math.round(parent.ratioY(2f)),textColor);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
          setBackground(shape);
        else
          setBackgroundDrawable(shape);
      }
    }
  }

  public void translate(MemoryDataset dataset, int translationField) {

  }

  public String getName() {
    return name;
  }


  public String validate() {
    return "";
  }

  public ActionScreen getScreen() {
    return screen;
  }

  /**
   * The browser mode toggles its WebView. Every other mode toggles this TextView itself.
   */
  public void notify(int notification, String params) {
    switch(notification)
    {
      case NOTIFY_HIDE:
        if (showWhat == SHOW_BROWSER)
          webView.setVisibility(View.GONE);
        else
          this.setVisibility(GONE);
        break;
      case NOTIFY_SHOW:
        if (showWhat == SHOW_BROWSER)
          webView.setVisibility(View.VISIBLE);
        else
          this.setVisibility(VISIBLE);
        break;
      case NOTIFY_REFRESH:
        // Refresh reruns execute with a null runner, which execute does not read. The finally
        // block clears the flag even if execute throws.
        isRefreshing = true;
        try {
          execute(null);
        } finally {
          isRefreshing = false;
        }
        break;
      case NOTIFY_UPDATE:
        // Only these three named sources refresh on an update notification. Their text is read
        // again from appPanel.
        if (valueFrom.equals("SyncInfo") || valueFrom.equals("SkaleInfo") || valueFrom.equals("LastError"))
          this.setText(appPanel.getActionValue(valueFrom));
        break;
      case NOTIFY_CLEAR:
        // Clearing an image mode restores the plain background. Bars reset to zero, and every
        // other mode empties the text.
        if (showWhat == SHOW_IMAGE)
          setNoImageBackground();
        else if ((showWhat == SHOW_BAR) || (showWhat == SHOW_HBAR))
        {
          barView.setValue(0);
          barView.invalidate();
        }
        else
          this.setText("");
        break;
      case NOTIFY_TEXTCOLOR:
        // params must be a decimal integer colour, or parseInt throws NumberFormatException.
        if ((showWhat == SHOW_BAR) || (showWhat == SHOW_HBAR))
          barView.barColor = Integer.parseInt(params);
        else if (showWhat == SHOW_BATTERY)
          batt.barColor = Integer.parseInt(params);
        else
          this.setTextColor(Integer.parseInt(params));
        break;
      case NOTIFY_COLOR:
        // The background colour is applied to this view whatever the mode.
        this.setBackgroundColor(Integer.parseInt(params));
        break;

    }

  }

  /**
   * Adds the last displayed value to the call-stack JSON.
   */
  public void addCallStack(JSONObject json) throws JSONException {
    json.put("value", value);
  }

  /**
   * Each mode reads its value by valueFrom except the battery mode and "Client ID". The "Client
   * ID" source shows LannelixUtils.appID instead of a panel value.
   */
  public int execute(Runner runner) {
    if (showWhat == SHOW_SYSTEM)
    {
      value = appPanel.getActionValue(valueFrom);
      // The value is opened as a URI by whichever app handles ACTION_VIEW for it.
      Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(value));
      parent.startActivity(intent);
    }
    else if (showWhat == SHOW_IMAGE)
    {
      value = appPanel.getActionValue(valueFrom);
      displayImage();
    }
    else if (showWhat == SHOW_VIDEO)
    {
      value = appPanel.getActionValue(valueFrom);
      Uri video;
      // Values starting with "http" (including "https") are used as they are. Any other value is a
      // file name in the Videos folder, so "intro.mp4" becomes getFolder("Videos") + "intro.mp4".
      if (value.startsWith("http"))
        video = Uri.parse(value);
      else
        video = Uri.parse(LannelixUtils.getFolder("Videos") + value);
      videoView.setVideoURI(video);
      videoView.requestFocus();
      videoView.start();
    }
    else if (showWhat == SHOW_BROWSER)
    {
      value = appPanel.getActionValue(valueFrom);
      webView.loadUrl(value);
    }
    else if (showWhat == SHOW_BAR)
    {
      value = appPanel.getActionValue(valueFrom);
      // The value must parse as a float, or parseFloat throws.
      barView.setValue(Float.parseFloat(value));
      barView.invalidate();
    }
    else if (showWhat == SHOW_HBAR)
    {
      value = appPanel.getActionValue(valueFrom);
      barView.setValue(Float.parseFloat(value));
      barView.invalidate();
    }
    else if (showWhat == SHOW_BATTERY)
    {
      // level stays 0 when there is no reader and the API is below 21.
      int level = 0;
      // The reader's battery level is used when a reader is set. Otherwise the level comes from
      // the device's BatteryManager.
      if (LannelixUtils.rfid != null)
        level = LannelixUtils.rfid.readBattery();
      else
      {
        BatteryManager bm = (BatteryManager)parent.getSystemService(Context.BATTERY_SERVICE);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
          level = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
      }
      batt.setValue(level);
      batt.invalidate();
    }
    else if (valueFrom.equals("Client ID"))
      setText(LannelixUtils.appID);
    else
    {
      value = appPanel.getActionValue(valueFrom);
      displayText();
    }
    // execute returns FLOW_NEXT in every branch, so the runner continues.
    return FLOW_NEXT;
  }

  /**
   * An empty value falls back to the plain background. Otherwise the background is made
   * transparent so the loaded image shows. When the aspect ratio is not kept, loadImage gets zero
   * sizes, a zero colour and a null context.
   */
  public void displayImage() {
    if (value.equals(""))
      setNoImageBackground();
    else
    {
      this.setBackgroundColor(Color.TRANSPARENT);
      if (keepAspect)
        LannelixUtils.loadImage(value,this, true, zoom, controlWidth, controlHeight,backgroundColor,parent.getApplicationContext());
      else
        LannelixUtils.loadImage(value, this, false, zoom,0,0,0,null);

    }
  }

  /**
   * The checks run in order: "Client ID", "maps:", "tel:", HTML, then plain text. Map and phone
   * values launch another app instead of being shown.
   */
  public void displayText() {
    if (valueFrom.equals("Client ID"))
      setText(LannelixUtils.appID);
    else if (value.startsWith("maps:"))
    {
      // The prefix is dropped and spaces and commas are percent-encoded. For example, "maps:q=Main
      // St,5" becomes "q=Main%20St%2C5". A "q=" value gets the navigation scheme prepended, while
      // anything else is parsed as a URI on its own.
      String fromMap = value.substring(5).replace(" ", "%20").replace(",", "%2C");
      Uri mapUri;
      if (fromMap.startsWith("q="))
        mapUri = Uri.parse("google.navigation:" + fromMap);
      else
        mapUri = Uri.parse(fromMap);
      if (mapUri != null)
      {
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, mapUri);
        // The intent names one explicit activity class. startActivity throws
        // ActivityNotFoundException if that class is not installed.
        mapIntent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
        appPanel.parent.startActivity(mapIntent);
      }
    }
    else if (value.startsWith("tel:"))
    {
      // ACTION_CALL dials immediately and needs the CALL_PHONE permission.
      Intent phoneCall = new Intent(Intent.ACTION_CALL, Uri.parse(value));
      appPanel.parent.startActivity(phoneCall);
    }

    else if (showWhat == SHOW_HTML)
    {
      // The value names a file in the Files folder. If the file does not exist, the text is left
      // unchanged.
      String fileAndPath = LannelixUtils.getFolder("Files") + value;
      // now let's see if file exists
      File f = new File(fileAndPath);
      if (f.exists())
      {
        try
        {
          InputStream inputStream = new FileInputStream(f);
          if ( inputStream != null ) {
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            String receiveString = "";
            StringBuilder stringBuilder = new StringBuilder();
            // readLine strips line endings, so the lines are joined with no separator before the
            // HTML is parsed.
            while ( (receiveString = bufferedReader.readLine()) != null ) {
              stringBuilder.append(receiveString);
            }
            inputStream.close();
            setText(Html.fromHtml(stringBuilder.toString()));
          }
        } catch(Exception e) {
          // Any read or parse error is shown as the text of this view.
          setText(e.getLocalizedMessage());
        }
      }
    }

    else
    {
      // Invalidating and requesting a layout let the view redraw and resize for the new text.
      setText(value);
      this.invalidate();
      this.requestLayout();
    }

  }
  /**
   * Bar modes take the passed value. Image mode ignores it and reads from appPanel again. The
   * normal mode displays it, and every other mode ignores it. fieldName is not used.
   */
  public void setValue(String fieldName,String value) {
    if ((showWhat == SHOW_BAR) || (showWhat == SHOW_HBAR))
    {
      this.value = value;
      barView.setValue(Float.parseFloat(value));
      barView.invalidate();
      return;
    }
    else if (showWhat == SHOW_IMAGE)
    {
      this.value = appPanel.getActionValue(valueFrom);
      displayImage();
      return;
    }
    else
    {
      if (showWhat == SHOW_NORMAL)
      {
        this.value = value;
        displayText();
      }
    }
  }

  /**
   * Reports itself as a control, unlike ActionImage.
   */
  public boolean isControl() {
    return true;
  }

  public MemoryDataset getDataset() {
    return null;
  }

  public boolean isMultiSearch() {
    return false;
  }

  public String getValue(String fieldName, Action caller) {
    return "";
  }
}
