/*
 * Shows one input field on an app screen and acts as one step in a runner's flow of actions. The
 * constructor builds a plain EditText. init reads a property list and either configures that edit
 * (text, number, letters) or swaps in a CalendarView, MySpinner or MyCheckBox, with filters,
 * listeners and an optional side button. execute unlocks and focuses the field and returns
 * FLOW_STOP so the runner waits. Confirming the input later jumps the runner to this action and
 * then on to the next. validate copies widget state into value, and disableChange silences change
 * handlers while code edits the widget.
 */
package com.lannelix.lannelix;

import static com.lannelix.lannelix.LannelixUtils.asBoolean;
import static com.lannelix.lannelix.LannelixUtils.asColor;
import static com.lannelix.lannelix.LannelixUtils.asInteger;
import static com.lannelix.lannelix.LannelixUtils.asString;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.content.res.ResourcesCompat;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CalendarView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The screen field must be set before init, because init reads screen.formScreen at its end.
 * appPanel must be set before any listener fires or execute runs.
 */
public class ActionInput extends RelativeLayout implements Action, DropDownEdit {

    /**
     * This action's key in the runner: goToNext and the pickers jump to it and then step past it,
     * and the scan button passes it to parent.scan.
     */
    public String name;
    public boolean upperCase;
    /**
     * Also the stroke colour of the border drawn by setRightBackground.
     */
    public int textColor;
    /**
     * With the transparent option, backgroundColor is Color.TRANSPARENT, which is 0, while
     * disabledColor and focusColor keep their default 0. The three then compare equal, so focus
     * and disable never repaint the field.
     */
    public int backgroundColor;
    public int disabledColor;
    public int focusColor;
    public boolean rounded;
    /**
     * Unscaled corner radius. setRightBackground uses it only when it is positive and its scaled
     * size is below half the field height.
     */
    private int radius;
    public boolean border;
    public ActionScreen screen;
    /**
     * Unscaled height from the properties. Every use passes it through parent.ratioY first.
     */
    private int inputHeight;

    public AppPanel appPanel;

    /**
     * Set around programmatic changes to the text or selection so that the TextWatcher and the
     * spinner listener don't treat them as user input and jump.
     */
    private boolean disableChange = false;

    private String changeGoto;
    private String missmatchGoto;
    private boolean changeGotoEnabled;
    private boolean missmatchGotoEnabled;

    private String fontName;
    private int textSize;
    private String value = "";
    /**
     * When true, dates are stored and shown in the locale's short DateFormat. When false, value
     * holds yyyy-MM-dd while the date edit still shows the short form.
     */
    private boolean useSystemFormat = false;

    /**
     * Counts the change jumps started by typing. Each count makes exactly one later execute()
     * return FLOW_STOP at once, without clearing or refocusing the field. goToNext() resets it to zero so
     * leftover counts can't swallow a real execute.
     */
    private int executingOnChange = 0;

    /**
     * Keys matching the spinner's labels by position. For a drop-down, value always holds one of
     * these keys, never a label.
     */
    private List<String> dropDownKeys = new ArrayList<String>();
    /**
     * Name of the action whose dataset fills the drop-down, as handled in notify.
     */
    private String dropDownSource;

    /**
     * Used by validate only when checkInput is set, by scanCheck always, and by the empty check
     * whenever it is above zero.
     */
    private int minCharacters;
    /**
     * Limits typing through a LengthFilter when checkInput is off. Reaching exactly this length
     * triggers autoNext.
     */
    private int maxCharacters;
    private boolean autoNext;
    private boolean checkInput;
    private String requiredPrefix;
    private String requiredPostfix;
    /**
     * Number of characters validate strips from the start of the text before checking it and
     * storing it in value. deleteEnd does the same from the end.
     */
    private int deleteBegin;
    private int deleteEnd;
    private boolean readOnly;
    private boolean multiline = false;
    private boolean dropDownInitialized = false;

    /**
     * When set, a tap on an unfocused text field acts as a button; see
     * InternalEditText.onTouchEvent.
     */
    private boolean isButton;
    /**
     * Name of a screen action opened by the ">" button. That screen reads and writes this field
     * through the DropDownEdit methods.
     */
    private String dropDownScreen;
    private String onClickGoto;

    private boolean clearData;
    private boolean scan;
    private boolean alwaysShowKeyboard;
    private boolean toggleKeyboard;
    /**
     * A value above zero groups check boxes: checking one unchecks every other ActionInput with
     * the same group number.
     */
    private int checkGroup;
    /**
     * Cleared by NOTIFY_DISABLE. While false, execute passes straight to the next action.
     */
    private boolean enabled = true;

    private enum MyInputType {
        AlphaNum, Alpha, Number, NumbersOnly, Date, Time, Calendar, Check, DropDown, Toggle, Scan
    }

    private MainActivity parent;
    private MyInputType inputType;
    private MySpinner spinner;
    private MyCheckBox checkbox;
    private InternalEditText edit;
    private CalendarView calendar;
    private Button btn;

    /**
     * Starts as an AlphaNum text field. init may later remove this edit and put another widget in
     * its place.
     */
    public ActionInput(final MainActivity parent) {
        super(parent);
        this.parent = parent;

        inputType = MyInputType.AlphaNum;

        edit = new InternalEditText(parent);
        edit.parentAction = this;
        edit.setSingleLine(true);
        // Selecting everything on focus lets the first keystroke replace the old value.
        edit.setSelectAllOnFocus(true);
        edit.setHorizontallyScrolling(false);
        edit.setMaxLines(Integer.MAX_VALUE);
        // IME_FLAG_NO_EXTRACT_UI stops the keyboard from covering the screen with its full-screen
        // extract editor.
        edit.setImeOptions(edit.getImeOptions() | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        addView(edit);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        edit.setLayoutParams(params);
    }

    /**
     * Reads every setting from the property list and builds the widget for the chosen kind. It
     * must run once, after screen is set and before the runner executes this action.
     */
    public void init(final List<String> properties) {
        // One boolean property picks the layout-parameter overload that takes an extra integer
        // property.
        if (asBoolean("$0187", properties))
            setLayoutParams(parent.getLayoutParams(properties, asInteger("$0188", properties)));
        else
            setLayoutParams(parent.getLayoutParams(properties));

        inputHeight = asInteger("$0003", properties);

        if (asBoolean("$0127", properties)) {
            backgroundColor = Color.TRANSPARENT;
            setBackgroundColor(backgroundColor);
            edit.setBackgroundColor(backgroundColor);
        }
        else {
            backgroundColor = asColor("$0005", properties);
            disabledColor = asColor("$0279", properties, backgroundColor);
            focusColor = asColor("$0280", properties, backgroundColor);
        }

        border = asBoolean("$0292", properties);
        rounded = asBoolean("$0232", properties);
        radius = asInteger("$0325", properties);

        textColor = asColor("$0008", properties);
        multiline = asBoolean("$0145", properties);
        // Scaled to pixels once here. All later text sizes use COMPLEX_UNIT_PX with this value.
        textSize = Math.round(parent.ratioY(asInteger("$0006", properties)));
        fontName = asString("$0182", properties);

        // The alignment code: 1 right-aligns and 2 centres. Any other value left-aligns; every
        // case is vertically centred.
        switch (asColor("$0080", properties)) {
            case 1:
                edit.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                break;
            case 2:
                edit.setGravity(Gravity.CENTER);
                break;
            default:
                edit.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                break;
        }

        minCharacters = asInteger("$0013", properties);
        maxCharacters = asInteger("$0012", properties);
        autoNext = asBoolean("$0264", properties);
        checkInput = asBoolean("$0116", properties);
        missmatchGotoEnabled = asBoolean("$0117", properties);
        missmatchGoto = asString("$0118", properties);
        changeGotoEnabled = asBoolean("$0164", properties);
        changeGoto = asString("$0165", properties);
        requiredPrefix = asString("$0014", properties);
        requiredPostfix = asString("$0015", properties);
        deleteBegin = asInteger("$0016", properties);
        deleteEnd = asInteger("$0017", properties);
        readOnly = asBoolean("$0250", properties);
        dropDownScreen = asString("$0287", properties);
        isButton = asBoolean("$0132", properties);
        onClickGoto = asString("$0321", properties);
        clearData = asBoolean("$0070", properties);
        scan = asBoolean("$0123", properties);
        alwaysShowKeyboard = asBoolean("$0349", properties);
        toggleKeyboard = asBoolean("$0281", properties);
        checkGroup = asInteger("$0155", properties);

        dropDownSource = asString("$0158", properties);
        useSystemFormat = asBoolean("$0159", properties);

        // The type string picks the widget. Anything other than Date, Time, Calendar, DropDown,
        // Check or Toggle becomes a text field.
        String propertyType = asString("$0137", properties);
        if (propertyType.equals("Date")) {
            inputType = MyInputType.Date;
            // TYPE_NULL and no focus mean a tap never brings up a keyboard; the click opens the
            // picker instead. Read-only fields get no listener, so they can't be changed.
            edit.setInputType(InputType.TYPE_NULL);
            edit.setFocusable(false);
            if (!readOnly) {
                edit.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        datePicker();
                    }
                });
            }
        } else if (propertyType.equals("Time")) {
            inputType = MyInputType.Time;
            edit.setInputType(InputType.TYPE_NULL);
            edit.setFocusable(false);
            if (!readOnly) {
                edit.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        timePicker();
                    }
                });
            }
        } else if (propertyType.equals("Calendar")) {
            inputType = MyInputType.Calendar;
            calendar = new CalendarView(getContext());
            // Called before the listener is attached, so value already holds today in the chosen
            // format if the user never touches the calendar.
            showToday();
            calendar.setOnDateChangeListener(new CalendarView.OnDateChangeListener() {
                @Override
                public void onSelectedDayChange(CalendarView calendarView, int year, int month, int day) {
                    // CalendarView months start at 0, like Calendar.MONTH, so they can be passed
                    // straight in. The time of day stays that of now and is not formatted.
                    Calendar cal = Calendar.getInstance();
                    cal.set(Calendar.YEAR, year);
                    cal.set(Calendar.MONTH, month);
                    cal.set(Calendar.DAY_OF_MONTH, day);
                    if (useSystemFormat) {
                        DateFormat shortFormat = DateFormat.getDateInstance(DateFormat.SHORT);
                        value = shortFormat.format(cal.getTime());
                    } else {
                        SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd");
                        value = isoFormat.format(cal.getTime());
                    }
                    // A change target takes priority. Otherwise, on a non-form screen, picking a
                    // day confirms the field and resumes the runner after this action; on a form
                    // screen only value changes.
                    if (changeGotoEnabled && !changeGoto.equals("")) {
                        appPanel.mainRunner.goToAction(changeGoto);
                        appPanel.run();
                    } else if (!screen.formScreen) {
                        appPanel.mainRunner.goToAction(getName());
                        appPanel.mainRunner.goToNextAction();
                        appPanel.run();
                    }
                }
            });
            // The edit stays referenced, and the shared styling code below still styles it, but
            // only the calendar is shown.
            removeView(edit);
            addView(calendar);
        } else if (propertyType.equals("DropDown")) {
            inputType = MyInputType.DropDown;
            spinner = new MySpinner(getContext());
            // Selecting position 0 with no animation before any adapter exists. The real items
            // arrive later through NOTIFY_EXECUTE.
            spinner.setSelection(0, false);
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id) {
                    // Code sets value before it selects; a changed position is reported only after
                    // layout, when disableChange is already cleared, so it is told apart by this.
                    boolean changed = !dropDownKeys.get(position).equals(value);
                    value = dropDownKeys.get(position);

                    // The spinner's item view comes from the platform layout, so colour, size and
                    // font are applied again on every selection.
                    setRightBackground(backgroundColor);

                    TextView tv = (TextView)arg0.getChildAt(0);
                    if (tv != null) {
                        tv.setTextColor(textColor);
                        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                        if (fontName.equals("Roboto Black"))
                            tv.setTypeface(ResourcesCompat.getFont(parent, R.font.robotoblack));
                        else if (fontName.equals("Roboto Medium"))
                            tv.setTypeface(ResourcesCompat.getFont(parent, R.font.robotomedium));
                        else if (fontName.equals("Roboto"))
                            tv.setTypeface(ResourcesCompat.getFont(parent, R.font.robotoregular));
                        else if (fontName.equals("Roboto Light"))
                            tv.setTypeface(ResourcesCompat.getFont(parent, R.font.robotolight));
                        else if (fontName.equals("Roboto Thin"))
                            tv.setTypeface(ResourcesCompat.getFont(parent, R.font.robotothin));
                    }

                    // If the flag is still set when the report arrives, it is consumed here and
                    // the selection causes no jump.
                    if (disableChange) {
                        disableChange = false;
                        return;
                    }

                    // the first selection comes from filling the adapter, not from the user
                    if (!dropDownInitialized) {
                        dropDownInitialized = true;
                        return;
                    }
                    // Selecting the key already held does nothing, so reopening the list and
                    // picking the same row doesn't resume the runner.
                    if (!changed)
                        return;

                    if (changeGotoEnabled && !changeGoto.equals("")) {
                        appPanel.mainRunner.goToAction(changeGoto);
                        appPanel.run();
                    } else {
                        if (!screen.formScreen) {
                            // Disabled before the runner resumes so no second pick can start
                            // another run. execute unlocks it when the runner reaches this action
                            // again.
                            spinner.setEnabled(false);
                            appPanel.mainRunner.goToAction(getName());
                            appPanel.mainRunner.goToNextAction();
                            appPanel.run();
                        }
                    }
                }
                @Override
                public void onNothingSelected(AdapterView<?> arg0) {
                }
            });
            removeView(edit);
            addView(spinner);

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT);
            spinner.setLayoutParams(params);
        } else if (propertyType.equals("Check") || propertyType.equals("Toggle")) {
            // Both Check and Toggle are stored as the Check kind. Only styleToogle tells
            // MyCheckBox which look to draw.
            inputType = MyInputType.Check;
            checkbox = new MyCheckBox(getContext());
            checkbox.action = this;
            checkbox.actionHeight = parent.ratioY(asInteger("$0003", properties));
            checkbox.styleToogle = propertyType.equals("Toggle");

            if (rounded) {
                // A radius of half the scaled height gives fully round ends. For example, a height
                // scaled to 60 px gives a radius of 30.
                float roundedHeight = parent.ratioY(inputHeight);
                GradientDrawable gd = new GradientDrawable();
                gd.setCornerRadius(roundedHeight / 2);
                gd.setColor(backgroundColor);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                    checkbox.setBackground(gd);
                else
                    checkbox.setBackgroundDrawable(gd);
            }

            checkbox.setIsChecked(false);
            if (!readOnly) {
                checkbox.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        // In a group, clicking a box that is already checked does nothing, so one
                        // member stays checked, as with radio buttons. Outside a group a click
                        // simply toggles.
                        if (checkGroup > 0 && checkbox.getIsChecked()) return;
                        checkbox.setIsChecked(!checkbox.getIsChecked());
                        if (checkGroup > 0) {
                            for (int i = 0; i < appPanel.actions.size(); i++)
                                if (!appPanel.actions.get(i).getName().equals(getName()) &&
                                        appPanel.actions.get(i) instanceof ActionInput) {
                                    ActionInput ai = (ActionInput)appPanel.actions.get(i);
                                    // setValue with "0" unchecks the other box, since only "1"
                                    // checks it. Actions are matched by name, so this box itself
                                    // is skipped.
                                    if (ai.checkGroup == checkGroup) appPanel.actions.get(i).setValue("", "0");
                                }
                        }

                        // Check boxes never resume the runner themselves. execute returns
                        // FLOW_NEXT for them, so the runner never waits on one.
                        if (changeGotoEnabled && !changeGoto.equals("")) {
                            appPanel.mainRunner.goToAction(changeGoto);
                            appPanel.run();
                        }
                    }
                });
            }
            removeView(edit);
            addView(checkbox);
        } else {
            if (multiline) {
                edit.setSingleLine(false);
                edit.setGravity(Gravity.TOP);
                edit.setRawInputType(InputType.TYPE_CLASS_TEXT);
            }
            // A null key listener blocks typing, but the field can still take focus and select
            // text.
            if (readOnly) edit.setKeyListener(null);

            upperCase = asBoolean("$0191", properties);
            // This local shadows the field of the same name. The field is always written as
            // this.inputType. TYPE_NULL here means "keep the edit's current input type", since the
            // setInputType call below skips it.
            int inputType = InputType.TYPE_CLASS_NUMBER;
            List<InputFilter> filters = new ArrayList<InputFilter>();
            if (propertyType.equals("NumbersOnly")) {
                this.inputType = MyInputType.NumbersOnly;
                // With the keyboard toggle, number fields count as AlphaNum, so scanCheck applies
                // no number check to them.
                if (toggleKeyboard) this.inputType = MyInputType.AlphaNum;
                // On a device with a hardware keyboard the toggle starts the field as text (or
                // text password) instead of a number pad.
                if (toggleKeyboard && LannelixUtils.hardwareKeyboard) {
                    if (asBoolean("$0124", properties))
                        inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
                    else
                        inputType = InputType.TYPE_NULL;
                    if (upperCase) {
                        inputType |= InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS;
                        filters.add(new InputFilter.AllCaps());
                    }
                } else if (asBoolean("$0124", properties)) {
                    inputType = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD;
                }
                // With checkInput on, no LengthFilter is added: overlong text can be typed, and
                // validate reports it instead.
                if (!checkInput) filters.add(new InputFilter.LengthFilter(maxCharacters));
            } else if (asBoolean("$0010", properties)) {
                this.inputType = MyInputType.Number;
                if (toggleKeyboard) this.inputType = MyInputType.AlphaNum;
                if (toggleKeyboard && LannelixUtils.hardwareKeyboard) {
                    if (asBoolean("$0124", properties))
                        inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
                    else
                        inputType = InputType.TYPE_NULL;
                    if (upperCase) {
                        inputType |= InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS;
                        filters.add(new InputFilter.AllCaps());
                    }
                } else {
                    if (asBoolean("$0124", properties))
                        inputType = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD;
                    else
                        inputType = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED
                                | InputType.TYPE_NUMBER_FLAG_DECIMAL;
                }
                if (!checkInput) filters.add(new InputFilter.LengthFilter(maxCharacters));
            } else if (asBoolean("$0011", properties)) {
                this.inputType = MyInputType.Alpha;
                if (asBoolean("$0124", properties))
                    inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
                else
                    inputType = InputType.TYPE_NULL;
                InputFilter filter = new InputFilter() {
                    @Override
                    public CharSequence filter(CharSequence text, int start, int end, Spanned spanned,
                                               int start2, int end2) {
                        // Rejects the whole inserted chunk if any character in it is not a letter:
                        // returning "" drops it and null keeps it. Pasting "ab" is accepted;
                        // pasting "a1" inserts nothing.
                        for (; start < end; start++) {
                            if (!Character.isLetter(text.charAt(start)))
                                return "";
                        }
                        return null;
                    }
                };
                filters.add(filter);

                if (upperCase) {
                    filters.add(new InputFilter.AllCaps());
                    inputType = inputType | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS;
                }
                if (!checkInput) filters.add(new InputFilter.LengthFilter(maxCharacters));
            } else {
                this.inputType = MyInputType.AlphaNum;
                if (asBoolean("$0124", properties))
                    inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
                else
                    inputType = InputType.TYPE_NULL;

                if (upperCase) {
                    filters.add(new InputFilter.AllCaps());
                    inputType = inputType | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS;
                }
                if (!checkInput) filters.add(new InputFilter.LengthFilter(maxCharacters));
            }

            // Applied only when a specific type was chosen. TYPE_NULL keeps the EditText's default
            // text input.
            if (inputType != InputType.TYPE_NULL) edit.setInputType(inputType);

            InputFilter[] filterArray = new InputFilter[filters.size()];
            for (int i = 0; i < filters.size(); i++) filterArray[i] = filters.get(i);
            // setFilters replaces the whole array, so every filter the kind needs has to be in
            // this one list.
            edit.setFilters(filterArray);

            // At most one side button: the drop-down screen takes priority over the keyboard
            // toggle, which takes priority over the scan button.
            if (!dropDownScreen.equals("")) {
                btn = new Button(getContext());
                btn.setTag(edit);
                btn.setText(">");
                // Kept in a local because inside the listener "this" would mean the listener, not
                // the input.
                ActionInput self = this;
                btn.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        LannelixUtils.dropDownEditor = self;
                        ActionScreen targetScreen = (ActionScreen) appPanel.findAction(dropDownScreen);
                        int[] location = new int[2];
                        getLocationOnScreen(location);
                        // The drop-down screen is placed at this field's top-left corner on the
                        // display before the runner jumps to it.
                        targetScreen.setPosition(new Point(location[0], location[1]));
                        appPanel.mainRunner.goToAction(dropDownScreen);
                        appPanel.run();
                    }
                });
                showButton(R.drawable.dropdown_rounded, R.drawable.dropdown);
            } else if (toggleKeyboard) {
                btn = new Button(getContext());
                btn.setTag(edit);
                btn.setText("ʭ");
                btn.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        boolean focused = edit.requestFocus();
                        if (!focused) edit.selectAll();
                        InputMethodManager imm = (InputMethodManager) parent.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(edit, InputMethodManager.SHOW_IMPLICIT);

                        // Compares the whole input type, so only the plain number type switches to
                        // text. A number type with password, signed or decimal flags is set back
                        // to plain TYPE_CLASS_NUMBER instead.
                        if (edit.getInputType() == InputType.TYPE_CLASS_NUMBER) {
                            List<InputFilter> filters = new ArrayList<InputFilter>();
                            int inputType = InputType.TYPE_CLASS_TEXT;
                            if (upperCase) {
                                inputType = inputType | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS;
                                filters.add(new InputFilter.AllCaps());
                            }
                            // The filters are rebuilt because setFilters replaces them, and the
                            // length limit would otherwise be lost.
                            if (!checkInput) filters.add(new InputFilter.LengthFilter(maxCharacters));
                            edit.setInputType(inputType);
                            InputFilter[] filterArray = new InputFilter[filters.size()];
                            for (int i = 0; i < filters.size(); i++) filterArray[i] = filters.get(i);
                            edit.setFilters(filterArray);
                        } else {
                            edit.setInputType(InputType.TYPE_CLASS_NUMBER);
                        }
                    }
                });
                showButton(R.drawable.keyboard_rounded, R.drawable.keyboard);
            } else if (scan) {
                btn = new Button(getContext());
                btn.setTag(edit);
                btn.setText("≡");
                btn.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        // Hands this field's name to the activity's scan routine.
                        parent.scan(name, "", false);
                    }
                });
                showButton(R.drawable.barcode_rounded, R.drawable.barcode);
            }

            if (scan && LannelixUtils.enableAndDisableScan) {
                // Android keeps one focus listener per view, so this one takes the place of the
                // focus-colour listener InternalEditText installs. The scanner is on only while
                // this field has focus.
                edit.setOnFocusChangeListener(new OnFocusChangeListener() {
                    public void onFocusChange(View arg0, boolean hasFocus) {
                        if (hasFocus)
                            LannelixUtils.enableScan(appPanel.parent);
                        else
                            LannelixUtils.disableScan(appPanel.parent);
                    }
                });
            }

            edit.addTextChangedListener(new TextWatcher() {
                boolean isEmpty;
                public void afterTextChanged(Editable text) {
                }
                public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
                }
                public void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
                    // onTextChanged also fires for text set by code, which is why the
                    // disableChange guard comes first.
                    if (!disableChange) {
                        // validate refreshes value after the delete trims. With maxCharacters 8,
                        // the eighth accepted character resumes the runner at once.
                        if (autoNext && validate().equals("") && value.length() == maxCharacters) {
                            appPanel.mainRunner.goToAction(getName());
                            appPanel.mainRunner.goToNextAction();
                            appPanel.run();
                        } else if (LannelixUtils.enterOnPaste && lengthAfter - lengthBefore > 1 && !multiline) {
                            // Text pasted (more than one character added at once) goes on as Enter does.
                            goToNext();
                        } else if (changeGotoEnabled && !changeGoto.equals("")) {
                            // Counted before the jump so that the execute the change target leads
                            // back to is swallowed, as described at the field.
                            executingOnChange++;
                            appPanel.mainRunner.goToAction(changeGoto);
                            appPanel.run();
                        }
                    }
                }
            });

            edit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // A hardware Enter, such as the one a keyboard-wedge scanner sends, is checked
                    // by scanCheck first. A bad scan returns false after clearing the text, so it
                    // never moves on.
                    if (LannelixUtils.checkKeyboardScan && actionId == EditorInfo.IME_NULL && event != null &&
                            event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                        if (!scanCheck()) return false;
                    }
                    // Done, Next, or Enter on a single-line field confirm the input. On a
                    // multiline field Enter returns false, so the edit inserts a line break
                    // instead.
                    if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT ||
                            (!multiline && actionId == EditorInfo.IME_NULL && event != null &&
                                    event.getAction() == KeyEvent.ACTION_DOWN &&
                                    event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                        goToNext();
                        return true;
                    }
                    return false;
                }
            });
        }

        // The drop-down is left out because its item view is styled in the selection listener
        // instead.
        switch (inputType) {
            case DropDown:
                break;
            default:
                edit.setTextColor(textColor);
                edit.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                if (fontName.equals("Roboto Black")) {
                    edit.setTypeface(ResourcesCompat.getFont(parent, R.font.robotoblack));
                } else if (fontName.equals("Roboto Medium")) {
                    edit.setTypeface(ResourcesCompat.getFont(parent, R.font.robotomedium));
                } else if (fontName.equals("Roboto")) {
                    edit.setTypeface(ResourcesCompat.getFont(parent, R.font.robotoregular));
                } else if (fontName.equals("Roboto Light")) {
                    edit.setTypeface(ResourcesCompat.getFont(parent, R.font.robotolight));
                } else if (fontName.equals("Roboto Thin")) {
                    edit.setTypeface(ResourcesCompat.getFont(parent, R.font.robotothin));
                } else {
                    // Bold applies only when no named Roboto font was chosen.
                    if (asBoolean("$0007", properties)) edit.setTypeface(null, Typeface.BOLD);
                }
                break;
        }

        setRightBackground(backgroundColor);

        // Non-form screens start with the field locked. execute unlocks it when the runner reaches
        // this action, and goToNext locks it again.
        if (!screen.formScreen) lockInput();
    }

    /**
     * Runs when the runner reaches this field. It prepares the widget for input and tells the
     * runner whether to wait for it.
     */
    @Override
    public int execute(Runner fromRunner) {
        parent.hideWorkingDialog();

        if (executingOnChange > 0) {
            executingOnChange--;
            return FLOW_STOP;
        }

        // Returns FLOW_NEXT where the field sets up no interaction, and FLOW_STOP after focusing it
        // for input.
        if (getVisibility() == View.GONE) return FLOW_NEXT;
        if (!enabled) return FLOW_NEXT;
        if (readOnly) return FLOW_NEXT;

        // disableChange stops the clear from firing the change jumps. The drop-down keeps its
        // selection, and the calendar goes back to today.
        if (clearData) {
            disableChange = true;
            try {
                if (inputType == MyInputType.Date) {
                    edit.setText("");
                } else if (inputType == MyInputType.Time) {
                    edit.setText("");
                } else if (inputType == MyInputType.Calendar) {
                    showToday();
                } else if (inputType == MyInputType.DropDown) {
                } else if (inputType == MyInputType.Check || inputType == MyInputType.Toggle) {
                    checkbox.setIsChecked(false);
                } else {
                    value = "";
                    edit.setText("");
                }
            } finally {
                disableChange = false;
            }
        }

        if (inputType == MyInputType.Check || inputType == MyInputType.Toggle) {
            return FLOW_NEXT;
        }

        if (!screen.formScreen) {
            unlockInput();
            // performClick opens the drop-down list at once, so the user picks without tapping
            // first.
            if (inputType == MyInputType.DropDown) spinner.performClick();
        }

        // Only text kinds want the soft keyboard. Pickers, the calendar and the drop-down hide it.
        boolean showKeyboard = inputType != MyInputType.Date && inputType != MyInputType.Time &&
                inputType != MyInputType.Calendar && inputType != MyInputType.Check && inputType != MyInputType.DropDown &&
                inputType != MyInputType.Toggle;

        if (scan) {
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(parent);
            // Scan fields hide the keyboard when the stored scantype preference is 1, unless the
            // field is set to always show it.
            if (sharedPrefs.getInt("scantype", 0) == 1 && !alwaysShowKeyboard)
                showKeyboard = false;
        }

        boolean hasFocus = edit.requestFocus();
        // selectAll runs after requestFocus so the first keystroke replaces the current text.
        edit.selectAll();

        if (showKeyboard) {
            if (hasFocus) {
                InputMethodManager imm = (InputMethodManager) parent.getSystemService(Context.INPUT_METHOD_SERVICE);
                // showSoftInput returns false when it did not show the keyboard, and the forced
                // toggle is the fallback.
                if (!imm.showSoftInput(edit, InputMethodManager.SHOW_IMPLICIT))
                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            }
        } else parent.hideKeyboard();

        // On non-form screens the picker opens as soon as the runner arrives. On form screens it
        // opens only on a tap.
        if (inputType == MyInputType.Date && !screen.formScreen) {
            datePicker();
        } else if (inputType == MyInputType.Time && !screen.formScreen) {
            timePicker();
        }

        return FLOW_STOP;
    }

    public MemoryDataset getDataset() {
        return null;
    }

    public String getName() {
        return name;
    }

    /**
     * validate runs first so value matches the widget. Its error text is dropped, so an invalid
     * entry is still returned.
     */
    public String getValue(final String fieldResource, final Action originAction) {
        validate();
        return value;
    }

    /**
     * Writes an external value into the widget for each kind. Text that fails to parse as a date
     * or time is ignored and leaves the field as it was.
     */
    public void setValue(final String fieldResource, final String value) {
        if (inputType == MyInputType.Date) {
            if (value.equals("")) {
                disableChange = true;
                try {
                    edit.setText("");
                } finally {
                    disableChange = false;
                }
            } else {
                if (useSystemFormat) {
                    DateFormat shortFormat = DateFormat.getDateInstance(DateFormat.SHORT);

                    try {
                        Date dt = shortFormat.parse(value);
                        disableChange = true;
                        try {
                            edit.setText(shortFormat.format(dt));
                        } finally {
                            disableChange = false;
                        }
                    } catch (Exception e) {
                    }
                } else {
                    // The stored ISO text is shown in the locale's short form. validate converts
                    // it back when value is read.
                    SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd");
                    DateFormat shortFormat = DateFormat.getDateInstance(DateFormat.SHORT);

                    try {
                        Date dt = isoFormat.parse(value);
                        disableChange = true;
                        try {
                            edit.setText(shortFormat.format(dt));
                        } finally {
                            disableChange = false;
                        }
                    } catch (Exception e) {
                    }
                }
            }
        } else if (inputType == MyInputType.Time) {
            if (value.equals("")) {
                disableChange = true;
                try {
                    edit.setText("");
                } finally {
                    disableChange = false;
                }
            } else {
                // Parsing and formatting normalise the time, so "9:30" is shown as "09:30".
                SimpleDateFormat isoFormat = new SimpleDateFormat("HH:mm");
                try {
                    Date dt = isoFormat.parse(value);
                    disableChange = true;
                    try {
                        edit.setText(isoFormat.format(dt));
                    } finally {
                        disableChange = false;
                    }
                } catch (Exception e) {
                }
            }
        } else if (inputType == MyInputType.Calendar) {
            if (value.equals("")) {
                showToday();
            } else if (useSystemFormat) {
                DateFormat shortFormat = DateFormat.getDateInstance(DateFormat.SHORT);
                try {
                    Date dt = shortFormat.parse(value);
                    this.value = shortFormat.format(dt.getTime());
                    calendar.setDate(dt.getTime());
                } catch (Exception e) {
                }
            } else {
                SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd");
                try {
                    Date dt = isoFormat.parse(value);
                    // The ISO text is kept as given. In system-format mode the parsed date is
                    // formatted again instead.
                    this.value = value;
                    calendar.setDate(dt.getTime());
                } catch (Exception e) {
                }
            }
        } else if (inputType == MyInputType.DropDown) {
            // Only known keys can be selected. An unknown key falls back to the first item, but
            // only once the list has been filled; before that nothing changes.
            int idx = dropDownKeys.indexOf(value);
            if (idx != -1) {
                this.value = dropDownKeys.get(idx);
                disableChange = true;
                try {
                    spinner.setSelection(idx);
                } finally {
                    disableChange = false;
                }
            } else if (spinner.getAdapter() != null && dropDownKeys.size() > 0) {
                this.value = dropDownKeys.get(0);
                disableChange = true;
                try {
                    spinner.setSelection(0);
                } finally {
                    disableChange = false;
                }
            }
        } else if (inputType == MyInputType.Check || inputType == MyInputType.Toggle) {
            // Only "1" checks the box; any other text unchecks it.
            checkbox.setIsChecked(value.equals("1"));
        } else {
            disableChange = true;
            try {
                edit.setText(value);
                // Reselects the text when the field already has focus so typing still replaces the
                // new value.
                if (edit.isFocused()) edit.selectAll();
            } finally {
                disableChange = false;
            }
        }
    }

    public void addCallStack(JSONObject dict) throws JSONException {
        // Stores the last computed value without validating it again.
        dict.put("value", value);
    }

    /**
     * Sets the shown text only. The date edit has no TextWatcher, so nothing jumps.
     */
    public void setDate(final String d) {
        edit.setText(d);
    }

    public void setTime(final String t) {
        edit.setText(t);
    }

    /**
     * Confirms the input: on success it resumes the runner after this action, and on failure it
     * shows the error and optionally jumps to the mismatch target.
     */
    public void goToNext() {
        // Cleared first so leftover counts from typing can't swallow the execute that follows.
        executingOnChange = 0;
        String err = validate();
        if (err.equals("")) {
            // Locked before the runner continues, so the field can't change while later actions
            // run.
            if (!screen.formScreen) lockInput();

            appPanel.mainRunner.goToAction(name);
            appPanel.mainRunner.goToNextAction();
            appPanel.run();
        } else {
            appPanel.parent.showToast(err);
            if (missmatchGotoEnabled) {
                appPanel.mainRunner.goToAction(missmatchGoto);
                appPanel.run();
            }
        }
    }

    // The calendar shows today, and value holds today in the chosen format.
    private void showToday() {
        Date dt = new Date();
        calendar.setDate(dt.getTime());
        value = useSystemFormat ? DateFormat.getDateInstance(DateFormat.SHORT).format(dt)
                : new SimpleDateFormat("yyyy-MM-dd").format(dt);
    }

    private void errorBeep() {
        final ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
        // A 150 ms alert tone. It is released after 200 ms, which leaves a 50 ms margin after the
        // tone ends.
        toneGenerator.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 150);
        // Released once the tone has played.
        postDelayed(new Runnable() {
            public void run() {
                toneGenerator.release();
            }
        }, 200);
    }

    /**
     * Checks text that arrived by hardware Enter as a barcode. Each failure clears the text,
     * beeps, shows a message and returns false, so the entry is dropped. The length limits apply
     * here whether or not checkInput is on.
     */
    public boolean scanCheck() {
        if (!scan) {
            edit.setText("");
            errorBeep();
            appPanel.parent.showToast("Scan not enabled for this field.");
            return false;
        }
        final String text = edit.getText().toString();
        if (text.length() < minCharacters) {
            edit.setText("");
            errorBeep();
            appPanel.parent.showToast("Minimum barcode length is " + Integer.toString(minCharacters) + " characters.");
            return false;
        }
        if (text.length() > maxCharacters) {
            edit.setText("");
            errorBeep();
            appPanel.parent.showToast("Maximum barcode length is " + Integer.toString(maxCharacters) + " characters.");
            return false;
        }
        if (inputType == MyInputType.NumbersOnly) {
            try {
                // parseInt also limits the value to the int range. "2147483648", one above
                // Integer.MAX_VALUE, fails and is reported as "Only numbers allowed."
                Integer.parseInt(text);
            } catch (Exception e) {
                edit.setText("");
                errorBeep();
                appPanel.parent.showToast("Only numbers allowed.");
                return false;
            }
        } else if (inputType == MyInputType.Number) {
            try {
                // Double.parseDouble also accepts forms such as "1e5" and "-0.5".
                Double.parseDouble(text);
            } catch (Exception e) {
                edit.setText("");
                errorBeep();
                appPanel.parent.showToast("Only numbers allowed.");
                return false;
            }
        }
        return true;
    }

    /**
     * The text widget used by this input. It handles button-like taps, the focus colour and Enter
     * key-ups.
     */
    public class InternalEditText extends EditText implements View.OnFocusChangeListener {

        public ActionInput parentAction;

        public InternalEditText(final Context context) {
            super(context);
            setOnFocusChangeListener(this);
        }

        @Override
        public boolean onTouchEvent(final MotionEvent event) {
            // super runs first so normal cursor and selection handling still happens.
            super.onTouchEvent(event);
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Returning true for ACTION_DOWN keeps the gesture, so the matching ACTION_UP
                    // arrives here.
                    return true;
                case MotionEvent.ACTION_UP:
                    // Button mode applies only to text kinds and only while the field is
                    // unfocused. A tap on a field already being edited behaves normally.
                    if (parentAction.isButton && !edit.hasFocus() && (parentAction.inputType == MyInputType.AlphaNum ||
                            parentAction.inputType == MyInputType.Alpha || parentAction.inputType == MyInputType.Number ||
                            parentAction.inputType == MyInputType.NumbersOnly)) {
                        if (parentAction.getScreen().formScreen) {
                            if (!onClickGoto.equals("")) {
                                appPanel.mainRunner.goToAction(onClickGoto);
                                appPanel.run();
                            }
                        } else {
                            // lock the other inputs of the screen
                            appPanel.notify(NOTIFY_JUMP, "", getScreen());
                            if (!onClickGoto.equals("")) {
                                appPanel.mainRunner.goToAction(onClickGoto);
                                appPanel.run();
                            } else {
                                // With no click target, the tap itself starts editing: the field
                                // is enabled and focused and the keyboard is shown.
                                edit.setEnabled(true);
                                boolean hasFocus = edit.requestFocus();
                                if (hasFocus) {
                                    InputMethodManager imm = (InputMethodManager) parent.getSystemService(Context.INPUT_METHOD_SERVICE);
                                    imm.showSoftInput(edit, InputMethodManager.SHOW_IMPLICIT);
                                }
                            }
                        }
                    }
                    return true;
                default:
                    return false;
            }
        }

        @Override
        public void onFocusChange(View arg0, boolean hasfocus) {
            // Repaints only when a distinct focus colour exists, which saves rebuilding the
            // drawable on every focus change.
            if (parentAction.backgroundColor != parentAction.focusColor) {
                if (hasfocus) {
                    setRightBackground(focusColor);
                } else {
                    setRightBackground(backgroundColor);
                }
            }
        }

        /**
         * super.onKeyUp is never called. Enter key-ups are reported as handled and all others as
         * unhandled; Enter itself is handled on key down by the editor-action listener.
         */
        @Override
        public boolean onKeyUp(int keyCode, KeyEvent event) {
            return keyCode == KeyEvent.KEYCODE_ENTER;
        }
    }

    /**
     * Paints the widget of the current kind in the given colour, in one of three looks: rounded,
     * bordered or flat.
     */
    private void setRightBackground(int color) {
        if (rounded) {
            float roundedHeight = getRoundedHeight();
            // The corner radius is half the height unless a smaller scaled radius is set. A height
            // of 80 px gives 40; a radius scaled to 12 gives 12, with 6 px side padding.
            float radiusTest = roundedHeight / 2;
            if (radius > 0 && parent.ratioY(radius) < radiusTest) radiusTest = parent.ratioY(radius);
            GradientDrawable gradientDrawable = new GradientDrawable();
            gradientDrawable.setCornerRadius(radiusTest);
            gradientDrawable.setColor(color);
            // A border is a stroke two units thick after scaling, drawn in the text colour.
            if (border) gradientDrawable.setStroke(Math.round(parent.ratioY(2)), textColor);
            edit.setPadding(Math.round(radiusTest / 2), 0, Math.round(radiusTest / 2), 0);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                switch (inputType) {
                    case DropDown:
                        spinner.setBackground(gradientDrawable);
                        break;
                    default:
                        edit.setBackground(gradientDrawable);
                        break;
                }
            } else {
                switch (inputType) {
                    case DropDown:
                        spinner.setBackgroundDrawable(gradientDrawable);
                        break;
                    default:
                        edit.setBackgroundDrawable(gradientDrawable);
                        break;
                }
            }
        } else if (border) {
            float roundedHeight = parent.ratioY(inputHeight);
            GradientDrawable gradientDrawable = new GradientDrawable();
            gradientDrawable.setColor(color);
            gradientDrawable.setStroke(Math.round(parent.ratioY(2)), textColor);
            switch (inputType) {
                case DropDown:
                    // Side padding is an eighth of the scaled height: 80 px gives 10 px on each
                    // side.
                    spinner.setPadding(Math.round(roundedHeight / 8), 0, Math.round(roundedHeight / 8), 0);
                    break;
                default:
                    edit.setPadding(Math.round(roundedHeight / 8), 0, Math.round(roundedHeight / 8), 0);
                    break;
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                switch (inputType) {
                    case DropDown:
                        spinner.setBackground(gradientDrawable);
                        break;
                    default:
                        edit.setBackground(gradientDrawable);
                        break;
                }
            } else {
                switch (inputType) {
                    case DropDown:
                        spinner.setBackgroundDrawable(gradientDrawable);
                        break;
                    default:
                        edit.setBackgroundDrawable(gradientDrawable);
                        break;
                }
            }
        } else {
            switch (inputType) {
                case DropDown:
                    spinner.setBackgroundColor(color);
                    break;
                default:
                    edit.setBackgroundColor(color);
                    break;
            }
            // In the flat look the layout itself is coloured too, so no gap shows around the child
            // widget.
            setBackgroundColor(color);
        }
    }

    /**
     * The isEnabled checks make repeated locks cost nothing. Check boxes are never locked.
     */
    private void lockInput() {
        switch (inputType) {
            case DropDown:
                if (spinner.isEnabled()) spinner.setEnabled(false);
                break;
            case Check:
            case Toggle:
                break;
            default:
                if (edit.isEnabled()) {
                    edit.setEnabled(false);
                    if (btn != null) btn.setEnabled(false);
                }
                break;
        }
    }

    /**
     * Enables the widget and its side button unconditionally, reversing lockInput.
     */
    private void unlockInput() {
        switch (inputType) {
            case DropDown:
                spinner.setEnabled(true);
                break;
            case Check:
            case Toggle:
                break;
            default:
                edit.setEnabled(true);
                if (btn != null) btn.setEnabled(true);
                break;
        }
    }

    /**
     * Copies the widget's state into value and returns the first error message, or "" when the
     * input is acceptable. getValue, autoNext and goToNext all depend on it.
     */
    public String validate() {
        if (inputType == MyInputType.Date) {
            if (useSystemFormat) {
                value = edit.getText().toString();
            } else {
                // Converts the shown short-format date to yyyy-MM-dd. Text that doesn't parse, such
                // as a cleared field, gives an empty value.
                SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd");
                DateFormat shortFormat = DateFormat.getDateInstance(DateFormat.SHORT);
                try {
                    value = isoFormat.format(shortFormat.parse(edit.getText().toString()));
                } catch (Exception e) { value = ""; }
            }
            return "";
        }

        if (inputType == MyInputType.Time) {
            // Time text is taken as shown, without parsing.
            value = edit.getText().toString();
            return "";
        }

        // The calendar listener and setValue already keep value current, so there is nothing to
        // read.
        if (inputType == MyInputType.Calendar) return "";

        if (inputType == MyInputType.DropDown) {
            if (value.length() == 0 && minCharacters > 0) return "Insert something";
            return "";
        }

        if (inputType == MyInputType.Check || inputType == MyInputType.Toggle) {
            if (checkbox.getIsChecked()) value = "1";
            else value = "0";
            return "";
        }

        value = edit.getText().toString();

        // Trims apply only when the text is longer than the count. With deleteBegin 2, "AB123"
        // becomes "123", but "AB" stays "AB".
        if (deleteBegin > 0) if (value.length() > deleteBegin) value = value.substring(deleteBegin);
        // With deleteEnd 1, "123X" becomes "123".
        if (deleteEnd > 0) if (value.length() > deleteEnd) value = value.substring(0, value.length() - deleteEnd);
        // This empty check applies even with checkInput off.
        if (value.length() == 0 && minCharacters > 0) return "Insert something";

        // Checks run on the trimmed value in this order: minimum, maximum, prefix, postfix. Only
        // the first failure is reported.
        if (checkInput) {
            if (value.length() < minCharacters)
                return "Insert at least " + Integer.toString(minCharacters) + " characters.";

            if (value.length() > maxCharacters)
                return "You can only insert " + Integer.toString(maxCharacters) + " characters.";

            if (!requiredPrefix.equals("")) if (!value.startsWith(requiredPrefix))
                return "Must start with " + requiredPrefix + ".";

            if (!requiredPostfix.equals("")) if (!value.endsWith(requiredPostfix))
                return "Must end with " + requiredPostfix + ".";
        }
        
        return "";
    }

    public boolean isControl() {
        return false;
    }

    /**
     * Opens a date dialog set to the shown date. The chosen date is shown in the short format and
     * then either jumps to the change target or, on a non-form screen, resumes the runner.
     */
    public void datePicker() {
        parent.hideKeyboard();
        Calendar c = Calendar.getInstance();
        try {
            // The shown date is in the short format in either mode; an empty field leaves the
            // picker on today.
            Date dt = DateFormat.getDateInstance(DateFormat.SHORT).parse(edit.getText().toString());
            c.setTime(dt);
        } catch (ParseException e) {}
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog datePicker = new DatePickerDialog(parent, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, month);
                calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                DateFormat shortFormat = DateFormat.getDateInstance(DateFormat.SHORT);
                setDate(shortFormat.format(calendar.getTime()));
                // On a form screen with no change target, only the shown text changes, and the
                // value is read later.
                if (changeGotoEnabled && !changeGoto.equals("")) {
                    appPanel.mainRunner.goToAction(changeGoto);
                    appPanel.run();
                } else if (!screen.formScreen) {
                    appPanel.mainRunner.goToAction(getName());
                    appPanel.mainRunner.goToNextAction();
                    appPanel.run();
                }
            }
        }, year, month, day);
        datePicker.show();
    }

    public void timePicker() {
        parent.hideKeyboard();
        // The current value is read through getValue, which refreshes it from the text. Empty text
        // fails to parse and leaves the dialog on the current time; only hour and minute are used.
        SimpleDateFormat df = new SimpleDateFormat("HH:mm");
        Calendar c = Calendar.getInstance();
        try {
            Date dt = df.parse(getValue("", null));
            c.setTime(dt);
        } catch (ParseException e) {}
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);

        TimePickerDialog timePicker = new TimePickerDialog(parent, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                calendar.set(Calendar.MINUTE, minute);
                SimpleDateFormat df = new SimpleDateFormat("HH:mm");
                setTime(df.format(calendar.getTime()));
                if (changeGotoEnabled && !changeGoto.equals("")) {
                    appPanel.mainRunner.goToAction(changeGoto);
                    appPanel.run();
                } else if (!screen.formScreen) {
                    appPanel.mainRunner.goToAction(getName());
                    appPanel.mainRunner.goToNextAction();
                    appPanel.run();
                }
            }
        }, hour, minute, true);
        timePicker.show();
    }

    /**
     * Gives the height that sets the corner radius. For multiline fields this is the height of one
     * text line rather than the whole field; otherwise it is the scaled field height.
     */
    private float getRoundedHeight() {
        if (multiline) {
            Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
            textPaint.setStyle(Paint.Style.FILL);
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setTextSize(textSize);
            if (fontName.equals("Roboto Black"))
                textPaint.setTypeface(ResourcesCompat.getFont(parent, R.font.robotoblack));
            else if (fontName.equals("Roboto Medium"))
                textPaint.setTypeface(ResourcesCompat.getFont(parent, R.font.robotomedium));
            else if (fontName.equals("Roboto"))
                textPaint.setTypeface(ResourcesCompat.getFont(parent, R.font.robotoregular));
            else if (fontName.equals("Roboto Light"))
                textPaint.setTypeface(ResourcesCompat.getFont(parent, R.font.robotolight));
            else if (fontName.equals("Roboto Thin"))
                textPaint.setTypeface(ResourcesCompat.getFont(parent, R.font.robotothin));

            Rect bounds = new Rect();
            // The bounds of "Šj" span a raised accent and a descender, so they cover the full
            // height a line of text can use.
            textPaint.getTextBounds("Šj", 0, 2, bounds);
            return bounds.height();
        }
        return parent.ratioY(inputHeight);
    }

    @Override
    public boolean isMultiSearch() {
        return false;
    }

    /**
     * DropDownEdit entry for the drop-down screen registered by the ">" button. It writes through
     * setValue.
     */
    public void setDropDownValue(String value) {
        setValue("", value);
    }

    public void translate(MemoryDataset dataset, int translationField) {
    }

    /**
     * DropDownEdit read-back. It validates first, so it returns the current key or trimmed text.
     */
    public String getDropDownValue() {
        return getValue("", null);
    }

    public ActionScreen getScreen() {
        return screen;
    }

    /**
     * Handles commands broadcast to actions: locking, visibility, enabling, colours, clearing and
     * filling the drop-down from its source.
     */
    @Override
    public void notify(final int event, final String notifyParam) {
        switch (event) {
            case NOTIFY_JUMP: // lock
                if (!getScreen().formScreen) lockInput();
                break;
            case NOTIFY_HIDE: // hide
                // A hidden field is skipped by execute, which returns FLOW_NEXT while the view is
                // GONE.
                this.setVisibility(View.GONE);
                break;
            case NOTIFY_SHOW: // show
                this.setVisibility(View.VISIBLE);
                break;
            case NOTIFY_DISABLE: // disable
                enabled = false;
                switch (inputType) {
                    case DropDown:
                        spinner.setEnabled(false);
                        break;
                    case Check:
                    case Toggle:
                        checkbox.setEnabled(false);
                        break;
                    default:
                        edit.setEnabled(false);
                        if (btn != null) btn.setEnabled(false);
                        // Only text kinds get the disabled colour, and only when it differs from
                        // the normal one.
                        if (backgroundColor != disabledColor) setRightBackground(disabledColor);
                        break;
                }
                break;
            case NOTIFY_ENABLE: // enable
                enabled = true;
                switch (inputType) {
                    case DropDown:
                        spinner.setEnabled(true);
                        break;
                    case Check:
                    case Toggle:
                        checkbox.setEnabled(true);
                        break;
                    default:
                        edit.setEnabled(true);
                        if (btn != null) btn.setEnabled(true);
                        if (backgroundColor != disabledColor) setRightBackground(backgroundColor);
                        break;
                }
                break;
            case NOTIFY_COLOR: // background color
                // The parameter is a decimal colour int: "-16777216" is 0xFF000000, opaque black.
                setRightBackground(Integer.parseInt(notifyParam));
                break;
            case NOTIFY_TEXTCOLOR: // text color
                // Only the edit is recoloured now. A drop-down picks up the new textColor at its
                // next selection.
                textColor = Integer.parseInt(notifyParam);
                edit.setTextColor(textColor);
                break;
            // Unlike the clear in execute, this also resets value, and a drop-down goes back to
            // its first item.
            case NOTIFY_CLEAR: // clear
                if (inputType == MyInputType.Date) {
                    disableChange = true;
                    try {
                        value = "";
                        edit.setText("");
                    } finally {
                        disableChange = false;
                    }
                } else if (inputType == MyInputType.Time) {
                    disableChange = true;
                    try {
                        value = "";
                        edit.setText("");
                    } finally {
                        disableChange = false;
                    }
                } else if (inputType == MyInputType.DropDown) {
                    if (spinner.getAdapter() != null && dropDownKeys.size() > 0) {
                        value = dropDownKeys.get(0);
                        disableChange = true;
                        try {
                            spinner.setSelection(0);
                        } finally {
                            disableChange = false;
                        }
                    }
                } else if (inputType == MyInputType.Check || inputType == MyInputType.Toggle) {
                    value = "0";
                    checkbox.setIsChecked(false);
                } else {
                    disableChange = true;
                    try {
                        value = "";
                        edit.setText("");
                    } finally {
                        disableChange = false;
                    }
                }
                break;
            case NOTIFY_PREPARE_APP: // ask the drop-down source to notify when it executes
                if (inputType == MyInputType.DropDown) {
                    Action action = appPanel.findAction(dropDownSource);
                    // Only an ActionSearch source is flagged. An unknown name or another kind of
                    // action leaves the drop-down unfilled.
                    if (action != null && action instanceof ActionSearch) {
                        ((ActionSearch)action).notifyOnExecute = true;
                    }
                }
                break;
            case NOTIFY_EXECUTE: // fill the drop-down from its source
                // Runs only for the source named by this drop-down, so other searches that execute
                // leave it alone.
                if (inputType == MyInputType.DropDown && notifyParam.equals(dropDownSource)) {
                    // Saved before the keys are rebuilt so the previous choice can be restored
                    // after the new list is in place.
                    String previousValue = value;
                    Action action = appPanel.findAction(dropDownSource);
                    if (action != null && action.isMultiSearch()) {
                        List<String> labels = new ArrayList<String>();
                        dropDownKeys.clear();
                        MemoryDataset dataset = action.getDataset();
                        // Rewinds the dataset, since reading leaves the cursor at the end.
                        dataset.first();
                        for (int row = 0; row < dataset.getRecordCount(); row++) {
                            // Two or more fields give key = field 0 and label = field 1, so row
                            // ("7", "Red") shows "Red" and stores "7". With one field, the record
                            // id is the key.
                            if (dataset.getFieldsCount() >= 2) {
                                dropDownKeys.add(dataset.getCurrentRecord().getField(0));
                                labels.add(dataset.getCurrentRecord().getField(1));
                            } else {
                                dropDownKeys.add(Integer.toString(dataset.getCurrentRecord().recId));
                                labels.add(dataset.getCurrentRecord().getField(0));
                            }
                            dataset.next();
                        }
                        // Reset so the selection the new adapter reports first is ignored and
                        // causes no jump.
                        dropDownInitialized = false;
                        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(parent, android.R.layout.simple_spinner_item, labels);
                        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        spinner.setAdapter(dataAdapter);
                        // Restores the earlier key if the new list still has it; otherwise the
                        // first item is selected.
                        setValue("", previousValue);
                    }
                }
                break;
        }
    }

    /**
     * Adds the side button on the right and makes the edit leave room for it.
     */
    private void showButton(int roundedResource, int squareResource) {
        float roundedHeight = parent.ratioY(inputHeight);
        // The default width is a twelfth of the display, so 720 px gives 60 px. New-style buttons
        // are square and match the scaled height.
        int width = (int)parent.displayWidth / 12;
        if (LannelixUtils.newScanButtons) {
            width = (int)roundedHeight;
        }
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        btn.setLayoutParams(params);
        if (rounded) {
            roundedHeight = getRoundedHeight();
            GradientDrawable gradientDrawable = new GradientDrawable();
            gradientDrawable.setCornerRadius(roundedHeight);
            gradientDrawable.setColor(Color.GRAY);
            if (LannelixUtils.newScanButtons) {
                btn.setText("");
                // New-style buttons drop the text label and show the given drawable instead of a
                // grey shape.
                btn.setBackgroundResource(roundedResource);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                btn.setBackground(gradientDrawable);
            } else {
                btn.setBackgroundDrawable(gradientDrawable);
            }
        } else {
            if (LannelixUtils.newScanButtons) {
                btn.setText("");
                btn.setBackgroundResource(squareResource);
            } else {
                btn.setBackgroundColor(Color.GRAY);
            }
        }
        params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        params.setMargins(0, 0, 0, 0);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        params.addRule(RelativeLayout.LEFT_OF, btn.getId());
        // The edit fills the width, and its right padding equals the button width so the text
        // never runs under the button.
        edit.setLayoutParams(params);
        // Rounded fields also get left padding of a quarter of the rounded height.
        if (rounded) edit.setPadding(Math.round(roundedHeight / 4), 0, width, 0);
        else edit.setPadding(0, 0, width, 0);
        addView(btn);
    }

    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

}
