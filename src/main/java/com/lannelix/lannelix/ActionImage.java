/*
 * Starts one of three ways to get an image: take a camera photo, pick a picture from the gallery,
 * or draw a signature. init reads the settings from a value list by fixed keys. execute then
 * builds the target file name and starts the chosen activity for a result on the parent
 * MainActivity. The request codes ACTIVITY_CAMERA, ACTIVITY_PICK_IMAGE and ACTIVITY_SIGNATURE tell
 * the parent which flow is finishing. execute returns FLOW_STOP in every branch, including when
 * none of the three flags is set.
 */
package com.lannelix.lannelix;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.util.List;

import org.json.JSONObject;

public class ActionImage implements Action
{
  public String name;
  public ActionScreen screen;
  public AppPanel appPanel;
  private boolean useActionValue;
  private String actionValue = "";
  private String staticValue = "";
  private String extension;
  public String fileNameTo;
  private boolean signature;
  private boolean photo;
  private boolean frontCamera;
  public int width;
  private MainActivity parent;
  public String fileName;
  private boolean selectFile;
  public boolean keepExtension;

  public ActionImage(MainActivity parent)
  {
    this.parent = parent;
  }
  /**
   * Fills every setting from allValues. execute depends on these fields, so init must run before
   * it.
   */
  public void init(List<String> allValues)
  {
    useActionValue = LannelixUtils.asBoolean("$0303",allValues);
    actionValue = LannelixUtils.asString("$0305",allValues);
    staticValue = LannelixUtils.asString("$0304",allValues);
    extension = LannelixUtils.asString("$0306",allValues);
    fileNameTo = LannelixUtils.asString("$0308",allValues);
    signature = LannelixUtils.asBoolean("$0301",allValues);
    photo = LannelixUtils.asBoolean("$0300",allValues);
    selectFile = LannelixUtils.asBoolean("$0311", allValues);
    width = LannelixUtils.asInteger("$0231",allValues);
    frontCamera = LannelixUtils.asBoolean("$0296",allValues);
    keepExtension = LannelixUtils.asBoolean("$0366",allValues);

  }
  public int execute(Runner runner) {
    // The working dialog is hidden before control passes to another activity.
    parent.hideWorkingDialog();
    if (useActionValue)
      fileName = appPanel.getActionValue(actionValue);
    else
      fileName = staticValue;

    // The extension is always appended after a dot. For example, a value of "img" with extension
    // "jpg" gives "img.jpg".
    fileName = fileName +"." + extension;
    // Records this action's name in shared static state. Any later action that sets activeAction
    // overwrites it.
    LannelixUtils.activeAction = this.name;
    // Photo and gallery pick take precedence over signature. Inside this branch, selectFile beats
    // photo, so a signature is only started when neither flag is set.
    if (photo || selectFile)
    {
      // allow camera to access file
      StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
      // Builds a VmPolicy from an empty builder and installs it for the whole process, replacing
      // the policy that was active before.
      StrictMode.setVmPolicy(builder.build());
      String fileAndPath = LannelixUtils.getFolder("Capture") + fileName;
      Uri output_file_uri;
      // From Q onward the file is wrapped in a content URI. The authority string must match a
      // FileProvider declared for the app, or getUriForFile throws.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
      {
        File f = new File(fileAndPath);
        // gives file uri with content path
        output_file_uri = FileProvider.getUriForFile(this.appPanel.parent,"com.lannelix.lannelix.fileprovider",f);
      }
      else
        output_file_uri = Uri.fromFile(new File(fileAndPath));
      if (selectFile)
      {
        // The gallery pick does not receive output_file_uri. The chosen image comes back in the
        // result Intent instead.
        Intent pickPhoto = new Intent(Intent.ACTION_GET_CONTENT);
        pickPhoto.setType("image/*"); // image only
        parent.startActivityForResult(Intent.createChooser(pickPhoto,"Select Picture"),MainActivity.ACTIVITY_PICK_IMAGE);

      }
      else
      {
        Intent cam_intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // The camera app writes the full-size image to this URI rather than returning a thumbnail.
        cam_intent.putExtra(MediaStore.EXTRA_OUTPUT, output_file_uri);
        // Camera apps ignore extras they do not recognise. That is why several front-camera hints
        // are set together: whichever one the installed app understands takes effect.
        if (frontCamera) {
          //try all known extras and configs for front camera
          cam_intent.putExtra("com.google.assistant.extra.USE_FRONT_CAMERA", true);
          cam_intent.putExtra("android.intent.extra.USE_FRONT_CAMERA", true);
          cam_intent.putExtra("android.intent.extras.LENS_FACING_FRONT", 1);
          cam_intent.putExtra("android.intent.extras.CAMERA_FACING", 1);
          cam_intent.putExtra("camerafacing", "front");
          cam_intent.putExtra("previous_mode", "front");
          cam_intent.putExtra("default_camera", "1");
          cam_intent.putExtra("default_mode", "com.huawei.camera2.mode.photo.PhotoMode");
        }
        parent.startActivityForResult(cam_intent, MainActivity.ACTIVITY_CAMERA);
      }
    }
    else if (signature)
    {
      // The signature activity receives the absolute target path as the "ImageName" extra.
      String fileAndPath = LannelixUtils.getFolder("Capture") + fileName;
      Intent i = new Intent(parent, SignatureActivity.class);
      i.putExtra("ImageName",fileAndPath);
      parent.startActivityForResult(i, MainActivity.ACTIVITY_SIGNATURE);
    }
    return FLOW_STOP;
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


  public void notify(int notification,String value) {
  }

  public void addCallStack(JSONObject json) {

  }

  public String getValue(String fieldName, Action caller) {
    return "";
  }

  public boolean isControl() {
    return false;
  }

  public MemoryDataset getDataset() {
    return null;
  }

  public boolean isMultiSearch() {
    return false;
  }

  public void setValue(String fieldName, String value) {

  }
}
