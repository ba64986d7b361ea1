package org.cocos2dx.javascript;

import org.cocos2dx.lib.Cocos2dxActivity;

/** The game's launcher Activity; the engine's Cocos2dxActivity does the work. */
public class AppActivity extends Cocos2dxActivity {
}
