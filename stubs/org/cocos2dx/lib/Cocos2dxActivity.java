/*
 * Stand-in for the Cocos2d-x engine's Cocos2dxActivity (org.cocos2dx.lib), which no registry
 * serves. Only the members that GleeActivity calls; there is no native engine and no renderer.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;

public class Cocos2dxActivity extends Activity {
    private boolean mCocosCreated = false;
    protected Cocos2dxGLSurfaceView mGLSurfaceView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Cocos2dxHelper.init(this);
    }

    /** Creates the engine; the real one loads the native game here. */
    protected void onCreateCocos() {
        mCocosCreated = true;
    }

    public boolean isCocosCreated() {
        return mCocosCreated;
    }

    /** Makes the GL view and puts it beneath what the content already shows. */
    public void init() {
        mGLSurfaceView = onCreateView();
        ViewGroup content = (ViewGroup) findViewById(android.R.id.content);
        content.addView(mGLSurfaceView, 0, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public Cocos2dxGLSurfaceView onCreateView() {
        return new Cocos2dxGLSurfaceView(this);
    }

    public void runOnUiThreadSafe(Runnable runnable) {
        if (!isFinishing()) {
            runOnUiThread(runnable);
        }
    }
}
