/*
 * Builds a file name from a looked-up action value or a fixed value, plus an optional extension.
 * In record mode it starts RecordActivity for a result and stops the flow. Otherwise it plays the
 * file and the flow continues. init must run before execute, because it sets the strings that
 * execute reads.
 */
package com.lannelix.lannelix;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.File;
import java.util.List;

import org.json.JSONObject;

/**
 * Records a sound through RecordActivity into the Capture folder, or plays one from the Sounds
 * folder.
 */
public class ActionSound implements Action
{
  public String name;
  public ActionScreen screen;
  public AppPanel appPanel;
  private boolean record;
  private boolean useActionValue;
  private String actionValue = "";
  private String staticValue = "";
  private String extension;
  public String fileNameTo;
  public String fileName;
  private MainActivity parent;

  public ActionSound(MainActivity parent)
  {
    this.parent = parent;
  }

  public void init(List<String> allValues)
  {
    record = LannelixUtils.asBoolean("$0300",allValues);
    useActionValue = LannelixUtils.asBoolean("$0303",allValues);
    actionValue = LannelixUtils.asString("$0305",allValues);
    staticValue = LannelixUtils.asString("$0304",allValues);
    extension = LannelixUtils.asString("$0306",allValues);
    fileNameTo = LannelixUtils.asString("$0308",allValues);
  }

  public static void playSound(Context context, int rawId)
  {
    play(MediaPlayer.create(context, rawId));
  }

  /**
   * MediaPlayer.create returns null when the source cannot be opened, and then nothing plays. Each
   * player that starts is released when it completes.
   */
  private static void play(MediaPlayer player)
  {
    if (player == null)
      return;
    player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
      @Override
      public void onCompletion(MediaPlayer mp) {
        mp.release();
      }
    });
    player.start();
  }

  public int execute(Runner runner) {
    // For example, with staticValue "beep" and extension "mp3", the name becomes "beep.mp3". With
    // an empty extension the name is used as it is.
    fileName = useActionValue ? appPanel.getActionValue(actionValue) : staticValue;
    if (!extension.equals(""))
      fileName = fileName + "." + extension;
    if (record)
    {
      LannelixUtils.activeAction = this.name;
      Intent i = new Intent(parent, RecordActivity.class);
      // The folder text and the file name are joined with no separator added.
      i.putExtra("SoundName", LannelixUtils.getFolder("Capture") + fileName);
      parent.startActivityForResult(i, MainActivity.ACTIVITY_RECORD);
      // the file name arrives with the activity result
      return FLOW_STOP;
    }
    // This plays from the Sounds folder, while recordings are written to the Capture folder.
    play(MediaPlayer.create(parent, Uri.fromFile(new File(LannelixUtils.getFolder("Sounds") + fileName))));
    return FLOW_NEXT;
  }

  public String getName() {
    return name;
  }

  public ActionScreen getScreen() {
    return screen;
  }

  public MemoryDataset getDataset() {
    return null;
  }

  public void addCallStack(JSONObject json) {
  }

  public void translate(MemoryDataset dataset, int translationField) {}
  public String validate() {return "";}
  public void notify(int notification,String value) {}
  public String getValue(String fieldName, Action caller) {return "";}
  public boolean isControl() {return false;}
  public boolean isMultiSearch() {return false;}
  public void setValue(String fieldName, String value) {}
}
