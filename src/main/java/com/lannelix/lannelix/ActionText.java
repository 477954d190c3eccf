/*
 * A text label control built from the property list. init sets layout, colors, font, alignment and
 * text, then draws the background through setRightBackground. The background is an image when one
 * is named and found, otherwise a color, which may be turned into a rounded or bordered
 * GradientDrawable. execute refreshes the background only when the image name comes from another
 * action's value via appPanel. notify lets other code show, hide or recolor the label, and
 * setValue or a translation dataset row can replace its text.
 */
package com.lannelix.lannelix;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.content.res.ResourcesCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import java.util.List;

public class ActionText extends TextView implements Action {
/*
 ActionText
 $0018 Text
 $0127 Transparent background
 $0128 . Background image path
 $0226 .. Update background image with action
 $0227 ... Background image action
 $0232 Rounded
 $0003 Heigth (pixels)
 $0188 .. Value in pixels
 $0187 .. Same as image
 $0006 Font size
 $0007 Bold
 $0182 Font name
 $0325 .. Border radius (corner)
 $0080 Halignment
 $0284 Valignment
 $0292 Border

 $0005 Background
 $0008 Foreground
*/

    private MainActivity parent;
    public String name;
    public AppPanel appPanel;
    public ActionScreen screen;

    private boolean border;
    private boolean rounded;
    private int height;
    private String backgroundImage;
    private boolean useBackgroundImageAction;
    private String backgroundImageAction;

    private int backgroundColor;
    private int textColor;
    private int radius;
    private String translateKey;

    public ActionText(MainActivity parent)
    {
        super(parent);
        this.parent = parent;
        setGravity(Gravity.CENTER_VERTICAL);
    }
    public void init(List<String> props)
    {
        // When "same as image" ($0187) is set, the $0188 pixel value is also passed when the
        // layout params are built.
        if(LannelixUtils.asBoolean("$0187",props))
            setLayoutParams(parent.getLayoutParams(props, LannelixUtils.asInteger("$0188",props)));
        else
            setLayoutParams(parent.getLayoutParams(props));
        textColor = LannelixUtils.asColor("$0008",props);
        setTextColor(textColor);
        // A transparent background ($0127) overrides any color given in $0005.
        if(LannelixUtils.asBoolean("$0127",props))
            backgroundColor = Color.TRANSPARENT;
        else
            backgroundColor = LannelixUtils.asColor("$0005",props);
        border = LannelixUtils.asBoolean("$0292",props);
        rounded = LannelixUtils.asBoolean("$0232",props);
        radius = LannelixUtils.asInteger("$0325",props);
        // The height is read only for rounded labels, where it sets the corner radius; otherwise
        // it stays 0.
        if(rounded)
            height = LannelixUtils.asInteger("$0003",props);

        int fontSize = LannelixUtils.asInteger("$0006",props);
        // The font size is scaled by the activity's font ratio, rounded, and applied in raw
        // pixels.
        setTextSize(TypedValue.COMPLEX_UNIT_PX,
                Math.round(parent.ratioFont(fontSize)));

        String fontName = LannelixUtils.asString("$0182",props);
        // A matching Roboto font name takes priority. The bold flag ($0007) applies only when no
        // name matches, and then bolds the default typeface.
        if(fontName.equals("Roboto Black"))
            setTypeface(ResourcesCompat.getFont(parent, R.font.robotoblack));
        else if(fontName.equals("Roboto Medium"))
            setTypeface(ResourcesCompat.getFont(parent, R.font.robotomedium));
        else if(fontName.equals("Roboto"))
            setTypeface(ResourcesCompat.getFont(parent, R.font.robotoregular));
        else if(fontName.equals("Roboto Light"))
            setTypeface(ResourcesCompat.getFont(parent, R.font.robotolight));
        else if(fontName.equals("Roboto Thin"))
            setTypeface(ResourcesCompat.getFont(parent, R.font.robotothin));
        else if(LannelixUtils.asBoolean("$0007",props))
            setTypeface(null, Typeface.BOLD);

        backgroundImage = LannelixUtils.asString("$0128",props);
        useBackgroundImageAction = LannelixUtils.asBoolean("$0226",props);
        backgroundImageAction = LannelixUtils.asString("$0227",props);
        // Gravity joins a vertical part (top when $0284 is set, centered otherwise) with a
        // horizontal choice: 1 is right, 2 is centered, and any other value is left. The vertical
        // and horizontal flags use separate bits, so adding them works like OR.
        int alignment = Gravity.CENTER_VERTICAL;
        if(LannelixUtils.asBoolean("$0284",props)) alignment = Gravity.TOP;
        int halignment = LannelixUtils.asInteger("$0080",props);
        switch(halignment)
        {
            case 1: {setGravity(alignment+Gravity.RIGHT); break;}
            case 2: {setGravity(alignment+Gravity.CENTER_HORIZONTAL); break;}
            default: {setGravity(alignment+Gravity.LEFT); break;}
        }
        // The $0018 text is kept as translateKey and shown as it is until a translation or
        // setValue replaces it.
        translateKey = LannelixUtils.asString("$0018", props);
        setText(translateKey);
        setRightBackground();
    }

    public boolean isMultiSearch()
    {
        return false;
    }
    public boolean isControl()
    {
        return true;
    }
    public String validate() { return ""; }
    public void setValue(String fieldName, String value)
    {
        setText(value);
    }
    public String getValue(String fieldName, Action action) { return ""; }
    public MemoryDataset getDataset() {return null;}

    /**
     * Reloads the action-driven image each time the flow runs this control. A fixed image or a
     * color needs no refresh.
     */
    public int execute(Runner runner)
    {
        if(useBackgroundImageAction)
            setRightBackground();
        return FLOW_NEXT;
    }

    public String getName()
    {
        return name;
    }

    public ActionScreen getScreen()
    {
        return screen;
    }

    public void addCallStack(org.json.JSONObject call)
    {

    }
    /**
     * Only show, hide, background color and text color events are handled. Color values go through
     * Integer.parseInt, so they must be decimal ints such as "-16777216" for opaque black; other
     * text throws NumberFormatException.
     */
    public void notify(final int eventType, final String eventValue) {
       switch(eventType) {
           case NOTIFY_SHOW : {
               setVisibility(View.VISIBLE);
               return;
           }
            case NOTIFY_HIDE : {
                setVisibility(View.GONE);
               return;
            }
           case NOTIFY_COLOR : {
               backgroundColor = Integer.parseInt(eventValue);
               // The new color goes through setRightBackground, so an image that is shown stays in
               // place and the color appears only when no image is used.
               setRightBackground();
               return;
           }
           case NOTIFY_TEXTCOLOR : {
               // Stored as well, so that the border of a rebuilt shape takes the new color.
               textColor = Integer.parseInt(eventValue);
               setTextColor(textColor);
               return;
           }
       }
    }
    public void translate(MemoryDataset data, int translationField) {
        // Finds the row whose column 0 equals this control's name and shows field translationField. If
        // no row matches, the text stays unchanged.
        if(data.locate(0, getName())) {
            setText(data.getCurrentRecord().fields.get(translationField));
        }
    }
    /**
     * Chooses the background source: the value of backgroundImageAction when the action-driven
     * option is on, otherwise the fixed image name. LannelixUtils.findImage turns the name into a
     * file path. An empty name or an empty path falls back to the color background.
     */
    private void setRightBackground() {
        String filePath = "";
        String imageName = "";
        if(useBackgroundImageAction)
            imageName = appPanel.getActionValue(backgroundImageAction);
        else if(!backgroundImage.equals(""))
            imageName = backgroundImage;
        if(!imageName.equals("")) {
            filePath = LannelixUtils.findImage(imageName);
            if (!filePath.equals("")) {
                Drawable image = Drawable.createFromPath(filePath);
                // setBackground exists from API 16 (Jelly Bean); older devices use the deprecated
                // setBackgroundDrawable.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
                    setBackground(image);
                else
                    setBackgroundDrawable(image);
                return;
            }
        }
        else {
            setNoImageBackground();
            return;
            }
        // image name given but file not found
        setNoImageBackground();
        }
    private void setNoImageBackground()
    {
        setBackgroundColor(backgroundColor);
        if(rounded) {
             // The corner radius is half the scaled height, lowered to the scaled $0325 radius
             // when that is positive and smaller. With a scaled height of 40 and a scaled radius
             // of 8, radiusPix goes from 20 to 8. With radius 0 it stays 20, which gives a pill
             // shape.
             float radiusPix= parent.ratioY(height) /2;
            if(radius > 0)
                if(parent.ratioY(radius) < radiusPix)
                    radiusPix = parent.ratioY(radius);
            GradientDrawable gd = new GradientDrawable();
            gd.setCornerRadius(radiusPix);
            gd.setColor(backgroundColor);
            if(border) {
                // The border is a stroke about two scaled pixels wide, drawn in the text color.
                int width = Math.round(parent.ratioY(2));
                gd.setStroke(width, textColor);
            }
            // Horizontal padding of half the corner radius keeps the text off the curved ends; a
            // radiusPix of 8 gives 4 pixels on each side.
            int padding = Math.round(radiusPix / 2);
            setPadding(padding,0,padding,0);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
                setBackground(gd);
            else
                setBackgroundDrawable(gd);
            return;
        }
        // Square labels with a border get the same stroke without rounding. Without a border, the
        // plain color set above stays.
        if(border)
        {
            GradientDrawable gd = new GradientDrawable();
            gd.setColor(backgroundColor);
            int width = Math.round(parent.ratioY(2));
            gd.setStroke(width, textColor);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
                setBackground(gd);
            else
                setBackgroundDrawable(gd);
        }
    }
}
