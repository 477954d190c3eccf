/*
 * Trigger that sets the active panel's serverMessage on activation. It first looks for
 * AppSettings.xml in the external Download folder and parses it with namespaces turned off. If
 * that yields a non-empty message from a Browser_URL element, the message is used. Otherwise
 * serverMessage becomes the panel's action value named by the message property. Either way,
 * activate returns 2.
 */
package com.lannelix.lannelix;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class TriggerNetMessage implements Trigger {
    private String message;
    private MainActivity parent;
    public String name;
    /**
     * Kept between activations, so if a later file has no Browser_URL element, the message found
     * earlier is reused.
     */
    private String XmlMsg="";

    public TriggerNetMessage(MainActivity parent) {
        this.parent=parent;
    }

    public void init(List<String> properties) {
        message=LannelixUtils.asString("$0002",properties);
    }

    public String getName() { return name; }

    public String getValue() {
        return "";
    }

    @Override
    public int activate(ActionSynce action, boolean background) {
        InputStream stream = null;
        try {

            String filename = "AppSettings.xml";
            String path = LannelixUtils.getExternalFolder("Download");
            File file = new File(path+filename);
            if (file.exists()) {
                stream = new FileInputStream(file);
                XmlPullParserFactory simpleXmlPullParserFactory = XmlPullParserFactory.newInstance();
                XmlPullParser simpleXmlPullParser = simpleXmlPullParserFactory.newPullParser();
                simpleXmlPullParser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                simpleXmlPullParser.setInput(stream, null);
                parseXMLAndStoreIt(simpleXmlPullParser);
                if (stream!=null) stream.close();
                if (!XmlMsg.equals("")) {
                    parent.activePanel.serverMessage = XmlMsg;
                    return 2;
                }
            }
        } catch (Exception e) {
        }
        // Reached when the file is missing, reading it threw, or no message was found. The
        // exception above is swallowed so that this fallback still runs.
        parent.activePanel.serverMessage = parent.activePanel.getActionValue(message);
        return 2;
    }

    @Override
    public void deactivate() {

    }

    /**
     * Walks the events to the end of the document, keeping the most recent text. At each
     * Browser_URL end tag, the message becomes that text minus its first 7 characters, so the last
     * such element wins. For example, a 12-character text yields its last 5 characters.
     */
    public void parseXMLAndStoreIt(XmlPullParser myParser) {
        int event;
        String text=null;
        try {
            event = myParser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                String tagName=myParser.getName();
                switch (event){
                    case XmlPullParser.START_TAG:
                        break;

                    case XmlPullParser.TEXT:
                        text=myParser.getText();
                        break;

                    case XmlPullParser.END_TAG:
                        // Text shorter than 7 characters, or no text before the tag, throws here.
                        // The catch below then ends the walk and keeps the earlier value.
                        if(tagName.equals("Browser_URL")) XmlMsg=text.substring(7);
                        break;
                }
                event = myParser.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void notify(int t) {

    }
}
