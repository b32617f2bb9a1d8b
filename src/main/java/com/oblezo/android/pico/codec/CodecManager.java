/*
 * Keeps three lists of codec rows, for the default, Wi-Fi and 3G media profiles, where each row
 * pairs a BCodec with an enabled flag. The single instance is built on the first getInstance call:
 * its constructor tries loadCodecs and, only if that returns false, seeds all three lists from the
 * login result's client configuration with every row enabled. The getCodecs methods hand out fresh
 * lists of the enabled codecs, while saveCodecs and loadCodecs write and read all three lists as
 * one preference string.
 */
package com.oblezo.android.pico.codec;

import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.mvutil.Log;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCodec;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCombinedLoginResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BSimplifiedBasicClientConfiguration;

import java.util.ArrayList;
import java.util.List;

/**
 * This class manages the enabled codecs for the 3g, wifi and default media profiles.
 *
 */
public class CodecManager {
    private static final String TAG = "CodecManager";
    private static CodecManager instance;
    /**
     * loadCodecs replaces these public lists with new list objects, so a reference taken before a
     * load keeps the old rows.
     */
    public List<CodecRow> codecsDefalut = new ArrayList<CodecManager.CodecRow>();;
    public List<CodecRow> codecsWifi = new ArrayList<CodecManager.CodecRow>();;
    public List<CodecRow> codecs3g = new ArrayList<CodecManager.CodecRow>();;



    public class CodecRow{
        public BCodec codec;
        private boolean isEnabled;

        public void setEnable(boolean isEnabled) {
            this.isEnabled = isEnabled;
        }

        public boolean isEnabled() {
            return isEnabled;
        }

        public CodecRow (BCodec codec , boolean isEnabled) {
            this.codec = codec;
            this.isEnabled = isEnabled;
        }
    }

    public static CodecManager getInstance() {
        if (instance == null) {
            instance = new CodecManager();
        }
        return instance;
    }

    private CodecManager() {

        if(!loadCodecs()){

            // Reached only when loadCodecs found no stored string. If the login result or its
            // client configuration is null, the constructor logs and returns, leaving all three
            // lists empty.
            BCombinedLoginResultWrapper clrw = LoginManager.getClrw();

            if(clrw == null) {
                Log.e(TAG, "setCodecsForCms(): CombinedLoginResultWrapper is null!");
                return;
            }

            BSimplifiedBasicClientConfiguration cc = clrw.getCc();

            if(cc ==null) {
                Log.e(TAG, "setCodecsForCms(): SimplifiedBasicClientConfiguration is null!");
                return;
            }

            // cp, cpWifi and cp3G fill codecsDefalut, codecsWifi and codecs3g in that order; a
            // null list leaves that profile empty.
            List<BCodec> codecs = cc.getCp();
            if (codecs != null) {
                for (BCodec codec : codecs) {
                    codecsDefalut.add(new CodecRow(codec,true));
                }
            }

            codecs = cc.getCpWifi();
            if (codecs != null) {
                for (BCodec codec : codecs) {
                    codecsWifi.add(new CodecRow(codec,true));
                }
            }

            codecs = cc.getCp3G();
            if (codecs != null) {
                for (BCodec codec : codecs) {
                    codecs3g.add(new CodecRow(codec,true));
                }
            }
        }
    }

    /**
     * Each of these getters builds a new list with the codec of every enabled row, in row order,
     * so a profile whose rows are all disabled yields an empty list.
     */
    public List<BCodec> getCodecsDefault() {
        List<BCodec> c = new ArrayList<BCodec>();

        for(CodecRow t : codecsDefalut) {
            if(t.isEnabled) {
                c.add(t.codec);
            }
        }
        return c;
    }



    public List<BCodec> getCodecsWifi() {
        List<BCodec> c = new ArrayList<BCodec>();

        for(CodecRow t : codecsWifi) {
            if(t.isEnabled) {
                c.add(t.codec);
            }
        }
        return c;

    }

    public List<BCodec> getCodecs3g() {
        List<BCodec> c = new ArrayList<BCodec>();

        for(CodecRow t : codecs3g)	{
            if(t.isEnabled) {
                c.add(t.codec);
            }
        }
        return c;
    }

    /**
     * Save codecs to settings.
     */
    public void saveCodecs() {


        // Save codecs as one entry. The encoded string contains the lists
        // codecsDefalut, codecsWifi and codecs3g separated by "@".
        String codecsStored = getListAsString(codecsDefalut) + "@"+getListAsString(codecsWifi) +
                "@" + getListAsString(codecs3g);

        // Example: one enabled codec with cdc PCMU/8000, pt 0, ptm 20 and no pr in the default
        // list, with empty Wi-Fi and 3G lists, is stored as PCMU/8000&0&20&null,true#@X@X.
        Prefs2.setString(Prefs2.PF.CODECS, codecsStored);

    }


    /**
     * Load saved codecs from settings.
     */
    public boolean loadCodecs(){

        // The encoded string contains the lists
        // codecsDefalut, codecsWifi and codecs3g separated by "@".

        // Returns true if there are saved codecs, otherwise false.

        String codecsStored  = Prefs2.getString(Prefs2.PF.CODECS);

        // A null string, as after reset, makes this return false. Otherwise the string must hold
        // three "@"-separated parts, which saveCodecs always writes because an empty list becomes
        // "X".
        if(codecsStored != null) {
            String[] lists = codecsStored.split("@");

            codecsDefalut =  parseListFromString(lists[0]);
            codecsWifi    =  parseListFromString(lists[1]);
            codecs3g      =  parseListFromString(lists[2]);

            return true;
        }else {
            return false;
        }
    }

    /**
     * Convert List of CodecRow to String.
     * @param preList
     * @return String
     */
    private String getListAsString(List<CodecRow> preList){

        // Each codec is written as cdc&pt&ptm&pr,enabled# where a missing pr is written as "null";
        // an empty list is written as "X".
        String output = "" ;
        // Fields are joined with "&", the enabled flag follows a ",", and every row ends with "#";
        // parseListFromString relies on this order.
        for (CodecRow codec : preList) {
            output +=   codec.codec.getCdc()                                                     + "&" +
                         codec.codec.getPt()                                                     + "&" +
                         codec.codec.getPtm()                                                    + "&" +
                         ((codec.codec.getPr()!=null)? codec.codec.getPr() : "null")  + "," +
                         codec.isEnabled                                                         + "#" ;
        }
        // The "X" marker keeps every "@" part non-empty; String.split drops trailing empty
        // strings, which would otherwise lose an empty 3G list.
        return (output.equals(""))? "X" : output;
    }

    /**
     * Convert String to list of codecs.
     * @param preList
     * @return List<CodecRow>
     */
    private List<CodecRow> parseListFromString(String preList){
        List<CodecRow> listOfCodecsRow = new ArrayList<CodecRow>();

        if(preList.equals("X")){
            return listOfCodecsRow;
        }

        // The "#" after the last row leaves no extra element, since String.split drops trailing
        // empty strings.
        String [] codecs = preList.split("#");

        for (int i = 0; i < codecs.length; i++) {
            String currentCodecAndState = codecs[i];
            // The last comma separates the details from the enabled flag, so commas inside pr stay
            // in the details; Boolean.valueOf later treats anything but "true" (any case) as
            // disabled.
            int stateIndex = currentCodecAndState.lastIndexOf(',');
            String [] basicDetailsAndState = { currentCodecAndState.substring(0, stateIndex),
                                               currentCodecAndState.substring(stateIndex + 1) };

            // basicDetailsAndState[0] is cdc&pt&ptm&pr
            String [] basicDetails = basicDetailsAndState[0].split("&", 4);

            BCodec c = new BCodec();

            // The split limit of 4 keeps any "&" inside pr in the fourth field; pt and ptm must
            // parse as integers or parseInt throws NumberFormatException.
            String cdc              = basicDetails[0].trim();
            int pt                  = Integer.parseInt(basicDetails[1].trim());
            int ptm                 = Integer.parseInt(basicDetails[2].trim());
            String pr               =   basicDetails[3].trim();


            c.setCdc(cdc);
            c.setPt(pt);
            c.setPtm(ptm);
            // The literal "null" written for a missing pr leaves pr unset on the rebuilt codec.
            if(!pr.equals("null")){
                c.setPr(pr);
            }

            listOfCodecsRow.add(new CodecRow(c,Boolean.valueOf(basicDetailsAndState[1]).booleanValue()));
        }
        return listOfCodecsRow;
    }

    /**
     * Only clears the stored string; the three lists in memory keep their rows.
     */
    public void reset(){
        Prefs2.setString(Prefs2.PF.CODECS,null);
    }
}
