/*
 * A Keyboard that builds every key from XML as an OffsetKey and keeps references to the enter
 * (10), space (32), switch (-2) and voice (-101) keys as they are parsed. setSpaceIcon uses the
 * stored space key. For the switch and voice keys, a second key is built from the same parser
 * position and kept as an alternate that the layout never receives.
 */
package com.cyrerix.customprototypes;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.inputmethodservice.Keyboard;

public class SpeechKeyboard extends Keyboard {
    private Key enterKey;
    private Key spaceKey;
    private Key voiceKey;
    private Key switchKey;
    private Key voiceKeyAlt;
    private Key switchKeyAlt;

    public SpeechKeyboard(Context context, int xmlLayoutResId){
        super(context, xmlLayoutResId);
    }

    void setSpaceIcon(final Drawable icon) {
        // Does nothing when the layout has no code-32 key.
        if(spaceKey != null)
            spaceKey.icon = icon;
    }


    @Override
    protected Key createKeyFromXml(Resources res, Row parent, int x, int y, XmlResourceParser parser){
        Key key = new OffsetKey(res, parent, x, y, parser);
        if(key.codes[0] == 10) {
            enterKey  = key;
        } else if(key.codes[0] == 32) {
            spaceKey = key;
        } else if(key.codes[0] == -2){
            switchKey = key;
            // Built from the same XML attributes; only key is returned and placed in the layout.
            switchKeyAlt = new OffsetKey(res, parent, x, y, parser);
        } else if(key.codes[0] == -101){
            voiceKey = key;
            voiceKeyAlt = new OffsetKey(res, parent, x, y, parser);
        }
        return key;
    }

    static class OffsetKey extends Keyboard.Key{
        public OffsetKey(Resources res, Keyboard.Row parent, int x, int y,
                          XmlResourceParser parser){
            super(res, parent, x, y, parser);
        }

        // touches on key -3 are tested 10 pixels higher
        @Override
        public boolean isInside(int x, int y){
            // Example: for a key spanning y 100–150, a touch at 155 is tested as 145 and counts as
            // inside.
            return super.isInside(x, codes[0] == -3 ? y - 10 : y);
        }
    }


}
