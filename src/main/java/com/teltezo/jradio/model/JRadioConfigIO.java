/*
 * Reads and writes the app's settings as an XML file in the app's private files directory, copying
 * attribute values into and out of the globalconfig and userdata fields of a JRadioCenter.
 * loadConfig walks the tags with a pull parser and fills in fields for each element it recognizes.
 * storeConfig serializes the same fields into an in-memory string and then writes that string over
 * the file. Both methods catch every exception and only log it, so fields not yet reached when a
 * read fails keep their current values. The version written comes from app_version_cur and is read
 * back into app_version_last.
 */
package com.teltezo.jradio.model;

import android.content.Context;
import android.util.Xml;

import com.teltezo.comm.ULogger;
import com.teltezo.comm.util.KUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.StringWriter;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

public class JRadioConfigIO {

    public static void loadConfig(Context ctx, JRadioCenter jcm){
        try{
            File xmlfile = new File(ctx.getFilesDir(), "jradio_android.xml");
            FileInputStream ins = new FileInputStream(xmlfile);

            XmlPullParser xpp = Xml.newPullParser();
            xpp.setInput(ins, "UTF-8");
            int evt = XmlPullParser.START_DOCUMENT;
            // nextTag moves to the next start or end tag and skips whitespace-only text between
            // them; it throws instead of returning END_DOCUMENT, so the normal way out of the loop
            // is the break on the closing jradio tag.
            while((evt = xpp.nextTag()) != XmlPullParser.END_DOCUMENT){
                if(evt == XmlPullParser.START_TAG){
                    if("jradio".equals(xpp.getName())){
                        // The version saved by the previous storeConfig lands in app_version_last,
                        // not app_version_cur.
                        jcm.globalconfig.app_version_last = KUtil.tweakString(xpp.getAttributeValue(null, "version"));
                    }
					else if("dbdata".equals(xpp.getName())){
                        jcm.globalconfig.time_dj_cache = KUtil.parseLong(xpp.getAttributeValue(null, "dj_time"));
                        jcm.globalconfig.time_pgm_cache = KUtil.parseLong(xpp.getAttributeValue(null, "pgm_time"));
                    }
					else if("playlist".equals(xpp.getName())){
                        String chnids = KUtil.tweakString(xpp.getAttributeValue(null, "chnids"));
                        // storeConfig writes a trailing comma, for example "5,7,0,"; split drops
                        // trailing empty strings, so this yields ["5","7","0"].
                        String[] ids = chnids.split(",");
                        // The playlist array keeps its length: for a length-4 array and ids
                        // ["5","7"], the slots become 5, 7, 0, 0, and any ids beyond the array
                        // length are ignored.
                        for(int i=0; i<jcm.userdata.playlist.length; i++){
                            jcm.userdata.playlist[i] = i<ids.length ? KUtil.parseInt(ids[i]) : 0;
                        }
                    }
					else if("zzz".equals(xpp.getName())){
                        // enable is written as "1" or "0", so any value above zero turns back into
                        // true.
                        jcm.userdata.zzzEnable = KUtil.parseInt(xpp.getAttributeValue(null, "enable")) > 0;
                        jcm.userdata.zzzTime = KUtil.parseInt(xpp.getAttributeValue(null, "time"));
                        jcm.userdata.zzzAudioType = KUtil.parseInt(xpp.getAttributeValue(null, "audio_type"));
                        // The audio attribute is taken unchanged, so an element without it sets
                        // the field to null.
                        jcm.userdata.zzzAudioMusic = xpp.getAttributeValue(null, "audio");
                    }
					else if("alarm".equals(xpp.getName())){
                        jcm.userdata.alarmEnable = KUtil.parseInt(xpp.getAttributeValue(null, "enable")) > 0;
                        jcm.userdata.alarmTime = KUtil.parseInt(xpp.getAttributeValue(null, "time"));
                        jcm.userdata.alarmMode = KUtil.parseInt(xpp.getAttributeValue(null, "mode"));
                        jcm.userdata.alarmAudioType = KUtil.parseInt(xpp.getAttributeValue(null, "audio_type"));
                        jcm.userdata.alarmAudioMusic = xpp.getAttributeValue(null, "audio");
                    }
                }
				else if(evt == XmlPullParser.END_TAG){
                    if("jradio".equals(xpp.getName())){
                        break;
                    }
                }
            }
            // The stream is closed only on the success path; an exception skips this line and goes
            // straight to logging.
            ins.close();
        }
		catch(Exception ex){
            ULogger.e(ex);
        }
    }

    public static void storeConfig(Context ctx, JRadioCenter jcm){
        try {
            StringWriter xmlwriter = new StringWriter();
            XmlSerializer xs = Xml.newSerializer();
            xs.setOutput(xmlwriter);
            // The second argument writes standalone="yes" into the XML declaration.
            xs.startDocument("utf-8", true);
            // Not every serializer supports the indent feature, so a failure here is logged at
            // debug level and output continues without indentation.
            try {
                xs.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
            }
			catch (Exception exx) {
                ULogger.d(exx);
            }

            xs.startTag(null, "jradio");
            // loadConfig never reads this name attribute back.
            xs.attribute(null, "name", "劲听");
            xs.attribute(null, "version", jcm.globalconfig.app_version_cur);
            xs.startTag(null, "dbdata");
            xs.attribute(null, "dj_time", String.valueOf(jcm.globalconfig.time_dj_cache));
            xs.attribute(null, "pgm_time", String.valueOf(jcm.globalconfig.time_pgm_cache));
            xs.endTag(null, "dbdata");
            xs.startTag(null, "userdata");
                xs.startTag(null, "playlist");
                // Every id is followed by a comma, so [5,7,0] becomes "5,7,0," and loadConfig's
                // split must tolerate the trailing comma.
                StringBuilder sb = new StringBuilder();
                for(int cid : jcm.userdata.playlist){
                    sb.append(cid).append(",");
                }
                xs.attribute(null, "chnids", sb.toString());
                xs.endTag(null, "playlist");
                xs.startTag(null, "zzz");
                xs.attribute(null, "enable", jcm.userdata.zzzEnable?"1":"0");
                xs.attribute(null, "time", String.valueOf(jcm.userdata.zzzTime));
                xs.attribute(null, "audio_type", String.valueOf(jcm.userdata.zzzAudioType));
                xs.attribute(null, "audio", jcm.userdata.zzzAudioMusic);
                xs.endTag(null, "zzz");
                xs.startTag(null, "alarm");
                xs.attribute(null, "enable", jcm.userdata.alarmEnable?"1":"0");
                xs.attribute(null, "time", String.valueOf(jcm.userdata.alarmTime));
                xs.attribute(null, "mode", String.valueOf(jcm.userdata.alarmMode));
                xs.attribute(null, "audio_type", String.valueOf(jcm.userdata.alarmAudioType));
                xs.attribute(null, "audio", jcm.userdata.alarmAudioMusic);
                xs.endTag(null, "alarm");
            xs.endTag(null, "userdata");
            xs.endTag(null, "jradio");

            xs.endDocument();
            // The whole document is built in memory first, so the file is opened and overwritten
            // only after serialization has succeeded.
            File outfile = new File(ctx.getFilesDir(), "jradio_android.xml");
            FileOutputStream os = new FileOutputStream(outfile);
            xmlwriter.close();
            // getBytes uses the platform default charset, which on Android is UTF-8 and matches
            // the declared encoding.
            os.write(xmlwriter.toString().getBytes());
            os.close();
        }
		catch(Exception ex){
            ULogger.e(ex);
        }
    }
}
