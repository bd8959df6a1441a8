package com.elvalio.itelmobiledialer.signalling;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The operator's settings ("STUN info") for one operator code, as the provisioning server gives
 * them. The app keeps them serialized in the file STUN_INFO_<op_code>[_<sim slot>]. On the wire they
 * are "name=value" lines, one per public field, lists joined by '|'.
 */
public class StunInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    public boolean IM;
    public boolean VOIP;
    public boolean VIDEO;
    public boolean CALLTHROUGH;
    public boolean AUTO_PROVISION;
    // SignupActivity sends the phone's identity (IMEI) by SMS (SIPProvider.useImeiSignup).
    public boolean IMEI_SIGNUP;
    public boolean FILE_TRANSFER;
    // 0 = none, otherwise a PIN; 2 = PIN and call-through password.
    public int DID_AUTHENTICATION_TYPE;

    public String operatorName = "";
    // The operator's note the dialpad and invite screens show (SIPProvider.infoText).
    public String infoText = "";
    public String switchIp = "";
    public int switchPort;
    public int smsServerPort;
    public int mobileTopUpServerPort;
    public String profilePictureBaseUrl = "";
    // Where chat files are put (HTTP PUT) and fetched from, one folder per message.
    public String fileServerUrl = "";
    public String billingUrl = "";

    public ArrayList<String> signupNumbers = new ArrayList<String>();
    // country, accessNumbers: parallel lists of the call-through access numbers.
    public ArrayList<String> country = new ArrayList<String>();
    public ArrayList<String> accessNumbers = new ArrayList<String>();
    public String defaultAccessNumber = "";
    // language, languageId: parallel lists of the IVR languages.
    public ArrayList<String> language = new ArrayList<String>();
    public ArrayList<String> languageId = new ArrayList<String>();
    public String defaultLanguage = "";

    public StunInfo() {
    }

    /**
     * The provisioning reply's body for these settings.
     */
    public String toLines() {
        StringBuilder sb = new StringBuilder();
        try {
            for (Field f : getClass().getFields()) {
                Object value = f.get(this);
                sb.append(f.getName()).append('=')
                        .append(value instanceof ArrayList ? String.join("|", (ArrayList<String>) value) : value)
                        .append('\n');
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return sb.toString();
    }

    /**
     * Reads a provisioning reply. Unknown names are skipped; missing ones keep their defaults.
     */
    public static StunInfo fromLines(String text) {
        StunInfo info = new StunInfo();
        for (String line : text.split("\r?\n")) {
            int eq = line.indexOf('=');
            if (eq <= 0) {
                continue;
            }
            String value = line.substring(eq + 1).trim();
            try {
                Field f = StunInfo.class.getField(line.substring(0, eq).trim());
                if (f.getType() == boolean.class) {
                    f.setBoolean(info, Boolean.parseBoolean(value));
                } else if (f.getType() == int.class) {
                    f.setInt(info, Integer.parseInt(value));
                } else if (f.getType() == ArrayList.class) {
                    f.set(info, value.isEmpty() ? new ArrayList<String>()
                            : new ArrayList<String>(Arrays.asList(value.split("\\|"))));
                } else {
                    f.set(info, value);
                }
            } catch (NoSuchFieldException e) {
                // A setting this version does not know.
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return info;
    }
}
