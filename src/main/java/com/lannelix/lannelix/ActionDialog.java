/*
 * Shows a message to the user and resumes the runner according to the answer. init reads the
 * texts, the button captions and the two targets; each text is either fixed or taken from another
 * action's value. execute resolves them and, depending on dialogType, opens an AlertDialog, an
 * input dialog, a web view activity or a toast. The dialog types return FLOW_STOP, and their
 * button listeners later point appPanel.mainRunner at goToTrue or goToFalse and call appPanel.run
 * to resume. The input type stores the entered text in value, which getValue and addCallStack
 * expose.
 */
package com.lannelix.lannelix;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import static com.lannelix.lannelix.LannelixUtils.*;

public class ActionDialog implements Action
{
    private MainActivity parent;

    public String name;
    /**
     * Each text has a fixed form and an action-value form, and the matching use flag selects one
     * of them at execute time.
     */
    private String actionValue = "";
    private String staticValue = "";
    private String actionValueOk = "";
    private String staticValueOk = "";
    private String actionValueCancel = "";
    private String staticValueCancel = "";
    /**
     * Holds the input dialog's text: it is preset from the val sources and replaced by the typed
     * text on OK. getValue returns it whatever field name is asked for.
     */
    private String value = "";

    private int dialogType; // 1 => Question (OK/Cancel), 2 => Question (Yes/No), 3 => Warning, 4 => Error, 5 => Input, 6 => WebDialog, 7 => Toast, other => Information

    private String valActionValue = "";
    private String valStaticValue = "";
    private boolean useValActionValue;
    private boolean useActionValue;
    private boolean useActionValueOk;
    private boolean useActionValueCancel;

    public String goToTrue;
    private String goToFalse;

    public AppPanel appPanel;
    public ActionScreen screen;

    public ActionDialog(MainActivity parent)
    {
        this.parent = parent;
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public String getValue(String fieldName, Action caller)
    {
        return value;
    }

    public ActionScreen getScreen()
    {
        return screen;
    }

    public void init(List<String> commandParams)
    {
        dialogType = asInteger("$0257", commandParams);

        // Both forms of every text are read whatever the flags say, so either form is available
        // later.
        useActionValue = asBoolean("$0045", commandParams);
        staticValue = asString("$0046", commandParams);
        actionValue = asString("$0047", commandParams);
        useActionValueOk = asBoolean("$0333", commandParams);
        staticValueOk = asString("$0334", commandParams);
        actionValueOk = asString("$0335", commandParams);
        useActionValueCancel = asBoolean("$0336", commandParams);
        staticValueCancel = asString("$0337", commandParams);
        actionValueCancel = asString("$0338", commandParams);

        useValActionValue = asBoolean("$0330", commandParams);
        valActionValue = asString("$0332", commandParams);
        valStaticValue = asString("$0331", commandParams);

        goToTrue = asString("$0055", commandParams);
        goToFalse = asString("$0056", commandParams);
    }

    public MemoryDataset getDataset() {return null;}
    public void addCallStack(JSONObject json) throws JSONException
    {
        json.put("value", value);
    }

    public int execute(Runner runner)
    {
        parent.hideWorkingDialog();

        String question;
        String okStr;
        String cancelStr;
        if (useActionValue)
        {
            question =  appPanel.getActionValue(actionValue);
        }
        else
        {
            question =  staticValue;
        }
        if (useActionValueOk)
        {
            okStr = appPanel.getActionValue(actionValueOk);
        }
        else
        {
            okStr = staticValueOk;
        }
        if (useActionValueCancel)
        {
            cancelStr = appPanel.getActionValue(actionValueCancel);
        }
        else
        {
            cancelStr = staticValueCancel;
        }

        // Type 6 records this action's name in activeAction, opens WebViewActivity with the
        // resolved question text as its url extra, and stops the flow.
        if (dialogType == 6)
        {
            activeAction = name;
            Intent webActivity = new Intent(parent, WebViewActivity.class);
            webActivity.putExtra("url", question);
            parent.startActivityForResult(webActivity, MainActivity.ACTIVITY_WEBVIEW);
            return FLOW_STOP;
        }

        AlertDialog.Builder adb = new AlertDialog.Builder(parent);
        adb.setCancelable(false);
        adb.setMessage(question);
        // For the plain dialog types, empty captions fall back to defaults; for example, type 2
        // with empty captions gets Yes and No. The warning, error and information types clear
        // cancelStr, so only one button is added below.
        switch (dialogType)
        {
            case 1:
            {
                adb.setIcon(android.R.drawable.ic_dialog_info);
                adb.setTitle("Question");
                if (okStr.equals("")) okStr = "OK";
                if (cancelStr.equals("")) cancelStr = "Cancel";
                break;
            }
            case 2:
            {
                adb.setIcon(android.R.drawable.ic_dialog_info);
                adb.setTitle("Question");
                if (okStr.equals("")) okStr = "Yes";
                if (cancelStr.equals("")) cancelStr = "No";
                break;
            }
            case 3:
            {
                adb.setIcon(android.R.drawable.ic_dialog_alert);
                adb.setTitle("Warning");
                if (okStr.equals("")) okStr = "OK";
                cancelStr = "";
                break;
            }
            case 4:
            {
                adb.setIcon(android.R.drawable.ic_dialog_alert);
                adb.setTitle("Error");
                if (okStr.equals("")) okStr = "OK";
                cancelStr = "";
                break;
            }
            case 5:
            {
                // Type 5 builds its own OK and Cancel buttons and returns early. It therefore
                // skips the caption defaults, the dialogOnScreen flag and the scan toggling that
                // the other dialogs use.
                if (useValActionValue)
                {
                    value = appPanel.getActionValue(valActionValue);
                }
                else
                {
                    value = valStaticValue;
                }
                LayoutInflater inflater = parent.getLayoutInflater();
                final View passwordLayoutView = inflater.inflate(R.layout.layout_exit_password, null);
                final EditText inputEdit = passwordLayoutView.findViewById(R.id.editExitPassword);
                inputEdit.setText(value);
                adb.setView(passwordLayoutView);
                adb.setPositiveButton("OK", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int id)
                    {
                        // Copies the typed text into value before resuming, so that later actions
                        // can read it through getValue.
                        if (dialogType == 5 && inputEdit != null) value = inputEdit.getText().toString();
                        appPanel.mainRunner.goToAction(goToTrue);
                        appPanel.run();
                    }
                });
                adb.setNeutralButton("Cancel", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int id)
                    {
                        appPanel.mainRunner.goToAction(goToFalse);
                        appPanel.run();
                    }
                });

                adb.show();
                return FLOW_STOP;
            }
            case 7:
            {
                // Type 7 returns FLOW_NEXT, so the runner goes on without waiting, and neither
                // target is used.
                Toast.makeText(appPanel.parent, question, Toast.LENGTH_SHORT).show();
                return FLOW_NEXT;
            }
            default:
            {
                adb.setIcon(android.R.drawable.ic_dialog_info);
                adb.setTitle("Information");
                if (okStr.equals("")) okStr = "OK";
                cancelStr = "";
            }
        }

        adb.setPositiveButton(okStr, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int id)
            {
                // Each button clears dialogOnScreen and re-enables scanning before jumping, which
                // undoes the state set just before the dialog was shown.
                dialogOnScreen = false;
                enableScan(appPanel.parent);
                appPanel.mainRunner.goToAction(goToTrue);
                appPanel.run();
            }
        });

        // No neutral button is added when the caption is empty, which the warning, error and
        // information types force.
        if (!cancelStr.equals(""))
        {
            adb.setNeutralButton(cancelStr, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int id)
                {
                    dialogOnScreen = false;
                    enableScan(appPanel.parent);
                    appPanel.mainRunner.goToAction(goToFalse);
                    appPanel.run();
                }
            });
        }

        // The dialog cannot be cancelled with back or by touching outside it, so only a button
        // click resets this flag and scanning.
        dialogOnScreen = true;
        disableScan(appPanel.parent);
        AlertDialog alert = adb.create();
        alert.setCanceledOnTouchOutside(false);
        alert.show();

        return FLOW_STOP;
    }

    //region empty methods

    public boolean isMultiSearch() {return false;}
    /**
     * Reports itself as a control, unlike the other actions in this group.
     */
    public boolean isControl() {return true;}
    public void translate(MemoryDataset dataset, int translationField) {}
    @Override public void setValue(String fieldName, String value) {}
    @Override public void notify(int code, String parameter) {}
    @Override public String validate() {return "";}

    //endregion empty methods

}
