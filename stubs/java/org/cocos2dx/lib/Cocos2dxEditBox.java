// Stand-in for the Cocos2d-x engine's Cocos2dxEditBox (the engine is not available here).
package org.cocos2dx.lib;

import android.content.Context;
import android.widget.EditText;

/**
 * The engine's text input box.
 */
public class Cocos2dxEditBox extends EditText {
    public Cocos2dxEditBox(Context context) {
        super(context);
    }
}
