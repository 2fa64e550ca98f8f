// Stand-in for React Native's JS runtime start: instead of loading Hermes and the bundle on a new
// thread, the context is made around the JS side stand-in (JsSide), then RN's own setup runs on.
package com.sp3.host;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.JsSide;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.UiThreadUtil;
import com.facebook.react.surface.ReactStage;
import com.facebook.react.uimanager.ReactRoot;
import com.facebook.react.uimanager.ReactRootViewTagGenerator;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(value = ReactInstanceManager.class, isInAndroidSdk = false)
public class ShadowReactInstanceManager {
    @RealObject ReactInstanceManager realManager;

    /**
     * The init params are ignored: no JS bundle or executor is loaded, unlike RN, which builds the
     * context from them.
     */
    @Implementation
    protected void runCreateReactContextOnNewThread(
            @ClassName("com.facebook.react.ReactInstanceManager$ReactContextInitParams") Object initParams) {
        new Thread(() -> {
            ReactApplicationContext context = JsSide.createContext(realManager);
            context.runOnNativeModulesQueueThread(() -> ReflectionHelpers.callInstanceMethod(realManager,
                    "setupReactContext", ClassParameter.from(ReactApplicationContext.class, context)));
        }, "create_react_context").start();
    }

    /** The UIManager's part in attaching the root: a tag for it, then the JS app runs in it. */
    @Implementation
    protected void attachRootViewToInstance(ReactRoot reactRoot) {
        reactRoot.setRootViewTag(ReactRootViewTagGenerator.getNextRootViewTag());
        reactRoot.runApplication();
        UiThreadUtil.runOnUiThread(() -> reactRoot.onStage(ReactStage.ON_ATTACH_TO_INSTANCE));
    }
}
