/*
 * A clickable button configured from a parameter list in init, whose look follows its state.
 * setRightBackground uses an image, named either by an action value or by a fixed name, or falls
 * back to setNoImageBackground, which paints a plain, rounded or bordered colour chosen by the
 * hot, enabled and disabled state. A click validates the actions on the same screen, writes a
 * value into the panel, ends grid cell editing and updates the hot button of its group. It then
 * moves the panel's main runner to a target action and resumes the panel. appPanel must be set
 * before init when the image comes from an action value, because init already draws the
 * background.
 */
package com.lannelix.lannelix;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.support.v4.content.res.ResourcesCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;

import java.util.List;

import org.json.JSONObject;

public class ActionButton extends Button implements Action {

    private MainActivity parent;
    public ActionScreen screen;
    public String name;
    private String gotoAction;
    private boolean goToActionValue;
    private boolean doValidate;
    public AppPanel appPanel;
    private int backgroundColor;
    private int textColor;
    private int disabledColor;
    private boolean rounded = false;
    private int radius;
    private int height;
    private String translateKey;
    private boolean useBackgroundImageAction;
    private String backgroundImageAction;
    private String backgroundImage;
    private String value;
    private String sendTo;
    private boolean useActionValue;
    private String actionValue;
    private int group;
    private int hotColor;
    private boolean border = false;
    private boolean isHot = false;


    public ActionButton(MainActivity parent) {
        super(parent);
        this.parent = parent;
        // A null transformation shows the text exactly as set, without the all-caps transformation
        // a button theme can apply.
        this.setTransformationMethod(null);
    }

    @Override
    public void notify(int operation, String parameters) {
        switch (operation) {
            case NOTIFY_SHOW:
                this.setVisibility(VISIBLE);
                break;
            case NOTIFY_HIDE:
                this.setVisibility(GONE);
                break;
            case NOTIFY_ENABLE:
                this.setEnabled(true);
                // The enabled state only changes which colour setNoImageBackground picks, so the
                // redraw is skipped when both colours are equal; operation codes not listed here
                // are ignored.
                if(this.backgroundColor!=this.disabledColor) setRightBackground();
                break;
            case NOTIFY_DISABLE:
                this.setEnabled(false);
                if(this.backgroundColor!=this.disabledColor) setRightBackground();
                break;
            case NOTIFY_COLOR:
                // The parameter is a decimal colour int, e.g. "-16777216" for opaque black; text
                // that is not an integer makes parseInt throw NumberFormatException.
                backgroundColor=Integer.parseInt(parameters);
                setRightBackground();
                break;
            case NOTIFY_TEXTCOLOR:
                this.setTextColor(Integer.parseInt(parameters));
                break;
        }
    }

    @Override
    public boolean isControl() {
        return true;
    }

    @Override
    public int execute(Runner runner) {
        // An image named by an action value may have changed since the last run, so the background
        // is rebuilt on each execution.
        if (this.useBackgroundImageAction) {
            setRightBackground();
        }

        if (this.useActionValue) {
            this.setText(appPanel.getActionValue(actionValue));
        }

        // A button never stops or pauses the runner here; navigation happens in the click handler,
        // not in execute.
        return FLOW_NEXT;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void translate(MemoryDataset dataset, int fieldToShow) {
        // The text changes only when locate succeeds for column 0 and this button's name; the
        // current record's field at fieldToShow then becomes the label, otherwise the previous
        // text stays.
        if (dataset.locate(0, this.getName()))
            this.setText(dataset.getCurrentRecord().fields.get(fieldToShow));
    }

    @Override
    public void setValue(String resource, String value) {
        this.setText(value);
    }

    @Override
    public String getValue(String resource, Action originAction) {
        // A button offers no value to other actions, and its empty validate result counts as
        // passing in the click handler's check.
        return "";
    }

    @Override
    public MemoryDataset getDataset() {
        return null;
    }

    @Override
    public boolean isMultiSearch() {
        return false;
    }

    @Override
    public String validate() {
        return "";
    }

    @Override
    public ActionScreen getScreen() {
        return screen;
    }

    @Override
    public void addCallStack(JSONObject jsonStack) {

    }

    public void init(List<String> parameters) {
        this.setPadding(0,0,0,0);
        this.setIncludeFontPadding(false);

        // When the flag under $0187 is set, the integer under $0188 is passed to getLayoutParams
        // as well; otherwise only the parameter list is passed.
        if (LannelixUtils.asBoolean("$0187", parameters))
            this.setLayoutParams(parent.getLayoutParams(parameters,LannelixUtils.asInteger("$0188", parameters)));
        else
            this.setLayoutParams(parent.getLayoutParams(parameters));

        // A group above zero makes the click handler treat buttons with the same number as one set
        // with a single hot button; 0 leaves the button out of any group.
        this.group = LannelixUtils.asInteger("$0291", parameters);
        this.hotColor = LannelixUtils.asColor("$0290", parameters);
        this.border = LannelixUtils.asBoolean("$0292", parameters);
        this.textColor = LannelixUtils.asColor("$0008", parameters);
        this.setTextColor(this.textColor);

        this.rounded = LannelixUtils.asBoolean("$0232", parameters);
        this.radius = LannelixUtils.asInteger("$0325", parameters);
        // height is read only for rounded buttons because only the rounded background in
        // setNoImageBackground uses it.
        if (this.rounded) this.height = LannelixUtils.asInteger("$0003", parameters);

        // In this branch backgroundColor becomes 0 and disabledColor keeps its field value, 0 on a
        // fresh button, so the two are equal and notify skips the redraw on enable and disable.
        if (LannelixUtils.asBoolean("$0127", parameters))  //Transparent
            this.backgroundColor = 0;
        else {
            this.backgroundColor = LannelixUtils.asColor("$0005", parameters);
            // The third argument makes the disabled colour default to the background colour when
            // it is not given.
            this.disabledColor = LannelixUtils.asColor("$0279", parameters, this.backgroundColor);
        }

        // ratioFont scales the configured size and the result is rounded to whole pixels;
        // COMPLEX_UNIT_PX stops Android from scaling it again for density.
        this.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.round(parent.ratioFont(LannelixUtils.asInteger("$0006", parameters))));
        this.gotoAction = LannelixUtils.asString("$0019", parameters);
        this.goToActionValue = LannelixUtils.asBoolean("$0161", parameters);
        this.doValidate = LannelixUtils.asBoolean("$0140", parameters);

        this.value = LannelixUtils.asString("$0270", parameters);
        this.sendTo = LannelixUtils.asString("$0271", parameters);

        this.backgroundImage = LannelixUtils.asString("$0128", parameters);
        this.useBackgroundImageAction = LannelixUtils.asBoolean("$0226", parameters);
        this.backgroundImageAction = LannelixUtils.asString("$0227", parameters);

        this.setHint(LannelixUtils.asString("$0272", parameters));

        // The same text is stored in translateKey and shown as the initial label.
        this.setText(this.translateKey = LannelixUtils.asString("$0018", parameters));

        this.useActionValue = LannelixUtils.asBoolean("$0074", parameters);
        this.actionValue = LannelixUtils.asString("$0075", parameters);

        // When the alignment is not given it defaults to 2, centred. A value of 1 means right and
        // vertically centred; any other value means left.
        switch (LannelixUtils.asInteger("$0080", parameters, 2)) {
            case 1:
                this.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
                break;
            case 2:
                this.setGravity(Gravity.CENTER);
                break;
            default:
                this.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        }

        //If image background don't use background color
        setRightBackground();

        //Set typeface
        final String typeface = LannelixUtils.asString("$0182", parameters);
        // Named fonts are checked in order and the bold flag is read only when none of the five
        // names matches, so a named font is never made bold here.
        if (typeface.equals("Roboto Black")) this.setTypeface(ResourcesCompat.getFont(parent, R.font.robotoblack));
        else
        if (typeface.equals("Roboto Medium")) this.setTypeface(ResourcesCompat.getFont(parent, R.font.robotomedium));
        else
        if (typeface.equals("Roboto")) this.setTypeface(ResourcesCompat.getFont(parent, R.font.robotoregular));
        else
        if (typeface.equals("Roboto Light")) this.setTypeface(ResourcesCompat.getFont(parent, R.font.robotolight));
        else
        if (typeface.equals("Roboto Thin")) this.setTypeface(ResourcesCompat.getFont(parent, R.font.robotothin));
        else
        if (LannelixUtils.asBoolean("$0007", parameters)) //Bold

            this.setTypeface(null, Typeface.BOLD);


        //Events
        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                parent.hideKeyboard();

                //Validate
                if (doValidate) {
                    // Every action on this screen is checked, and the first non-empty message ends
                    // the click before any value is sent or any jump happens.
                    for (int i = 0; i < appPanel.actions.size(); i++)
                        if (appPanel.actions.get(i).getScreen() == getScreen()) {
                            String validation = appPanel.actions.get(i).validate();
                            if (!validation.equals("")) {
                                parent.warning("Validation errors\n" + validation, "");
                                return;
                            }
                        }
                }

                //Send data
                if (!sendTo.equals("")) {
                    // The value is written before the jump and run below, so actions executed
                    // after this click read the new value.
                    appPanel.setActionValue(sendTo, value, false);
                }

                //Exit if is a table cell editing
                if(LannelixUtils.gridCellInputWithFocus!=null) ActionTable.ExitOnGridCellInput();

                //Group
                if(group>0) {
                    // This button becomes hot, and every other ActionButton with the same group
                    // number and a different name loses that state; each one redraws so its colour
                    // follows at once.
                    isHot = true;
                    setRightBackground();
                    for(int i = 0;i<appPanel.actions.size();i++) {
                        if(!appPanel.actions.get(i).getName().equals(getName()) && appPanel.actions.get(i) instanceof ActionButton) {
                            if (((ActionButton) appPanel.actions.get(i)).group == group) {
                                ((ActionButton) appPanel.actions.get(i)).isHot = false;
                                ((ActionButton) appPanel.actions.get(i)).setRightBackground();
                            }
                        }
                    }
                }

                // NOTIFY_JUMP goes to the panel for this screen before the runner moves. When
                // goToActionValue is set, the target is the content of the action value named by
                // gotoAction, otherwise it is gotoAction itself, and run is called after the
                // runner is repositioned.
                appPanel.notify(NOTIFY_JUMP, "", getScreen());

                //Go to action
                if (goToActionValue)
                    appPanel.mainRunner.goToAction(appPanel.getActionValue(gotoAction));
                else
                    appPanel.mainRunner.goToAction(gotoAction);

                //Continue
                appPanel.run();

            }
        });

    }

    private void setRightBackground()
    {
        String image;

        // The image is chosen in order: the action value when useBackgroundImageAction is set,
        // then the fixed backgroundImage, else none, which leads to the plain colour background.
        if (this.useBackgroundImageAction)
            image = appPanel.getActionValue(this.backgroundImageAction);
        else
        if (!this.backgroundImage.equals(""))
            image = this.backgroundImage;
        else
            image = "";

        if (image.equals(""))
            setNoImageBackground();
        else {

            //Remove the state list animator on lollipop and later
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) this.setStateListAnimator(null);

            String uri = LannelixUtils.findImage(image);

            // An empty uri from findImage falls back to the colour background, just as when no
            // image name is given.
            if (!uri.equals("")) {
                Drawable dw = Drawable.createFromPath(uri);

                // The image is combined with the background colour through a DST_ATOP filter,
                // except when the colour is 0 or white, where the image is drawn unchanged.
                if (this.backgroundColor != 0 && this.backgroundColor != Color.WHITE)
                    dw.setColorFilter(this.backgroundColor, PorterDuff.Mode.DST_ATOP);

                //Set background
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
                    this.setBackground(dw);
                else
                    this.setBackgroundDrawable(dw);
            } else setNoImageBackground();
        }
    }

    private void setNoImageBackground() {
        // Hot takes precedence over the enabled state, so a hot button shows hotColor even when
        // disabled; otherwise an enabled button shows backgroundColor and a disabled one shows
        // disabledColor.
        int color = this.isHot ? this.hotColor : this.isEnabled()? this.backgroundColor : this.disabledColor;
        // This plain colour remains only when the button is neither rounded nor bordered; both
        // branches below replace it with a GradientDrawable.
        this.setBackgroundColor(color);

        if (this.rounded) {
            //If radius >0 uses it else use half heigh
            float round = height;
            // If ratioY maps 40 to 60 and 10 to 15, then with height 40 realRadius starts at 30;
            // radius 10 gives 15, which is smaller, so the corners use 15 and the side padding 7.5
            // rounds to 8.
            round = parent.ratioY(round);
            float realRadius = round / 2;
            if(this.radius>0) {
                float fRadius = radius;
                fRadius = parent.ratioY(fRadius);
                if(fRadius<realRadius) realRadius = parent.ratioY(radius);
            }

            GradientDrawable gd=new GradientDrawable();

            gd.setCornerRadius(realRadius);
            gd.setColor(color);

            // The border is 2 units scaled by ratioY and drawn in the text colour.
            if(border) gd.setStroke(Math.round(parent.ratioY(2f)), this.textColor);

            float padding = realRadius/2;
            // Half the corner radius is padded on the left and right so the text keeps clear of
            // the curve; top and bottom stay 0 as set in init.
            this.setPadding(Math.round(padding), 0, Math.round(padding), 0);
            // setBackground exists from Jelly Bean on; older versions use setBackgroundDrawable.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
                this.setBackground(gd);
            else
                this.setBackgroundDrawable(gd);
        }
        else
        if(border) {
            // A square bordered background gets the same colour and the same 2-unit text-colour
            // stroke, with no corner radius and no padding change.
            GradientDrawable gd=new GradientDrawable();
            gd.setColor(color);
            gd.setStroke(Math.round(parent.ratioY(2f)), this.textColor);

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
                this.setBackground(gd);
            else
                this.setBackgroundDrawable(gd);

        }
    }
}
