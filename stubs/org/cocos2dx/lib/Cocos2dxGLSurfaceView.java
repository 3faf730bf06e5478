/* Stand-in for the Cocos2d-x engine, which is not rebuilt here. */
package org.cocos2dx.lib;

import android.content.Context;
import android.opengl.GLSurfaceView;

/** Stand-in for the Cocos2d-x engine's GL view; the engine renders the game scene into it. */
public class Cocos2dxGLSurfaceView extends GLSurfaceView {
    public Cocos2dxGLSurfaceView(Context context) {
        super(context);
    }
}
